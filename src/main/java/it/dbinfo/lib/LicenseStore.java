package it.dbinfo.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LicenseStore {
	
	private Vector licenses = new Vector(); 
	private URL file;
	
	public LicenseStore(String dataDir) {
		
		// Read or parse errors are silently ignored, including a licenza missing one of its four
		// children; entries parsed before the error are kept.
		try {
			
			// A given dataDir is used only on Windows; elsewhere Config's default applies, which
			// ends the process on unknown systems.
			if (dataDir.isEmpty() == false && Config.isWindows()) {
				// Con forzo un dato percorso
				file = new URL("file:" + dataDir + File.separator + "licenze.xml");
			} else {
				file = new URL("file:" + Config.getDataDir() + File.separator + "licenze.xml");
			}
			// Verifico che il file di LicenseStore esista
			File f = new File(file.getFile());
			// Se non esiste non eseguo nessuna operazione
			if (f.exists() == false)
				return;
			
			// Apro la connessione e mi preparo a leggere il contenuto l'XML in input 
			InputStream is;
			
			is = file.openStream();
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);

			doc.getDocumentElement().normalize();

			// Azzero la lista delle licenze
			this.licenses.clear();
			// Recupero tutti nodi con le informazioni delle licenze
			NodeList nLicenze = doc.getElementsByTagName("licenza");
			// Recupero e valorizzo tutte le informazioni nella collezione Vector licenses
			for (int temp = 0; temp < nLicenze.getLength(); temp++) {
				Node nLicenza = nLicenze.item(temp);

				if (nLicenza.getNodeType() == Node.ELEMENT_NODE) {
					
					Element eLicenza = (Element) nLicenza;
					// Certificate CommonName
					String currCertCommonName = eLicenza.getElementsByTagName("certname").item(0).getChildNodes().item(0).getNodeValue();
					// Certificate SerialNumber
					String currCertSerialNumber = eLicenza.getElementsByTagName("certsn").item(0).getChildNodes().item(0).getNodeValue();
					// Certificate Hash
					String currCertHash = eLicenza.getElementsByTagName("certhash").item(0).getChildNodes().item(0).getNodeValue();
					// Certificate Authorization
					String currCertAuth = eLicenza.getElementsByTagName("certauth").item(0).getChildNodes().item(0).getNodeValue();
					
					// Creo un Oggetto Java per maneggiare con facilità le informazioni di questa licenza
					License l = new License(currCertCommonName, currCertSerialNumber, currCertHash, currCertAuth);
					// Aggiungo l'oggetto alla collezione di licenses
					this.licenses.add(l);

				} 
			}                   

			is.close();
			
		}   
		catch(Exception e) {
		}
		
	}
	
	/**
	 * Keeps at most one license per hash, ignoring case: a matching entry is removed and the new
	 * one goes to the end.
	 */
	public final void addLicense(String certName, String certSerial, String certHash, String certAuth) {

		// Rimozione di riserva di una licenza per un certificato (Se esiste gia')
		Iterator i = this.licenses.iterator();
		// Scorro tutti i certificati e rimuovo quelli uguali per hash a quello attuale
		while (i.hasNext()) {
			License certInfo = (License) i.next();
			if (certInfo.certHash.equalsIgnoreCase(certHash)) {
				// Rimozione dell'elementro dall'elenco di licenses
				i.remove();
			}
		}
		
		// Aggiungo alla collezione delle licenze il nuovo certificato
		License l = new License(certName, certSerial, certHash, certAuth);
		this.licenses.add(l);
	}
	
	/**
	 * Returns the first entry whose hash matches ignoring case, or null.
	 */
	public final License findByHash(String certHash) {

		Iterator i = this.licenses.iterator();
		// Scorro tutti i certificati
		while (i.hasNext()) {
			License certInfo = (License) i.next();
			if (certInfo.certHash.equalsIgnoreCase(certHash)) {
				// Ritorno il riferimento
				return certInfo;
			}
		}

		return null;
	}
	
	/**
	 * Rewrites the whole file from memory, creating the parent folder if needed. The old file is
	 * deleted before writing, so a failed transform leaves no file behind.
	 */
	public final void save() throws IOException, ParserConfigurationException, TransformerException {
		// Costruisco il File licenze.xml con le licenze previste
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		Document doc;
		dBuilder = dbFactory.newDocumentBuilder();
		
		doc = dBuilder.newDocument();
		// Radice del nuovo documento XML
		Element licenze = doc.createElement("licenze");
		doc.appendChild(licenze);

		// Devo scorrere le varie Licenze e aggiungere i nodi al file
		Iterator i = this.licenses.iterator();
		while (i.hasNext()) {
			// Dati di ogni Licenza
			
			License license = (License) i.next();

			String certName = license.certName;
			String certSerial = license.serialNumber;
			String certHash = license.certHash;
			String certAuth = license.certAuth;
			
			// The element names and their order match what the constructor reads back.
			Element lr = doc.createElement("licenza");
			
			Element n = doc.createElement("certname");
			n.setTextContent(certName);
			lr.appendChild(n);

			Element sn = doc.createElement("certsn");
			sn.setTextContent(certSerial);
			lr.appendChild(sn);
			
			Element hs = doc.createElement("certhash");
			hs.setTextContent(certHash);
			lr.appendChild(hs);
			
			Element au = doc.createElement("certauth");
			au.setTextContent(certAuth);
			lr.appendChild(au);

			licenze.appendChild(lr);
		}
		// Devo normalizzare l'XML
		doc.getDocumentElement().normalize();

		// Creo la directory di LicenseStore
		String s = new File(file.getFile()).getPath();
		String p = s.substring(0, s.lastIndexOf(File.separator));
		
		File flDir = new File(p);
		if (!flDir.exists()) {
			(flDir).mkdirs();
		}
		// Costruisco il file XML delle Licenze
		File outFile = new File(file.getFile());
		// Se esiste elimino file
		if (outFile.exists()) {
			outFile.delete();
		}
		// Creo un TransformerFactory
		TransformerFactory tf = TransformerFactory.newInstance();
		// Qui scrivo su file 
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		
		DOMSource source = new DOMSource(doc);  
		outFile.createNewFile();
		t.transform(source, new StreamResult(outFile));
		

	}
}
