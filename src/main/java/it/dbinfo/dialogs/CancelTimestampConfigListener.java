package it.dbinfo.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/** 
 * Listener for "Cancel" button for the timestamp server configuration dialog
 * @see TimestampServerDialog
 */
final class CancelTimestampConfigListener implements ActionListener {

    /** reference to the config dialog */
    private TimestampServerDialog dialog;

    CancelTimestampConfigListener(TimestampServerDialog dialog) {
        this.dialog = dialog;
    }

    /* action performed: cancel configuration */
    @Override
    public final void actionPerformed(ActionEvent ae) {
        JOptionPane.showMessageDialog(null, "Configurazione annullata", "Configurazione Server Marcatura Temporale", JOptionPane.INFORMATION_MESSAGE);
        // saved stays false so isSaved() reports the cancel, and the values typed in the fields
        // are not copied into the stored settings.
        dialog.saved = false;
        dialog.setVisible(false);
    }
}
