/*
 * Shared test helpers. A static initializer registers the BouncyCastle provider and starts a
 * daemon thread that records and disposes message boxes, so tests read shown texts from messages
 * instead of blocking on modal dialogs. token() builds the SoftHSM token once per JVM and caches
 * the token and its signing certificate, which tokenX509() and frameWithToken() reuse;
 * servicePort() likewise starts one service process and caches its port. The reflection helpers
 * call, get and set reach private members, while pdf and dir create fresh files under target/work.
 */
package it.dbinfo;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import it.dbinfo.dialogs.PdfSignerFrame;
import it.dbinfo.pkcs11.PkcsToken;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

/** Shared helpers: the SoftHSM token, test PDFs, frames, reflection, message boxes, the service stand-in. */
public final class TestSupport {

  /**
   * PIN passed both to the script that creates the token and to the login; the wizard tests also
   * type it into the PIN field.
   */
  public static final String PIN = "1234";
  /**
   * Build output folder; dir() creates each test's work folder under its work subfolder.
   */
  public static final File TARGET = new File("target");
  /**
   * PKCS#11 module loaded for the token; tests also write this path into smartcard.xml and
   * automation files as the card library.
   */
  public static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

  /** Text of every JOptionPane the program showed; each is closed as soon as it shows. */
  public static final List<String> messages = new CopyOnWriteArrayList<String>();

  /**
   * Null until the first token() call, then shared by every later caller in the same JVM.
   */
  private static PkcsToken token;
  /**
   * Certificate found on the token during setup; frameWithToken() injects it as the frame's
   * signing certificate and tokenX509() parses it.
   */
  private static X509PublicKeyCertificate tokenCertificate;
  /**
   * Zero means the service process has not been started yet; servicePort() uses this as its
   * once-only flag.
   */
  private static int servicePort;

  static {
    // Registered when the class loads, so verification calls that name the "BC" provider can find
    // it.
    Security.addProvider(new BouncyCastleProvider());
    Thread closer = new Thread(TestSupport::closeMessages);
    // As a daemon the endless polling loop does not keep the JVM alive after the tests end.
    closer.setDaemon(true);
    closer.start();
  }

  /**
   * Polls all windows every 100 ms; a message box is recognised as a showing JDialog whose first
   * content component is a JOptionPane.
   */
  private static void closeMessages() {
    while (true) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
          // getMessage returns an Object, so String.valueOf turns it into the text that tests
          // compare.
          messages.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
          // Disposal is queued on the event thread; closing the box lets the code that showed it
          // continue, and tests sleep a few hundred ms before reading messages.
          SwingUtilities.invokeLater(w::dispose);
        }
      }
      sleep(100);
    }
  }

  /**
   * Wraps InterruptedException in an unchecked exception so lambdas and polling loops can call it
   * without a throws clause.
   */
  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Opens the SoftHSM token as validateStep does, once per JVM, logged in with its signing key selected. */
  public static synchronized PkcsToken token() throws Exception {
    // The calls follow the program's card step in order: create the token, list slots, read the
    // serial of slot 0, open a session, find certificates, pick the signing one, then log in and
    // look up the private key for that certificate; synchronized with the null check keeps the
    // setup to one run.
    if (token == null) {
      // run() throws when the script exits non-zero, before token is assigned, so a later call
      // tries the setup again.
      run("bash", "stubs/smartcard.sh", "target/token", PIN);
      token = new PkcsToken(SOFTHSM);
      token.getSlotDescriptions();
      token.getTokenSerial(0);
      token.openSession();
      token.findCertificates();
      tokenCertificate = token.getSigningCertificate();
      token.login(PIN.toCharArray());
      token.findPrivateKey(tokenCertificate);
    }
    return token;
  }

  public static X509Certificate tokenX509() throws Exception {
    token();
    // token() must run first so the cached certificate exists; its raw bytes become a standard
    // X509Certificate for comparison with iText and BouncyCastle results.
    return PkcsToken.parseCertificate(tokenCertificate.getValue().getByteArrayValue());
  }

  /** A new wizard, as PDFSigner starts it, with the token as its card (set as validateStep sets it). */
  public static PdfSignerFrame frameWithToken() throws Exception {
    token();
    // Writing the private fields directly skips the card-selection steps, so signing methods can
    // be called at once; the empty array means no command-line options.
    PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
    set(frame, "smartCardSession", token);
    set(frame, "signingCertificate", tokenCertificate);
    return frame;
  }

  public static File pdf(File file, int pages) throws Exception {
    // Parent folders are created first because the caller may pass a path outside dir().
    file.getParentFile().mkdirs();
    Document d = new Document();
    PdfWriter.getInstance(d, new FileOutputStream(file));
    d.open();
    for (int i = 1; i <= pages; i++) {
      // No newPage before the first page, so the document gets exactly one page per loop pass,
      // each with the text "Pagina" and its number.
      if (i > 1) d.newPage();
      d.add(new Paragraph("Pagina " + i));
    }
    d.close();
    return file;
  }

  public static File dir(String name) {
    File d = new File(TARGET, "work/" + name);
    // Leftovers from an earlier run are removed first, so each test starts from an empty folder.
    deleteAll(d);
    d.mkdirs();
    return d;
  }

  public static void deleteAll(File f) {
    // Children are deleted before their folder because File.delete fails on a non-empty folder;
    // listFiles returns null for plain files and missing paths, which ends the recursion.
    File[] children = f.listFiles();
    if (children != null) for (File c : children) deleteAll(c);
    f.delete();
  }

  /** Decoded bytes of every stream in the PDF, as text (appearances included). */
  public static String streamsText(File pdf) throws Exception {
    PdfReader reader = new PdfReader(pdf.getPath());
    StringBuilder sb = new StringBuilder();
    // Starts at 1 because object 0 of a PDF cross-reference table is never a real object;
    // ISO-8859-1 maps each byte to one char, so text drawn in appearance streams can be searched
    // with contains.
    for (int i = 1; i < reader.getXrefSize(); i++) {
      com.itextpdf.text.pdf.PdfObject o = PdfReader.getPdfObject(reader.getPdfObjectRelease(i));
      if (o instanceof com.itextpdf.text.pdf.PRStream) {
        try {
          sb.append(new String(PdfReader.getStreamBytes((com.itextpdf.text.pdf.PRStream) o), "ISO-8859-1"));
        } catch (Exception e) {
          // immagini: non decodificabili come testo
        }
      }
    }
    return sb.toString();
  }

  public static Object call(Object target, String name, Object... args) throws Exception {
    // Takes the first declared method with the given name and argument count, ignoring parameter
    // types; only the target's own class is searched, and boxed arguments are unboxed by invoke.
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  public static Object get(Object target, String name) throws Exception {
    // Only fields declared on the target's own class are found; an inherited name raises
    // NoSuchFieldException.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  public static void set(Object target, String name, Object value) throws Exception {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(target, value);
  }

  public static void onEdt(Runnable r) throws Exception {
    // Waits until the action has run on the event thread, so listener effects are complete before
    // the next assertion.
    SwingUtilities.invokeAndWait(r);
  }

  public static <T extends Window> T waitForWindow(Class<T> type) {
    // Up to 100 polls of 100 ms, about ten seconds, for a showing window of the given class or a
    // subclass.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) return type.cast(w);
      }
      sleep(100);
    }
    throw new AssertionError("no " + type.getSimpleName() + " showed");
  }

  public static void run(String... command) throws Exception {
    // Error output is merged and all output read before waitFor, so the process cannot stall on a
    // full pipe; a non-zero exit throws with the command and its output.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + out);
  }

  /** Starts stubs/ServiceStandIn.java once on a free port of 127.0.0.1 and returns the port. */
  public static synchronized int servicePort() throws Exception {
    if (servicePort == 0) {
      // Port 0 lets the system pick a free port, and closing the socket releases it for the child
      // process to bind.
      try (ServerSocket s = new ServerSocket(0)) {
        servicePort = s.getLocalPort();
      }
      // The child runs stubs/ServiceStandIn.java as a single source file through this JVM's java
      // launcher, with the BouncyCastle jars of the test run on its classpath.
      String cp = jarOf(BouncyCastleProvider.class) + File.pathSeparator + jarOf(CMSSignedData.class)
          + File.pathSeparator + jarOf(TimeStampToken.class);
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
          "stubs/ServiceStandIn.java", String.valueOf(servicePort)).redirectErrorStream(true).start();
      // Stops the child process when the test JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
      BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      // Reads lines until one contains "listening"; end of stream before that means the process
      // ended, which is reported as a failed start.
      while ((line = out.readLine()) != null && !line.contains("listening")) {
        // note del compilatore
      }
      if (line == null) throw new IllegalStateException("ServiceStandIn did not start");
    }
    return servicePort;
  }

  private static String jarOf(Class<?> c) throws Exception {
    // File path of the jar or folder the class was loaded from, in the form a classpath needs.
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }
}
