/*
 * STAND-IN: not the real licence service nor a real timestamp authority.
 * A small program that answers, on 127.0.0.1, the pages PDF Signer asks:
 *  - /GestFirmaDg/ and /SignService/ (option -o): getLicenza.aspx, doLogin.aspx
 *    and doCertReg.aspx. It always refuses: no licence, no login, no registration.
 *  - /tsa: an RFC 3161 timestamp service, made with BouncyCastle's TSP classes
 *    and a key and certificate created when it starts.
 * Run: java -cp "target/lib/*" stubs/ServiceStandIn.java 8089
 * The program reaches the licence pages through -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=8089; the timestamp address is http://127.0.0.1:8089/tsa.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class ServiceStandIn {

  private static PrivateKey tsaKey;
  private static X509Certificate tsaCert;
  private static long serial = 1;

  public static void main(String[] args) throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    makeTsaCertificate();
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    for (String base : new String[] { "/GestFirmaDg/", "/SignService/" }) {
      server.createContext(base + "getLicenza.aspx", ex -> answer(ex, "text/xml", "<licenze/>".getBytes("UTF-8")));
      server.createContext(base + "doLogin.aspx",
          ex -> answer(ex, "text/xml", "<login><esito>LOGIN ERROR</esito></login>".getBytes("UTF-8")));
      // Registration always answers LOGIN ERROR; the SUCCESS and CREDIT ERROR replies that
      // RegistrationClient handles never occur here.
      server.createContext(base + "doCertReg.aspx",
          ex -> answer(ex, "text/xml", "<registrazione><esito>LOGIN ERROR</esito></registrazione>".getBytes("UTF-8")));
    }
    server.createContext("/tsa", ServiceStandIn::timestamp);
    server.start();
    System.out.println("ServiceStandIn listening on 127.0.0.1:" + port);
  }

  private static void answer(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
    ex.getRequestBody().readAllBytes();
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }

  // Key and certificate of the timestamp authority (extendedKeyUsage timeStamping, critical)
  private static void makeTsaCertificate() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair kp = kpg.generateKeyPair();
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    X500Principal name = new X500Principal("CN=Timestamp Stand-In");
    gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
    gen.setIssuerDN(name);
    gen.setSubjectDN(name);
    gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86400000L));
    gen.setPublicKey(kp.getPublic());
    gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
    gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    tsaCert = gen.generate(kp.getPrivate(), "BC");
    tsaKey = kp.getPrivate();
  }

  private static void timestamp(HttpExchange ex) throws java.io.IOException {
    try {
      InputStream in = ex.getRequestBody();
      TimeStampRequest request = new TimeStampRequest(in.readAllBytes());
      TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(tsaKey, tsaCert, TSPAlgorithms.SHA256, "1.2.3.4.1");
      tokenGen.setCertificatesAndCRLs(CertStore.getInstance("Collection",
          new CollectionCertStoreParameters(Collections.singletonList(tsaCert)), "BC"));
      TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
      TimeStampResponse response;
      synchronized (ServiceStandIn.class) {
        response = respGen.generate(request, BigInteger.valueOf(serial++), new Date(), "BC");
      }
      answer(ex, "application/timestamp-reply", response.getEncoded());
    } catch (Exception e) {
      e.printStackTrace();
      answer(ex, "text/plain", ("bad request: " + e.getMessage()).getBytes("UTF-8"));
    }
  }
}
