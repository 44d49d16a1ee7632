/*
 * When the window is closing, shows an information message, sets the dialog's saved flag to false,
 * then hides the dialog rather than disposing of it.
 */
package it.dbinfo.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

final class ConfigWindowListener extends WindowAdapter {
  
  private TimestampServerDialog dialog;
  
  ConfigWindowListener(final TimestampServerDialog dialog) {
    super();
    this.dialog = dialog;
  }

  public final void windowClosing(WindowEvent e) {
    JOptionPane.showMessageDialog(null, "Configurazione annullata",
        "Configurazione Server Marcatura Temporale",
        JOptionPane.INFORMATION_MESSAGE);
    dialog.saved = false;
    dialog.setVisible(false);
  }
}
