package it.dbinfo.pkcs11;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Call order matters, because each step uses state set by the one before: getSlotDescriptions,
 * getTokenSerial, openSession, login, findCertificates, getSigningCertificate, findPrivateKey,
 * then a sign method.
 */
@SuppressWarnings("unchecked")
public final class PkcsToken {

  /**
   * PKCS#11 Module
   */
  private Module module;

  /**
   * Smart Card slots
   */
  private Slot[] slots;

  /**
   * Smart card token
   */  
  private Token token;

  /**
   * Session
   */    
  private Session session;

  /**
   * Mappa dei certificati per ruolo.
   */
  private Map certsByUsage;

  /**
   * Chiave privata del certificato di firma.
   */
  private PrivateKey privateKey;
  
  /**
   * @param libraryPath    library path.
   * @throws IOException    if the library cannot be loaded.
   * @throws TokenException if the module cannot be initialized.
   */
  public PkcsToken(final String libraryPath) throws IOException, TokenException {    
    // The module is initialized once per instance, and release never finalizes it.
    module = Module.getInstance(libraryPath);
    module.initialize(null);
  }

  public final void release() {
    try {
      // Release only closes the session. Errors are shown in a dialog and are not thrown.
      closeSessions();
      // Il modulo non viene finalizzato: il wrapper PKCS#11 della JDK lo tiene in memoria
      // e non potrebbe inizializzarlo di nuovo per la prossima PkcsToken sulla stessa libreria
    } catch (TokenException e) {
      JOptionPane.showMessageDialog(null,
          "Errore durante il rilascio del modulo PKCS11",
          "Errore",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * @return returns the String[] messages for description for the smart card slots.
   * @exception TokenException The exception.
   */
  public final String[] getSlotDescriptions() throws TokenException {
    // The slot list is refreshed on each call and holds only slots with a token present.
    // getTokenSerial indexes into this array.
    slots = module.getSlotList(Module.SlotRequirement.TOKEN_PRESENT);
    String[] descr = new String[slots.length];
    for (int i=0; i<slots.length; i++) {
      descr[i] = slots[i].getSlotInfo().getSlotDescription().trim();
    }
    return descr;
  }

  /**
   * @param currentSlot the smart card slot to be processed.
   * @return return the String token serial number.
   * @throws TokenException The exception.
   */
  public final String getTokenSerial(final int currentSlot) throws TokenException {
    // currentSlot indexes the last getSlotDescriptions result; an out-of-range index throws. This
    // sets the token used by openSession.
    token =  slots[currentSlot].getToken();
    return token.getTokenInfo().getSerialNumber();
  }

  /**
   * @param pin the secret PIN code.
   * @throws TokenException The exception.
   */
  public final void login(final char[] pin) {
    try {
      if (this.session != null) {
        // Without a session, PkcsException escapes unchecked through rethrow, even though no
        // checked exception is declared.
        this.session.login(Session.UserType.USER, pin);
      } else {
        throw new PkcsException("Login requires Session.");
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * @throws TokenException The exception;
   */
  public final void logout() {
    try {
      if (this.session != null) {
        this.session.logout();
      } else {
        throw new PkcsException("Logout requires Session.");
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  /**
   * Opens a read-only serial session on the current token.
   * @throws TokenException The exception;
   */
  public final void openSession() throws TokenException {
    // Any earlier session is closed first, so at most one is open.
    if (this.session != null) {
      closeSessions();
    }
    // Read-only is enough: this class only searches objects and signs, never creates or changes
    // them.
    this.session = token.openSession(Token.SessionType.SERIAL_SESSION, false, null, null);  
  }
  
  public final void closeSessions() throws TokenException {
    // Calling this twice is harmless. If closeSession throws, the field keeps the old session.
    if (session != null) {
      session.closeSession();
    }
    this.session = null;
  }

  /**
   * Wraps the hash in a SHA-256 DigestInfo structure and signs it.
   * 
   * @param data    Hash to be signed
   * @return The signed data
   * @throws TokenException
   * @throws IOException
   */
  public final byte[] signSha256(byte[] data) throws TokenException, IOException {
    // Needs findPrivateKey first to set privateKey. CKM_RSA_PKCS pads but does not hash or add
    // DigestInfo, so the SHA-256 DigestInfo is built here. For a 32-byte hash it is 51 bytes: a
    // 19-byte prefix plus the hash.
    this.session.signInit(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), privateKey);
    ObjectIdentifier identifier = ObjectIdentifier.of("2.16.840.1.101.3.4.2.1");
    DerOutputStream digestInfo = new DerOutputStream();
    DerOutputStream algorithmId = new DerOutputStream();
    DerOutputStream algorithmOid = new DerOutputStream();
    algorithmOid.putOID(identifier);
    DerOutputStream nullValue = new DerOutputStream();
    nullValue.putNull();
    // The encoded OID and NULL are wrapped back as DerValue so putSequence can nest them.
    algorithmId.putSequence(new DerValue[] { new DerValue(algorithmOid.toByteArray()),
                                             new DerValue(nullValue.toByteArray()) });
    DerOutputStream digestValue = new DerOutputStream();
    digestValue.putOctetString(data);
    digestInfo.putSequence(new DerValue[] { new DerValue(algorithmId.toByteArray()),
                                             new DerValue(digestValue.toByteArray()) });
    return session.sign(digestInfo.toByteArray());
  }
  
  /**
   * 
   * @param data  Hash to be signed
   * @return the signed data
   * @throws TokenException 
   */
  public final byte[] signRaw(byte[] data) throws TokenException {
    // The token pads data as given. The caller supplies the full block, up to the key size minus
    // 11 bytes; a 2048-bit key allows 245.
    session.signInit(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), privateKey);
    return session.sign(data);
  }  
  
  /**
   * 
   * @param certdata   certificate bytes.
   * @return certificate
   */
  public final static X509Certificate parseCertificate(final byte[] certdata) throws CertificateException, IOException {
    // Failures propagate unchanged through rethrow.
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream in = new ByteArrayInputStream(certdata);
      X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new BufferedInputStream(in));
      in.close();
      return cert;
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }
  
  /**
   * I certificati nella Smart Card vengono trovati e separati per tipo di utilizzo
   * per poi utilizzare quelli giusti per l'operazione da eseguire.
   * 
   * @return    Array di tutti i certificati trovati
   * @throws    TokenException
   */
  public final ArrayList findCertificates() throws TokenException, CertificateException, IOException {
    boolean[] keyusage;
    X509Certificate cert;
    X509PublicKeyCertificate template;
    ArrayList mappa = new ArrayList();
    Map mappaCerts = new HashMap();
    List certsDigSign = new ArrayList();
    List certsNonRepudiation = new ArrayList();
    template = new X509PublicKeyCertificate();
    // This template matches every X.509 public-key certificate object on the token.
    session.findObjectsInit(template);
    // fetch one certificate per call
    while (true) {
      // Fetches one certificate per call until an empty array ends the search.
      Object[] results = session.findObjects(1);
      // last call will return an empty array.
      if (results.length <= 0) {
        break;
      }
      X509PublicKeyCertificate certToTest = (X509PublicKeyCertificate) results[0];
      byte[] data = certToTest.getValue().getByteArrayValue();
      cert = parseCertificate(data);
      keyusage = cert.getKeyUsage();
      // Key usage bit 0 is digitalSignature and bit 1 is nonRepudiation.
      if (keyusage[0]) {
        certsDigSign.add(certToTest);
      }
      if (keyusage[1]) {
        certsNonRepudiation.add(certToTest);
      }
      // A certificate with both bits appears once in the returned list, but in both usage lists.
      if (keyusage[0] | keyusage[1]) {
        mappa.add(certToTest);
      }
    }
    session.findObjectsFinal();
    mappaCerts.put("digitalSignature", certsDigSign);
    mappaCerts.put("nonRepudiation", certsNonRepudiation);
    // Each call replaces the previous usage map entirely.
    certsByUsage = mappaCerts;
    return mappa;
  }

  /**
   * @return X509PublicKeyCertificate
   * @throws PkcsException
   */
  public final X509PublicKeyCertificate getSigningCertificate() throws PkcsException {
    // Returns the first nonRepudiation certificate, else the first digitalSignature one, else
    // null. It throws only if findCertificates has not run.
    X509PublicKeyCertificate pkc = null;
    if (this.certsByUsage == null) {
      throw new PkcsException("Non ci sono certificati validi nella Smart Card.");
    }
    List nonRepudiationCerts = (List) this.certsByUsage.get("nonRepudiation");
    if (!nonRepudiationCerts.isEmpty()){
      pkc = (X509PublicKeyCertificate) nonRepudiationCerts.get(0);
    }
    if ((pkc == null) && (!((List) this.certsByUsage.get("digitalSignature")).isEmpty())) {
      pkc = (X509PublicKeyCertificate) ((List) this.certsByUsage.get("digitalSignature")).get(0);
    }
    return pkc;
  }
  
  /**
   * @param x509pkc  X509PublicKeyCertificate
   * @return private key.
   * @throws PkcsException    Eccezione per PKCS.
   */
  public final PrivateKey findPrivateKey(final X509PublicKeyCertificate x509pkc) {
    try {
      RSAPrivateKey keyTemplate;
      PrivateKey retVal = null;
      keyTemplate = new RSAPrivateKey();
      // The private key is matched to the certificate by CKA_ID, and the first match is used.
      keyTemplate.getId().setByteArrayValue(x509pkc.getId().getByteArrayValue());
      this.session.findObjectsInit(keyTemplate);            
      Object[] results = session.findObjects(1);
      if ((results != null) && (results.length > 0)) {
        retVal = (PrivateKey) results[0];
      } else {
        throw new PkcsException("Non ci sono certificati validi per la firma nella Smart Card.");
      }
      this.session.findObjectsFinal();
      // Kept for signSha256 and signRaw.
      privateKey = retVal;
      return retVal;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Rethrows any throwable unchanged without declaring it.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException, so checked exceptions pass through undeclared. The method
    // never returns; its return type only lets callers write throw rethrow(e).
    throw (T) thrown;
  }
}
