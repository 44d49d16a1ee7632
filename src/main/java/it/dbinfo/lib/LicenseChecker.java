package it.dbinfo.lib;

import java.awt.Dialog;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import it.dbinfo.dialogs.LoginDialog;
import it.dbinfo.dialogs.RegistrationDialog;

public final class LicenseChecker {
	
	private LicenseStore licenseStore = null;
	
	// Costruttore
	public LicenseChecker(String dataDir) {
		// Inizializzo l'Oggetto per la gestione delle licenze
		licenseStore = new LicenseStore(dataDir);
	}
	
	
	// Metodo per il download di tutte le licenze relative alle firme di un utente
	public final void downloadAllLicenses() {
		
		// Downloading runs only after confirmation and a successful login; a failed save is only
		// printed and the completion message still appears.
		int optionPaneResult = JOptionPane.showConfirmDialog(null,
				"Al fine di scaricare tutte le licenze dell'Utente nel computer locale sarà necessario connettersi ad Internet.\n" +
				"Vuoi scaricare tutte le licenze da Internet ora?",
				"Conferma download licenze",
				JOptionPane.YES_NO_OPTION);

		if ( optionPaneResult == JOptionPane.YES_OPTION ) {
			// Eseguo la Login dell'Utente
			LoginDialog loginDialog = new LoginDialog(null, Dialog.ModalityType.APPLICATION_MODAL);
			loginDialog.setVisible(true);
			// Se l'Utente è Autenticato procedo...
			if ( loginDialog.getAuthenticated() == true ) {
				// Scarico tutte le licenze di un utente
				LicenseDownloader licenseDownloader = new LicenseDownloader("", loginDialog.getUsername(), loginDialog.getPassword());
				// Ottengo un vettore di tutte le licenze ottenute dal server web 
				Vector licenses = licenseDownloader.getLicenses();
				// Le elaboro una ad una
				Iterator i = licenses.iterator();
				while (i.hasNext()) {
					License l = (License) i.next();
					// Salvo questa Licenza nel LicenseStore
					licenseStore.addLicense(l.certName, l.serialNumber, l.certHash, l.certAuth);						
				}
				
				// Ora devo salvare su file la licenza
				try {
					licenseStore.save();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Notificare all'Utente il completamento dell'operazione
				JOptionPane.showMessageDialog(null,
						"Download Licenze completato.",
						"Download Licenze",
						JOptionPane.INFORMATION_MESSAGE);
				
			}
			// Fine gestione di Utente autenticato
		}
		
	}
	// Metodo per il Download di una singola licenza da un server web
	private License fetchLicense(String certName, String certIssuer, Date certNotAfter, String certHash) {
		License result = null;
		
		int optionPaneResult = JOptionPane.showConfirmDialog(null,
				"Licenza per questo certificato non trovata nel computer in uso.\n" +
				"Vuoi scaricare la licenza da Internet?",
				"Conferma download licenza",
				JOptionPane.YES_NO_OPTION);

		if ( optionPaneResult == JOptionPane.YES_OPTION ) {
			
			// Searches by hash only; empty credentials keep the downloader from sending a user
			// query.
			LicenseDownloader licenseDownloader = new LicenseDownloader(certHash, "", "");
			// Ottengo un vettore di tutte le licenze ottenute dal server web 
			Vector licenses = licenseDownloader.getLicenses();
			// Le elaboro una ad una
			Iterator i = licenses.iterator();
			while (i.hasNext()) {
				License l = (License) i.next();
				// Salvo questa Licenza nel LicenseStore
				licenseStore.addLicense(l.certName, l.serialNumber, l.certHash, l.certAuth);						
			}
			
			// Ora devo salvare su file la licenza
			try {
				licenseStore.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Verifico che la licenza Ottenuta Esista veramente
			result = licenseStore.findByHash(certHash);
			
			// Verifico se la Licenza per questo Certificato esiste
			if (result == null) {
				// Posso procedere con la Registrazione del Certificato oppure Esco
				optionPaneResult = JOptionPane.showConfirmDialog(null,
						"Licenza per questo certificato non trovata online.\n" +
						"Vuoi registrare la tua copia?",
						"Registrazione",
						JOptionPane.YES_NO_OPTION);
				
				if ( optionPaneResult == JOptionPane.YES_OPTION ) {
					// Eseguo la Login dell'Utente
					LoginDialog loginDialog = new LoginDialog(null, Dialog.ModalityType.APPLICATION_MODAL);
					loginDialog.setVisible(true);
					// Se l'Utente è Autenticato procedo...
					if ( loginDialog.getAuthenticated() == true ) {
						RegistrationDialog regDlg = new RegistrationDialog(null, 
								Dialog.ModalityType.APPLICATION_MODAL, 
								loginDialog.getUserId(),
								certName,
								certNotAfter,
								certIssuer,
								certHash,
								loginDialog.getUsername(),
								loginDialog.getPassword()
						);
						regDlg.setVisible(true);
						
						// Si chiude con Esito OK,
						// quindi la nuova Licenza è stata acquisita correttamente!
						if (regDlg.isRegistered() == true) {
							licenseStore.addLicense(
									regDlg.getHolderName(),
									regDlg.getSerialNumber(),
									regDlg.getBusinessName(),
									regDlg.getResponseData());
							// Salvo su file le nuove licenze
							try {
								licenseStore.save();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Ritorno la licenza ottenuta
							result = licenseStore.findByHash(certHash);
						}
					}
					
				}
			}
			
		}
		return result;
	}
	
	/**
	 * A license is valid only when certAuth equals the hex SHA-256 of name + serial + hash + a
	 * fixed suffix + its check letter, compared ignoring case. If SHA-256 is unavailable the
	 * license is rejected.
	 */
	private static boolean isLicenseValid(License l) {
		// Calcolo un suo UID in base ai dati della firma
		String theUid = l.certName + l.serialNumber + l.certHash + "1000FA75";
		// The check letter is computed over the joined string, so it must be appended after the
		// concatenation above.
		theUid += Utils.computeCheckLetter(theUid);
		// Calcolo l'hash dell'UID
		String theHashedUid = "";
		try {
			try {
				theHashedUid = Utils.toHex(MessageDigest.getInstance("SHA-256").digest(theUid.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException ex) {
			}
			
			return theHashedUid.equalsIgnoreCase(l.certAuth);
			
		} catch (NoSuchAlgorithmException ex) {
			return false;
		}
	}
	// Metodo Pubblico di Gestione delle licenze registrate
	public final boolean isCertificateValid(X509Certificate theCert) {
		
		// Estraggo alcune delle informazioni riguardanti il certificato fornito come parametro
		String certOwner = theCert.getSubjectDN().getName();
		// Skips "CN=" and keeps the rest; e.g. "CN=ABC DEF, O=XYZ" gives "ABC DEF, O=XYZ" before
		// the cut below.
		certOwner = certOwner.substring(certOwner.indexOf("CN") + 3);
		// Cuts at the first comma; the result is then trimmed and double quotes are removed.
		if (certOwner.indexOf(",") > 0) {
			certOwner = certOwner.substring(0, certOwner.indexOf(","));
		}
		certOwner = certOwner.trim().replace("\"", "");

		theCert.getNotBefore();
		Date certNotAfter = theCert.getNotAfter();
		// The serial number is written as hex of its two's-complement bytes.
		String certSign = Utils.toHex(theCert.getSerialNumber().toByteArray());	
		String certHash = "";
		try {
			// The store key is the hex SHA-256 of the encoded certificate; if this fails the hash
			// stays empty.
			certHash = Utils.toHex(MessageDigest.getInstance("SHA-256").digest(
					theCert.getEncoded()));			
		} catch (Exception ex) {
		}
		
		// Verifico che esista una licenza per il certificato
		License currLicense = licenseStore.findByHash(certHash);
		
		// Only a license missing locally triggers the online fetch; a stored license that fails
		// validation is not fetched again.
		if (currLicense == null) {
			currLicense = this.fetchLicense(certOwner, 
											certSign,
											certNotAfter,
											certHash);
		}
		
		if (currLicense == null) {
			return false;
		} else {
			
			if (isLicenseValid(currLicense) == false) {
				return false;
			}
			
		}
		
		return true;
	}

	
}
