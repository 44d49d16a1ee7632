/*
 * STAND-IN: not the OpenCard Framework PC/SC bridge. There is no card reader
 * here, so this class reports the readers named in the system property
 * "pcsc.readers" ("Reader name=ATRHEX;Other reader=ATRHEX"), each with a card
 * present and that ATR, and no reader when the property is unset.
 */
package com.ibm.opencard.terminal.pcsc10;

import java.util.LinkedHashMap;
import java.util.Map;

public class OCFPCSC1 {

  private static final int SCARD_STATE_PRESENT = 0x20;

  public static void loadLib() {
  }

  private static Map<String, String> readers() {
    Map<String, String> readers = new LinkedHashMap<String, String>();
    for (String entry : System.getProperty("pcsc.readers", "").split(";")) {
      int eq = entry.lastIndexOf('=');
      if (eq > 0) {
        readers.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
      }
    }
    return readers;
  }

  public String[] SCardListReaders(String groups) {
    return readers().keySet().toArray(new String[0]);
  }

  public int SCardEstablishContext(int scope) {
    return 1;
  }

  public void SCardGetStatusChange(int context, int timeout, PcscReaderState[] states) {
    Map<String, String> readers = readers();
    for (PcscReaderState state : states) {
      String atr = readers.get(state.Reader);
      if (atr == null) {
        state.EventState = 0;
        state.ATR = new byte[0];
        continue;
      }
      state.EventState = SCARD_STATE_PRESENT;
      state.ATR = new byte[atr.length() / 2];
      for (int i = 0; i < state.ATR.length; i++) {
        state.ATR[i] = (byte) Integer.parseInt(atr.substring(2 * i, 2 * i + 2), 16);
      }
    }
  }
}
