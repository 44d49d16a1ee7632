package it.dbinfo.lib;

/**
 * Esito della Login al servizio licenze: stato e identificativo dell'Utente.
 */
public final class LicenseInfo {
	public String status = "";
	public int userId = 0;
}
