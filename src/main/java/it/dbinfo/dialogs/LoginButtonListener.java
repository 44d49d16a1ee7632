/*
 * Handles the login button by sending the typed username and password through LoginClient and
 * mapping the returned license status onto the dialog's shared fields. A login error clears the
 * stored credentials but leaves the dialog open for another try. Parse and link errors clear them
 * and hide the dialog. Success stores the user id and credentials and hides it. Any other status
 * changes nothing and leaves the dialog open.
 */
package it.dbinfo.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import it.dbinfo.lib.LicenseInfo;
import it.dbinfo.lib.LoginClient;

final class LoginButtonListener implements ActionListener {

	private LoginDialog dialog;

	LoginButtonListener(LoginDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent event) {

		// The password is read from the field as a char array and turned into a String before it
		// is passed to LoginClient.
		LoginClient lc = new LoginClient(dialog.usernameField.getText(),
				String.valueOf(dialog.passwordField.getPassword()));
		LicenseInfo license = lc.getLicense();

		// Status strings are compared ignoring case, so "login error" and "LOGIN ERROR" are
		// treated the same.
		if (license.status.equalsIgnoreCase("LOGIN ERROR")) {
			JOptionPane.showMessageDialog(null, "Username e/o Password errate.",
					"Autenticazione Utente", JOptionPane.ERROR_MESSAGE);
			dialog.username = "";
			dialog.password = "";
			dialog.authenticated = false;
			return;
		}

		if (license.status.equalsIgnoreCase("PARSE ERROR")) {
			JOptionPane.showMessageDialog(null, "Risposta errata dal server.",
					"Autenticazione Utente", JOptionPane.ERROR_MESSAGE);
			dialog.username = "";
			dialog.password = "";
			dialog.authenticated = false;
			dialog.setVisible(false);
			return;
		}

		if (license.status.equalsIgnoreCase("LINK ERROR")) {
			JOptionPane.showMessageDialog(null,
					"Collegamento al server non riuscito.", "Autenticazione Utente",
					JOptionPane.ERROR_MESSAGE);
			dialog.username = "";
			dialog.password = "";
			dialog.authenticated = false;
			dialog.setVisible(false);
			return;
		}
	
		// On success the credentials are read again from the fields rather than taken from the
		// response, and authenticated is set true before the dialog is hidden.
		if(license.status.equalsIgnoreCase("SUCCESS")) {
			dialog.userId = license.userId;
			dialog.username = dialog.usernameField.getText();
			dialog.password = String.valueOf(dialog.passwordField.getPassword());
			dialog.authenticated = true;
			dialog.setVisible(false);	
		}

	}
}
