/*
 * Lets the user mark a rectangle on one page of a PDF where a signature will be placed. The
 * constructor maps the file into memory, parses it with PDFFile, fills a page combo box and
 * renders the last page in a PdfPanel. PageSelectionListener swaps the rendered page when the
 * combo changes. The confirm, cancel and window-closing listeners write confirmed, selection and
 * selectedPage directly and hide the dialog; the caller then reads those values through the
 * getters.
 */
package it.dbinfo.dialogs;

import com.sun.pdfview.PDFFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for signature position selection on PDF files.
 *
 */
public final class SignaturePositionDialog extends JDialog {

    /** has the user confirmed the selection? */
    boolean confirmed = false;
    /** the PDF file */
    PDFFile pdfFile = null;
    /** the user selection on surface coordinate */
    Rectangle selection = new Rectangle(0, 0, -1, -1);
    /** the selected page */
    int selectedPage = 0;

    public SignaturePositionDialog(JFrame owner, Dialog.ModalityType modality, File file) {
        super(owner, "Posizionamento Firma", modality);

        // configure dialog
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        // open and read data from the file (the mapping stays valid once the file is closed)
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            FileChannel fc = raf.getChannel();
            // The whole file, from offset 0 to its current size, is mapped read-only.
            MappedByteBuffer buf = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            pdfFile = new PDFFile(buf);
        } catch (IOException ex) {
            // On failure pdfFile stays null: the combo gets no pages and nothing is rendered, but
            // the dialog is still built and can be shown.
            JOptionPane.showMessageDialog(null, "Impossibile aprire il file PDF: " + ex.getMessage(), "Posizionamento Firma", JOptionPane.ERROR_MESSAGE);
        }

        /* body panel */
        JPanel bodyPanel = new JPanel();
        bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
        bodyPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel("Posizionamento Firma");
        titleLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        titleLabel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        titlePanel.add(titleLabel);

        bodyPanel.add(titlePanel);
        // add PDF selection panel
        PdfPanel pdfPanel = new PdfPanel();
        pdfPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        bodyPanel.add(pdfPanel);

        contentPane.add(bodyPanel);

        /* command panel */

        JPanel commandPanel = new JPanel();
        commandPanel.setLayout(new BoxLayout(commandPanel, BoxLayout.X_AXIS));
        commandPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

        /* cancel button */
        JButton cancelButton = new JButton("Annulla");
        cancelButton.setMnemonic('A');
        cancelButton.addActionListener(new CancelPositionListener(this));
        commandPanel.add(cancelButton);

        commandPanel.add(Box.createHorizontalGlue());

        /* page selection combo box */
        JComboBox pageBox = new JComboBox();
        pageBox.setBackground(Color.white);
        /* add pages */
        for (int i = 1; pdfFile != null && i <= pdfFile.getNumPages(); i++) {
            // Labels are 1-based, matching PDFFile page numbers, while combo indexes start at 0.
            pageBox.addItem("Pagina " + String.valueOf(i));
        }
        /* select last page */
        pageBox.setSelectedIndex(pageBox.getItemCount() - 1);
        selectedPage = pageBox.getItemCount();
        pageBox.addItemListener(new PageSelectionListener(this, pageBox, pdfPanel));
        commandPanel.add(pageBox);

        commandPanel.add(Box.createHorizontalGlue());

        /* OK button */
        JButton okButton = new JButton("OK");
        okButton.setMnemonic('O');
        okButton.addActionListener(new ConfirmPositionListener(this, pdfPanel));
        commandPanel.add(okButton);
        this.getRootPane().setDefaultButton(okButton);

        /* add command panel */
        contentPane.add(commandPanel);

        this.pack();
        this.setLocationRelativeTo(null);
        // The fixed 550 by 650 size replaces the packed size after centring.
        this.setSize(new Dimension(550, 650));
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Renders the last page so that the panel matches the combo's initial choice.
        if (pdfFile != null) pdfPanel.setPage(pdfFile.getPage(selectedPage));
        this.addWindowListener(new PositionWindowListener(this));
    }

    /**
     * @return true if confirmed
     */
    public final boolean isConfirmed() {
        return confirmed;
    }

    /** 
     * Getter for the selected page.
     *
     * @return selectedPage
     */
    public final int getSelectedPage() {
        // A 1-based page number. It is 0 when the file had no pages or after a cancel or window
        // close.
        return selectedPage;
    }

    /**
     * 
     * @return user selection rectangle
     */
    public final Rectangle getSelection() {
        // Returns a copy so that callers cannot change the dialog's field. After a cancel it is
        // the empty rectangle with width and height of -1.
        return (Rectangle) selection.clone();
    }
}
