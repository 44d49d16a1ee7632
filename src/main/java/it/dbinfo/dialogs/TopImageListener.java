package it.dbinfo.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener del banner in alto: un click scarica tutte le licenze dell'Utente.
 */
final class TopImageListener extends MouseAdapter {

	private PdfSignerFrame frame;

	TopImageListener(PdfSignerFrame frame) {
		this.frame = frame;
	}

	public final void mouseClicked(MouseEvent e) {
		frame.licenseChecker.downloadAllLicenses();
	}
}
