package it.dbinfo.dialogs;

/**
 * Runs the timestamp-server login and mirrors its outcome in the frame's check boxes and settings.
 */
final class LoginTask implements Runnable
{
	private PdfSignerFrame owner;
	
	LoginTask(PdfSignerFrame frame) {
		owner = frame;
	}
	
	/**
	 * isSaved is read as soon as setVisible returns, which with a modal dialog is after the user
	 * closes it.
	 */
	final public void run() {
		//
		// dopo aver selezionato il checkbox della marca temporale
		// procedo con l'autenticazione al servizio
		//
		owner.timestampDialog.setVisible(true);			
	
		//
		// se l'autenticazione è andata a buon fine 
		// salvo le credenziali nelle impostazioni
		//
		if(owner.timestampDialog.isSaved()) {
			owner.timestampCheck.setSelected(true);
			// Choosing the timestamp clears the p7m option.
			owner.p7mCheck.setSelected(false);
			owner.settings.setTimeServerAddr(owner.timestampDialog.getServerUrl());
			owner.settings.setTimeServerUser(owner.timestampDialog.getUsername());
			owner.settings.setTimeServerPass(owner.timestampDialog.getPassword());
			// A failed save is only printed; the new values stay in the in-memory settings.
			try {
				owner.settings.save();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			owner.timestampCheck.setSelected(false);
		}			
	}
}
