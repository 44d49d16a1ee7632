package it.dbinfo.lib;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Elenco dei tipi di Smart Card (smartcard.xml): nome, libreria PKCS#11 e ATR.
 */
public final class SmartCardRegistry {

	// Libreria per nome del tipo di Smart Card, in ordine di file
	private LinkedHashMap libraries = new LinkedHashMap();
	// Libreria per ATR (esadecimale maiuscolo)
	private LinkedHashMap atrLibraries = new LinkedHashMap();

	/**
	 * A smartcard element without a nome or libreria child makes item(0) null, so the constructor
	 * throws instead of skipping that card.
	 */
	public SmartCardRegistry(String programDir) throws Exception {

		// Un file smartcard.xml nella cartella del programma sostituisce l'elenco predefinito
		File f = new File(programDir + File.separator + "smartcard.xml");
		InputStream is;
		if (f.exists()) {
			is = f.toURI().toURL().openStream();
		} else {
			is = getClass().getResource("/resources/smartcard.xml").openStream();
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc;
		try {
			doc = dBuilder.parse(is);
		} finally {
			// The stream is closed whether parsing succeeds or fails.
			is.close();
		}
		doc.getDocumentElement().normalize();

		// Recupero tutti i nodi con le informazioni delle Smart Card
		NodeList nCards = doc.getElementsByTagName("smartcard");
		for (int temp = 0; temp < nCards.getLength(); temp++) {
			Element eCard = (Element) nCards.item(temp);
			String name = eCard.getElementsByTagName("nome").item(0).getTextContent().trim();
			String lib = eCard.getElementsByTagName("libreria").item(0).getTextContent().trim();
			// A repeated name keeps its first place in the order but takes the later library.
			libraries.put(name, lib);
			NodeList nAtr = eCard.getElementsByTagName("atr");
			for (int a = 0; a < nAtr.getLength(); a++) {
				// ATRs are trimmed and upper-cased so lookup ignores case. An ATR listed under two
				// cards maps to the later card's library.
				atrLibraries.put(nAtr.item(a).getTextContent().trim().toUpperCase(), lib);
			}
		}
	}

	public final Vector getNames() {
		// The Vector is a copy, so changing it leaves the registry as it is.
		return new Vector(libraries.keySet());
	}

	public final String getLibPath(String name) {
		// Returns null for a name not in the list.
		return (String) libraries.get(name);
	}

	// Libreria del tipo di Smart Card con l'ATR indicato, vuota se sconosciuto
	public final String getLibByAtr(String atrHex) {
		// Upper-cased to match the stored keys; a null atrHex throws.
		String lib = (String) atrLibraries.get(atrHex.toUpperCase());
		return lib == null ? "" : lib;
	}
}
