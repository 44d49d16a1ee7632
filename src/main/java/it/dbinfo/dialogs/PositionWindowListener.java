package it.dbinfo.dialogs;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/** 
 * Window listener for modal signature position selection dialog
 * @see SignaturePositionDialog
 *
 */
final class PositionWindowListener extends WindowAdapter {

    /** reference to the signature position dialog */
    private SignaturePositionDialog dialog;

    PositionWindowListener(SignaturePositionDialog dialog) {
        this.dialog = dialog;
    }

    /** Cancel position selection on window closing */
    @Override
    public final void windowClosing(WindowEvent we) {
        JOptionPane.showMessageDialog(null, "Posizionamento annullato dall'utente", "Posizionamento Firma", JOptionPane.INFORMATION_MESSAGE);
        // Closing the window is handled like Annulla: confirmed is cleared first, so the reset
        // always runs and callers read page 0 and an empty selection.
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
