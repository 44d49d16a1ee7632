/*
 * Reads an XML automation configuration into token, PIN, output and per-document signing settings,
 * all inside the constructor. The shared settings come from the configuration elements, and the
 * last one read decides each value. Each file element then becomes one SignatureTarget. Each
 * directory element becomes one SignatureTarget per PDF found directly inside that directory, and
 * all of them share that element's settings. Missing or unparsable values fall back to defaults,
 * except three cases: a missing output folder, a missing filename or an absent directory clears
 * the valid flag that isValid reports.
 */
package it.dbinfo.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class AutomationConfig {
  /**
   * Stays false when the XML file does not exist; otherwise it is set true once the file is found
   * and cleared by any missing mandatory value.
   */
  private boolean valid = false;
  private String pkcsLibrary = "";
  /**
   * Kept at -1 when slotnumber is absent or is not a base-10 integer.
   */
  private int slotNumber = -1;
  private String outputFolder = "";
  private String secretPin = "";
  private String readerId = "";
  private SignatureType signatureType = SignatureType.PDF;
  /**
   * Holds SignatureTarget objects: all file entries in document order, then the PDFs of each
   * directory entry.
   */
  private Vector files = new Vector();

  /**
   * Parsing is eager. Parser setup problems and malformed XML surface as the declared exceptions,
   * while a file that does not exist just leaves valid false and every field at its default.
   */
  public AutomationConfig(String configurationXmlFile) throws IOException, ParserConfigurationException, SAXException {
    // The path is made into a file: URL, so the stream is opened through URL.openStream, while the
    // existence check uses the URL's path part.
    URL configurationXml = new URL("file:" + configurationXmlFile);
    File xmlFile = new File(configurationXml.getFile());
    // Starts as PDF; only a configuration signaturetype of P7M, in any case, changes it.
    signatureType = SignatureType.PDF;
    if (xmlFile.exists()) {
      valid = true;
      InputStream configurationXmlInputStream = configurationXml.openStream();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(configurationXmlInputStream);
      // Merges adjacent text nodes, so that the first child read by every lookup below holds an
      // element's whole text.
      document.getDocumentElement().normalize();
      // Matches at any depth, so every configuration element is visited; each one reassigns the
      // fields, and the last one wins.
      NodeList configurazioni = document.getElementsByTagName("configuration");
      for (int c = 0; c < configurazioni.getLength(); c++) {
        Node configurazione = configurazioni.item(c);
        if (configurazione.getNodeType() == Node.ELEMENT_NODE) {
          Element elemento = (Element) configurazione;
          try {
            // Each lookup takes the first matching descendant's first child value. An absent tag
            // or an empty element makes the chain throw a NullPointerException, which the catch
            // turns into the default, here an empty library path.
            pkcsLibrary = elemento.getElementsByTagName("pkcslibrary").item(0).getChildNodes().item(0).getNodeValue();
          } catch (Exception e) {
            pkcsLibrary = "";
          }
          try {
            // Parsed in base 10; for example, a value of abc or an absent tag gives -1.
            slotNumber = Integer.parseInt(elemento.getElementsByTagName("slotnumber").item(0).getChildNodes().item(0).getNodeValue(), 10);
          } catch (Exception e) {
            slotNumber = -1;
          }
          try {
            readerId = elemento.getElementsByTagName("readerid").item(0).getChildNodes().item(0).getNodeValue();
          } catch (Exception e) {
            readerId = "";
          }
          try {
            // The one mandatory configuration value: if it is absent, valid is cleared and
            // outputFolder keeps whatever an earlier element set, while the other fields are still
            // read.
            outputFolder = elemento.getElementsByTagName("outputfolder").item(0).getChildNodes().item(0).getNodeValue();
          } catch (Exception e) {
            valid = false;
            System.err.println("Automation Error: Output folder is mandatory");
          }
          try {
            secretPin = elemento.getElementsByTagName("secretpin").item(0).getChildNodes().item(0).getNodeValue() ;
          } catch (Exception e) {
            secretPin = "";
          }
          // Any value other than P7M, compared ignoring case, leaves signatureType unchanged; only
          // an absent or empty tag resets it to PDF.
          try {
            String st = elemento.getElementsByTagName("signaturetype").item(0).getChildNodes().item(0).getNodeValue();
            if (st.equalsIgnoreCase("P7M")) {
              signatureType = SignatureType.P7M;
            }
          } catch (Exception e) {
            signatureType = SignatureType.PDF;
          }
        }
      }
      // File and directory entries are read only if no configuration element lacked an output
      // folder; otherwise files stays empty.
      if (valid) {
        String filename = "";
        // These locals carry one entry at a time and are reassigned for each file or directory
        // element, so no value carries over from the previous entry.
        int totalSignatures = 1;
        String signatureText = "";
        String signatureReason = "";
        String signatureNotes = "";
        // This String shadows the SignatureType field, so the per-entry signaturetype values read
        // below never change getSignatureType().
        String signatureType = "";
        String signatureGraphic = "";
        String signaturePosition = "";
        int index;
        int page;
        int posx;
        int posy;
        int poswidth;
        int posheight;
        // One Vector is reused for every entry; clearing it is harmless because SignatureTarget
        // keeps only its own clone.
        Vector positions = new Vector();
        NodeList fileSignatures = document.getElementsByTagName("file");
        files.clear();
        for (int f = 0; f < fileSignatures.getLength(); f++) {
          Node fileSignature = fileSignatures.item(f);
          if (fileSignature.getNodeType() == Node.ELEMENT_NODE) {
            filename = "";
            positions.clear();
            Element elemento = (Element) fileSignature;
            try {
              // A missing filename clears valid, but the entry is still added below with an empty
              // filename.
              filename = elemento.getElementsByTagName("filename").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              valid = false;
              System.err.println("Automation Error: Filename is mandatory");
            }
            try {
              // Defaults to 1 when absent or not a base-10 integer.
              totalSignatures = Integer.parseInt(elemento.getElementsByTagName("totalsignatures").item(0).getChildNodes().item(0).getNodeValue(), 10);
            } catch (Exception e) {
              totalSignatures = 1;
            }
            try {
              signatureText = elemento.getElementsByTagName("signaturetext").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureText = "";
            }
            try {
              signatureReason = elemento.getElementsByTagName("signaturereason").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureReason = "";
            }
            try {
              signatureNotes = elemento.getElementsByTagName("signaturenotes").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureNotes = "";
            }
            try {
              // Kept as raw text here; SignatureTarget maps it to textonly, graphiconly, both or
              // hidden, and hidden is also the default when the tag is missing.
              signatureType = elemento.getElementsByTagName("signaturetype").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureType = "hidden";
            }
            try {
              signatureGraphic = elemento.getElementsByTagName("signaturegraphic").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureGraphic = "";
            }
            try {
              signaturePosition = elemento.getElementsByTagName("signatureposition").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              // auto is the default; SignatureTarget normalizes this value too.
              signaturePosition = "auto";
            }
            NodeList signatureposlist = null;
            try {
              // Children of the first signatureposlist; when that tag is absent the
              // NullPointerException is swallowed and signatureposlist stays null, so no
              // placements are read.
              signatureposlist = elemento.getElementsByTagName("signatureposlist").item(0).getChildNodes();
            } catch (Exception e) {
            }
            if (signatureposlist != null) {
              for (int r = 0; r < signatureposlist.getLength(); r++) {
                Node riga = signatureposlist.item(r);
                // Only element children count as rows, so whitespace text between rows is skipped;
                // the row's own tag name is not checked.
                if (riga.getNodeType() == Node.ELEMENT_NODE) {
                  Element elemento_riga = (Element) riga;
                  try {
                    // Row defaults are id 0, pagina 1, and 0 for posx, posy, width and height; for
                    // example, a row holding only pagina 3 becomes placement (0, 3, 0, 0, 0, 0).
                    index = Integer.parseInt(elemento_riga.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    index = 0;
                  }
                  try {
                    page = Integer.parseInt(elemento_riga.getElementsByTagName("pagina").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    page = 1;
                  }
                  try {
                    posx = Integer.parseInt(elemento_riga.getElementsByTagName("posx").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    posx = 0;
                  }
                  try {
                    posy = Integer.parseInt(elemento_riga.getElementsByTagName("posy").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    posy = 0;
                  }
                  try {
                    poswidth = Integer.parseInt(elemento_riga.getElementsByTagName("width").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    poswidth = 0;
                  }
                  try {
                    posheight = Integer.parseInt(elemento_riga.getElementsByTagName("height").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    posheight = 0;
                  }
                  positions.add(new SignaturePlacement(index, page, posx, posy, poswidth, posheight));
                }
              }
            }
            // SignatureTarget keeps these placements only for an absolute position with a visible
            // type.
            files.add(new SignatureTarget(filename, signatureText, signatureReason, signatureNotes, signatureType, signatureGraphic, totalSignatures, signaturePosition, positions));
          }
        }
        String files_dirname;
        File directory;
        File[] filelist;
        String singlefilename;
        // Directory elements read the same settings and row layout as file elements, and their
        // targets are appended after all file entries.
        NodeList fileList = document.getElementsByTagName("directory");
        for (int f = 0; f < fileList.getLength(); f++) {
          Node directoryFiles = fileList.item(f);
          if (directoryFiles.getNodeType() == Node.ELEMENT_NODE) {
            positions.clear();
            Element elemento = (Element) directoryFiles;
            try {
              files_dirname = elemento.getElementsByTagName("dirname").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              files_dirname = "";
            }
            try {
              totalSignatures = Integer.parseInt(elemento.getElementsByTagName("totalsignatures").item(0).getChildNodes().item(0).getNodeValue(), 10);
            } catch (Exception e) {
              totalSignatures = 1;
            }
            try {
              signatureText = elemento.getElementsByTagName("signaturetext").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureText = "";
            }
            try {
              signatureReason = elemento.getElementsByTagName("signaturereason").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureReason = "";
            }
            try {
              signatureNotes = elemento.getElementsByTagName("signaturenotes").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureNotes = "";
            }
            try {
              signatureType = elemento.getElementsByTagName("signaturetype").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureType = "hidden";
            }
            try {
              signatureGraphic = elemento.getElementsByTagName("signaturegraphic").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signatureGraphic = "";
            }
            try {
              signaturePosition = elemento.getElementsByTagName("signatureposition").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception e) {
              signaturePosition = "auto";
            }
            NodeList signatureposlist = null;
            try {
              signatureposlist = elemento.getElementsByTagName("signatureposlist").item(0).getChildNodes();
            } catch (Exception e) {
            }
            if (signatureposlist != null) {
              for (int r = 0; r < signatureposlist.getLength(); r++) {
                Node riga = signatureposlist.item(r);
                if (riga.getNodeType() == Node.ELEMENT_NODE) {
                  Element elemento_riga = (Element) riga;
                  try {
                    index = Integer.parseInt(elemento_riga.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    index = 0;
                  }
                  try {
                    page = Integer.parseInt(elemento_riga.getElementsByTagName("pagina").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    page = 1;
                  }
                  try {
                    posx = Integer.parseInt(elemento_riga.getElementsByTagName("posx").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    posx = 0;
                  }
                  try {
                    posy = Integer.parseInt(elemento_riga.getElementsByTagName("posy").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    posy = 0;
                  }
                  try {
                    poswidth = Integer.parseInt(elemento_riga.getElementsByTagName("width").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    poswidth = 0;
                  }
                  try {
                    posheight = Integer.parseInt(elemento_riga.getElementsByTagName("height").item(0).getChildNodes().item(0).getNodeValue(), 10);
                  } catch (Exception e) {
                    posheight = 0;
                  }
                  positions.add(new SignaturePlacement(index, page, posx, posy, poswidth, posheight));
                }
              }
            }
            directory = new File(files_dirname);                            
            // A path that is absent or names a plain file clears valid and prints an error instead
            // of adding targets.
            if ((directory.exists()) && (directory.isDirectory())) {              
              // Not recursive: only entries directly inside the directory are seen, in no
              // guaranteed order.
              filelist = directory.listFiles();
              for (int z = 0; z < filelist.length; z++) {
                if (filelist[z].isFile()) {
                  singlefilename = filelist[z].getAbsolutePath();
                  // The extension test ignores case, so report.PDF is taken but report.pdf.bak is
                  // not; each match is stored by absolute path.
                  if (singlefilename.toLowerCase().endsWith(".pdf")) {
                    // Every PDF of one directory gets the same settings and a copy of the same
                    // placements.
                    files.add(new SignatureTarget(singlefilename, signatureText, signatureReason, signatureNotes, signatureType, signatureGraphic, totalSignatures, signaturePosition, positions));
                  }
                }
              }
            } else {
              valid = false;
              System.err.println("Automation Error: Directory " + files_dirname + " not found");
            }
          }
        }
      }
      configurationXmlInputStream.close();
    }
  }

  /**
   * False when the XML file was missing, a configuration element lacked outputfolder, a file
   * element lacked filename, or a directory was not found.
   */
  public final boolean isValid() {
    return valid;
  }

  /**
   * The only setter; it replaces the library path read from the XML.
   */
  public final void setPkcsLibrary(String pkcslibrary) {
    pkcsLibrary = pkcslibrary;
  }

  public final String getPkcsLibrary() {
    return pkcsLibrary;
  }

  /**
   * Each call builds a new char array from the stored PIN string.
   */
  public final char[] getSecretPin() {
    return secretPin.toCharArray();
  }

  public final int getSlotNumber() {
    return slotNumber;
  }

  public final SignatureType getSignatureType() {
    return signatureType;
  }

  /**
   * Empty unless some configuration element supplied outputfolder.
   */
  public final String getOutputFolder() {
    return outputFolder;
  }

  /**
   * Returns a shallow copy: adding or removing entries leaves this configuration intact, but the
   * SignatureTarget objects are shared.
   */
  public final Vector getFiles() {
    return (Vector) files.clone();
  }

  public final String getReaderId() {
    return readerId;
  }
}
