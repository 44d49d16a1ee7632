/*
 * Builds a login window with username and password fields and Cancel and Login buttons, and holds
 * the outcome for the caller to read. The package-private fields userId, username, password and
 * authenticated are written by LoginButtonListener, CancelLoginListener and LoginWindowListener,
 * and the getters expose them. A caller shows the dialog and, once it is hidden again, reads
 * getAuthenticated and the other getters. The dialog is only hidden, never disposed, so one
 * instance keeps its last result between showings.
 */
package it.dbinfo.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public final class LoginDialog extends JDialog {

	// controlli per le varie textbox
	JTextField usernameField = null;
	/**
	 * Both input fields are package-private so that LoginButtonListener can read the typed values
	 * directly.
	 */
	JPasswordField passwordField = null;

	/**
	 * These results of the last attempt start as 0, empty and false, and keep those values until a
	 * listener overwrites them.
	 */
	int userId = 0;
	String username = "";
	String password = "";
	/**
	 * Only a SUCCESS status sets this true. Cancel, window close and the error statuses set it
	 * false.
	 */
	boolean authenticated = false;

	public LoginDialog(JFrame parent, ModalityType type) {

		// The parent argument is not used: the dialog is created with no owner window, only a
		// title and the given modality.
		super(null, "Autenticazione Utente", type);

		Container c = this.getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));

		// pannello principale
		JPanel wdialogPanel = new JPanel();
		wdialogPanel.setLayout(new BoxLayout(wdialogPanel, BoxLayout.Y_AXIS));
		wdialogPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

		// ogni wdialogSubpanel conterrà un componente e una label
		// per una maggiore impaginazione
		JPanel wdialogSubpanel = new JPanel();
		wdialogSubpanel.setLayout(new BoxLayout(wdialogSubpanel,
				BoxLayout.Y_AXIS));
		JLabel label = new JLabel("Autenticazione Utente");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		wdialogSubpanel.add(label);
		wdialogPanel.add(wdialogSubpanel);

		wdialogSubpanel = new JPanel();
		wdialogSubpanel.setLayout(new BoxLayout(wdialogSubpanel,
				BoxLayout.Y_AXIS));
		label = new JLabel("<html>Username:</html>");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		wdialogSubpanel.add(label);
		usernameField = new JTextField();
		// An unbounded maximum width with a 30-pixel height lets BoxLayout stretch the field
		// across the panel without making it taller.
		usernameField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		usernameField.setFont(new Font("Arial", Font.BOLD, 12));
		usernameField.setForeground(Color.blue);
		usernameField.setBackground(Color.white);
		wdialogSubpanel.add(usernameField);
		wdialogPanel.add(wdialogSubpanel);

		wdialogSubpanel = new JPanel();
		wdialogSubpanel.setLayout(new BoxLayout(wdialogSubpanel,
				BoxLayout.Y_AXIS));
		wdialogSubpanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		label = new JLabel("<html>Password:</html>");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		wdialogSubpanel.add(label);
		passwordField = new JPasswordField(20);
		passwordField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		passwordField.setHorizontalAlignment(JTextField.LEFT);
		wdialogSubpanel.add(passwordField);
		wdialogPanel.add(wdialogSubpanel);

		wdialogPanel.add(Box.createVerticalGlue());

		c.add(wdialogPanel);

		JPanel wdialogButtonsPanel = new JPanel();
		wdialogButtonsPanel.setLayout(new BoxLayout(wdialogButtonsPanel,
				BoxLayout.X_AXIS));
		wdialogButtonsPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

		JButton button = new JButton("Annulla");
		button.setMnemonic('A');
		button.addActionListener(new CancelLoginListener(this));
		wdialogButtonsPanel.add(button);

		wdialogButtonsPanel.add(Box.createHorizontalGlue());

		button = new JButton("Login");
		button.setMnemonic('L');
		button.addActionListener(new LoginButtonListener(this));
		wdialogButtonsPanel.add(button);

		// Login is the root pane's default button, so pressing Enter in either field triggers a
		// login attempt.
		getRootPane().setDefaultButton(button);
		c.add(wdialogButtonsPanel);

		// Centering below uses the size computed by pack. The fixed 500 by 200 size set afterwards
		// replaces it but keeps the same top-left corner.
		pack();

		// imposta la finestra al centro dello schermo
		setLocationRelativeTo(null);

		setSize(new Dimension(500, 200));
		// Closing the window hides it. LoginWindowListener also reports the cancellation and
		// clears authenticated, the same as the Cancel button.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		this.addWindowListener(new LoginWindowListener(this));
	}

	public final int getUserId() {
		return userId;
	}

	public final String getUsername() {
		return username;
	}

	public final String getPassword() {
		return password;
	}

	public final boolean getAuthenticated() {
		return authenticated;
	}

}
