/*
 * Swing-level tests of the signing wizard and its dialogs: each test builds a real PdfSignerFrame
 * or dialog, drives it through private fields and methods via the TestSupport reflection helpers,
 * and checks widget state, saved files and the texts captured from message boxes. Actions that
 * open modal windows are queued with click or invokeLater so the test thread keeps running and can
 * find the new window, while onEdt is used where an action's effects must be complete before
 * asserting. Some tests first delete a data file so the frame starts without saved values.
 */
package it.dbinfo.dialogs;

import static it.dbinfo.TestSupport.*;
import static org.junit.Assert.*;

import it.dbinfo.lib.Config;
import it.dbinfo.lib.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

public class DialogsTest {

  private static File dataFile(String name) {
    // Deleting the file makes the frame start without saved values; the file is returned so the
    // test can check whether it gets written.
    File f = new File(Config.getDataDir(), name);
    f.delete();
    return f;
  }

  /**
   * Depth-first search for the first component of the given type; when text is given the component
   * is cast to AbstractButton to compare its label, so text works only with button types.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return (T) child;
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static void click(AbstractButton button) {
    // Queues the click and returns at once, because a click that opens a modal dialog would
    // otherwise block the test thread until that dialog closed.
    javax.swing.SwingUtilities.invokeLater(button::doClick);
  }

  private static void waitUntil(java.util.function.BooleanSupplier condition) {
    // Polls for up to about ten seconds, then asserts the condition once more, so a timeout fails
    // as an assertion.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void wizardStartsWithTheShippedCardTypesAndSignatureTypes() throws Exception {
    // With no saved firme.xml, the signature type list must start with the legal-representative
    // type and end with "Firma Altro".
    dataFile("firme.xml");
    PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
    JComboBox cards = (JComboBox) get(frame, "cardTypeCombo");
    assertEquals("SoftHSM", cards.getItemAt(0));
    JComboBox types = (JComboBox) get(frame, "signTypeCombo");
    assertEquals("Firma Legale Rappresentante", types.getItemAt(0));
    assertEquals("Firma Altro", types.getItemAt(types.getItemCount() - 1));
    assertEquals("Legale Rappresentante", ((JTextField) get(frame, "qualificationField")).getText());
    // Choosing "Firma Altro" must make the qualification field editable, while the first type
    // fills it with a fixed text.
    onEdt(() -> types.setSelectedItem("Firma Altro"));
    assertTrue(((JTextField) get(frame, "qualificationField")).isEditable());
    frame.dispose();
  }

  /**
   * With currentStep forced to 4, validateStep(5) returns the step the wizard should show; a
   * two-character PIN keeps it at 4 and shows a message box.
   */
  @Test
  public void aPinOfTwoCharactersKeepsTheWizardOnStepFour() throws Exception {
    PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
    ((JPasswordField) get(frame, "pinField")).setText("12");
    set(frame, "currentStep", 4);
    messages.clear();
    assertEquals(4, call(frame, "validateStep", 5));
    // Gives the closer thread time to capture the message box.
    sleep(300);
    assertTrue(messages.contains("È necessario specificare un PIN valido per proseguire"));
    frame.dispose();
  }

  /**
   * Drives steps 4 to 7 with the real token: step 5 twice, step 6 must preselect a certificate
   * whose entry contains " - [SN: ", and step 7 stays at 6 when the licence is refused, so no
   * signed file appears.
   */
  @Test
  public void wizardReloadsTheCardShowsItsCertificatesBeforeSigningAndARefusedLicenceSignsNothing() throws Exception {
    // The token is created first, so its library has a slot and a certificate when the wizard
    // loads it.
    token();
    File pdf = pdf(new File(dir("wizard"), "doc.pdf"), 1);
    PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
    ((JTextField) get(frame, "docPathField")).setText(pdf.getPath());
    ((JPasswordField) get(frame, "pinField")).setText(PIN);
    set(frame, "currentStep", 4);
    // A return of 5 means the card step accepted the PIN typed above.
    assertEquals(5, call(frame, "validateStep", 5));
    // Indietro e di nuovo Avanti: la libreria rilasciata si carica di nuovo
    assertEquals(5, call(frame, "validateStep", 5));
    set(frame, "currentStep", 5);
    assertEquals(6, call(frame, "validateStep", 6));
    assertTrue(String.valueOf(((JList) get(frame, "certList")).getSelectedValue()).startsWith("Mario Rossi - [SN: "));
    set(frame, "currentStep", 6);
    assertEquals(6, call(frame, "validateStep", 7));
    // The signed output would be named after the input with ".firmato.pdf"; its absence shows
    // nothing was signed.
    assertFalse(new File(pdf.getParentFile(), "doc.firmato.pdf").exists());
    frame.dispose();
  }

  @Test
  public void theDefaultCardSavedWithImpostaPredefinitoIsSelectedAtTheNextStart() throws Exception {
    // Deleting impostazioni.xml removes any saved default card, so the first start must select the
    // first card in the list.
    dataFile("impostazioni.xml");
    // smartcard.xml is written into the folder the classes were loaded from, where it replaces the
    // shipped card list; the finally block deletes it so other tests see the shipped list again.
    File list = new File(PdfSignerFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "smartcard.xml");
    try (FileWriter w = new FileWriter(list)) {
      w.write("<smartcards><smartcard><nome>Carta Uno</nome><libreria>/lib/uno.so</libreria></smartcard>"
          + "<smartcard><nome>SoftHSM</nome><libreria>" + SOFTHSM + "</libreria></smartcard></smartcards>");
    }
    try {
      PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
      JComboBox cards = (JComboBox) get(frame, "cardTypeCombo");
      assertEquals("Carta Uno", cards.getSelectedItem());
      onEdt(() -> cards.setSelectedItem("SoftHSM"));
      JButton setDefault = (JButton) get(frame, "setDefaultCardButton");
      assertTrue(setDefault.isEnabled());
      // Clicking on the event thread makes the save finish before the frame is disposed and a new
      // one started.
      onEdt(setDefault::doClick);
      frame.dispose();
      // The new frame reads the saved settings, showing that the choice survives a restart.
      PdfSignerFrame next = new PdfSignerFrame(new String[0]);
      assertEquals("SoftHSM", ((JComboBox) get(next, "cardTypeCombo")).getSelectedItem());
      next.dispose();
    } finally {
      list.delete();
    }
  }

  /**
   * The editor must refuse an entry with only the type field filled, leaving the list size
   * unchanged and firme.xml unwritten; with both fields it appends the type at the end and saves.
   * After closing, the wizard's combo must show the new type just before "Firma Altro", which
   * stays last.
   */
  @Test
  public void signatureTypesEditorAddsOnlyWithBothFieldsAndTheWizardListShowsTheNewType() throws Exception {
    File firme = dataFile("firme.xml");
    PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
    // Queued with click because the editor is modal; waitForWindow then finds it.
    click((JButton) get(frame, "editSignTypeButton"));
    SignatureDialog dialog = waitForWindow(SignatureDialog.class);
    JList list = (JList) get(dialog, "signatureList");
    int before = list.getModel().getSize();
    ((JTextField) get(dialog, "typeField")).setText("Firma Tesoriere");
    onEdt(((JButton) get(dialog, "addButton"))::doClick);
    assertEquals(before, list.getModel().getSize());
    assertFalse(firme.exists());

    ((JTextField) get(dialog, "qualifierField")).setText("Tesoriere");
    onEdt(((JButton) get(dialog, "addButton"))::doClick);
    assertEquals("Firma Tesoriere", list.getModel().getElementAt(before));
    assertTrue(firme.exists());
    onEdt(((JButton) get(dialog, "closeButton"))::doClick);
    JComboBox types = (JComboBox) get(frame, "signTypeCombo");
    // waitUntil is needed because the combo is refreshed after the dialog closes, not within the
    // click.
    waitUntil(() -> "Firma Tesoriere".equals(types.getItemAt(types.getItemCount() - 2)));
    assertEquals("Firma Altro", types.getItemAt(types.getItemCount() - 1));
    frame.dispose();
  }

  /**
   * A two-page PDF must offer two pages with the last preselected (index 1, page number 2); OK
   * without a dragged area shows a message and keeps the dialog open, while a drag from (150,300)
   * to (300,380) gives a selection with positive size that OK accepts.
   */
  @Test
  public void positionDialogOffersEveryPageStartsOnTheLastAndConfirmsOnlyASelection() throws Exception {
    File pdf = pdf(new File(dir("position"), "due.pdf"), 2);
    PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
    SignaturePositionDialog dialog = new SignaturePositionDialog(frame, Dialog.ModalityType.APPLICATION_MODAL, pdf);
    // Shown through invokeLater because setVisible blocks for a modal dialog.
    javax.swing.SwingUtilities.invokeLater(() -> dialog.setVisible(true));
    waitUntil(dialog::isShowing);
    JComboBox pages = find(dialog.getContentPane(), JComboBox.class, null);
    assertEquals(2, pages.getItemCount());
    assertEquals(1, pages.getSelectedIndex());
    assertEquals(2, dialog.getSelectedPage());

    // OK senza selezione: messaggio, la finestra resta aperta
    messages.clear();
    JButton ok = find(dialog.getContentPane(), JButton.class, "OK");
    onEdt(ok::doClick);
    sleep(300);
    assertTrue(messages.contains("Devi prima selezionare una zona in cui inserire la firma"));
    assertTrue(dialog.isShowing());
    assertFalse(dialog.isConfirmed());

    PdfPanel panel = find(dialog.getContentPane(), PdfPanel.class, null);
    onEdt(() -> {
      // Dispatched on the event thread so the panel's mouse listeners run as for a real press and
      // drag.
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 150, 300, 1, false, MouseEvent.BUTTON1));
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 300, 380, 1, false, MouseEvent.BUTTON1));
    });
    onEdt(ok::doClick);
    waitUntil(() -> !dialog.isShowing());
    assertTrue(dialog.isConfirmed());
    assertTrue(dialog.getSelection().width > 0 && dialog.getSelection().height > 0);

    // file mancante o non PDF: messaggio e nessuna pagina
    File text = new File(pdf.getParentFile(), "testo.pdf");
    // Both a missing path and a text file named .pdf must give an empty page list and an error
    // message; these dialogs are built but never shown.
    java.nio.file.Files.write(text.toPath(), "non un PDF".getBytes());
    for (File bad : new File[] { new File(pdf.getParentFile(), "mancante.pdf"), text }) {
      messages.clear();
      SignaturePositionDialog none = new SignaturePositionDialog(frame, Dialog.ModalityType.APPLICATION_MODAL, bad);
      assertEquals(0, find(none.getContentPane(), JComboBox.class, null).getItemCount());
      // Passing messages.toString() as the failure text shows what was actually captured.
      assertTrue(messages.toString(), messages.get(0).startsWith("Impossibile aprire il file PDF: "));
    }

    // pagina impostata a pannello senza dimensioni: la selezione si legge dopo il disegno
    PdfPanel unsized = new PdfPanel();
    // getPage takes a 1-based page number; the panel gets a size and is painted into an off-screen
    // image before the mouse calls, because the selection is read after drawing.
    unsized.setPage(new com.sun.pdfview.PDFFile(java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(pdf.toPath()))).getPage(1));
    unsized.setSize(500, 600);
    unsized.paint(new java.awt.image.BufferedImage(500, 600, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics());
    // Calling the listener methods directly skips the event queue, so the selection is set when
    // the assertion runs.
    unsized.mousePressed(new MouseEvent(unsized, MouseEvent.MOUSE_PRESSED, 0, 0, 150, 300, 1, false, MouseEvent.BUTTON1));
    unsized.mouseDragged(new MouseEvent(unsized, MouseEvent.MOUSE_DRAGGED, 0, 0, 300, 380, 1, false, MouseEvent.BUTTON1));
    assertTrue(unsized.getSelectionBounds().width > 0);
    frame.dispose();
  }

  /**
   * Ticking the timestamp box opens the server dialog; saving must store address, user and
   * password in impostazioni.xml, keep the box ticked and untick p7m. Ticking it again reopens the
   * dialog with the saved user, and cancelling unticks the box.
   */
  @Test
  public void timestampServerSavedFromTheDialogKeepsTheBoxTickedAndCancelUnticksIt() throws Exception {
    File file = dataFile("impostazioni.xml");
    PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
    onEdt(() -> {
      // p7m is ticked first so the test can see it cleared once the server is saved.
      frame.p7mCheck.setSelected(true);
      frame.timestampCheck.setSelected(true);
    });
    TimestampServerDialog dialog = waitForWindow(TimestampServerDialog.class);
    ((JTextField) get(dialog, "serverField")).setText("http://127.0.0.1:8089/tsa");
    ((JTextField) get(dialog, "usernameField")).setText("utente");
    ((JPasswordField) get(dialog, "passwordField")).setText("segreto");
    click(find(dialog.getContentPane(), JButton.class, "Salva"));
    // The save is complete only when the file has content and the dialog has closed; the sleep
    // lets the frame's follow-up updates run.
    waitUntil(() -> file.length() > 0 && !dialog.isShowing());
    sleep(300);
    // A new Settings reads the file back, so the values are checked as stored.
    Settings saved = new Settings("");
    assertEquals("http://127.0.0.1:8089/tsa", saved.getTimeServerAddr());
    assertEquals("utente", saved.getTimeServerUser());
    assertEquals("segreto", saved.getTimeServerPass());
    assertTrue(frame.timestampCheck.isSelected());
    assertFalse(frame.p7mCheck.isSelected());

    onEdt(() -> {
      // Unticking first is needed because setting a box that is already ticked fires no change,
      // and the dialog would not open.
      frame.timestampCheck.setSelected(false);
      frame.timestampCheck.setSelected(true);
    });
    TimestampServerDialog again = waitForWindow(TimestampServerDialog.class);
    assertEquals("utente", ((JTextField) get(again, "usernameField")).getText());
    click(find(again.getContentPane(), JButton.class, "Annulla"));
    waitUntil(() -> !frame.timestampCheck.isSelected());
    frame.dispose();
  }

  @Test
  public void loginRefusedByTheServiceLeavesTheDialogUnauthenticatedAndTheBannerAsksToDownload() throws Exception {
    // These proxy properties stay set for later tests in the same JVM, sending the program's plain
    // HTTP requests to the local service process.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(servicePort()));
    LoginDialog login = new LoginDialog(null, Dialog.ModalityType.MODELESS);
    login.usernameField.setText("mario");
    login.passwordField.setText("sbagliata");
    messages.clear();
    // Run on the event thread so the login request and its message box are done before the
    // asserts.
    onEdt(find(login.getContentPane(), JButton.class, "Login")::doClick);
    assertFalse(login.getAuthenticated());
    assertEquals("", login.getUsername());
    assertTrue(messages.contains("Username e/o Password errate."));
    login.dispose();

    PdfSignerFrame frame = new PdfSignerFrame(new String[0]);
    // The banner is found by position: first child of the content pane's first component.
    javax.swing.JLabel banner = (javax.swing.JLabel) ((Container) frame.getContentPane().getComponent(0)).getComponent(0);
    messages.clear();
    // A MOUSE_CLICKED event reaches TopImageListener, which asks the licence checker to download
    // all licences; the first captured box must be its question.
    onEdt(() -> banner.dispatchEvent(new MouseEvent(banner, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
    sleep(300);
    assertTrue(messages.toString(), messages.get(0).contains("Vuoi scaricare tutte le licenze da Internet ora?"));
    frame.dispose();
  }
}
