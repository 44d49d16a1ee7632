/*
 * Shows the certificate about to be registered (holder, serial number, expiry date), the number of
 * licences still available and a notice, then lets the user cancel or register. The constructor
 * copies its arguments into package-private fields and builds the layout; it does not show the
 * dialog. RegisterListener, CancelRegistrationListener and RegistrationWindowListener read and
 * write those same fields, set registered and hide the dialog. The caller then reads the outcome
 * through the getters. After a successful registration the holder, serial and business name hold
 * the values returned by the server instead of the ones passed in.
 */
package it.dbinfo.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public final class RegistrationDialog extends JDialog {

    /** dati inerenti al certificato */
    String holderName = "";
    /**
     * Replaced by the constructor argument. RegisterListener hands it to Calendar.setTime, so it
     * must not be null when the register button is pressed.
     */
    Date expiryDate = new Date();
    String serialNumber = "";
    String businessName = "";
    /**
     * Stays empty until a SUCCESS status copies the server's response into it.
     */
    String responseData = "";
    /** dati inerenti all'utente registrato */
    String username = "";
    /**
     * The credentials are passed to RegistrationClient unchanged; the dialog offers no field for
     * editing them.
     */
    String password = "";
    /** indica l'esito della registrazione */
    boolean registered = false;

    /**
     * credits only fills the displayed count and decides whether the register button is enabled.
     */
    public RegistrationDialog(JFrame owner, Dialog.ModalityType modality,
            final int credits, final String holderName, final Date expiryDate, final String serialNumber,
            final String businessName, final String username, final String password) {
        super(null, "Registrazione Utente", modality);

        /* setup data */
        this.holderName = holderName;
        this.expiryDate = expiryDate;
        this.serialNumber = serialNumber;
        this.businessName = businessName;
        this.username = username;
        this.password = password;

        /* configure dialog */
        Container contentPane = this.getContentPane();
        // The vertical box stacks the body panel above the command row.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        /* body panel */
        JPanel rootPanel = new JPanel();
        rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));
        rootPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel("Registrazione Utente");
        titleLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        titleLabel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        titlePanel.add(titleLabel);

        rootPanel.add(titlePanel);
        rootPanel.add(Box.createVerticalStrut(10));

        /* licenze disponibili */
        JPanel creditsPanel = new JPanel();
        creditsPanel.setLayout(new BoxLayout(creditsPanel, BoxLayout.Y_AXIS));

        JLabel creditsLabel = new JLabel("Licenze Disponibili");
        creditsLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        creditsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        creditsLabel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        creditsPanel.add(creditsLabel);

        JTextField availableCredits = new JTextField();
        // The 80 by 80 maximum stops BoxLayout from stretching the count field across the full
        // width.
        availableCredits.setMaximumSize(new Dimension(80, 80));
        availableCredits.setFont(new Font("Arial", Font.BOLD, 24));
        availableCredits.setHorizontalAlignment(SwingConstants.CENTER);
        availableCredits.setForeground(Color.blue);
        availableCredits.setBackground(Color.white);
        availableCredits.setEditable(false);
        // Radix 10 prints a plain decimal: for example, 3 shows as "3" and -1 as "-1".
        availableCredits.setText(Integer.toString(credits, 10));
        creditsPanel.add(availableCredits);

        rootPanel.add(creditsPanel);
        rootPanel.add(Box.createVerticalStrut(10));

        /* certificato */
        JPanel certificatePanel = new JPanel();
        certificatePanel.setLayout(new BoxLayout(certificatePanel, BoxLayout.Y_AXIS));

        JLabel certificateLabel = new JLabel("<html>Certificato:</html>");
        certificateLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        certificateLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        certificateLabel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        certificatePanel.add(certificateLabel);

        JTextField certificateName = new JTextField();
        // Short.MAX_VALUE as the maximum width lets the field stretch sideways, while its height
        // stays capped at 30.
        certificateName.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        certificateName.setFont(new Font("Arial", Font.BOLD, 12));
        certificateName.setForeground(Color.blue);
        certificateName.setBackground(Color.white);
        certificateName.setEditable(false);
        certificateName.setHorizontalAlignment(SwingConstants.CENTER);
        // For example, holder "X" with serial "123" is displayed as "X [SN: 123]".
        certificateName.setText(holderName + " [SN: " + serialNumber + "]");
        certificatePanel.add(certificateName);

        rootPanel.add(certificatePanel);

        /* scadenza del certificato */
        JPanel expiryPanel = new JPanel();
        // The pattern prints day/month/year, three spaces, then time and zone name, using the
        // default time zone of the JVM.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy   HH:mm:ss z");
        expiryPanel.setLayout(new BoxLayout(expiryPanel, BoxLayout.Y_AXIS));

        JLabel expiryLabel = new JLabel("<html>Data di scadenza:</html>");
        expiryLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        expiryLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        expiryLabel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        expiryPanel.add(expiryLabel);

        JTextField expiryDateText = new JTextField();
        expiryDateText.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        expiryDateText.setFont(new Font("Arial", Font.BOLD, 12));
        expiryDateText.setForeground(Color.blue);
        expiryDateText.setBackground(Color.white);
        expiryDateText.setEditable(false);
        expiryDateText.setHorizontalAlignment(SwingConstants.CENTER);
        expiryDateText.setText(sdf.format(expiryDate));
        expiryPanel.add(expiryDateText);

        rootPanel.add(expiryPanel);

        rootPanel.add(Box.createVerticalStrut(10));

        /* info panel */

        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

        // Wrapping the text in HTML lets the long notice break over several lines in the label.
        JLabel infoLabel = new JLabel("<html><b>Attenzione:</b> La licenza sarà valida solo fino allo scadere o al rinnovo del certificato. Per attivare la licenza verranno inviati al server i dati relativi al certificato, ragione sociale e seriale inclusi.</html>");
        infoLabel.setFont(new Font("Arial", Font.ITALIC, 12));
        infoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        infoLabel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        infoPanel.add(infoLabel);

        rootPanel.add(infoPanel);

        rootPanel.add(Box.createVerticalGlue());
        contentPane.add(rootPanel);

        /* command panel */

        JPanel commandPanel = new JPanel();
        commandPanel.setLayout(new BoxLayout(commandPanel, BoxLayout.X_AXIS));
        commandPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

        /* cancel button */
        JButton cancelButton = new JButton("Annulla");
        cancelButton.setMnemonic('A');
        cancelButton.addActionListener(new CancelRegistrationListener(this));
        commandPanel.add(cancelButton);

        commandPanel.add(Box.createHorizontalGlue());

        /* register button */
        JButton registerButton = new JButton("Registra");
        registerButton.setMnemonic('R');
        registerButton.addActionListener(new RegisterListener(this));
        // With zero or negative credits the register button is disabled, so only cancelling or
        // closing the window can end the dialog.
        if (credits <= 0) {
            registerButton.setEnabled(false);
        }
        commandPanel.add(registerButton);
        // Enter triggers registration unless the button has been disabled above.
        this.getRootPane().setDefaultButton(registerButton);

        /* add command panel */
        contentPane.add(commandPanel);

        // pack computes the preferred size and the window is centred using it. setSize then forces
        // a fixed 500 by 320, so the final window is not exactly centred when the two sizes
        // differ.
        this.pack();
        this.setLocationRelativeTo(null);
        this.setSize(new Dimension(500, 320));
        // Hiding rather than disposing keeps the dialog and its fields readable by the getters
        // after it closes.
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        this.addWindowListener(new RegistrationWindowListener(this));
    }

    /**
     * @return true if registered successfully
     */
    public final boolean isRegistered() {
        // False after cancelling, closing the window, declining the expiry question or any error
        // status. It turns true only on SUCCESS.
        return registered;
    }

    /**
     * Before a successful registration this returns the constructor argument; afterwards it
     * returns the server's value, and the next two getters behave the same way.
     */
    public final String getHolderName() {
        return holderName;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final String getBusinessName() {
        return businessName;
    }

    public final String getResponseData() {
        return responseData;
    }
}
