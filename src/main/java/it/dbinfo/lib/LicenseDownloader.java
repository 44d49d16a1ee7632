package it.dbinfo.lib;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LicenseDownloader {

   	private Vector licenses = new Vector();
	private URL url;
   	
   	/**
   	 * Builds the query from whichever inputs are non-empty. Full credentials replace a hash query,
   	 * and with neither input the request has an empty query.
   	 */
   	public LicenseDownloader(String certHash, String userName, String userPass) {
   		
   		String query = "";
   		// Se viene fornito un certHash, allora procedo con una ricerca per questo hash
   		if (certHash.isEmpty() == false) {
   			query = "certHash=" + certHash;
   		}
   		// Se vengono forniti Username e Password di un Utente,
   		//  procedo a fornire tutte le licenze di quell'Utente
   		if ((userName.isEmpty() == false) && (userPass.isEmpty() == false)) {
   			try {
   				// Credentials are URL-encoded, while the hash is sent as it is.
   				query = "userName=" + URLEncoder.encode(userName, "UTF-8")
   						+ "&userPass=" + URLEncoder.encode(userPass, "UTF-8");
   			} catch (UnsupportedEncodingException e) {
   				e.printStackTrace();
   			}         		

   		}      	
   		
   		// Any network, parse or missing-element failure is silently swallowed; licenses added
   		// before it stay in the list.
   		try {
   			// Costruisco l'URL con la query preparata
   			url = new URL(Config.licenseUrl + "?" + query);

   			// Apro la connessione e mi preparo a leggere il contenuto XML in input 
   			URLConnection connection = url.openConnection();
   			InputStream is = connection.getInputStream();

   			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
   			// Disabilito le DTD per non risolvere entità esterne nella risposta del server
   			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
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
   	 * Returns a shallow copy: callers can't change this list, but the License objects are shared.
   	 */
   	public final Vector getLicenses() {
   		return (Vector) this.licenses.clone();
   	}
   	
}
