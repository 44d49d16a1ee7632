/*
 * Treats closing the login window like pressing Cancel: it shows the same message, sets
 * authenticated to false and hides the dialog.
 */
package it.dbinfo.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

final class LoginWindowListener extends WindowAdapter {

	private LoginDialog dialog;

	LoginWindowListener(LoginDialog dialog) {
		this.dialog=dialog;
	}

	public void windowClosing(WindowEvent e) {
		JOptionPane.showMessageDialog(null, "Login annullato dall'utente",
				"Autenticazione Utente", JOptionPane.INFORMATION_MESSAGE);
		dialog.authenticated = false;
		dialog.setVisible(false);
	}
}
