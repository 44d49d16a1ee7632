/*
 * End-to-end tests of the frame's signing methods with the SoftHSM token: most build a frame
 * through frameWithToken, write a small PDF into their own folder and call the private
 * createPdfSignature or createP7m by reflection, then reopen the output with iText or BouncyCastle
 * to check fields, positions, drawn text and validity. The returned SignatureRecord carries 0 on
 * success and a non-zero code for the refused cases tested. Other tests cover the automation file,
 * the exit code for an unreadable one, the XML report and timestamping against the local service.
 */
package it.dbinfo.dialogs;

import static it.dbinfo.TestSupport.*;
import static org.junit.Assert.*;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;

import it.dbinfo.lib.AutomationConfig;
import it.dbinfo.lib.SignaturePlacement;
import it.dbinfo.lib.SignatureTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SigningTest {

  /**
   * Wraps the fourteen-argument createPdfSignature: both text arguments are empty, the reason is
   * "Motivo", and the flag after onlyImage is true exactly when no image path is given; an empty
   * output folder puts the result next to the input as name.firmato.pdf.
   */
  private static SignatureRecord sign(PdfSignerFrame frame, File pdf, String outputFolder, boolean onlyImage, String image,
      int count, boolean visible, String mode, Vector<SignaturePlacement> positions, boolean timestamp) throws Exception {
    return (SignatureRecord) call(frame, "createPdfSignature", pdf.getPath(), outputFolder, "", "", onlyImage, image.isEmpty(),
        "Motivo", image, count, visible, mode, positions, false, timestamp);
  }

  private static PdfPKCS7 verified(AcroFields fields, String name) throws Exception {
    // Fails the test unless the named signature verifies with the BC provider; the PKCS#7 object
    // is returned for further checks.
    PdfPKCS7 pk = fields.verifySignature(name, "BC");
    assertTrue(name + " verifies", pk.verify());
    return pk;
  }

  private static Vector<SignaturePlacement> at(int index, int page) {
    // One placement for the given signature index and page, at x 20 and y 30 with size 60 by 25
    // millimetres.
    Vector<SignaturePlacement> v = new Vector<SignaturePlacement>();
    v.add(new SignaturePlacement(index, page, 20, 30, 60, 25));
    return v;
  }

  /**
   * Count 2 in auto mode signs field sign1 and adds the empty field sign2; signing that result
   * with count 1 fills sign2, and both signatures must still verify afterwards.
   */
  @Test
  public void pdfSignatureAtTheAutomaticPlaceWithAnEmptyFieldForTheSecondAndACountersignature() throws Exception {
    PdfSignerFrame frame = frameWithToken();
    File pdf = pdf(new File(dir("auto"), "doc.pdf"), 1);
    // Common name of the token certificate; the record's label must equal it.
    String cn = PdfPKCS7.getSubjectFields(tokenX509()).getField("CN");

    SignatureRecord sr = sign(frame, pdf, "", false, "", 2, true, "auto", null, false);
    assertEquals(0, sr.getId());
    assertEquals(cn, sr.getLabel());
    File signed = new File(pdf.getParentFile(), "doc.firmato.pdf");
    AcroFields fields = new PdfReader(signed.getPath()).getAcroFields();
    assertEquals("[sign1]", fields.getSignatureNames().toString());
    assertEquals("[sign2]", fields.getBlankSignatureNames().toString());
    assertEquals(tokenX509(), verified(fields, "sign1").getSigningCertificate());

    // controfirma nel campo vuoto, in modalita' incrementale
    assertEquals(0, sign(frame, signed, "", false, "", 1, true, "auto", null, false).getId());
    // Signing doc.firmato.pdf appends ".firmato" again before the extension.
    fields = new PdfReader(new File(pdf.getParentFile(), "doc.firmato.firmato.pdf").getPath()).getAcroFields();
    assertEquals(2, fields.getSignatureNames().size());
    assertTrue(fields.getBlankSignatureNames().isEmpty());
    verified(fields, "sign1");
    verified(fields, "sign2");
    frame.dispose();
  }

  /**
   * visible false must give a signature field of zero width; onlyImage with a PNG must embed an
   * image and omit the "Firmato digitalmente da" text; an image path that does not exist returns
   * 241.
   */
  @Test
  public void invisibleSignatureAndGraphicOnlySignature() throws Exception {
    PdfSignerFrame frame = frameWithToken();
    File d = dir("looks");
    File hidden = pdf(new File(d, "hidden.pdf"), 1);
    assertEquals(0, sign(frame, hidden, "", false, "", 1, false, "", null, false).getId());
    AcroFields fields = new PdfReader(new File(d, "hidden.firmato.pdf").getPath()).getAcroFields();
    String name = fields.getSignatureNames().get(0);
    verified(fields, name);
    assertEquals(0f, fields.getFieldPositions(name).get(0).position.getWidth(), 0.01f);

    File png = new File(d, "firma.png");
    // A blank 40 by 20 image is enough, since only its presence in the output is checked.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
    File graphic = pdf(new File(d, "graphic.pdf"), 1);
    assertEquals(0, sign(frame, graphic, "", true, png.getPath(), 1, true, "auto", null, false).getId());
    PdfReader reader = new PdfReader(new File(d, "graphic.firmato.pdf").getPath());
    verified(reader.getAcroFields(), "sign1");
    boolean image = false;
    // Looks for any stream whose Subtype is Image, which is how the signature appearance carries
    // the picture.
    for (int i = 1; i < reader.getXrefSize(); i++) {
      PdfObject o = PdfReader.getPdfObject(reader.getPdfObjectRelease(i));
      image |= o instanceof PRStream && PdfName.IMAGE.equals(((PRStream) o).get(PdfName.SUBTYPE));
    }
    assertTrue("the signature shows the image", image);
    assertFalse(streamsText(new File(d, "graphic.firmato.pdf")).contains("Firmato digitalmente da"));

    // immagine illeggibile: codice 241
    assertEquals(241, sign(frame, pdf(new File(d, "bad.pdf"), 1), "", true, new File(d, "nessuna.png").getPath(), 1, true,
        "auto", null, false).getId());
    frame.dispose();
  }

  /**
   * Placements are in millimetres and the PDF in points, so 20 mm becomes 20 * 72 / 25.4, about
   * 56.7 points, with 1 point of tolerance; left and bottom come from x and y. Two signatures with
   * one placement return 242 and a message naming signature 2; a placement on page 3 of a two-page
   * file returns 243.
   */
  @Test
  public void absolutePositionsAreWhereAskedAndMissingOrWrongOnesAreRefused() throws Exception {
    PdfSignerFrame frame = frameWithToken();
    File d = dir("absolute");
    File pdf = pdf(new File(d, "due.pdf"), 2);
    assertEquals(0, sign(frame, pdf, "", false, "", 1, true, "absolute", at(1, 1), false).getId());
    AcroFields.FieldPosition pos = new PdfReader(new File(d, "due.firmato.pdf").getPath()).getAcroFields()
        .getFieldPositions("sign1").get(0);
    assertEquals(1, pos.page);
    assertEquals(20 * 72 / 25.4f, pos.position.getLeft(), 1f);
    assertEquals(30 * 72 / 25.4f, pos.position.getBottom(), 1f);
    assertEquals(60 * 72 / 25.4f, pos.position.getWidth(), 1f);

    messages.clear();
    assertEquals(242, sign(frame, pdf, "", false, "", 2, true, "absolute", at(1, 1), false).getId());
    assertEquals(243, sign(frame, pdf, "", false, "", 1, true, "absolute", at(1, 3), false).getId());
    // Gives the closer thread time to record the message boxes.
    sleep(500);
    assertTrue(messages.toString(), messages.contains("Mancano le posizioni per la firma numero 2"));
    frame.dispose();
  }

  /**
   * The .p7m is written next to the input with the extension appended; its encapsulated content
   * must be the exact PDF bytes, and its first signer must verify with the token certificate.
   */
  @Test
  public void p7mHoldsTheDocumentAndASignerThatVerifiesWithTheTokenCertificate() throws Exception {
    PdfSignerFrame frame = frameWithToken();
    File pdf = pdf(new File(dir("p7m"), "doc.pdf"), 1);
    assertEquals(0, ((SignatureRecord) call(frame, "createP7m", pdf.getPath(), "", tokenX509())).getId());
    CMSSignedData cms = new CMSSignedData(Files.readAllBytes(new File(pdf.getPath() + ".p7m").toPath()));
    assertArrayEquals(Files.readAllBytes(pdf.toPath()), (byte[]) cms.getSignedContent().getContent());
    SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
    assertTrue(signer.verify(tokenX509(), "BC"));
    frame.dispose();
  }

  /**
   * With an output folder the signed file keeps its input name; the automation text and "Note: "
   * with the notes must be drawn, and the default "Firmato digitalmente da" text must not.
   */
  @Test
  public void automationEntrySignsIntoTheOutputFolderWithItsOwnTextAndNotes() throws Exception {
    PdfSignerFrame frame = frameWithToken();
    File d = dir("automation");
    File out = new File(d, "firmati");
    out.mkdirs();
    File pdf = pdf(new File(d, "contratto.pdf"), 1);
    File xml = new File(d, "auto.xml");
    try (FileWriter w = new FileWriter(xml)) {
      // The placement row asks for signature 1 on page -1, the last page, at 10 by 10 with size 80
      // by 20 millimetres.
      w.write("<automazione><configuration><outputfolder>" + out.getPath() + "</outputfolder></configuration>"
          + "<file><filename>" + pdf.getPath() + "</filename><signaturetext>Firmato dal sistema di prova</signaturetext>"
          + "<signaturenotes>Nota automatica</signaturenotes><signaturetype>textonly</signaturetype>"
          + "<signatureposition>absolute</signatureposition><signatureposlist><riga><id>1</id><pagina>-1</pagina>"
          + "<posx>10</posx><posy>10</posy><width>80</width><height>20</height></riga></signatureposlist></file></automazione>");
    }
    // Only the first entry of the automation file is signed here.
    SignatureTarget st = (SignatureTarget) new AutomationConfig(xml.getPath()).getFiles().get(0);
    // gli argomenti come li passa runAutomation
    SignatureRecord sr = (SignatureRecord) call(frame, "createPdfSignature", st.filename, out.getPath(), st.signatureText,
        st.signatureNotes, false, true, st.signatureReason, st.signatureGraphic, st.totalSignatures, true,
        st.signaturePosition, st.getPositions(), false, false);
    assertEquals(0, sr.getId());
    File signed = new File(out, "contratto.pdf");
    verified(new PdfReader(signed.getPath()).getAcroFields(), "sign1");
    String text = streamsText(signed);
    assertTrue(text.contains("Firmato dal sistema di prova"));
    assertTrue(text.contains("Note: Nota automatica"));
    assertFalse(text.contains("Firmato digitalmente da"));
    frame.dispose();
  }

  /**
   * The SecurityManager allows every permission but throws from checkExit, so System.exit in the
   * constructor surfaces as a SecurityException carrying the status; a truncated automation file,
   * and a valid one paired with a truncated -signdata file, must each end with 102.
   */
  @Test
  @SuppressWarnings("removal")
  public void unreadableAutomationOrSignDataFileEndsTheProgramWithCode102() throws Exception {
    File d = dir("unreadable");
    File bad = new File(d, "rotto.xml");
    // Unclosed elements make this XML fail to parse.
    Files.write(bad.toPath(), "<automazione><configuration>".getBytes());
    File good = new File(d, "auto.xml");
    // A valid configuration with the token library and an output folder, so in the second run only
    // the -signdata file can cause the exit.
    Files.write(good.toPath(), ("<automazione><configuration><pkcslibrary>" + SOFTHSM + "</pkcslibrary><outputfolder>"
        + d.getPath() + "</outputfolder></configuration></automazione>").getBytes());
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(java.security.Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      for (String[] args : new String[][] { { "-auto", bad.getPath() }, { "-auto", good.getPath(), "-signdata", bad.getPath() } }) {
        try {
          new PdfSignerFrame(args);
          fail("the program went on");
        } catch (SecurityException e) {
          assertEquals("exit 102", e.getMessage());
        }
      }
    } finally {
      // Allowed because this manager's checkPermission grants everything; removing it lets later
      // code in the JVM exit normally.
      System.setSecurityManager(null);
    }
  }

  /**
   * writeReport is static, so it is invoked with a null target, and takes the output folder and
   * rows of filename, author, date and status; each row must become one file element in
   * report.xml, with the status written as signaturestatus.
   */
  @Test
  public void reportHasOneFileElementPerRowWithItsFourValues() throws Exception {
    File d = dir("report");
    Vector<LinkedHashMap<String, String>> report = new Vector<LinkedHashMap<String, String>>();
    for (String name : new String[] { "a.pdf", "b.pdf" }) {
      LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
      row.put("filename", name);
      row.put("author", "Mario Rossi");
      row.put("date", "10/12/26");
      row.put("status", name.equals("a.pdf") ? "OK" : "Error 230: Can't open input file");
      report.add(row);
    }
    java.lang.reflect.Method m = PdfSignerFrame.class.getDeclaredMethod("writeReport", String.class, Vector.class);
    m.setAccessible(true);
    m.invoke(null, d.getPath(), report);
    NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(d, "report.xml"))
        .getElementsByTagName("file");
    assertEquals(2, files.getLength());
    Element second = (Element) files.item(1);
    assertEquals("b.pdf", second.getElementsByTagName("filename").item(0).getTextContent());
    assertEquals("Error 230: Can't open input file", second.getElementsByTagName("signaturestatus").item(0).getTextContent());
    assertEquals("Mario Rossi", second.getElementsByTagName("author").item(0).getTextContent());
    assertEquals("10/12/26", second.getElementsByTagName("date").item(0).getTextContent());
  }

  /**
   * The service's timestamp must cover the signature value: its algorithm identifier is checked
   * and its hashed message must equal SHA-256 of PdfPKCS7's private digest field. Then the address
   * points to a closed port; signing must still return 0, show the timestamp error first and leave
   * the signature without a token.
   */
  @Test
  public void timestampFromTheServerInSettingsAndAWarnedSignatureWithoutItWhenNoServerAnswers() throws Exception {
    PdfSignerFrame frame = frameWithToken();
    File d = dir("timestamp");
    frame.settings.setTimeServerAddr("http://127.0.0.1:" + servicePort() + "/tsa");
    frame.settings.setTimeServerUser("utente");
    frame.settings.setTimeServerPass("segreto");
    File pdf = pdf(new File(d, "marcato.pdf"), 1);
    assertEquals(0, sign(frame, pdf, "", false, "", 1, true, "auto", null, true).getId());
    PdfPKCS7 pk = verified(new PdfReader(new File(d, "marcato.firmato.pdf").getPath()).getAcroFields(), "sign1");
    // l'impronta e' lo SHA-256 del valore di firma (verifyTimestampImprint di iText 5.1.3 usa solo SHA-1)
    org.bouncycastle.asn1.tsp.MessageImprint imprint = pk.getTimeStampToken().getTimeStampInfo().toTSTInfo().getMessageImprint();
    assertEquals("2.16.840.1.101.3.4.2.1", imprint.getHashAlgorithm().getObjectId().getId());
    assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest((byte[]) get(pk, "digest")),
        imprint.getHashedMessage());

    int closed;
    // Binding and then closing a socket yields a port that nothing listens on, so the timestamp
    // request cannot connect.
    try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    frame.settings.setTimeServerAddr("http://127.0.0.1:" + closed + "/tsa");
    File other = pdf(new File(d, "senza.pdf"), 1);
    messages.clear();
    assertEquals(0, sign(frame, other, "", false, "", 1, true, "auto", null, true).getId());
    // get(0) relies on the timestamp error being the first box shown after the clear.
    assertTrue(messages.toString(), messages.get(0).startsWith("Errore durante la richiesta di marcatura temporale: "));
    pk = verified(new PdfReader(new File(d, "senza.firmato.pdf").getPath()).getAcroFields(), "sign1");
    assertNull(pk.getTimeStampToken());
    frame.dispose();
  }
}
