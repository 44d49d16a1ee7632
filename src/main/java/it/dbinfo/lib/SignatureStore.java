package it.dbinfo.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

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
import org.xml.sax.SAXException;

/**
 * Named signature texts kept in insertion order, which is the order save writes and
 * moveUp/moveDown change.
 */
public final class SignatureStore {
	
	private LinkedHashMap signatures = new LinkedHashMap();
	/**
	 * The bundled default list, read when the user has no firme.xml and by reload.
	 */
	private URL defaultUrl = getClass().getResource("/resources/firme.xml");
	private URL fileUrl;
	
	/**
	 * Unlike LicenseStore, read and parse errors reach the caller. Each firma needs non-empty
	 * descrizione and testofirma elements; otherwise the child lookup is null and reading its
	 * value throws.
	 */
	public SignatureStore(String dataDir) throws IOException, ParserConfigurationException, SAXException {
		
		// File firme.xml nella directory dell'Utente
		if (dataDir.isEmpty() == false && Config.isWindows()) {
			// Con forzo un dato percorso
			fileUrl = new URL("file:" + dataDir + File.separator + "firme.xml");
		} else {
			fileUrl = new URL("file:" + Config.getDataDir() + File.separator + "firme.xml");
		}
		
		// Apro la connessione e mi preparo a leggere il contenuto l'XML in input 
		// predispongo un input stream
		InputStream is;
		
		// Controllo se esiste un file firme.xml con le firme dell'Utente
		File f = new File(fileUrl.getFile());
		// Without a user file the bundled defaults are loaded; the user file is only created by
		// save.
		if (f.exists()) {
			is = fileUrl.openStream();
		} else {
			is = defaultUrl.openStream();
		}
		// Eseguo le operazioni di parsing XML
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(is);
		doc.getDocumentElement().normalize();
		// Azzero la lista delle firme
		signatures.clear();
		// Recupero tutti nodi contenenti le informazioni delle firme
		NodeList nSignatures = doc.getElementsByTagName("firma");
		// Recupero e valorizzo tutte le informazioni nella collezione LinkedHashMap signatures
		for (int temp = 0; temp < nSignatures.getLength(); temp++) {
			Node nSignature = nSignatures.item(temp);
			if (nSignature.getNodeType() == Node.ELEMENT_NODE) {
				
				Element eSignature = (Element) nSignature;
				// Signature label (Description)
				String currDesc = eSignature.getElementsByTagName("descrizione").item(0).getChildNodes().item(0).getNodeValue();
				
				// Signature text (body)
				String currText = eSignature.getElementsByTagName("testofirma").item(0).getChildNodes().item(0).getNodeValue();
				
				// Aggiungo la firma alla collezione delle firme
				signatures.put(currDesc, currText);
				
			} 
		}                   
		is.close();
	}

	/**
	 * Discards the in-memory list for the bundled defaults; the user's file stays unchanged until
	 * save.
	 */
	public final void reload() throws IOException, ParserConfigurationException, SAXException {
		// Apro la connessione e mi preparo a leggere il contenuto l'XML in input 
		// predispongo un input stream
		InputStream is;
		
		is = defaultUrl.openStream();
		// Eseguo le operazioni di parsing XML
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(is);
		doc.getDocumentElement().normalize();
		// Azzero la lista delle firme
		signatures.clear();
		// Recupero tutti nodi contenenti le informazioni delle firme
		NodeList nSignatures = doc.getElementsByTagName("firma");
		// Recupero e valorizzo tutte le informazioni nella collezione LinkedHashMap signatures
		for (int temp = 0; temp < nSignatures.getLength(); temp++) {
			Node nSignature = nSignatures.item(temp);
			if (nSignature.getNodeType() == Node.ELEMENT_NODE) {
				
				Element eSignature = (Element) nSignature;
				// Signature label (Description)
				String currDesc = eSignature.getElementsByTagName("descrizione").item(0).getChildNodes().item(0).getNodeValue();
				
				// Signature text (body)
				String currText = eSignature.getElementsByTagName("testofirma").item(0).getChildNodes().item(0).getNodeValue();
				
				// Aggiungo la firma alla collezione delle firme
				signatures.put(currDesc, currText);
				
			} 
		}                   
		is.close();
	}
	
	public final void save() throws IOException, ParserConfigurationException, TransformerException {
		// Costruisco il File firme.xml con le firme previste
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		Document doc;
		dBuilder = dbFactory.newDocumentBuilder();
		
		doc = dBuilder.newDocument();
		// Radice del nuovo documento XML
		Element signatures = doc.createElement("firme");
		doc.appendChild(signatures);

		// Devo scorrere le varie firme e aggiungere i nodi al file
		Set<String> keys = this.signatures.keySet();
		for (String k : keys) {
			// Dati della firma
			String descrizione = k;
			String testoFirma = ((String) this.signatures.get(k));
			
			Element sig = doc.createElement("firma");
			
			Element d = doc.createElement("descrizione");
			d.setTextContent(descrizione);
			sig.appendChild(d);

			Element t = doc.createElement("testofirma");
			t.setTextContent(testoFirma);
			sig.appendChild(t);

			signatures.appendChild(sig);
		}
		// Devo normalizzare l'XML
		doc.getDocumentElement().normalize();

		// Creo la directory delle firme (Se necessario)
		String s = new File(fileUrl.getFile()).getPath();
		// The parent folder is the path up to the last separator, created if it is missing.
		String p = s.substring(0, s.lastIndexOf(File.separator));
		File flDir = new File(p);
		if (!flDir.exists()) {
	    	(flDir).mkdirs();
		}
		
		// Costruisco il file XML delle firme
		File outFile = new File(fileUrl.getFile());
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
	
	/* Metodi per la gestione di una lista di firme
	 * 
	 */
	public final void setSignature(String signName, String signText) {
		// Aggiungo una firma alla collezione
		// Rimozione di riserva di una firma con lo stesso nome (Se esiste gia')
		this.removeSignature(signName);
		// Inserimento di una firma nella collezione
		signatures.put(signName, signText);
	}
	
	/**
	 * Matching here ignores case, unlike getSignature, moveUp and moveDown.
	 */
	public final void removeSignature(String signName) {
		// Rimuovo una firma nella collezione
		Iterator iter = signatures.keySet().iterator();
		while (iter.hasNext()) {
			String k = (String) iter.next();
			if (k.equalsIgnoreCase(signName)) {
				iter.remove();
			}
		}
	}
	
	/**
	 * Shallow copy; changes to it don't reach the store.
	 */
	public final LinkedHashMap getSignatures() {
		// Ritorno le firme attualmente presenti (Elaborazione esterna)
		return (LinkedHashMap) this.signatures.clone();
	}
	
	/**
	 * Rebuilds the map, swapping the exact-case match with the entry before it; a first entry or
	 * an unknown name keeps the order. E.g. A,B,C with B gives B,A,C.
	 */
	public final void moveUp(String signName) {

		
		Iterator iter = signatures.keySet().iterator();
		String prevKey = null;
		LinkedHashMap newMap = new LinkedHashMap();
		
		while (iter.hasNext()) {
			String k = (String) iter.next();
			if (k.equals(signName)) {
				if (prevKey != null) {
					newMap.remove(prevKey);
					newMap.put(k, ((String) this.signatures.get(k)));
					newMap.put(prevKey, ((String) this.signatures.get(prevKey)));
				} else {
					newMap.put(k, ((String) this.signatures.get(k)));
				}
				
			} else {
				newMap.put(k, ((String) this.signatures.get(k)));
			}
			prevKey = k;
		}

		this.signatures = newMap;
	}

	/**
	 * Holds the match back and writes it after the following entry; a last entry is put back at
	 * the end. E.g. A,B,C with B gives A,C,B.
	 */
	public final void moveDown(String signName) {

		Iterator iter = signatures.keySet().iterator();
		String prevKey = null;
		LinkedHashMap newMap = new LinkedHashMap();
		
		while (iter.hasNext()) {
			String k = (String) iter.next();
			if (prevKey != null) {
				newMap.put(k, ((String) this.signatures.get(k)));
				newMap.put(prevKey, ((String) this.signatures.get(prevKey)));
				prevKey = null;
			} else if (k.equals(signName)) {
				prevKey = k;
			} else {
				newMap.put(k, ((String) this.signatures.get(k)));
			}
		}
		if (prevKey != null) {
			newMap.put(prevKey, ((String) this.signatures.get(prevKey)));
		}
		this.signatures = newMap;
	}
	
	/**
	 * Exact-case lookup; an unknown name gives null.
	 */
	public final String getSignature(String signName) {
		// Ritorno una data firma
		return ((String)signatures.get(signName));
	}

}
