package it.dbinfo.dialogs;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/** 
 * Listener for the cancel button on the signature position dialog
 *
 * @see SignaturePositionDialog
 */
final class CancelPositionListener implements ActionListener {

    /** reference to the signature position dialog */
    private SignaturePositionDialog dialog;

    /**
     * Keeps the dialog so the cancel can write its result fields directly.
     */
    CancelPositionListener(SignaturePositionDialog dialog) {
        this.dialog = dialog;
    }

    /* action performed: cancel position selection */
    @Override
    public final void actionPerformed(ActionEvent ae) {
        JOptionPane.showMessageDialog(null, "Posizionamento firma annullato dall'utente", "Posizionamento Firma", JOptionPane.INFORMATION_MESSAGE);
        // Setting confirmed false just before the check makes the reset always run, so callers
        // read page 0 and an empty selection (width and height -1).
        dialog.confirmed = false;
        dialog.pdfFile = null;
        // reset values
        if (dialog.confirmed == false) {
            dialog.selectedPage = 0;
            dialog.selection = new Rectangle(0, 0, -1, -1);
        }
        dialog.setVisible(false);
    }
}
