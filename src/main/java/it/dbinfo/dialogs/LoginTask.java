package it.dbinfo.dialogs;

final class LoginTask implements Runnable
{
	private PdfSignerFrame owner;
	
	LoginTask(PdfSignerFrame frame) {
		owner = frame;
	}
	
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
		if(owner.timestampDialog.getAuthenticated()) {
			owner.timestampCheck.setSelected(true);
			owner.p7mCheck.setSelected(false);
			owner.settings.setUserId(owner.timestampDialog.getUserId());
			owner.settings.setUsername(owner.timestampDialog.getUsername());
			owner.settings.setPassword(owner.timestampDialog.getPassword());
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
