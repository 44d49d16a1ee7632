package it.dbinfo.dialogs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/** 
 * Listener for the selection box on the signature position dialog
 *
 * @see SignaturePositionDialog
 */
final class PageSelectionListener implements ItemListener {

    /** reference to the signature position dialog */
    private SignaturePositionDialog dialog;
    /** reference to pageBox component on the signature position dialog */
    private final JComboBox pageBox;
    /** reference to PdfPanel component on the signature position dialog */
    private final PdfPanel selector;

    PageSelectionListener(SignaturePositionDialog dialog, JComboBox pageBox, PdfPanel selector) {
        this.dialog = dialog;
        this.pageBox = pageBox;
        this.selector = selector;
    }

    /* action performed: page changed */
    @Override
    public final void itemStateChanged(ItemEvent ie) {
        // A combo box fires DESELECTED for the old item and SELECTED for the new one; acting only
        // on SELECTED loads the page once per change.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            // Combo indices start at 0 while PDF pages start at 1: index 0 is page 1.
            dialog.selectedPage = pageBox.getSelectedIndex() + 1;
            selector.setPage(dialog.pdfFile.getPage(dialog.selectedPage));
        }
    }
}
