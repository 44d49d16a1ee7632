/*
 * Edits the address, username and password of a timestamping server. Values come in through the
 * setters, which store them and copy them into the text fields. They go back into the stored
 * fields only when save() reads the fields and sets saved; cancelling leaves the stored values as
 * they were. The setters, save() and the getters are synchronized on the dialog, so a getter never
 * runs while save() is part-way through. The constructor builds the layout but does not show the
 * dialog.
 */
package it.dbinfo.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * 
 * Configuration dialog for the timestamping server, using Swing
 */
public final class TimestampServerDialog extends JDialog {

    private JTextField serverField = null;
    private JTextField usernameField = null;
    private JPasswordField passwordField = null;
    /** indica salvataggio */
    boolean saved = false;
    /**
     * The default address, which setServerUrl restores when it is given an empty string.
     */
    private String serverUrl = "https://marte.infocert.it/cdie/HttpService";
    private String username = "";
    private String password = "";

    /** configuration dialog for the timestamping server */
    public TimestampServerDialog(JFrame owner, Dialog.ModalityType modality) {
        super(owner, "Configurazione Server Marcatura Temporale", modality);

        /* configure dialog */
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        /* body panel */
        JPanel rootPanel = new JPanel();
        rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));
        rootPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel("Configurazione Server Marcatura Temporale");
        titleLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        titleLabel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        titlePanel.add(titleLabel);

        rootPanel.add(titlePanel);

        /* server address */
        JPanel addressPanel = new JPanel();
        addressPanel.setLayout(new BoxLayout(addressPanel, BoxLayout.Y_AXIS));

        JLabel addressLabel = new JLabel("<html>Indirizzo Server:</html>");
        addressLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        addressLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        addressLabel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        addressPanel.add(addressLabel);

        serverField = new JTextField();
        // Short.MAX_VALUE lets the field grow sideways, while the height is capped at 30; the same
        // pattern repeats for the other fields.
        serverField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        serverField.setFont(new Font("Arial", Font.BOLD, 12));
        serverField.setForeground(Color.blue);
        serverField.setBackground(Color.white);
        addressPanel.add(serverField);

        rootPanel.add(addressPanel);

        /* username */
        JPanel usernamePanel = new JPanel();
        usernamePanel.setLayout(new BoxLayout(usernamePanel, BoxLayout.Y_AXIS));

        JLabel usernameLabel = new JLabel("<html>Username:</html>");
        usernameLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        usernameLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        usernameLabel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        usernamePanel.add(usernameLabel);

        usernameField = new JTextField();
        usernameField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        usernameField.setFont(new Font("Arial", Font.BOLD, 12));
        usernameField.setForeground(Color.blue);
        usernameField.setBackground(Color.white);
        usernamePanel.add(usernameField);

        rootPanel.add(usernamePanel);

        /* password */
        JPanel passwordPanel = new JPanel();
        passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.Y_AXIS));
        passwordPanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));

        JLabel passwordLabel = new JLabel("<html>Password:</html>");
        passwordLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        passwordLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        passwordLabel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        passwordPanel.add(passwordLabel);

        // 20 columns sets the preferred width; the maximum size below still lets the field
        // stretch.
        passwordField = new JPasswordField(20);
        passwordField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        passwordField.setHorizontalAlignment(SwingConstants.LEFT);
        passwordField.setText(serverUrl);
        passwordPanel.add(passwordField);

        rootPanel.add(passwordPanel);

        rootPanel.add(Box.createVerticalGlue());
        contentPane.add(rootPanel);

        /* command panel */

        JPanel commandPanel = new JPanel();
        commandPanel.setLayout(new BoxLayout(commandPanel, BoxLayout.X_AXIS));
        commandPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

        /* cancel button */
        JButton cancelButton = new JButton("Annulla");
        cancelButton.setMnemonic('A');
        cancelButton.addActionListener(new CancelTimestampConfigListener(this));
        commandPanel.add(cancelButton);

        commandPanel.add(Box.createHorizontalGlue());

        /* save button */
        JButton saveButton = new JButton("Salva");
        saveButton.setMnemonic('S');
        saveButton.addActionListener(new ConfigActionListener(this));
        commandPanel.add(saveButton);
        // Enter triggers the save button.
        this.getRootPane().setDefaultButton(saveButton);

        /* add command panel */
        contentPane.add(commandPanel);

        // pack and centring use the preferred size; setSize then fixes the window at 500 by 300.
        this.pack();
        this.setLocationRelativeTo(null);
        this.setSize(new Dimension(500, 300));
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        this.addWindowListener(new ConfigWindowListener(this));
    }

    /**
     * Setter for the password field
     * 
     * @param password password to authenticate to the timestamping server
     */
    public final synchronized void setPassword(String password) {
        // Updates both the stored value and the field. Unless save() later reads the field again,
        // this is the value that getPassword returns.
        this.password = password;
        passwordField.setText(this.password);
    }

    /**
     * Setter for username fields
     * 
     * @param username username to authenticate to the timestamping server
     */
    public final synchronized void setUsername(String username) {
        this.username = username;
        usernameField.setText(this.username);
    }

    public final synchronized void setServerUrl(String serverUrl) {
        // serverUrl must not be null, because equals is called on it. An empty string restores the
        // default address instead of storing an empty one.
        if (!serverUrl.equals("")) {
            this.serverUrl = serverUrl;
            serverField.setText(this.serverUrl);
        } else {
            this.serverUrl = "https://marte.infocert.it/cdie/HttpService";
            serverField.setText(this.serverUrl);
        }
    }

    /** Called by ConfigActionListener after the "Save" button is pressed */
    final synchronized void save() {
        // Reads the fields as they stand when Save is pressed, so edits made in the dialog
        // override anything passed earlier to the setters.
        serverUrl = serverField.getText();
        username = usernameField.getText();
        // The char array from getPassword is turned into a String, so the stored password is kept
        // as a String.
        password = String.valueOf(passwordField.getPassword());
        saved = true;
        // Hiding ends the wait of a modal caller, which can then read the getters.
        this.setVisible(false);
    }

    /** returns server URL */
    public final synchronized String getServerUrl() {
        return serverUrl;
    }

    public final synchronized String getUsername() {
        return username;
    }

    /** getter for the timestamp server password */
    public final synchronized String getPassword() {
        return password;
    }

    /** indicates whether the user saved the configuration */
    public final synchronized boolean isSaved() {
        // Reopening after a save and then cancelling reports false again, because the cancel
        // listener clears the flag.
        return saved;
    }
}
