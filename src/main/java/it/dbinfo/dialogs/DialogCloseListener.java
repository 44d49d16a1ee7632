/*
 * Hides the signature dialog when its window is closed, because that dialog is set to do nothing
 * on close by itself.
 */
package it.dbinfo.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloseListener extends WindowAdapter {

	private SignatureDialog dialog;
	DialogCloseListener(SignatureDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void windowClosing(WindowEvent e) {
		dialog.setVisible(false);
	}
}
