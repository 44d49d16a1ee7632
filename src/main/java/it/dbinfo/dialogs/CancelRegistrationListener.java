package it.dbinfo.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/** 
 * Listener for "Cancel" button for the registration dialog
 * @see RegistrationDialog
 */
final class CancelRegistrationListener implements ActionListener {

    /** reference to the registration dialog */
    private RegistrationDialog dialog;

    CancelRegistrationListener(RegistrationDialog dialog) {
        this.dialog = dialog;
    }

    /* action performed: cancel registration */
    @Override
    public final void actionPerformed(ActionEvent ae) {
        JOptionPane.showMessageDialog(null, "Registrazione annullata dall'utente", "Registrazione Utente", JOptionPane.INFORMATION_MESSAGE);
        // The flag is cleared before hiding, because hiding is what lets the caller resume and
        // call isRegistered().
        dialog.registered = false;
        dialog.setVisible(false);
    }
}
