/*
 * Asks for a PIN in a modal dialog that blocks inside its own constructor until one of the two
 * buttons hides it. The dialog listens to both buttons itself. After construction returns, the
 * caller reads confirmed to learn the choice and pinField to get the characters.
 */
package it.dbinfo.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * 
 * Simple PIN request dialog, using Swing
 */
public final class PinDialog extends JDialog implements ActionListener {

    /** public field, used to contain the user choice */
    public boolean confirmed = false;
    private JButton confirmButton;
    private JButton cancelButton;
    /**
     * Public so the caller can read the PIN with getPassword() once the constructor has returned;
     * 14 is the column count that sets its preferred width.
     */
    public JPasswordField pinField = new JPasswordField(14);

    PinDialog(JFrame owner) {
        super(owner, "Firma Digitale", true);

        pinField.requestFocus();

        JPanel promptPanel = new JPanel();
        promptPanel.setLayout(new BoxLayout(promptPanel, BoxLayout.PAGE_AXIS));
        promptPanel.add(new JLabel("Inserire il PIN:"));
        promptPanel.add(pinField);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout());

        confirmButton = new JButton("Conferma");
        controlPanel.add(confirmButton);
        confirmButton.addActionListener(this);

        cancelButton = new JButton("Annulla");
        controlPanel.add(cancelButton);
        cancelButton.addActionListener(this);

        controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        Container contentPane = getContentPane();

        contentPane.add(promptPanel, BorderLayout.CENTER);
        contentPane.add(controlPanel, BorderLayout.PAGE_END);

        pack();
        // The title-bar close button does nothing, so only the two buttons can end the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(null);
        // Because the dialog is modal, this call blocks until actionPerformed hides it, so it must
        // stay the last step of the constructor.
        this.setVisible(true);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        confirmed = e.getSource() == confirmButton;
        // Conferma with an empty field sets confirmed to true but leaves the dialog open. Annulla
        // always hides it with confirmed false.
        if (confirmed && (pinField.getPassword().length > 0)) {
            setVisible(false);
        }
        if (confirmed == false) {
            setVisible(false);
        }
    }
}
