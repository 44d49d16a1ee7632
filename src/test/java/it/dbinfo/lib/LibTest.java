/*
 * Tests the library's configuration readers, registries, license store and checker, network
 * clients and signature store against small XML files written to disk. Each test builds its
 * fixture with write and entry, then asserts what the classes read back. Some tests share files
 * under Config.getDataDir() (licenze.xml, firme.xml) and the JVM-wide http.proxy properties. So
 * they delete those files first or restore the proxy port afterwards, keeping the outcome
 * independent of earlier runs.
 */
package it.dbinfo.lib;

import static it.dbinfo.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class LibTest {

  /**
   * Parent folders are created first so fixtures can sit in nested paths, and the file is returned
   * so a call can chain straight into getPath().
   */
  private static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(file)) {
      w.write(text);
    }
    return file;
  }

  private static String entry(String tag, String name, String more) {
    return "<" + tag + "><" + (tag.equals("file") ? "filename" : "dirname") + ">" + name + "</"
        + (tag.equals("file") ? "filename" : "dirname") + ">" + more + "</" + tag + ">";
  }

  @Test
  public void automationConfigKeepsPositionsListsOnlyPdfFilesAndNeedsOutputFolderAndExistingDirectories() throws Exception {
    File d = dir("config");
    File docs = new File(d, "documenti");
    // Two PDFs whose extensions differ in case plus a text file, so the directory listing is
    // checked to match .pdf ignoring case and to skip other files.
    write(new File(docs, "uno.pdf"), "");
    write(new File(docs, "DUE.PDF"), "");
    write(new File(docs, "note.txt"), "");
    // One riga with id 2, pagina -1, posx 15, posy 25, width 70 and height 30, nested inside the
    // explicit file entry below.
    String positions = "<signaturetype>both</signaturetype><signatureposition>absolute</signatureposition><signatureposlist>"
        + "<riga><id>2</id><pagina>-1</pagina><posx>15</posx><posy>25</posy><width>70</width><height>30</height></riga></signatureposlist>";
    AutomationConfig config = new AutomationConfig(write(new File(d, "a.xml"), "<auto><configuration><outputfolder>" + d
        + "</outputfolder><signaturetype>P7M</signaturetype></configuration>" + entry("file", "x.pdf", positions)
        + entry("directory", docs.getPath(), "") + "</auto>").getPath());
    assertTrue(config.isValid());
    assertEquals(SignatureType.P7M, config.getSignatureType());
    Vector files = config.getFiles();
    // Three entries: the explicit x.pdf plus uno.pdf and DUE.PDF from the directory, while
    // note.txt is left out.
    assertEquals(3, files.size());
    SignatureTarget first = (SignatureTarget) files.get(0);
    assertEquals("absolute", first.signaturePosition);
    SignaturePlacement p = (SignaturePlacement) first.getPositions().get(0);
    assertEquals(Integer.valueOf(2), p.signatureIndex);
    assertEquals(Integer.valueOf(-1), p.page);
    assertEquals(Integer.valueOf(15), p.x);
    assertEquals(Integer.valueOf(30), p.height);
    ArrayList<String> names = new ArrayList<String>();
    // Starts at 1 because index 0 is the explicit file entry, and uses contains because the order
    // of directory files is not asserted.
    for (int i = 1; i < 3; i++) names.add(new File(((SignatureTarget) files.get(i)).filename).getName());
    assertTrue(names.contains("uno.pdf") && names.contains("DUE.PDF"));

    // A configuration without outputfolder must be invalid.
    assertFalse(new AutomationConfig(write(new File(d, "b.xml"), "<auto><configuration><slotnumber>0</slotnumber></configuration></auto>").getPath()).isValid());
    // The outputfolder exists but the directory "manca" is never created, which must make the
    // configuration invalid.
    assertFalse(new AutomationConfig(write(new File(d, "c.xml"), "<auto><configuration><outputfolder>" + d
        + "</outputfolder></configuration>" + entry("directory", new File(d, "manca").getPath(), "") + "</auto>").getPath()).isValid());
    // With no signaturetype element the type is expected to be PDF.
    assertEquals(SignatureType.PDF, new AutomationConfig(write(new File(d, "e.xml"), "<auto><configuration><outputfolder>" + d
        + "</outputfolder></configuration></auto>").getPath()).getSignatureType());
  }

  @Test
  public void signatureRegistryFindsTheImageOfASerialIgnoringCase() throws Exception {
    File xml = write(new File(dir("signdata"), "signdata.xml"), "<signatures><signature><serialnumber>0a1b2c</serialnumber>"
        + "<signaturegraphic>/immagini/firma.png</signaturegraphic></signature></signatures>");
    SignatureRegistry registry = new SignatureRegistry(xml.getPath());
    // The serial is stored in lower case and looked up in upper case, and an unknown serial or an
    // empty path both give "" rather than null.
    assertEquals("/immagini/firma.png", registry.getSignatureGraphic("0A1B2C"));
    assertEquals("", registry.getSignatureGraphic("FFFF"));
    assertEquals("", new SignatureRegistry("").getSignatureGraphic("0A1B2C"));
  }

  @Test
  public void smartCardRegistryFindsTheLibraryByAtrFromTheProgramFolder() throws Exception {
    File d = dir("program");
    write(new File(d, "smartcard.xml"), "<smartcards><smartcard><nome>Prova</nome><libreria>/lib/prova.so</libreria>"
        + "<atr>3B7F96</atr><atr>3bff18</atr></smartcard></smartcards>");
    // The registry gets the folder and is expected to read smartcard.xml inside it.
    SmartCardRegistry registry = new SmartCardRegistry(d.getPath());
    assertEquals("[Prova]", registry.getNames().toString());
    // Both stored ATRs match however their case differs from the query.
    assertEquals("/lib/prova.so", registry.getLibByAtr("3BFF18"));
    assertEquals("/lib/prova.so", registry.getLibByAtr("3b7f96"));
    assertEquals("", registry.getLibByAtr("3B0000"));
    assertEquals(SOFTHSM, new SmartCardRegistry(dir("empty").getPath()).getLibPath("SoftHSM"));
  }

  @Test
  public void licenseStoreReplacesBySameHashAndReadsBackWhatItSaved() throws Exception {
    // Deleting the saved file makes the store start without licenses left by earlier runs.
    new File(Config.getDataDir(), "licenze.xml").delete();
    LicenseStore store = new LicenseStore("");
    store.addLicense("Mario Rossi", "01", "abcdef", "vecchia");
    // The same hash in another case replaces the first entry, so "nuova" wins.
    store.addLicense("Mario Rossi", "01", "ABCDEF", "nuova");
    store.addLicense("Anna Bianchi", "02", "123456", "altra");
    assertEquals("nuova", store.findByHash("abcdef").certAuth);
    store.save();
    // A new store must read back what save wrote, including the lookup by hash ignoring case.
    LicenseStore read = new LicenseStore("");
    assertEquals("nuova", read.findByHash("ABCDEF").certAuth);
    assertEquals("Anna Bianchi", read.findByHash("123456").certName);
    assertNull(read.findByHash("999"));
  }

  @Test
  public void aStoredLicenseWithAWrongAuthorizationIsNotValid() throws Exception {
    java.security.cert.X509Certificate cert = tokenX509();
    // The stored hash is the hex SHA-256 of the certificate's DER encoding, the form under which
    // the checker is expected to find it locally.
    String hash = Utils.toHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
    LicenseStore store = new LicenseStore("");
    store.addLicense("Mario Rossi", Utils.toHex(cert.getSerialNumber().toByteArray()), hash, "0000");
    store.save();
    // Clearing messages first and waiting afterwards lets any message raised during the check
    // arrive before asserting there was none.
    messages.clear();
    assertFalse(new LicenseChecker("").isCertificateValid(cert));
    sleep(300);
    assertTrue("found locally, no question asked: " + messages, messages.isEmpty());
  }

  @Test
  public void serviceStandInRefusesLoginRegistrationAndLicencesAndNoServiceIsALinkError() throws Exception {
    // Routes HTTP through the local service on servicePort(), where login and registration are
    // refused.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(servicePort()));
    assertEquals("LOGIN ERROR", new LoginClient("mario", "rossi").getLicense().status);
    assertEquals("LOGIN ERROR", new RegistrationClient("Mario Rossi", new Date(), "01", "ABCDEF", "mario", "rossi").getRegistration().status);
    assertTrue(new LicenseDownloader("", "mario", "rossi").getLicenses().isEmpty());
    assertTrue(new LicenseDownloader("ABCDEF", "", "").getLicenses().isEmpty());

    // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
    // clients fail to connect and report LINK ERROR.
    try (ServerSocket s = new ServerSocket(0)) {
      System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
    }
    try {
      assertEquals("LINK ERROR", new LoginClient("mario", "rossi").getLicense().status);
      assertEquals("LINK ERROR", new RegistrationClient("Mario Rossi", new Date(), "01", "ABCDEF", "mario", "rossi").getRegistration().status);
    } finally {
      // Restores the port in finally so later tests still reach the service.
      System.setProperty("http.proxyPort", String.valueOf(servicePort()));
    }
  }

  @Test
  public void signatureStoreMovesRemovesReplacesSavesAndReloads() throws Exception {
    File firme = new File(Config.getDataDir(), "firme.xml");
    firme.delete();
    SignatureStore store = new SignatureStore("");
    ArrayList<String> defaults = new ArrayList<String>(store.getSignatures().keySet());
    String first = defaults.get(0), second = defaults.get(1), last = defaults.get(defaults.size() - 1);

    // Moving the first entry up or the last one down leaves the order unchanged.
    store.moveUp(first);
    store.moveDown(last);
    assertEquals(defaults, new ArrayList<String>(store.getSignatures().keySet()));
    store.moveUp(second);
    assertEquals(second, store.getSignatures().keySet().iterator().next());
    store.moveDown(second);
    assertEquals(defaults, new ArrayList<String>(store.getSignatures().keySet()));

    // Removal is expected to ignore case.
    store.removeSignature(first.toUpperCase());
    assertFalse(store.getSignatures().containsKey(first));
    store.setSignature("Firma Tesoriere", "Tesoriere");
    // setSignature replaces the entry whose name matches ignoring case and keeps the new spelling,
    // while getSignature matches exact case, so the old spelling then gives null.
    store.setSignature("firma tesoriere", "Tesoriere Capo");
    assertEquals("Tesoriere Capo", store.getSignature("firma tesoriere"));
    assertNull(store.getSignature("Firma Tesoriere"));
    store.save();

    SignatureStore read = new SignatureStore("");
    assertFalse(read.getSignatures().containsKey(first));
    assertEquals("Tesoriere Capo", read.getSignature("firma tesoriere"));
    // reload is expected to bring back the default entries in their first order, dropping the
    // saved changes, and the file is then deleted so other runs start from the defaults.
    read.reload();
    assertEquals(defaults, new ArrayList<String>(read.getSignatures().keySet()));
    firme.delete();
  }
}
