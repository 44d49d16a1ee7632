/*
 * Runs a registration when the register button is pressed. If the certificate expires within a
 * year, it first asks the user to confirm. It then sends the dialog's certificate and login fields
 * through RegistrationClient and maps the returned status string onto the dialog's result fields.
 * Each failure path shows a message, sets registered to false and hides the dialog, which ends the
 * caller's modal wait.
 */
package it.dbinfo.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JOptionPane;

import it.dbinfo.lib.RegistrationClient;
import it.dbinfo.lib.RegistrationInfo;

/**
 * Listener for the register button
 *
 * @see RegistrationDialog
 */
final class RegisterListener implements ActionListener {

    /** reference to the registration dialog */
    private RegistrationDialog dialog;

    RegisterListener(RegistrationDialog dialog) {
        this.dialog = dialog;
    }

    /* action performed: registration */
    @Override
    public final void actionPerformed(ActionEvent ae) {
        // check dates and cancel registration
        Calendar now = Calendar.getInstance();
        // The clone keeps the same time zone and locale as now; only its time is then replaced
        // with the expiry date.
        Calendar checkDate = (Calendar) now.clone();
        checkDate.setTime(dialog.expiryDate);
        // now becomes one year ahead. For example, an expiry six months away falls before that
        // point and triggers the question; one eighteen months away does not.
        now.add(Calendar.YEAR, 1);
        if (checkDate.before(now)) {
            // certificato vicino alla scadenza
            int confirm;
            // richiesta conferma
            confirm = JOptionPane.showConfirmDialog(null, "Il certificato che stai per registrare scadrà tra meno di un anno e con esso la sua licenza.\nVuoi registrarlo comunque?", "Registrazione", JOptionPane.YES_NO_OPTION);
            // Any answer other than yes, including closing the question box, cancels just as the
            // cancel button does.
            if (confirm != JOptionPane.YES_OPTION) {
                JOptionPane.showMessageDialog(null, "Registrazione annullata dall'utente", "Registrazione Utente", JOptionPane.INFORMATION_MESSAGE);
                dialog.registered = false;
                dialog.setVisible(false);
                return;
            }
        }

        // register client, connect to server
        RegistrationClient client = new RegistrationClient(dialog.holderName, dialog.expiryDate, dialog.serialNumber, dialog.businessName, dialog.username, dialog.password);
        RegistrationInfo info = client.getRegistration();

        // Status strings are compared ignoring case, so "login error" matches as well.
        if (info.status.equalsIgnoreCase("LOGIN ERROR")) {
            JOptionPane.showMessageDialog(null, "Username e/o Password errate.", "Registrazione Utente", JOptionPane.ERROR_MESSAGE);
            dialog.registered = false;
            dialog.setVisible(false);
            return;
        }
        if (info.status.equalsIgnoreCase("PARSE ERROR")) {
            JOptionPane.showMessageDialog(null, "Risposta errata dal server.", "Registrazione Utente", JOptionPane.ERROR_MESSAGE);
            dialog.registered = false;
            dialog.setVisible(false);
            return;
        }

        if (info.status.equalsIgnoreCase("LINK ERROR")) {
            JOptionPane.showMessageDialog(null, "Collegamento al server non riuscito.", "Registrazione Utente", JOptionPane.ERROR_MESSAGE);
            dialog.registered = false;
            dialog.setVisible(false);
            return;
        }

        if (info.status.equalsIgnoreCase("CREDIT ERROR")) {
            JOptionPane.showMessageDialog(null, "Nessuna licenza disponibile. Contattare il fornitore per l'acquisto di altre licenze.", "Registrazione Utente", JOptionPane.ERROR_MESSAGE);
            dialog.registered = false;
            dialog.setVisible(false);
            return;
        }

        // Only SUCCESS copies the returned holder, serial, business name and response data back
        // into the dialog and sets registered. A status matching none of the five checks leaves
        // the dialog open and its fields unchanged.
        if (info.status.equalsIgnoreCase("SUCCESS")) {
            dialog.holderName = info.holderName;
            dialog.serialNumber = info.serialNumber;
            dialog.businessName = info.businessName;
            dialog.responseData = info.responseData;
            dialog.registered = true;
            dialog.setVisible(false);
        }
    }
}
