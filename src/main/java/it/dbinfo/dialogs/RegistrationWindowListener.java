package it.dbinfo.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/** 
 * Window listener for registration dialog
 * @see RegistrationDialog
 */

final class RegistrationWindowListener extends WindowAdapter {

    /** reference to the registration dialog */
    private RegistrationDialog dialog;

    RegistrationWindowListener(RegistrationDialog dialog) {
        this.dialog = dialog;
    }

    /** Cancel registration on window closing */
    @Override
    public final void windowClosing(WindowEvent we) {
        JOptionPane.showMessageDialog(null, "Registrazione annullata dall'utente", "Registrazione Utente", JOptionPane.INFORMATION_MESSAGE);
        // Closing the window counts as a cancel; registered is cleared before hiding, since the
        // caller reads it once the dialog is hidden.
        dialog.registered = false;
        dialog.setVisible(false);
    }
}
