/*
 * Holds four text settings, the default smart card and the timestamp server's address, user and
 * password, backed by impostazioni.xml. The constructor fixes the file location once and reads the
 * values if the file exists. Setters change only memory, and save rewrites the whole file from the
 * current fields to that same location. Reading and writing use the same four tag names, so
 * renaming one on only one side loses that value.
 */
package it.dbinfo.lib;

import java.io.File;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Impostazioni del PDF Signer (impostazioni.xml): Smart Card predefinita
 * e dati del server di marcatura temporale.
 */
public final class Settings {

	private URL file;
	private String defaultSmartCard = "";
	private String timeServerAddr = "";
	private String timeServerUser = "";
	private String timeServerPass = "";

	public Settings(String programDir) throws Exception {

		// A non-empty programDir counts only on Windows; elsewhere, or when it is empty, the file
		// lives under Config.getDataDir().
		if (programDir.isEmpty() == false && Config.isWindows()) {
			// Con forzo un dato percorso
			file = new URL("file:" + programDir + File.separator + "impostazioni.xml");
		} else {
			file = new URL("file:" + Config.getDataDir() + File.separator + "impostazioni.xml");
		}
		// Se il file non esiste restano le impostazioni vuote
		File f = new File(file.getFile());
		if (f.exists() == false)
			return;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(f);
		doc.getDocumentElement().normalize();

		// Each missing tag reads as an empty string, so a partial file still loads and the other
		// values stay empty.
		defaultSmartCard = Utils.value(doc, "smartcard");
		timeServerAddr = Utils.value(doc, "serverindirizzo");
		timeServerUser = Utils.value(doc, "serverutente");
		timeServerPass = Utils.value(doc, "serverpassword");
	}

	public final void save() throws Exception {
		// Costruisco il File impostazioni.xml
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.newDocument();
		// Radice del nuovo documento XML
		Element impostazioni = doc.createElement("impostazioni");
		doc.appendChild(impostazioni);

		// Values are written as they are now, so any setting never loaded or set is saved as an
		// empty element.
		String[][] values = { { "smartcard", defaultSmartCard }, { "serverindirizzo", timeServerAddr },
				{ "serverutente", timeServerUser }, { "serverpassword", timeServerPass } };
		for (int i = 0; i < values.length; i++) {
			Element e = doc.createElement(values[i][0]);
			e.setTextContent(values[i][1]);
			impostazioni.appendChild(e);
		}
		doc.getDocumentElement().normalize();

		// Creo la directory delle impostazioni (Se necessario)
		File outFile = new File(file.getFile());
		File flDir = outFile.getParentFile();
		if (!flDir.exists()) {
			// Creates the folder and any missing parent folders when the folder does not exist
			// yet.
			flDir.mkdirs();
		}
		// Qui scrivo su file
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Overwrites any existing file; elements other than the four written above are not kept.
		t.transform(new DOMSource(doc), new StreamResult(outFile));
	}

	public final String getDefaultSmartCard() {
		return defaultSmartCard;
	}

	public final void setDefaultSmartCard(String defaultSmartCard) {
		this.defaultSmartCard = defaultSmartCard;
	}

	public final String getTimeServerAddr() {
		return timeServerAddr;
	}

	public final void setTimeServerAddr(String timeServerAddr) {
		this.timeServerAddr = timeServerAddr;
	}

	public final String getTimeServerUser() {
		return timeServerUser;
	}

	public final void setTimeServerUser(String timeServerUser) {
		this.timeServerUser = timeServerUser;
	}

	public final String getTimeServerPass() {
		return timeServerPass;
	}

	public final void setTimeServerPass(String timeServerPass) {
		this.timeServerPass = timeServerPass;
	}
}
