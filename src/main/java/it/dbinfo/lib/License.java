package it.dbinfo.lib;

/**
 * Licenza di un certificato: nome, numero di serie, hash e autorizzazione.
 */
public final class License {
	public final String certName;
	public final String serialNumber;
	public final String certHash;
	public final String certAuth;

	public License(String certName, String serialNumber, String certHash, String certAuth) {
		this.certName = certName;
		this.serialNumber = serialNumber;
		this.certHash = certHash;
		this.certAuth = certAuth;
	}
}
