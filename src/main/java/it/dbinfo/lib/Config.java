/*
 * Holds the online service addresses and picks the per-user configuration directory by matching
 * substrings of the lowercased os.name property.
 */
package it.dbinfo.lib;

import java.io.File;

public final class Config {
	// Indirizzi delle piattaforme Online
	public static String licenseUrl = "http://service.example/GestFirmaDg/getLicenza.aspx";
	public static String loginUrl = "http://service.example/GestFirmaDg/doLogin.aspx";
	public static String certRegUrl = "http://service.example/GestFirmaDg/doCertReg.aspx";
	
	// Percorsi per i files di Configurazione
	private static String windowsDataDir = System.getenv("APPDATA") + File.separator + "pdfsigner";
	/**
	 * Linux and Mac use the same hidden directory under the user's home.
	 */
	private static String linuxDataDir = System.getProperty("user.home") + File.separator + ".pdfsigner";
	private static String macDataDir = System.getProperty("user.home") + File.separator + ".pdfsigner";
	
	// Utility per riconoscere il sistema operativo
	public static boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("win") >= 0);
	}
	
	public static boolean isMac() {
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("mac") >= 0);
	}
	
	public static boolean isLinux() {
		String os = System.getProperty("os.name").toLowerCase();
		// Either substring counts, so a name such as "Linux" matches through "nux".
		return ((os.indexOf("nix") >= 0) || (os.indexOf("nux") >= 0));
	}
	
	// Metodo che individua il percorso di default dei files di Configurazione
	public static String getDataDir() {
		// Checks run Windows, then Linux, then Mac, so a name matching more than one test takes
		// the earlier branch.
		if (isWindows()) {
			return windowsDataDir;
		} else if (isLinux()) {
			return linuxDataDir;
		} else if (isMac()) {
			return macDataDir;
		} else {
			System.err.println("Sistema operativo non supportato");
			// Ends the JVM with status 100, so the return below is never reached and exists only
			// to satisfy the compiler.
			System.exit(100);
			return "";
		}
	}
	

}
