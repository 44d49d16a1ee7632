/*
 * The two signature formats AutomationConfig chooses between; PDF is its default.
 */
package it.dbinfo.lib;

public enum SignatureType {
	PDF,
	P7M;
}
