package it.dbinfo.lib;

/**
 * Esito della registrazione di un certificato: stato e dati della nuova licenza.
 */
public final class RegistrationInfo {
	public String status = "";
	public String holderName = "";
	public String serialNumber = "";
	public String businessName = "";
	public String responseData = "";
}
