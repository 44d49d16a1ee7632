/*
 * A checked exception for PKCS errors, with an optional message.
 */
package it.dbinfo.pkcs11;

/**
 *
 * Eccezione per PKCS.
 *
 */
public final class PkcsException extends Exception {

	public PkcsException() {
		super();
	}

	public PkcsException(String msg) {
		super(msg);
	}
}
