/*
 * Handles the login dialog's Cancel button. It shows an information message, sets the dialog's
 * authenticated flag to false and hides the dialog.
 */
package it.dbinfo.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class CancelLoginListener implements ActionListener {

	private LoginDialog dialog;
	CancelLoginListener(LoginDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent event) {
		JOptionPane.showMessageDialog(null, "Login annullato dall'utente", "Autenticazione Utente", JOptionPane.INFORMATION_MESSAGE);
		dialog.authenticated = false;
		dialog.setVisible(false);		
	}
	
}
