/*
 * Registers a certificate with the licence service inside the constructor. The holder, the expiry
 * as dd/MM/yyyy, the serial, businessName (sent as certHash) and the user's credentials go through
 * LoginClient.ask to Config.certRegUrl. On SUCCESS the reply's certname, certsn, certhash and
 * certauth fill the RegistrationInfo. LOGIN ERROR and CREDIT ERROR are kept as sent; any other
 * esito or a parse failure becomes PARSE ERROR, and an I/O failure becomes LINK ERROR.
 */
package it.dbinfo.lib;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Registrazione di un certificato presso il servizio licenze (Config.certRegUrl).
 */
public final class RegistrationClient {

	private RegistrationInfo registration = new RegistrationInfo();

	public RegistrationClient(String holderName, Date expiryDate, String serialNumber, String businessName, String username, String password) {
		try {
			String query = "certName=" + LoginClient.encode(holderName)
					+ "&certExpiry=" + LoginClient.encode(new SimpleDateFormat("dd/MM/yyyy").format(expiryDate))
					+ "&certSn=" + LoginClient.encode(serialNumber)
					+ "&certHash=" + LoginClient.encode(businessName)
					+ "&userName=" + LoginClient.encode(username)
					+ "&userPass=" + LoginClient.encode(password);
			Document doc = LoginClient.ask(Config.certRegUrl, query);
			registration.status = Utils.value(doc, "esito");
			if (registration.status.equalsIgnoreCase("SUCCESS")) {
				// A tag that is absent from a SUCCESS reply gives an empty string here rather than
				// an error.
				registration.holderName = Utils.value(doc, "certname");
				registration.serialNumber = Utils.value(doc, "certsn");
				registration.businessName = Utils.value(doc, "certhash");
				registration.responseData = Utils.value(doc, "certauth");
			} else if (!registration.status.equalsIgnoreCase("LOGIN ERROR") && !registration.status.equalsIgnoreCase("CREDIT ERROR")) {
				registration.status = "PARSE ERROR";
			}
		} catch (IOException e) {
			registration.status = "LINK ERROR";
		} catch (Exception e) {
			registration.status = "PARSE ERROR";
		}
	}

	public final RegistrationInfo getRegistration() {
		return registration;
	}
}
