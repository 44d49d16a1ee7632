package it.dbinfo.dialogs;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/** 
 * Listener for the confirm button on the signature position dialog
 *
 * @see SignaturePositionDialog
 */
final class ConfirmPositionListener implements ActionListener {

    /** reference to the signature position dialog */
    private SignaturePositionDialog dialog;
    /** reference to PdfPanel component on the signature position dialog */
    private final PdfPanel selector;

    ConfirmPositionListener(SignaturePositionDialog dialog, PdfPanel selector) {
        this.dialog = dialog;
        this.selector = selector;
    }

    /* action performed: position selection confirmed */
    @Override
    public final void actionPerformed(ActionEvent ae) {
        // A null selection means no area was drawn; the dialog stays open so the user can draw one
        // and press OK again.
        Rectangle selection = selector.getSelectionBounds();
        if (selection == null) { // no selection
            JOptionPane.showMessageDialog(null, "Devi prima selezionare una zona in cui inserire la firma", "Posizionamento Firma", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        dialog.selection = selection;
        // The getters expose only the page and the rectangle, so the loaded PDF reference is
        // dropped once the result is stored.
        dialog.confirmed = true;
        dialog.pdfFile = null;
        // reset values
        if (dialog.confirmed == false) {
            dialog.selectedPage = 0;
            dialog.selection = new Rectangle(0, 0, -1, -1);
        }
        dialog.setVisible(false);
    }
}
