/*
 * STAND-IN: not the OpenCard Framework class. A small replacement for the
 * PC/SC reader state that PDF Signer reads; see OCFPCSC1 and the README.
 */
package com.ibm.opencard.terminal.pcsc10;

public class PcscReaderState {
  public String Reader;
  public int CurrentState;
  public int EventState;
  public byte[] ATR;
}
