/*
 * Routes every action event it receives to save() on the TimestampServerDialog it was built with.
 */
package it.dbinfo.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfigActionListener implements ActionListener {
  
  private TimestampServerDialog dialog;
  
  ConfigActionListener(final TimestampServerDialog dialog) {
    super();
    this.dialog = dialog;
  }

  public final void actionPerformed(final ActionEvent e) {
    dialog.save();
  }
}
