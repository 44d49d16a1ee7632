package it.dbinfo.lib;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Funzioni di utilita': conversioni esadecimali, lettera di controllo e unita' di misura.
 */
public final class Utils {

	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	// Millimetri in un punto tipografico (1/72 di pollice)
	private static final float mmPerPoint = 25.4f / 72f;

	// Conversione dei byte in cifre esadecimali maiuscole, senza separatori
	public static String toHex(byte[] buf) {
		StringBuilder out = new StringBuilder(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			out.append(hexDigits[(buf[i] & 0xF0) >>> 4]);
			out.append(hexDigits[buf[i] & 0xF]);
		}
		return out.toString();
	}

	// Lettera di controllo (A-Z) calcolata su tutti i caratteri della stringa
	public static String computeCheckLetter(String s) {
		int sum = 0;
		for (int i = 0; i < s.length(); i++) {
			sum += s.charAt(i) * (i + 1);
		}
		return String.valueOf((char) ('A' + sum % 26));
	}

	public static float pointsToMm(int points) {
		return points * mmPerPoint;
	}

	public static int mmToPoints(float mm) {
		return Math.round(mm / mmPerPoint);
	}

	// Testo del primo nodo con il nome indicato, vuoto se assente
	static String value(Document doc, String tag) {
		NodeList n = doc.getElementsByTagName(tag);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent();
	}
}
