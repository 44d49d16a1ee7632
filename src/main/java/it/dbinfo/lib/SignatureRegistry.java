/*
 * Maps certificate serial numbers to signature image values read from an XML options file. Keys
 * are stored in upper case, so getSignatureGraphic ignores case. With an empty path or a missing
 * file the map stays empty and every lookup returns an empty string.
 */
package it.dbinfo.lib;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registro delle immagini di firma per numero di serie del certificato (opzione -signdata).
 */
public final class SignatureRegistry {

	// Immagine di firma per numero di serie (maiuscolo)
	private HashMap graphics = new HashMap();

	public SignatureRegistry(String signOptionsFile) throws Exception {

		// Senza file il registro resta vuoto
		File f = new File(signOptionsFile);
		if (signOptionsFile.isEmpty() || f.exists() == false)
			return;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(f);
		doc.getDocumentElement().normalize();

		NodeList nSignatures = doc.getElementsByTagName("signature");
		for (int temp = 0; temp < nSignatures.getLength(); temp++) {
			Element eSignature = (Element) nSignatures.item(temp);
			// A signature element without serialnumber or signaturegraphic makes item(0) null and
			// stops the constructor with an exception. A repeated serial, in any case, keeps the
			// later graphic.
			String serial = eSignature.getElementsByTagName("serialnumber").item(0).getTextContent().trim();
			String graphic = eSignature.getElementsByTagName("signaturegraphic").item(0).getTextContent().trim();
			graphics.put(serial.toUpperCase(), graphic);
		}
	}

	public final String getSignatureGraphic(String serial) {
		String graphic = (String) graphics.get(serial.toUpperCase());
		return graphic == null ? "" : graphic;
	}
}
