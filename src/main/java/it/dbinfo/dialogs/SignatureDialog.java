/*
 * Dialog for editing a SignatureStore whose entries pair a signature type with a qualifier. The
 * list shows the store's keys in the map's iteration order. Selecting a key copies its type and
 * qualifier into the text fields and enables the move buttons. Add, Default, move up, move down
 * and the Delete key each change the store, save it at once, show a message box if saving throws,
 * and rebuild the list with refreshList. Changes go through the store object passed to the
 * constructor, and closing the dialog only hides it.
 */
package it.dbinfo.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import it.dbinfo.lib.SignatureStore;

/**
 * The dialog is its own listener for the buttons, list key presses and list selection, and tells
 * events apart by their source.
 */
public final class SignatureDialog extends JDialog implements ActionListener, KeyListener, ListSelectionListener {

	private JButton closeButton = new JButton("Chiudi");
	private JButton addButton = new JButton("Aggiungi");
	private JButton defaultButton = new JButton("Default");
	/**
	 * The arrow icons for the move buttons are loaded from the classpath when the dialog is
	 * constructed.
	 */
	private JButton moveUpButton = new JButton(new ImageIcon(this.getClass().getResource("/resources/up16.png")));
	private JButton moveDownButton = new JButton(new ImageIcon(this.getClass().getResource("/resources/down16.png")));
	private JList signatureList;
	private SignatureStore signatures;
	/**
	 * Edit fields for a signature's type, which is the store key, and its qualifier. The Add
	 * button passes the two values together to setSignature.
	 */
	private JTextField typeField,
	                   qualifierField;
	
	public SignatureDialog(JFrame frame, ModalityType type, SignatureStore signatures) {
		super(frame, type);
		
		Container c = this.getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));

		JPanel wdialogPanel = new JPanel();
		wdialogPanel.setLayout(new BoxLayout(wdialogPanel, BoxLayout.Y_AXIS));
		JLabel label = new JLabel("Modifica Firme");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		wdialogPanel.add(label);
		c.add(wdialogPanel);

		JPanel columnsPanel = new JPanel();
		columnsPanel.setLayout(new BoxLayout(columnsPanel, BoxLayout.X_AXIS));
		columnsPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		
		JPanel typePanel = new JPanel();
		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.Y_AXIS));
		JLabel typeLabel = new JLabel("Tipo Firma");
		typeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		typePanel.add(typeLabel);
		this.typeField = new JTextField();
		typeField.setAlignmentX(Component.CENTER_ALIGNMENT);
		typeField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		typePanel.add(typeField);
		JLabel qualifierLabel = new JLabel("Qualifica");
		qualifierLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		typePanel.add(qualifierLabel);
		this.qualifierField = new JTextField();
		qualifierField.setAlignmentX(Component.CENTER_ALIGNMENT);
		qualifierField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		typePanel.add(qualifierField);
		addButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		addButton.addActionListener(this);
		typePanel.add(addButton);
		// Vertical glue pushes the Default button to the bottom of the left column, away from Add.
		typePanel.add(Box.createVerticalGlue());
		defaultButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		defaultButton.addActionListener(this);
		typePanel.add(defaultButton);
		
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		JLabel listLabel = new JLabel("Firme Disponibili");
		listLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		listPanel.add(listLabel);
		
		
		
		// refreshList later clears and refills this same model, so the JList is created once and
		// never replaced.
		DefaultListModel model = new DefaultListModel();
		this.signatures = signatures;
		LinkedHashMap sigmap = signatures.getSignatures();
		
		// Only the keys go into the list; qualifiers are looked up from the store when an item is
		// selected.
		for(Iterator it = sigmap.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			model.addElement(key);
		}
		this.signatureList = new JList(model);
		// Single selection keeps getSelectedValue unambiguous for the edit, move and delete
		// actions.
		signatureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		signatureList.addListSelectionListener(this);
		signatureList.addKeyListener(this);
		signatureList.setToolTipText("Per eliminare un elemento selezionalo e premi CANC");
		JScrollPane sp = new JScrollPane(signatureList);
		listPanel.add(sp);
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
		buttonsPanel.add(Box.createRigidArea(new Dimension(0,15)));
		buttonsPanel.add(moveUpButton);
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(moveDownButton);
		// The move buttons start disabled, and valueChanged enables them only while an item is
		// selected.
		moveUpButton.setEnabled(false);
		moveUpButton.addActionListener(this);
		moveDownButton.setEnabled(false);
		moveDownButton.addActionListener(this);		
		
		columnsPanel.add(typePanel);
		columnsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		columnsPanel.add(listPanel);
		columnsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		columnsPanel.add(buttonsPanel);
		c.add(columnsPanel);

		JPanel wdialogButtonsPanel = new JPanel();
		wdialogButtonsPanel.setLayout(new BoxLayout(wdialogButtonsPanel,
				BoxLayout.X_AXIS));
		wdialogButtonsPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		closeButton.setMnemonic('E');
		closeButton.addActionListener(this);
		wdialogButtonsPanel.add(closeButton);
		c.add(wdialogButtonsPanel);
		
		// The default close action is turned off, and DialogCloseListener hides the window
		// instead, matching the Close button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogCloseListener(this));		

		pack();
		setLocationRelativeTo(null);
		// The final size is fixed at 350 by 400 after pack. Centering was done on the packed size,
		// so the top-left corner stays where it was placed.
		setSize(new Dimension(350, 400));
	}


	/**
	 * Each branch checks the event source, so at most one branch acts on a given event. The close
	 * branch does not return, but no later branch matches the close button.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == closeButton)
			this.setVisible(false);
		
		// Add acts only when both fields are non-empty. If either is blank, nothing changes and no
		// message is shown.
		if(e.getSource() == addButton && !typeField.getText().isEmpty() && !qualifierField.getText().isEmpty()) {
			signatures.setSignature(typeField.getText(), qualifierField.getText());
			try {
				signatures.save();
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, "Impossibile salvare le firme", "Attenzione", JOptionPane.ERROR_MESSAGE);
			}
			// The list is rebuilt even when saving failed, because the store in memory has already
			// been changed.
			refreshList();
		}
		
		if(e.getSource() == defaultButton) {
			// options[1], the "No" choice, is the initially selected button, so pressing Enter
			// keeps the current signatures.
			String[] options = { "Si, ricarica le firme di default", "No, mantieni le firme attuali" };
			int response = JOptionPane
					.showOptionDialog(
							this,
							"Sei sicuro di voler ricaricare le firme di default eliminando tutte le personalizzazioni?",
							"Attenzione", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options,
							options[1]);
			// showOptionDialog returns the index of the chosen option, so YES_OPTION (0) matches
			// options[0]. Closing the box returns CLOSED_OPTION (-1) and keeps the signatures.
			if(response == JOptionPane.YES_OPTION) {
				try {
					// reload and save share one try block, so if reload throws, save is skipped
					// and the error message is shown.
					signatures.reload();
					signatures.save();
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(this, "Impossibile ricaricare le firme di default", "Attenzione", JOptionPane.ERROR_MESSAGE);
				}
				refreshList();
			}
		}
		
		if(e.getSource() == moveUpButton) {
			// The selected key is kept because refreshList clears the selection, which disables
			// the move buttons through valueChanged. Reselecting the value afterwards enables them
			// again and scrolls it into view.
			String value = (String)signatureList.getSelectedValue();
			this.signatures.moveUp(value);
			try {
				signatures.save();
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, "Impossibile salvare le firme", "Attenzione", JOptionPane.ERROR_MESSAGE);
			}
			
			refreshList();
			signatureList.setSelectedValue(value, true);
		}
		
		if(e.getSource() == moveDownButton) {
			String value = (String)signatureList.getSelectedValue();
			this.signatures.moveDown(value);
			try {
				signatures.save();
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, "Impossibile salvare le firme", "Attenzione", JOptionPane.ERROR_MESSAGE);
			}
			
			refreshList();
			signatureList.setSelectedValue(value, true);
		}
		
	}
	
	/**
	 * Clears the shared model and refills it with the store's current keys. Clearing empties the
	 * selection, so callers that want to keep one must restore it, as the move branches do.
	 */
	private void refreshList() {
		DefaultListModel model = (DefaultListModel)signatureList.getModel();
		model.removeAllElements();

		LinkedHashMap sigmap = signatures.getSignatures();
		
		for(Iterator it = sigmap.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			model.addElement(key);
		}	
	}


	@Override
	public void valueChanged(ListSelectionEvent e) {
		// This branch is also reached when refreshList empties the model. The text fields then
		// keep whatever they last held.
		if(signatureList.isSelectionEmpty()) {
			moveUpButton.setEnabled(false);
			moveDownButton.setEnabled(false);
			return;
		}
		String value = (String)signatureList.getSelectedValue();
		// Copying the selection into the fields lets the user change the qualifier and press Add
		// with the same type.
		String qualifier = this.signatures.getSignature(value);
		typeField.setText(value);
		qualifierField.setText(qualifier);
		moveUpButton.setEnabled(true);
		moveDownButton.setEnabled(true);
	}


	@Override
	public void keyPressed(KeyEvent e) {
		// Delete acts only when the list has keyboard focus and an item is selected. After removal
		// the rebuilt list has no selection, so the move buttons end up disabled.
		if(e.getSource() == signatureList && e.getKeyCode() == KeyEvent.VK_DELETE && !signatureList.isSelectionEmpty()) {
			String value = (String)signatureList.getSelectedValue();
			
			signatures.removeSignature(value);
			try {
				signatures.save();
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, "Impossibile salvare le firme", "Attenzione", JOptionPane.ERROR_MESSAGE);
			}
			
			refreshList();
		}
	}


	@Override
	public void keyReleased(KeyEvent e) {
	}


	@Override
	public void keyTyped(KeyEvent e) {
	}

}
