package it.dbinfo.lib;

import it.dbinfo.dialogs.PdfSignerFrame;

import java.security.Security;

import javax.swing.UIManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Entry point of the PDF signer application.
 */
public class PDFSigner {

  /**
   * Starts the Signer utility / GUI
   */
  public static void main(String[] args) {
    // If the system look and feel fails, Swing keeps its default and startup goes on.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The BouncyCastle provider is registered before the frame is built, so later signing code
    // finds it.
    Security.addProvider(new BouncyCastleProvider());
    new PdfSignerFrame(args);
  }
}
