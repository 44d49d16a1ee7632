/*
 * Logs a user in to the licence service inside the constructor and keeps the outcome in a
 * LicenseInfo that getLicense returns. The credentials are URL-encoded into a query that ask
 * appends to Config.loginUrl and parses as XML; the static encode and ask helpers are also used by
 * RegistrationClient.
 */
package it.dbinfo.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Login dell'Utente al servizio licenze (Config.loginUrl).
 */
public final class LoginClient {

	private LicenseInfo license = new LicenseInfo();

	public LoginClient(String userName, String userPass) {
		try {
			Document doc = ask(Config.loginUrl, "userName=" + encode(userName) + "&userPass=" + encode(userPass));
			license.status = Utils.value(doc, "esito");
			if (license.status.equalsIgnoreCase("SUCCESS")) {
				// A missing or non-numeric userid throws NumberFormatException, which is caught
				// below, so status ends as PARSE ERROR rather than SUCCESS.
				license.userId = Integer.parseInt(Utils.value(doc, "userid").trim());
			} else if (!license.status.equalsIgnoreCase("LOGIN ERROR")) {
				license.status = "PARSE ERROR";
			}
		} catch (IOException e) {
			// This catch comes before the generic one, so network failures and a malformed URL
			// give LINK ERROR while XML errors give PARSE ERROR.
			license.status = "LINK ERROR";
		} catch (Exception e) {
			license.status = "PARSE ERROR";
		}
	}

	public final LicenseInfo getLicense() {
		return license;
	}

	static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	// Invia la query al servizio e legge la risposta XML
	static Document ask(String serviceUrl, String query) throws Exception {
		URL url = new URL(serviceUrl + "?" + query);
		URLConnection connection = url.openConnection();
		InputStream is = connection.getInputStream();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Disabilito le DTD per non risolvere entità esterne nella risposta del server
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			return doc;
		} finally {
			// Closing in finally releases the connection stream even when parsing fails.
			is.close();
		}
	}
}
