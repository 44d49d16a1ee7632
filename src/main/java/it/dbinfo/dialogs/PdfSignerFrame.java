package it.dbinfo.dialogs;

import com.ibm.opencard.terminal.pcsc10.OCFPCSC1;
import com.ibm.opencard.terminal.pcsc10.PcscReaderState;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import it.dbinfo.lib.AutomationConfig;
import it.dbinfo.lib.Config;
import it.dbinfo.lib.LicenseChecker;
import it.dbinfo.lib.Settings;
import it.dbinfo.lib.SignaturePlacement;
import it.dbinfo.lib.SignatureRegistry;
import it.dbinfo.lib.SignatureStore;
import it.dbinfo.lib.SignatureTarget;
import it.dbinfo.lib.SignatureType;
import it.dbinfo.lib.SmartCardRegistry;
import it.dbinfo.lib.Utils;
import it.dbinfo.pkcs11.PkcsException;
import it.dbinfo.pkcs11.PkcsToken;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Base64;

/**
 * PDF Signer
 * Finestra principale: procedura guidata di firma digitale dei documenti
 * oppure esecuzione automatica guidata da file di automazione.
 */
@SuppressWarnings("serial") 
public class PdfSignerFrame extends javax.swing.JFrame implements ActionListener, ItemListener, KeyListener, ListSelectionListener {	
	//Versione del programma
	private static final int major = 2;
	/**
	 * Drawn together with major and patch onto the header image as the label Versione 2.68.0; the
	 * three values are private and are read only by that drawing code.
	 */
	private static final int minor = 68;
	private static final int patch = 0;
    
    //Descrittori GUI 
    private JPanel cardPanel = new JPanel();
    /**
     * Cards are registered and shown under the step number turned into a string, so the names "0"
     * to "7" used when adding cards must match the int steps that goToStep passes to show.
     */
    private CardLayout cardLayout = new CardLayout();
    private JButton exitButton = new JButton("Esci");
    private JButton backButton = new JButton("« Indietro");
    private JButton nextButton = new JButton("Avanti »");    
    private JButton searchImageButton = new JButton("Cerca Immagine");
    private JButton searchDocButton = new JButton("Cerca Documento");
    private JButton addDocButton = new JButton("Aggiungi Documento");
    private JButton clearDocsButton = new JButton("Cancella Elenco Documenti");
    private JButton editSignTypeButton = new JButton("Modifica");
    private JButton setDefaultCardButton = new JButton("Imposta Predefinito");
    private JTextField docPathField = new JTextField();
    private JTextField imagePathField = new JTextField();
    /**
     * Lists the signature type names from signTypeRegistry followed by the fixed entry Firma
     * Altro; in the wizard its selected text is also passed as the reason of each PDF signature.
     */
    private JComboBox signTypeCombo = new JComboBox();
    private JPanel notePanel = new JPanel();
    private JPanel noteFieldPanel = new JPanel();
    private JTextField noteField = new JTextField();
    private JPanel qualificationPanel = new JPanel();
    private JPanel qualificationFieldPanel = new JPanel();
    private JTextField qualificationField = new JTextField();
    private JList fileList;
    private JCheckBox onlyImageCheck = new JCheckBox();
    private JCheckBox invisibleCheck = new JCheckBox();
    private JCheckBox specifyPositionCheck = new JCheckBox();
    JCheckBox timestampCheck = new JCheckBox();
    JCheckBox p7mCheck = new JCheckBox();
    /**
     * Absolute paths of the documents to sign, as strings; addDocuments skips duplicates, and step
     * 7 signs them in list order, stopping at the first file that fails.
     */
    private DefaultListModel fileListModel;
    /**
     * Maps card model names to PKCS#11 library paths and ATR strings to libraries; it is read by
     * loadCardTypes, by step 5 and by the ATR lookup at startup.
     */
    private SmartCardRegistry cardDatabase;
    private JComboBox cardTypeCombo = new JComboBox();    
    private JPasswordField pinField = new JPasswordField(10);
    private DefaultListModel readerListModel = new DefaultListModel();
    private JList readerList = new JList(readerListModel);
    private DefaultListModel certListModel = new DefaultListModel();
    private JList certList = new JList(certListModel);
    /**
     * Open PKCS#11 token shared by the wizard steps, runAutomation and both signing methods; it is
     * released and replaced each time step 5 or runAutomation loads a library, and must be logged
     * in with the private key selected before createPdfSignature or createP7m signs.
     */
    private PkcsToken smartCardSession;
    private JTextField serialField = new JTextField();
    /**
     * Certificate objects read from the token at step 6 and in runAutomation; each element is cast
     * to X509PublicKeyCertificate when the list of step 6 is filled.
     */
    private ArrayList tokenCertificates;
    /**
     * Certificate whose key signs, taken from the token at step 7 or in runAutomation; loadCaChain
     * builds the chain from it, so it must be set before any PDF signature is made.
     */
    private X509PublicKeyCertificate signingCertificate;
    /**
     * Index of the card on screen, 0 to 7, changed only by goToStep after validateStep has decided
     * the real target.
     */
    private int currentStep = 0;
    /**
     * Completed signing rounds in the wizard; step 8 returns to step 1 while it is 3 or less, and
     * goToStep locks both buttons once it reaches 4 on the last card.
     */
    private int signCount = 0;
    private SignatureStore signTypeRegistry;
    Settings settings;
    private AutomationConfig automationConfig;
    private SignatureRegistry signatureRegistry;
    /**
     * Created once and refilled from settings each time the timestamp box is ticked.
     */
    TimestampServerDialog timestampDialog = new TimestampServerDialog(this, Dialog.ModalityType.APPLICATION_MODAL);
    /**
     * Decides whether the signer certificate is licensed before anything is signed, in both the
     * wizard and runAutomation; the l option also asks it to download all licenses at startup.
     */
    LicenseChecker licenseChecker = null;
    
    // Algoritmi crittografici utilizzati per la firma P7M.
    private static final String digestAlgorithm = CMSSignedGenerator.DIGEST_SHA256;
    /**
     * Both constants are used as OID strings for the CMS algorithm identifiers, and
     * digestAlgorithm is also passed to computeDigest as the algorithm name; the PDF path writes
     * its own SHA-256 and RSA identifiers instead of using these.
     */
    private static final String signatureAlgorithm = CMSSignedGenerator.ENCRYPTION_RSA;
    
    private final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' }; // Cifre per la conversione dei byte in testo esadecimale
    
    /**
    * Costruttore.
    * Legge le impostazioni e gli argomenti, quindi avvia l'esecuzione automatica
    * oppure costruisce l'interfaccia grafica.
    * @param args argomenti ricevuti al lancio
    **/
    public PdfSignerFrame(String[] args)
    {
        super("PDF Signer");
        
        // Utilizza i proxy del sistema operativo per le connessioni
		System.setProperty("java.net.useSystemProxies", "true");

		//Cartella di partenza
		String programDir = "";
        
		// Finds the folder holding the program, which is passed to LicenseChecker, Settings,
		// SmartCardRegistry and SignatureStore; on a URI error it stays empty and the constructor
		// continues.
		try 
		{
			// The code source location is the jar file when run packaged or the classes folder
			// when run from a build tree; for a jar at /opt/signer/signer.jar the folder becomes
			// /opt/signer, for a folder it is used as is.
			File jarPath = new File(PdfSignerFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			String fullPath = jarPath.getPath();			

			if (jarPath.isDirectory()) 
				programDir = fullPath; 
			else 
				programDir = fullPath.substring(0, fullPath.lastIndexOf(File.separator));
		}
		catch (URISyntaxException e) 
		{
			e.printStackTrace();
		}
		
		//Classe di verifica licenza
		licenseChecker = new it.dbinfo.lib.LicenseChecker(programDir);
		
		//Carica le impostazioni del PDF Signer
		try 
		{
		    // Settings are required: any failure loading them ends the process with code 103
		    // before the options are read.
		    settings = new Settings(programDir);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			System.exit(103);
		}

		//Verifica degli argomenti
		int argIndex = 0;
		
		String inputFile = "";
		String signOptionsFile = "";
		
		// Only leading arguments that start with a dash are read and parsing stops at the first
		// other one. -auto and -signdata each take the following argument as a file name, while
		// any other dash argument is read as a group of single letter flags, so -lo runs both l
		// and o.
		while((argIndex < args.length) && (args[argIndex].startsWith("-")))
		{
			String argv = args[argIndex++];
			
			if (argv.equals("-auto"))
			{
				// Without a following argument the option is only reported and inputFile stays
				// empty.
				if (argIndex < args.length) inputFile = args[argIndex++];
				else System.err.println("-auto necessita il nome del file XML per l'automatismo");			
			}
			else if (argv.equals("-signdata"))
			{
				if (argIndex < args.length) signOptionsFile = args[argIndex++];
				else System.err.println("-signdata necessita il nome del file XML per le opzioni di firma");
			} 
			else 
			{
				// Starts at index 1 to skip the dash; unknown letters are reported and skipped
				// rather than stopping startup.
				for (int i = 1; i < argv.length(); i++) 
				{
					switch (argv.charAt(i)) 
					{
						case ' ':
							break;
						case 'l': //Verifica la validità della licenza					
							licenseChecker.downloadAllLicenses();
							break;
						case 'o' : //Cambia indirizzi server di licenze e firme
							// Replaces the license, login and certificate registration URLs in the
							// shared Config for the rest of the run; flags run in the order
							// written, so with -lo the l step runs before these URLs change.
							Config.licenseUrl = "http://signserver.example/SignService/getLicenza.aspx";
							Config.loginUrl = "http://signserver.example/SignService/doLogin.aspx";
							Config.certRegUrl = "http://signserver.example/SignService/doCertReg.aspx";
							break;
						default:
							System.err.println("Opzione errata " + argv.charAt(i));
							break;
					}
				}	
			}
		}
		
		try 
		{
			// Built even when no -auto file was named; only its isValid result chooses between
			// automatic mode and the wizard. A load failure shows a dialog and ends the process
			// with code 102.
			automationConfig = new AutomationConfig(inputFile);
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante il caricamento del file di automazione: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			System.exit(102);
		}
		
		try
		{
			// A failure here is only printed; startup continues.
			cardDatabase = new SmartCardRegistry(programDir);	
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}	
		
		//Trova automaticamente la SmartCard inserita se necessario
		if(automationConfig.isValid()&&automationConfig.getPkcsLibrary().isEmpty())
		{
			//Il percorso della libreria Smart Card non è stato indicato:
			//la libreria viene ricavata dall'ATR della carta inserita
			String atr = ""; 

			// The ATR search runs only in automatic mode when no library path was configured: it
			// loads the PC/SC bridge, lists the readers and queries each one for its state and
			// ATR.
			OCFPCSC1.loadLib();
			
			try
			{
				OCFPCSC1 pcsc = new OCFPCSC1();
				String[] readers = pcsc.SCardListReaders(null);

				int context = pcsc.SCardEstablishContext(0); 
				// counter numbers only readers holding a responding card, starting at 0, so it can
				// be compared with the slot number from the automation file.
				int counter = -1;
				
				for(String readerName: readers)
				{
					// SCardGetStatusChange takes an array of reader states; a one element array
					// with CurrentState 0 queries just this reader and fills its EventState and
					// ATR.
					PcscReaderState state[]=new PcscReaderState[1]; //Contenitore di stati
					PcscReaderState st = new PcscReaderState(); //Stato del lettore	
					st.CurrentState=0;
					st.Reader=readerName;
					state[0]=st;
					pcsc.SCardGetStatusChange(context,1,state);
					
					//Considera solo i lettori con una carta presente (0x20) che risponde (0x200 non impostato)
					if(((state[0].EventState & 0x200) == 0) && ((state[0].EventState & 0x20) != 0))
					{
						// Example: readers A with no card, B and C with cards, and slot number 1
						// give counter 0 for B and 1 for C, so the ATR of C is taken and the loop
						// ends.
						counter++;
												
						if(automationConfig.getSlotNumber() == counter)
						{
							atr = Utils.toHex(state[0].ATR);
							break;
						}
						
						// When the slot number does not match, a reader whose name equals the
						// configured reader id, ignoring case, is chosen instead; the first match
						// by either rule ends the search.
						if((!automationConfig.getReaderId().isEmpty()) && readerName.equalsIgnoreCase(automationConfig.getReaderId()))
						{
							atr = Utils.toHex(state[0].ATR);
							break;
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.err.println("Errore lettura ATR");
				System.exit(120);
			}
			
			// Exit 120 covers both a PC/SC failure above and no reader matching the slot number or
			// reader id.
			if(atr.isEmpty()) 
			{
				System.err.println("Errore lettura ATR");
				System.exit(120);
			}
			
			// The hex ATR selects the PKCS#11 library; an unknown ATR ends the process with code
			// 122, otherwise the path is stored in automationConfig so runAutomation loads it.
			String library = cardDatabase.getLibByAtr(atr);
			
			if(library.isEmpty())
			{
				System.err.println("ATR sconosciuto");
				System.exit(122);
			}
			
			automationConfig.setPkcsLibrary(library);
		}
		
		try 
		{
			// The sign options file supplies the default signature image per certificate serial in
			// runAutomation. Its failure is fatal, with code 102, only in automatic mode; the
			// wizard still opens after the error dialog.
			signatureRegistry = new SignatureRegistry(signOptionsFile);
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante il caricamento del file per le opzioni di firma: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			if (automationConfig.isValid()) System.exit(102);
		}
		
		//Procedura di firma automatica
		if (automationConfig.isValid()) System.exit(runAutomation());
		
		//Container principale con layout verticale
		Container container = getContentPane();
		// Reached only in wizard mode, because a valid automation file ends the process with the
		// result of runAutomation just above.
		container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
		
		//Pannello con immagine nella parte alta della finestra
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		URL imageUrl = getClass().getResource("/resources/TopImage.png");
		ImageIcon topImageIcon = new ImageIcon(imageUrl);
	
		//Disegna l'immagine di testata
		BufferedImage topImage = new BufferedImage(600, 70, BufferedImage.TYPE_INT_RGB);
		// The resource image is painted into a fixed 600 by 70 RGB buffer, so a larger image is
		// cropped and a smaller one leaves the default black background visible.
		Graphics2D g = topImage.createGraphics();
		g.drawImage(topImageIcon.getImage(),0,0, this);
		
		//Scrive la versione sopra l'immagine
		Font versionFont = new Font("SansSerif", Font.ITALIC, 10);
		Graphics2D versionGraphics = (Graphics2D)topImage.getGraphics();
		versionGraphics.setFont(versionFont);
		versionGraphics.setColor(Color.BLACK);
		versionGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Drawn at x 520, y 15, near the top right corner of the 600 pixel wide buffer, with
		// antialiasing so the small italic text stays readable.
		versionGraphics.drawString("Versione " + Integer.toString(major, 10) + "." + Integer.toString(minor, 10) + "." + Integer.toString(patch, 10), 520, 15);
		
		JLabel topImageLabel = new JLabel(new ImageIcon(topImage));
		
		//Gestione degli eventi del mouse sull'immagine
		topImageLabel.addMouseListener(new TopImageListener(this));
		
		topPanel.add(topImageLabel);
		topPanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		container.add(topPanel);
		
		//Pannello centrale: immagine a sinistra e schede della procedura
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BoxLayout(middlePanel, BoxLayout.X_AXIS));
		URL leftImageUrl = getClass().getResource("/resources/LeftImage.png");
		JLabel leftLabel = new JLabel(new ImageIcon(leftImageUrl));
		middlePanel.add(leftLabel);
		// cardPanel holds one card per step; goToStep compares currentStep with its component
		// count minus 1, so the last card added must stay the final step.
		cardPanel.setLayout(cardLayout);
		middlePanel.add(cardPanel);
		middlePanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		container.add(middlePanel);
		
		//Pannello Pulsanti in fondo
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		exitButton.setMnemonic('E');
		buttonPanel.add(exitButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(backButton);
		backButton.setMnemonic('I');
		backButton.setEnabled(false);
		buttonPanel.add(Box.createRigidArea(new Dimension(10,0)));
		buttonPanel.add(nextButton);
		nextButton.setMnemonic('A');
		// Enter anywhere in the frame activates Next, which goes through goToStep exactly like a
		// click.
		getRootPane().setDefaultButton(nextButton);		
		container.add(buttonPanel);
		
		//Step 0: Benvenuto
		JPanel formPanel = new JPanel();
		// Each step card is a vertical BoxLayout of centred labels ending in vertical glue, so
		// content stays at the top of the card.
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
		JLabel label = new JLabel("Benvenuti su PDF Signer");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Benvenuti su PDF Signer,<br>con questa applicazione è possibile firmare digitalmente i vostri file PDF.<br><br>Inserite ora la vostra Smart Card nel lettore e seguite le istruzioni<br>che vi verranno presentate di volta in volta.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		URL smartcardImgUrl = getClass().getResource("/resources/insertSC.png");
		label = new JLabel(new ImageIcon(smartcardImgUrl));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Per procedere premere <b>AVANTI</b>.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		formPanel.add(Box.createVerticalGlue());

		//Le schede sono identificate dal numero dello step
		cardPanel.add(formPanel, "0");

		//Step 1: Seleziona tipo firma 
		formPanel = new JPanel();
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
		label = new JLabel("Seleziona Tipo Firma");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Selezionare il tipo di firma dall'elenco a discesa<br>eventualmente personalizzandolo lì dove previsto.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		//Pannello etichetta per menu
		JPanel lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Tipo Firma:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		lineTypePanel.add(label);
		lineTypePanel.add(Box.createHorizontalGlue());
		lineTypePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(lineTypePanel);
		
		//Carica il registro dei tipi di firma
		try 
		{
			// Must be loaded before loadSignTypes below, which reads its signature map; a failure
			// here is only printed.
			signTypeRegistry = new SignatureStore(programDir);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		//Carica l'elenco delle tipologie di firma disponibili
		loadSignTypes();				
		
		//Pannello menu a tendina modificabile
		JPanel lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		signTypeCombo.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		signTypeCombo.setBackground(Color.white);
		// Added after loadSignTypes filled the combo, so the initial selection fires no event and
		// the qualification field is filled by hand below; later refills after the Modifica dialog
		// do fire events and update the field through actionPerformed.
		signTypeCombo.addActionListener(this);
		lineInputPanel.add(signTypeCombo);
		editSignTypeButton.setMnemonic('M');
		lineInputPanel.add(editSignTypeButton);
		lineInputPanel.setBorder(new EmptyBorder(new Insets(0,5,5,5)));
		formPanel.add(lineInputPanel);
		
		//Pannello campo "Note"														
		notePanel.setLayout(new BoxLayout(notePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Note:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		notePanel.add(label);
		notePanel.add(Box.createHorizontalGlue());
		notePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(notePanel);                                 
        
		noteFieldPanel.setLayout(new BoxLayout(noteFieldPanel, BoxLayout.X_AXIS));
		noteField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		// Free text notes; createPdfSignature appends them as a Note line to the default signature
		// text when they are not blank.
		noteField.setEditable(true);
		noteField.setFont(new Font("Arial", Font.BOLD, 12));
		noteField.setForeground(Color.blue);
		noteField.setBackground(Color.white);
		noteField.setHorizontalAlignment(JTextField.LEFT);
		noteFieldPanel.add(noteField);
		noteFieldPanel.setBorder(new EmptyBorder(new Insets(0, 5, 5, 5)));
		formPanel.add(noteFieldPanel);
		
		//Pannello Qualifica
		qualificationPanel.setLayout(new BoxLayout(qualificationPanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Qualifica:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		qualificationPanel.add(label);
		qualificationPanel.add(Box.createHorizontalGlue());
		qualificationPanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(qualificationPanel);
                                                 
        qualificationFieldPanel.setLayout(new BoxLayout(qualificationFieldPanel, BoxLayout.X_AXIS));
		qualificationField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		// Read-only by default: it shows the qualification stored for the selected type and
		// becomes editable only for Firma Altro.
		qualificationField.setEditable(false);
		qualificationField.setFont(new Font("Arial", Font.BOLD, 12));
		qualificationField.setForeground(Color.blue);
		qualificationField.setBackground(Color.white);
		qualificationField.setHorizontalAlignment(JTextField.LEFT);
		
		//Precompila la qualifica con quella del tipo di firma selezionato
		if(signTypeCombo.getSelectedIndex()>=0)
		{
			// getSignature maps the selected type name to the qualification text shown in this
			// field.
			qualificationField.setText(signTypeRegistry.getSignature((String)signTypeCombo.getSelectedItem()));
		}
		
		//Con "Firma Altro" la qualifica è inserita manualmente, altrimenti è in sola lettura
		if(signTypeCombo.getSelectedItem() == "Firma Altro")
		{
			// The == test matches because loadSignTypes adds this same string literal, which Java
			// interns; the user then types the qualification by hand.
			qualificationField.setEditable(true);
			qualificationField.setText("");
		}
		else
		{
			qualificationField.setEditable(false);
			qualificationField.setText(signTypeRegistry.getSignature((String)signTypeCombo.getSelectedItem()));
		}
		
		qualificationFieldPanel.add(qualificationField);
		qualificationFieldPanel.setBorder(new EmptyBorder(new Insets(0, 5, 5, 5)));
		formPanel.add(qualificationFieldPanel);
                                                  
        //Pannello immagine firma
		lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Immagine Firma:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		lineTypePanel.add(label);
		lineTypePanel.add(Box.createHorizontalGlue());
		lineTypePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(lineTypePanel);
		
		//Pannello di caricamento immagine firma                                                                       
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		imagePathField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		// Not editable by hand: only the image chooser sets it, and ticking invisible or P7M
		// clears it.
		imagePathField.setEditable(false);
		imagePathField.setBackground(Color.white);
		lineInputPanel.add(imagePathField);
		searchImageButton.setMnemonic('C');
		lineInputPanel.add(searchImageButton);
		lineInputPanel.setBorder(new EmptyBorder(new Insets(0,5,5,5)));
		formPanel.add(lineInputPanel);

		//Pannello Opzioni di firma
		lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		JPanel columnPanel = new JPanel();
		columnPanel.setLayout(new BoxLayout(columnPanel, BoxLayout.Y_AXIS));
		//1a colonna
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		onlyImageCheck.setText("Solo immagine firma");
		onlyImageCheck.setMnemonic('S');
		onlyImageCheck.setSelected(false);
		lineInputPanel.add(onlyImageCheck);
		lineInputPanel.add(Box.createHorizontalGlue());
		lineInputPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		columnPanel.add(lineInputPanel);
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		invisibleCheck.setText("Firma non visibile");
		invisibleCheck.setMnemonic('V');
		invisibleCheck.setSelected(false);
		lineInputPanel.add(invisibleCheck);
		lineInputPanel.add(Box.createHorizontalGlue());                                                  
		lineInputPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		columnPanel.add(lineInputPanel);
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		p7mCheck.setText("Firma P7M");
		p7mCheck.setMnemonic('7');
		p7mCheck.setSelected(false);
		lineInputPanel.add(p7mCheck);
		lineInputPanel.add(Box.createHorizontalGlue());
		lineInputPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		columnPanel.add(lineInputPanel);
		//Fine blocco di incolonnamento
		lineTypePanel.add(columnPanel);
		columnPanel = new JPanel();
		columnPanel.setLayout(new BoxLayout(columnPanel, BoxLayout.Y_AXIS));
		//2a colonna
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		specifyPositionCheck.setText("Specifica posizione firma");
		specifyPositionCheck.setMnemonic('P');
		// Ticked by default, so each visible wizard signature opens the position dialog unless the
		// user clears it or ticks invisible or P7M.
		specifyPositionCheck.setSelected(true);
		lineInputPanel.add(specifyPositionCheck);
		lineInputPanel.add(Box.createHorizontalGlue());
		lineInputPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		columnPanel.add(lineInputPanel);
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		timestampCheck.setText("Apponi Marcatura Temporale");
		timestampCheck.setMnemonic('T');
		timestampCheck.setSelected(false);
		lineInputPanel.add(timestampCheck);
		lineInputPanel.add(Box.createHorizontalGlue());
		lineInputPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		columnPanel.add(lineInputPanel);
		//Fine Blocco di incolonnamento
		lineTypePanel.add(columnPanel);
		formPanel.add(lineTypePanel);

		label = new JLabel("<html>Per procedere premere <b>AVANTI</b>.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		formPanel.add(Box.createVerticalGlue());
		cardPanel.add(formPanel, "1");

		//Step 2: selezione documento da firmare
		formPanel = new JPanel();
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
		label = new JLabel("Seleziona Documento");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Selezionare uno o più documenti da firmare<br>attraverso il pulsante <b>Cerca Documento</b>.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>File da Firmare:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		lineTypePanel.add(label);
		lineTypePanel.add(Box.createHorizontalGlue());
		lineTypePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(lineTypePanel);
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		docPathField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		docPathField.setEditable(false);
		docPathField.setBackground(Color.white);
		lineInputPanel.add(docPathField);
		searchDocButton.setMnemonic('C');
		lineInputPanel.add(searchDocButton);
		lineInputPanel.setBorder(new EmptyBorder(new Insets(0,5,5,5)));
		formPanel.add(lineInputPanel);
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		addDocButton.setMnemonic('A');
		addDocButton.setMaximumSize(new Dimension(Short.MAX_VALUE, 20));
		lineInputPanel.add(addDocButton);
		lineInputPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(lineInputPanel);
		JPanel linePanel = new JPanel();
		linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.X_AXIS));
		fileListModel = new DefaultListModel();
		fileList = new JList(fileListModel);
		// Single selection lets the Delete key in keyPressed remove exactly one path at a time.
		fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);	
		fileList.addListSelectionListener(this);
		fileList.addKeyListener(this);
		fileList.setToolTipText("Per eliminare un elemento selezionalo e premi CANC");
		JScrollPane listScroller = new JScrollPane(fileList);
		linePanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		linePanel.add(listScroller);
		formPanel.add(linePanel);
		linePanel = new JPanel();
		linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.X_AXIS));
		clearDocsButton.setMnemonic('E');
		linePanel.add(Box.createHorizontalGlue());
		linePanel.add(clearDocsButton);
		linePanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(linePanel);
		label = new JLabel("<html>Per procedere premere <b>AVANTI</b>.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		formPanel.add(Box.createVerticalGlue());
		cardPanel.add(formPanel, "2");

		//Step 3: Avviso inserimento SmartCard
		formPanel = new JPanel();
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
		label = new JLabel("Inserimento Dati Smart Card");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Nella schermata seguente dovrà selezionare il proprio modello di Smart Card<br>dall'elenco a discesa ed inserire il PIN per la firma.<br>È importante selezionare la Smart Card corretta confrontando<br>le prime quattro cifre del numero di serie con quelli nell'elenco.<br><br>L'immagine qui sotto riportata mostra in rosso un esempio delle quattro cifre<br>del numero di serie da confrontare.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		URL cnsImgUrl = getClass().getResource("/resources/cns.png");
		label = new JLabel(new ImageIcon(cnsImgUrl));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Per procedere premere <b>AVANTI</b>.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		formPanel.add(Box.createVerticalGlue());
		// validateStep redirects a move to step 3 from step 2 to step 4 and from step 4 back to
		// step 2, so forward and back navigation passes over this card.
		cardPanel.add(formPanel, "3");
		
		//Carica l'elenco dei tipi di SmartCard
		loadCardTypes();
		
		//Step 4: Scelta SmartCard e PIN
		formPanel = new JPanel();
		// Step 4 gathers the card model, whose library step 5 loads, and the PIN that step 7 uses
		// for login.
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
		label = new JLabel("Inserimento Dati Smart Card");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Selezionare il tipo di Smart Card fra quelle proposte nell'elenco a discesa.<br>È importante selezionare il modello di Smart Card corretta.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Tipo Smart Card:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		lineTypePanel.add(label);
		lineTypePanel.add(Box.createHorizontalGlue());
		lineTypePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(lineTypePanel);
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		cardTypeCombo.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		cardTypeCombo.setBackground(Color.white);
		// Registered after loadCardTypes, so the startup selection of the saved default card does
		// not enable the Imposta Predefinito button; only a later change of model does.
		cardTypeCombo.addActionListener(this);
		lineInputPanel.add(cardTypeCombo);
		setDefaultCardButton.setMnemonic('P');
		setDefaultCardButton.setEnabled(false);
		lineInputPanel.add(setDefaultCardButton);
		lineInputPanel.setBorder(new EmptyBorder(new Insets(0,5,5,5)));
		lineInputPanel.setVisible(true);
		lineTypePanel.setVisible(true);
		label.setVisible(true);
		formPanel.add(lineInputPanel);
		label = new JLabel("<html>Inserire il proprio PIN (Personal Identification Number) segreto per l'accesso<br>alla Smart Card. È importante digitare il PIN correttamente poiché il numero di<br>tentativi di accesso disponibili è limitato. Nel caso si digiti il PIN errato troppe<br>volte di seguito sarà necessario far sbloccare la Smart Card.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Personal Identification Number (PIN):</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		lineTypePanel.add(label);
		lineTypePanel.add(Box.createHorizontalGlue());
		lineTypePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(lineTypePanel);
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		lineInputPanel.setBorder(new EmptyBorder(new Insets(0,5,5,5)));
		// validateStep rejects a PIN shorter than 3 characters before loading any library.
		pinField.setMaximumSize(new Dimension(100, 30));
		pinField.setAlignmentX(Component.CENTER_ALIGNMENT);
		pinField.setHorizontalAlignment(JTextField.CENTER);
		lineInputPanel.add(pinField);
		lineInputPanel.add(Box.createHorizontalGlue());
		formPanel.add(lineInputPanel);
		label = new JLabel("<html>Da ora in avanti è indispensabile che la Smart Card sia correttamente<br>inserita nell'apposito lettore. Non rimuovere la Smart Card fino al completamento<br>di tutte le operazioni.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Per procedere premere <b>AVANTI</b>.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		formPanel.add(Box.createVerticalGlue());
		cardPanel.add(formPanel, "4");

		//Step 5: Scelta Lettore
		formPanel = new JPanel();
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
		label = new JLabel("Scelta Smart Card");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Seleziona dall'elenco il lettore contenente la Smart Card per la<br>firma digitale.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Scelta Lettore Smart Card:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		lineTypePanel.add(label);
		lineTypePanel.add(Box.createHorizontalGlue());
		lineTypePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(lineTypePanel);
		// Filled at step 5 with one description per token slot; its selected index is passed as
		// the slot index at step 6.
		readerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		readerList.setVisibleRowCount(5);
		listScroller = new JScrollPane(readerList);
		listScroller.setMaximumSize(new Dimension(Short.MAX_VALUE, 100));
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		lineInputPanel.setBorder(new EmptyBorder(new Insets(0,5,5,5)));
		lineInputPanel.add(listScroller);
		formPanel.add(lineInputPanel);
		label = new JLabel("<html>Per procedere premere <b>AVANTI</b>.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		formPanel.add(Box.createVerticalGlue());
		cardPanel.add(formPanel, "5");

		//Step 6: Scelta certificato
		formPanel = new JPanel();
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
		label = new JLabel("Scelta Certificato di Firma");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		label = new JLabel("<html>Seleziona dall'elenco Il Certificato di Firma da utilizzare per firmare<br>il documento.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Numero di Serie della Smart Card:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		lineTypePanel.add(label);
		lineTypePanel.add(Box.createHorizontalGlue());
		lineTypePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(lineTypePanel);
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		serialField.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		// Shows the token serial read at step 6 so the user can compare it with the number printed
		// on the card.
		serialField.setEditable(false);
		serialField.setFont(new Font("Arial", Font.BOLD, 12));
		serialField.setForeground(Color.blue);
		serialField.setBackground(Color.white);
		serialField.setHorizontalAlignment(JTextField.CENTER);
		lineInputPanel.add(serialField);
		lineInputPanel.setBorder(new EmptyBorder(new Insets(0,5,5,5)));
		formPanel.add(lineInputPanel);
		lineTypePanel = new JPanel();
		lineTypePanel.setLayout(new BoxLayout(lineTypePanel, BoxLayout.X_AXIS));
		label = new JLabel("<html><b>Scelta Certificato:</b></html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		lineTypePanel.add(label);
		lineTypePanel.add(Box.createHorizontalGlue());
		lineTypePanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));
		formPanel.add(lineTypePanel);
		// Filled at step 6 with one entry per certificate on the token, labelled with its common
		// name and serial in hex.
		certList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		certList.setVisibleRowCount(5);
		listScroller = new JScrollPane(certList);
		listScroller.setMaximumSize(new Dimension(Short.MAX_VALUE, 100));
		lineInputPanel = new JPanel();
		lineInputPanel.setLayout(new BoxLayout(lineInputPanel, BoxLayout.X_AXIS));
		lineInputPanel.setBorder(new EmptyBorder(new Insets(0,5,5,5)));
		lineInputPanel.add(listScroller);
		formPanel.add(lineInputPanel);
		label = new JLabel("<html>Per procedere premere <b>AVANTI</b>.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		formPanel.add(Box.createVerticalGlue());
		cardPanel.add(formPanel, "6");

		//Step 7: Firma eseguita
		formPanel = new JPanel();
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
		label = new JLabel("Firma Eseguita");
		label.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		// This text names the .firmato.pdf output; in a P7M round the files written end in .p7m
		// instead.
		label = new JLabel("<html>Operazione di Firma completata con successo!<br>Per ogni PDF da firmare un file con estensione '.firmato.pdf' è stato creato<br>nella stessa cartella del file originale.<br><br>È ora possibile rimuovere la Smart Card dal lettore e chiudere il programma.</html>");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		URL removeSmartcardImgUrl = getClass().getResource("/resources/removeSC.png");
		label = new JLabel(new ImageIcon(removeSmartcardImgUrl));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
		formPanel.add(label);
		formPanel.add(Box.createVerticalGlue());
		// Card 7 is the last one added, and goToStep treats the last component index as the final
		// step.
		cardPanel.add(formPanel, "7");
		
		// pack sizes the frame for the largest card, since CardLayout reports the biggest card
		// size, and the frame is fixed size afterwards.
		pack();
		setLocationRelativeTo(null);
		// Closing the window ends the JVM just like the Esci button, which calls System.exit(0).
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(false);
		// Button and check box listeners are attached only after every card is built, so the
		// default check box states set above fire no itemStateChanged.
		exitButton.addActionListener(this);
		nextButton.addActionListener(this);
		backButton.addActionListener(this);
		searchDocButton.addActionListener(this);
		searchImageButton.addActionListener(this);
		onlyImageCheck.addItemListener(this);
		invisibleCheck.addItemListener(this);
		p7mCheck.addItemListener(this);
		specifyPositionCheck.addItemListener(this);
		timestampCheck.addItemListener(this);
		addDocButton.addActionListener(this);
		clearDocsButton.addActionListener(this);
		editSignTypeButton.addActionListener(this);
		setDefaultCardButton.addActionListener(this);
		setVisible(true);
		nextButton.requestFocusInWindow();
	}
	
	/**
	 * Importa la lista dei Tipi di Firma da visualizzare nella GUI.
	 */
    private void loadSignTypes()
    {
    	// A LinkedHashMap keeps the registry order, so the combo lists the types in that order.
    	LinkedHashMap signTypeList = signTypeRegistry.getSignatures();
		Iterator it = signTypeList.keySet().iterator();
		
		//Svuota la ComboBox
		signTypeCombo.removeAllItems();
		
		//Inserisce i Tipi di Firma
		while(it.hasNext())
		{
			signTypeCombo.addItem(it.next());
		}

    	//Inserisce il tipo di firma "Firma Altro"
		signTypeCombo.addItem("Firma Altro");
		// Index 0 is the first registry type, or Firma Altro when the registry is empty; once the
		// combo listener is attached, this refresh also updates the qualification field.
		signTypeCombo.setSelectedIndex(0);
    }
    
    /**
     * Importa l'elenco dei tipi di SmartCard e seleziona quella predefinita.
     */
    private void loadCardTypes()
    {
    	// Vector of card model names from the registry, added to the combo in that order.
    	Vector cardNames = cardDatabase.getNames();
		Iterator it = cardNames.iterator();
		
		//Svuota ComboBox
		cardTypeCombo.removeAllItems();		
		
		// Popola ComboBox
		while(it.hasNext())
		{
			cardTypeCombo.addItem(it.next());
		}
		
		// Selecting index 0 first leaves a valid choice when the saved default is not in the list,
		// since a non-editable JComboBox ignores setSelectedItem for an item it does not hold.
		cardTypeCombo.setSelectedIndex(0);
		cardTypeCombo.setSelectedItem(settings.getDefaultSmartCard());
    }
    
    // Aggiunge all'elenco il file o i file della cartella indicati nel campo percorso
    private void addDocuments()
    {
		// Reads the path typed or chosen in docPathField; a blank or nonexistent path is ignored
		// silently and the field keeps its text.
		if(docPathField.getText().trim().isEmpty())return;
		
		File f = new File(docPathField.getText().trim());
		
		if(!f.exists()) return;
		
		if(f.isDirectory())
		{
			// A folder adds only the names its PdfFilenameFilter accepts, one level deep, without
			// descending into subfolders; list returns null on an I/O error, which adds nothing.
			String[] files = f.list(new PdfFilenameFilter(this));
			
			if(files != null)
			{
				for(int i = 0; i < files.length; i++)
				{
					// Paths are compared as full strings, so a file already listed is not added
					// twice; for a folder C:\docs holding a.pdf the entry is C:\docs\a.pdf.
					if(!fileListModel.contains(f.getAbsolutePath() + File.separator + files[i]))
					{
						fileListModel.addElement(f.getAbsolutePath() + File.separator + files[i]);
					}
				}
			}
		}
		else
		{
			if(!fileListModel.contains(f.getAbsolutePath()))
			{
				fileListModel.addElement(f.getAbsolutePath());
			}
		}
		
		// Cleared only after the path was handled, ready for the next choice.
		docPathField.setText("");
    }
    
    /**
	 * Gestione delle azioni sui pulsanti e sulle ComboBox.
	 * @param e evento registrato
	 */
    public void actionPerformed(ActionEvent e)
    {
        //Uscita dal Programma
        if (e.getSource() == exitButton)
        {
            // Ends the JVM at once with code 0 from any step.
            System.exit(0);
        }
        //Step successivo
        if (e.getSource() == nextButton)
        {
            // goToStep runs validateStep first, which may keep, skip or redirect the requested
            // step.
            goToStep(currentStep+1);
        }

        //Step precedente
        if (e.getSource() == backButton)
        {
            // Back is validated the same way, so from step 4 it lands on step 2 and a failed check
            // keeps the current card.
            goToStep(currentStep-1);
        }

        //Scelta dell'immagine di firma
        if (e.getSource() == searchImageButton)
        {
			JFileChooser fileDialog = new JFileChooser();
			fileDialog.addChoosableFileFilter(new ImageFileFilter());
			fileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
			
			int val = fileDialog.showOpenDialog(this);
			
			// Only an existing readable file is taken; choosing an image unticks invisible,
			// because a hidden signature cannot show an image.
			if(val == JFileChooser.APPROVE_OPTION)
			{
				File f = fileDialog.getSelectedFile();
				
				if(f.exists() && f.canRead())
				{
					imagePathField.setText(f.getAbsolutePath());
					invisibleCheck.setSelected(false);
				}
			}
			else 
			{
				// Cancelling clears the image and unticks Solo immagine firma, which
				// itemStateChanged allows only while an image is set.
				imagePathField.setText("");
				onlyImageCheck.setSelected(false);
			}
        }
        
        //Scelta del documento o della cartella da firmare
        if (e.getSource() == searchDocButton)
        {
			// Without P7M the PDF filter is offered, since createPdfSignature opens the file with
			// PdfReader, while createP7m reads any file as raw bytes.
			JFileChooser fileDialog = new JFileChooser();
			
			//Il filtro sui PDF si applica solo se non è richiesta la firma P7M
			if(p7mCheck.isSelected() == false) fileDialog.addChoosableFileFilter(new PdfFileChooserFilter()); 
			
			// Folders are accepted too; addDocuments expands a folder into the files its filter
			// accepts.
			fileDialog.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			
			int val = fileDialog.showOpenDialog(this);
			
			if(val == JFileChooser.APPROVE_OPTION)
			{
				File f = fileDialog.getSelectedFile();
				
				if(f.exists() && f.canRead())
				{
					docPathField.setText(f.getAbsolutePath());
				}
			}
			else 
			{
				// Cancel empties the path, so Aggiungi Documento then adds nothing.
				docPathField.setText("");
			}
        }
        
        //Cancella l'elenco dei Documenti
        if (e.getSource() == clearDocsButton)
        {
			// Empties only the list; a path still in the field is kept and will be added at step
			// 7.
			fileListModel.clear();
        }
        
        //Aggiunge i documenti
        if ((e.getSource() == addDocButton)&&(docPathField.getText().trim() != ""))
        {
			// addDocuments repeats the blank check on the trimmed text, so an empty field adds
			// nothing.
			addDocuments();
        }
        
        //Salva la SmartCard selezionata come predefinita
        if (e.getSource() == setDefaultCardButton)
        {
        	// Saves the chosen card model as the default that loadCardTypes preselects on later
        	// runs; the button is disabled again once saved, and a save failure ends the program
        	// with code 104.
        	settings.setDefaultSmartCard((String)cardTypeCombo.getSelectedItem());
        	
        	try 
        	{
				settings.save();
				setDefaultCardButton.setEnabled(false);
			} 
        	catch (Exception e1) 
        	{
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, "Impossibile salvare le impostazioni", "Attenzione", JOptionPane.ERROR_MESSAGE);
				System.exit(104);
			}
        }
        
        //Apre la finestra di modifica dei tipi di firma
        if (e.getSource() == editSignTypeButton)
        {
        	// The dialog is application modal, so setVisible blocks until it closes; the combo is
        	// then rebuilt from the edited registry, which resets the selection to the first type.
        	SignatureDialog sigDialog = new SignatureDialog(this, Dialog.ModalityType.APPLICATION_MODAL, signTypeRegistry);
        	sigDialog.setVisible(true);
        	loadSignTypes();
        }
        
		//Abilita il pulsante per salvare la SmartCard predefinita
        if (e.getSource() == cardTypeCombo)
        {
			// Any change of card model after startup, by the user or by code, enables the save
			// button.
			setDefaultCardButton.setEnabled(true);
        }
        
        //Aggiorna la qualifica in base al tipo di firma scelto
        if (e.getSource() == signTypeCombo)
        {        	
			// Firma Altro clears the qualification and lets the user type it; any other type shows
			// its stored qualification read-only.
			if(signTypeCombo.getSelectedItem() == "Firma Altro")
			{
				qualificationField.setEditable(true);
				qualificationField.setText("");
			}
			else
			{
				qualificationField.setEditable(false);
				qualificationField.setText(signTypeRegistry.getSignature((String)signTypeCombo.getSelectedItem()));
			}
        }
    }
    
    /**
	 * Controlli ed operazioni legati al passaggio allo step richiesto.
	 * @param nextStep indice dello step richiesto, da 0
	 * @return step da mostrare
	 */
	private int validateStep(int nextStep)
	{
		//Dallo step 2 si salta allo step 4 e viceversa
		if(nextStep == 3)
		{
			// Step 3 is an information card that is passed over in both directions: forward from
			// step 2 goes to 4, back from 4 goes to 2, and from any other step 3 is returned
			// unchanged.
			if(currentStep == 2)
			{
				//Verifica se esistono documenti da firmare
				if(docPathField.getText().isEmpty() && fileListModel.getSize() == 0)
				{
					JOptionPane.showMessageDialog(this, "Devi selezionare almeno un documento o una cartella da firmare", "Attenzione", JOptionPane.INFORMATION_MESSAGE);
					// Stays on step 2 when there is neither a pending path nor any listed
					// document; a path still in the field counts because step 7 adds it through
					// addDocuments.
					return 2;
				}
				return 4;
			}
			if(currentStep == 4) return 2;
		}
		
		//Caricamento della libreria e elenco degli slot
		if (nextStep == 5)
		{
			// Returning currentStep keeps the wizard on step 4; the PIN is only checked for length
			// here and is sent to the card at step 7.
			if(pinField.getPassword().length < 3)
			{
				JOptionPane.showMessageDialog(null, "È necessario specificare un PIN valido per proseguire", "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			
			if (smartCardSession != null)
			{
				// Releases the token loaded on an earlier pass through step 5, for example after
				// going back to change the card model.
				smartCardSession.release();
			}
			
			//Utilizza la libreria del tipo di SmartCard selezionato
			String chosen = (String)cardTypeCombo.getSelectedItem();
			
			try
			{
				// The model chosen at step 4 selects the PKCS#11 library path; a load error shows
				// a dialog and keeps the user on step 4.
				smartCardSession = new PkcsToken(cardDatabase.getLibPath(chosen));
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(null, "Errore durante il caricamento della libreria: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			catch (TokenException e)
			{
				JOptionPane.showMessageDialog(null, "Errore durante il caricamento della libreria: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			
			String[] slotDescriptions;
			
			try
			{
				slotDescriptions = smartCardSession.getSlotDescriptions();
			}
			catch (TokenException e)
			{
				JOptionPane.showMessageDialog(null, "Errore durante l'enumerazione degli Slot: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			
			// Rebuilt on every visit so the list matches the library just loaded; the first slot
			// is preselected, and with zero slots nothing is selected, so step 6 then refuses to
			// continue.
			readerListModel.clear();
			for(int i=0; i<slotDescriptions.length; i++)
			{
				readerListModel.addElement(slotDescriptions[i]);
			}
			readerList.setSelectedIndex(0);
		}
		
		//Lettura dei certificati dalla Smartcard
		if(nextStep == 6)
		{
			// Step 6 needs a slot chosen at step 5, otherwise the user stays there.
			if(readerList.getSelectedIndex()==-1)
			{
				JOptionPane.showMessageDialog(null, "È necessario selezionare un Lettore di Smart Card per continuare", "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			
			String serial;
			
			try
			{
				// The selected list index is used as the slot index and is read before
				// openSession, the same order runAutomation uses; a failure keeps the user on step
				// 5.
				serial = smartCardSession.getTokenSerial(readerList.getSelectedIndex());
			}
			catch (TokenException e)
			{
				JOptionPane.showMessageDialog(null, "Non è stato possibile selezionare lo Slot specificato", "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}

			serialField.setText(serial);
			
			try
			{
				// This session is opened only to read the certificates and is closed again below;
				// step 7 opens a new one for signing.
				smartCardSession.openSession();
			}
			catch (TokenException e)
			{
				JOptionPane.showMessageDialog(null, "Non è stato possibile aprire una sessione con la Smart Card: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			
			//Ottiene la lista dei certificati dalla Smart Card
			try
			{
				tokenCertificates = smartCardSession.findCertificates();
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(null, "Errore di conversione Certificato: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			catch (TokenException e)
			{
				JOptionPane.showMessageDialog(null, "L'accesso alla Smart Card ha generato il seguente errore: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			catch (CertificateException e)
			{
				JOptionPane.showMessageDialog(null, "Errore di conversione Certificato: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			
			try 
			{
				smartCardSession.closeSessions();
			}
			catch (TokenException e)
			{
				JOptionPane.showMessageDialog(null, "Non è stato possibile chiudere la sessione con la Smart Card: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}

			//Inserimento dei certificati nell'elenco
			certListModel.clear();
			X509Certificate c = null;
			Iterator iterator = tokenCertificates.iterator();
			boolean errorFlag = false;
			// The loop stops at the first certificate that fails to parse, so i stays equal to the
			// list index of every entry added.
			for(int i = 0; iterator.hasNext() && (errorFlag == false); i++)
			{
				X509PublicKeyCertificate pc = (X509PublicKeyCertificate) iterator.next();
				
				try
				{
					c = PkcsToken.parseCertificate(pc.getValue().getByteArrayValue());
				}
				catch (IOException e)
				{
					errorFlag = true;
					JOptionPane.showMessageDialog(null, "Errore di conversione Certificato: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				}
				catch (CertificateException e)
				{
					errorFlag = true;
					JOptionPane.showMessageDialog(null, "Errore di conversione Certificato: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				}
				
				if (errorFlag == false)
				{
					byte[] serialNumber = c.getSerialNumber().toByteArray();
					
					String subject = c.getSubjectDN().getName();
					// Takes the text after CN= up to the next comma; for CN=Name Surname, O=Org
					// the label starts with Name Surname, and double quotes are removed.
					String commonName = subject.substring(subject.indexOf("CN")+3);
					
					if (commonName.indexOf(",")>0)
					{
						commonName = commonName.substring(0, commonName.indexOf(","));
					}

					// toHex prints the serial bytes as space separated pairs, so serial 0x01A2,
					// whose bytes are 01 and A2, shows as [SN: 01 A2].
					certListModel.addElement(commonName.trim().replace("\"", "") + " - [SN: " + toHex(serialNumber) + "]");
					
					boolean[] keyUsage = c.getKeyUsage();
					if(keyUsage != null && keyUsage[1]) //Indice 1: nonRepudiation
					{
						// Each certificate with the non-repudiation bit replaces the previous
						// selection, so the last such certificate in token order ends up selected.
						certList.setSelectedIndex(i);
					}
				}
			}
			
			// Seleziona comunque il primo Certificato
			if(certList.getSelectedIndex()<0&&(!certListModel.isEmpty()))
			{
				// Falls back to the first entry when no certificate has the non-repudiation bit.
				certList.setSelectedIndex(0);
			}			
		}

		//Step di Firma
		if(nextStep == 7)
		{
			// Picks up a path left in the field without pressing Aggiungi Documento before signing
			// starts.
			addDocuments();
			
			try 
			{
				smartCardSession.openSession();
			} 
			catch (TokenException e1) 
			{
				JOptionPane.showMessageDialog(null, "Non è stato possibile aprire una sessione con la Smart Card: " + e1.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
	
			//Ottiene il Certificato di firma
			try 
			{
				// getSigningCertificate decides which token certificate signs; the same
				// certificate is placed first in the chain by loadCaChain.
				signingCertificate = smartCardSession.getSigningCertificate();
			} 
			catch (PkcsException e) 
			{
				JOptionPane.showMessageDialog(null, "Errore nella lettura del Certificato di Firma dalla SmartCard: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			
			byte[] certificateBytes = signingCertificate.getValue().getByteArrayValue();
			X509Certificate cert = null;
			
			try 
			{
				cert = PkcsToken.parseCertificate(certificateBytes);
			} 
			catch (Exception e)
			{
				
			}
	
			try 
			{
				// checkValidity compares the certificate dates with the current time and throws
				// when it is expired or not yet valid, which keeps the user on step 6.
				cert.checkValidity();
			} 
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(null, "Certificato non valido (scaduto oppure con data inizio validità successiva a data odierna): " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}
			
			//Avvisa se il certificato scade entro 15 giorni
			Calendar date = Calendar.getInstance();
			// Example: with notAfter on day D the warning appears from day D minus 15 onward; it
			// only warns and signing continues.
			date.setTime(cert.getNotAfter());
			
			Calendar warnDate = (Calendar)date.clone();
			warnDate.add(Calendar.DATE, -15); //15 giorni prima
			
			Calendar now = Calendar.getInstance();
			
			if(now.after(warnDate))
			{
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				JOptionPane.showMessageDialog(null, "Il certificato di firma scadrà il "+sdf.format(date.getTime())+". Rinnovarlo al più presto.", "Attenzione", JOptionPane.WARNING_MESSAGE);
			}
			
			// An unlicensed certificate skips login, so the PIN is never sent to the card and no
			// file is signed.
			if(licenseChecker.isCertificateValid(cert))
			{			
				//Login alla SmartCard con il PIN dell'utente
				try 
				{
					// Login must come before findPrivateKey and every signing call.
					smartCardSession.login(pinField.getPassword());
				}
				catch (Exception e1) 
				{
					JOptionPane.showMessageDialog(null, "Errore durante l'operazione di login (PIN errato?): " + e1.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
					return currentStep;
				}
				
				//Seleziona la chiave privata del Certificato
				try 
				{
					// Selects the private key paired with signingCertificate for the signing calls
					// that follow.
					smartCardSession.findPrivateKey(signingCertificate);
				} 
				catch (Exception e3) 
				{
					JOptionPane.showMessageDialog(null, "Errore nella selezione della Chiave Privata: " + e3.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
					return currentStep;
				}
				
				//Firma ogni Documento
				for(int i = 0; i<fileListModel.getSize(); i++)
				{
					// Every document goes through the path chosen by the P7M box; the first
					// failing file returns currentStep, leaving the user on step 6 with the
					// outputs of earlier files already written.
					if(p7mCheck.isSelected())
					{						
						String file = (String)fileListModel.getElementAt(i);
						
						// An empty output folder writes the .p7m next to the source file.
						boolean success = createP7m(file, "", cert).getId()==0;
						if (success == false) return currentStep;
					}
					else
					{
						// Look rules: invisible wins; otherwise no image means text only, an image
						// with Solo immagine firma means image only, and an image alone means
						// image and text.
						boolean success = false;
						String filename = (String)fileListModel.getElementAt(i);
						boolean onlyImageSig = false;
						boolean textOnlySig = false;
						boolean visibleSig = true;
						boolean addTimestamp = false;
						
						//Regola l'aspetto della firma
						if(invisibleCheck.isSelected()==true)
						{
							visibleSig = false;
						}
						else
						{
							if (imagePathField.getText().isEmpty()) textOnlySig = true;
							if((!imagePathField.getText().isEmpty())&&(onlyImageCheck.isSelected()==true)) onlyImageSig = true;
						}
						
						if(timestampCheck.isSelected()==true) addTimestamp = true;
						
						// The selected type name becomes the PDF reason; the visible text is built
						// from the qualification and notes fields, because an empty custom text is
						// passed.
						String sigText = signTypeCombo.getSelectedItem().toString();
						String sigGraphic = imagePathField.getText();
						// auto stacks the signature on the last page unless the user places it in
						// the dialog below.
						String posType = "auto";
						Vector<SignaturePlacement> sigPositions = null;
						
						// The position dialog opens once per file, and cancelling it keeps
						// automatic placement for that file.
						if (specifyPositionCheck.isSelected()&&(invisibleCheck.isSelected()==false))
						{
							//Posizione della firma scelta dall'utente
							SignaturePositionDialog signPlaceDialog = new SignaturePositionDialog(this, Dialog.ModalityType.APPLICATION_MODAL, new File(filename));
							signPlaceDialog.setVisible(true);
							
							if(signPlaceDialog.isConfirmed())
							{
								posType = "absolute";
								sigPositions = new Vector<SignaturePlacement>();
								Rectangle rect = signPlaceDialog.getSelection();
								// The rectangle from the dialog, in points, is stored in whole
								// millimetres with its page, and createPdfSignature converts it
								// back with mmToPoints, so positions are rounded to the nearest
								// millimetre.
								sigPositions.add(new SignaturePlacement(1, signPlaceDialog.getSelectedPage(), 
										Math.round(Utils.pointsToMm(rect.x)), 
										Math.round(Utils.pointsToMm(rect.y)),
										Math.round(Utils.pointsToMm(rect.width)),
										Math.round(Utils.pointsToMm(rect.height))));
							}
						}
						
						//Processo di firma
						success = createPdfSignature(filename, "", "", "", onlyImageSig, textOnlySig, sigText, sigGraphic, 1, visibleSig, posType, sigPositions, true, addTimestamp).getId() == 0;
						
						// The call passes signatureCount 1 and insertPageMode true, so each wizard
						// signature is uncertified, gets an automatically named field and never
						// fills existing blank fields.
						if (success == false) return currentStep;
					}
				}			
				
				//Logout dalla SmartCard
				try 
				{
					// Logout is reached only after every file succeeded.
					smartCardSession.logout();
				} 
				catch (Exception e) 
				{
					JOptionPane.showMessageDialog(null, "Errore durante l'operazione di logout: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
					return currentStep;
				}
			}
			else
			{
				//Licenza non valida: nessun documento firmato
				try{smartCardSession.closeSessions();}catch (TokenException e1) {}
				// Stays on step 6 and signs nothing; the session is closed without reporting
				// errors.
				return currentStep;
			}
			
			try 
			{
				smartCardSession.closeSessions();
			}
			catch (TokenException e) 
			{
				JOptionPane.showMessageDialog(null, "Non è stato possibile chiudere la sessione con la Smart Card: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				return currentStep;
			}

			// A round is counted only when signing, logout and close all succeeded.
			signCount++;
		}
		
		//Dopo la firma si riparte dalla scelta del tipo di firma
		if(nextStep == 8)
		{
			// Step 8 is not a card: after rounds one to three it starts again at step 1 with the
			// document list emptied, keeping card, PIN and options; after the fourth round it
			// stays on step 7.
			if(signCount <= 3)
			{
				fileListModel.clear();
				docPathField.setText("");
				return 1;
			}
			else
				return 7;
		}
		
		// Any other target, including steps with no checks such as 0, 1 and 2, is accepted
		// unchanged.
		return nextStep;
	}
	
    
    /**
	 * Esecuzione automatica della firma secondo il file di automazione.
	 * @return codice di uscita del programma, 0 in caso di successo
	 */
    private int runAutomation()
    {
		// Any token from an earlier use is released before loading the library named in the
		// automation file or found from the ATR at startup.
		if (smartCardSession != null)
			smartCardSession.release();
		
		//Carica la libreria indicata dal file di automazione
		try
		{
			smartCardSession = new PkcsToken(automationConfig.getPkcsLibrary());
		}
		catch (IOException e)
		{
			System.err.println("Errore durante il caricamento della libreria: " + e.getMessage());
			// Each stage returns its own exit code to System.exit in the constructor, so callers
			// can tell them apart: 105 and 106 library, 107 and 108 slots, 109 slot selection, 110
			// session.
			return 105;
		}
		catch (TokenException e)
		{
			System.err.println("Errore durante il caricamento della libreria: " + e.getMessage());
			return 106;
		}
		
		//Enumera gli Slot disponibili
		String[] slotDescriptions;
		
		try
		{
			slotDescriptions = smartCardSession.getSlotDescriptions();
		}
		catch (TokenException e)
		{
			System.err.println("Errore durante l'enumerazione degli Slot: " + e.getMessage());
			return 107;
		}
		
		// No slot at all ends the run with 108.
		if (slotDescriptions.length <= 0) //Nessun Slot disponibile
		{
			System.err.println("Smartcard non trovata");
			return 108;
		}
		
		//Seleziona lo Slot specificato nel file di automazione
		int slot = -1;
		
		// Scans every slot without stopping, so with several matching names the last one wins.
		for (int i = 0; i < slotDescriptions.length; i++)
		{
			//Cerca il lettore per nome
			if(slotDescriptions[i].equalsIgnoreCase(automationConfig.getReaderId()))
			{
				slot = i;
			}
		}
		
		// A non-negative slot number overrides the name match; with neither set, slot stays -1 and
		// Math.max turns it into 0. Example: reader id not found and slot number 2 selects slot 2.
		if(automationConfig.getSlotNumber() >= 0)
		{
			//Lo Slot indicato numericamente ha la precedenza
			slot = automationConfig.getSlotNumber();
		}
		
		//In mancanza di indicazioni usa il primo Slot
		slot = Math.max(0, slot);
	
		try
		{
			// The serial is discarded; only a failure matters here, ending the run with 109.
			smartCardSession.getTokenSerial(slot);
		}
		catch (TokenException e)
		{
			System.err.println("Non è stato possibile selezionare lo Slot specificato");
			return 109;
		}
		
		//Apre la sessione con la SmartCard
		try
		{
			smartCardSession.openSession();
		}
		catch (TokenException e)
		{
			System.err.println("Non è stato possibile aprire una sessione con la Smart Card: " + e.getMessage());
			return 110;
		}
		
		try
		{
			// Unlike the wizard, the session stays open from here on for login and signing.
			tokenCertificates = smartCardSession.findCertificates();
		}
		catch (IOException e)
		{
			System.err.println("Errore di conversione Certificato: " + e.getMessage());
			return 115;
		}
		catch (TokenException e)
		{
			System.err.println("L'accesso alla Smart Card ha generato il seguente errore: " + e.getMessage());
			return 114;
		}
		catch (CertificateException e)
		{
			System.err.println("Errore di conversione Certificato: " + e.getMessage());
			return 115;
		}
		
		//Rileva il Certificato di Firma
		try
		{
			signingCertificate = smartCardSession.getSigningCertificate(); 
		}
		catch (PkcsException e)
		{
			System.err.println("Errore nella lettura del Certificato di Firma dalla SmartCard: " + e.getMessage());
			return 116;
		}
		
		// The upper-cased serial of the token object keys the default image lookup in the sign
		// options file.
		String certificateSerial = signingCertificate.getSerialNumber().toString().toUpperCase();
		byte[] certificateBytes = signingCertificate.getValue().getByteArrayValue();
		X509Certificate cert = null;
		
		try 
		{
			cert = PkcsToken.parseCertificate(certificateBytes);
		} 
		catch (Exception e)
		{
			
		}
		
		//Verifica le date di validità del Certificato
		try 
		{
			cert.checkValidity();
		} 
		catch (Exception e)
		{
			System.err.println("Certificato non valido (scaduto oppure con data inizio validità successiva a data odierna): " + e.getMessage());
			return 123;
		}
		
		//Verifica la licenza
		if(!licenseChecker.isCertificateValid(cert))
		{
			// Unlicensed certificate: the session is closed quietly and the run ends with 101
			// before login or any file is touched.
			System.err.println("Licenza non valida");
			try{smartCardSession.closeSessions();}catch (TokenException e1) {}
			return 101;
		}
		
		//Immagine di firma predefinita associata al certificato
		String defaultGraphic = signatureRegistry.getSignatureGraphic(certificateSerial);
		
		//PIN indicato nel file di automazione
		char[] pinArray = automationConfig.getSecretPin();
	
		//Se assente richiede il PIN all'utente
		if(pinArray.length<=0)
		{
			// An empty PIN in the automation file makes PinDialog ask the user; an unconfirmed
			// dialog ends the run with 117.
			PinDialog pinDialog = new PinDialog(this);
			if(pinDialog.confirmed == false) return 117;
			
			pinArray = pinDialog.pinField.getPassword();
		}
		
		try 
		{
			// A login failure, such as a wrong PIN, ends the run with 112 before any file is
			// signed.
			smartCardSession.login(pinArray);
		}
		catch (Exception e1) 
		{
			System.err.println("Errore durante l'operazione di login (PIN errato?): " + e1.getMessage());
			return 112;
		}
		
		//Seleziona la chiave privata del Certificato
		try 
		{
			smartCardSession.findPrivateKey(signingCertificate);
		} 
		catch (Exception e3) 
		{
			System.err.println("Errore nella selezione della Chiave Privata: " + e3.getMessage());
			return 116;
		} 
		
		//Firma tutti i documenti indicati dal file di automazione
		Vector files = automationConfig.getFiles();
		
		Iterator it = files.iterator();
		// One LinkedHashMap per file with keys filename, author, date and status, in that order,
		// read back by writeReport.
		Vector<HashMap> report = new Vector<HashMap>();
		HashMap row;
		
		//Formatter per data/ora
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
											DateFormat.FULL,
											Locale.ITALY);
		// Set by any non-zero result; the loop still signs the remaining files, and the run ends
		// with 118 after the report, logout and close.
		boolean errors = false;
		
		while (it.hasNext())
		{
			SignatureRecord firmaResult;
			
			SignatureTarget st = (SignatureTarget)it.next();
			String filename = st.filename;
			String signatureText = st.signatureText;
			String signatureReason = st.signatureReason;
			String signatureNotes = st.signatureNotes;
			String signatureType = st.signatureType;
			// totalSignatures is how many signature boxes createPdfSignature lays out when the
			// document has no earlier signature.
			int signatureCount = st.totalSignatures;
			
			// signatureType values graphiconly, textonly and hidden select the look; any other
			// value gives a visible signature with image and text.
			boolean onlyImageSig = (signatureType.equals("graphiconly"));
			boolean textOnlySig = (signatureType.equals("textonly"));
			boolean visibleSig = (!signatureType.equals("hidden"));
			//Immagine del file di automazione, altrimenti quella predefinita
			String sigGraphic = st.signatureGraphic;
			// An empty per-file image falls back to the image registered for the certificate
			// serial.
			if(sigGraphic.equals("")) sigGraphic = defaultGraphic;
			
			String sigPositionMode = st.signaturePosition;
			Vector<SignaturePlacement> sigPositions = st.getPositions();
			boolean sigInsertPagesMode = false;
			
			if(sigPositionMode.equalsIgnoreCase("ask"))
			{
				//Posizione della firma richiesta all'utente
				sigInsertPagesMode = true;
				// ask mode lets the user place a single signature: it forces one signature and
				// insertPageMode, so the result is uncertified and its field is named
				// automatically.
				signatureCount = 1;
				
				SignaturePositionDialog signPlaceDialog = new SignaturePositionDialog(this, Dialog.ModalityType.APPLICATION_MODAL, new File(filename));
				signPlaceDialog.setVisible(true);
				
				if(signPlaceDialog.isConfirmed())
				{
					sigPositionMode = "absolute";
					Rectangle rect = signPlaceDialog.getSelection();
					// The chosen box is appended to the file's own placement list, in whole
					// millimetres, and is used in absolute mode.
					sigPositions.add(new SignaturePlacement(1, signPlaceDialog.getSelectedPage(), 
							Math.round(Utils.pointsToMm(rect.x)), 
							Math.round(Utils.pointsToMm(rect.y)),
							Math.round(Utils.pointsToMm(rect.width)),
							Math.round(Utils.pointsToMm(rect.height))));
				}
				else
				{
					// Cancel falls back to automatic placement on the last page.
					sigPositionMode = "auto";
				}
			}
			
			//Firma in PDF
			if(automationConfig.getSignatureType()==SignatureType.PDF)
			{
				// For PDF the file's text is passed as custom text and its reason as the reason;
				// timestamps are never requested in automatic mode.
				firmaResult = createPdfSignature(filename,
					automationConfig.getOutputFolder(),
					signatureText,
					signatureNotes,
					onlyImageSig,
					textOnlySig,
					signatureReason,
					sigGraphic,
					signatureCount,
					visibleSig,
					sigPositionMode,
					sigPositions,
					sigInsertPagesMode,
					false);
			}			
			else //Oppure P7M
			{
				// P7M ignores every look and position setting and signs with the certificate
				// parsed above.
				firmaResult = createP7m(filename, automationConfig.getOutputFolder(), cert);
			}
				
			row = new LinkedHashMap();
			
			row.put("filename", filename);
			row.put("author", firmaResult.getLabel());
			// The date is when the signing call began, formatted as short date and full time in
			// the Italian locale.
			row.put("date", format.format(firmaResult.getDate().getTime()));

			// Code 0 means OK; each known code from 230 to 247 becomes a fixed English message,
			// and any other code reads Unknown Error.
			switch(firmaResult.getId())
			{
				case 0: 
					row.put("status", "OK");
					break;
					
				case 230: 
					row.put("status", "Error " + firmaResult.getId() + ": Can't open input file");
					errors = true;
					break;
					
				case 231:
					row.put("status", "Error " + firmaResult.getId() + ": Can't create output file");
					errors = true;
					break; 
					
				case 232:
					row.put("status", "Error " + firmaResult.getId() + ": Computer date/time error");
					errors = true;
					break;
					
				case 233:
					row.put("status", "Error " + firmaResult.getId() + ": Can't create signature");
					errors = true;
					break;
					
				case 234:
					row.put("status", "Error " + firmaResult.getId() + ": Can't create certificate chain");
					errors = true;
					break;
					
				case 235: 
					row.put("status", "Error " + firmaResult.getId() + ": PDF Preclosing failed");
					errors = true;
					break;
					
				case 236: 
					row.put("status", "Error " + firmaResult.getId() + ": First Hash Error");
					errors = true;
					break;
					
				case 237: 
					row.put("status", "Error " + firmaResult.getId() + ": Second Hash Error");
					errors = true;
					break;
					
				case 238: 
					row.put("status", "Error " + firmaResult.getId() + ": Smartcard signature function failed");
					errors = true;
					break;
					
				case 239: 
					row.put("status", "Error " + firmaResult.getId() + ": Can't create a PKCS7 Package for the signature");
					errors = true;
					break;
					
				case 240: 
					row.put("status", "Error " + firmaResult.getId() + ": Can't close the PDF");
					errors = true;
					break;
					
				case 241: 
					row.put("status", "Error " + firmaResult.getId() + ": Can't read signature graphic");
					errors = true;
					break;
					
				case 242: 
					row.put("status", "Error " + firmaResult.getId() + ": Missing locations for signature in automation file");
					errors = true;
					break;
					
				case 243:
					row.put("status", "Error " + firmaResult.getId() + ": Wrong signature page");
					errors = true;
					break;
					
				case 244: 
					row.put("status", "Error " + firmaResult.getId() + ": Missing empty signature fields");
					errors = true;
					break;
					
				case 245:
					row.put("status", "Error " + firmaResult.getId() + ": Can't calculate signed attributes");
					errors = true;
					break;
					
				case 246:
					row.put("status", "Error " + firmaResult.getId() + ": Can't encode signed attributes");
					errors = true;
					break;
					
				case 247:
					row.put("status", "Error " + firmaResult.getId() + ": Can't create P7M package");
					errors = true;
					break;
					
				default: 
					row.put("status", "Error " + firmaResult.getId() + ": Unknown Error");
					errors = true;
					break; 
			}
			
			//Aggiunge al rapporto l'esito del file
			report.add(row);
		}
		
		//Scrive il rapporto
		try
		{
			// The report goes to the automation output folder; failing to write it ends the run
			// with 119, skipping logout and close.
			writeReport(automationConfig.getOutputFolder(), report);
		}
		catch (Exception e)
		{
			System.err.println("Errore durante la creazione del rapporto per le firme: " + e.getMessage());
			return 119;
		}
		
		//Logout dalla SmartCard
		try 
		{
			// Logout and close run after the report, so the report is already written when they
			// fail with 113 or 111.
			smartCardSession.logout();
		} 
		catch (Exception e1) 
		{
			System.err.println("Errore durante l'operazione di logout: " + e1.getMessage());
			return 113;
		}
		
		//Chiude la sessione con la SmartCard
		try 
		{
			smartCardSession.closeSessions();
		}
		catch (TokenException e) 
		{
			System.err.println("Non è stato possibile chiudere la sessione con la Smart Card: " + e.getMessage());
			return 111;
		}
		
		// Signature errors give 118 only when every session step above succeeded.
		if(errors) return 118;		
		return 0; //Firme completate con successo
    }
    
	/**
	 * Scrive il rapporto delle firme in formato XML (report.xml).
	 * @param outputFolder Cartella di destinazione del rapporto
	 * @param report elenco degli esiti, uno per file (HashMap)
	 */
    private static void writeReport(String outputFolder, Vector report) throws IOException, ParserConfigurationException, TransformerException 
    {    	
    	// The report is always named report.xml inside the output folder, replacing any earlier
    	// one.
    	String filename = outputFolder + File.separator + "report.xml";
    	
    	DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();
    
		// Builds a report root with one file element per row, each holding filename,
		// signaturestatus, author and date elements in that order.
		Element rep = document.createElement("report");
		document.appendChild(rep);
		
		Iterator it = report.iterator();
		Element file, file_filename, file_signaturestatus, file_author, file_date;
		
		while(it.hasNext())
		{
			HashMap elemento = (HashMap)it.next();
			
			file = document.createElement("file");
			file_filename = document.createElement("filename");
			// A missing key gives null text content, which leaves that element empty.
			file_filename.setTextContent((String)elemento.get("filename"));
			file.appendChild(file_filename);
			
				file_signaturestatus = document.createElement("signaturestatus");
				file_signaturestatus.setTextContent((String)elemento.get("status"));
				file.appendChild(file_signaturestatus);
				
				file_author = document.createElement("author");
				file_author.setTextContent((String)elemento.get("author"));
				file.appendChild(file_author);
				
				file_date = document.createElement("date");
				file_date.setTextContent((String)elemento.get("date"));
				file.appendChild(file_date);
			
			rep.appendChild(file);
			
		}
		
		document.getDocumentElement().normalize();
		File xmlFile = new File(filename);
		
		//Rimuove l'eventuale rapporto precedente
		if(xmlFile.exists()) xmlFile.delete();
		
	    // Serialised as indented UTF-8 XML, with 4-space indentation set through the
	    // processor-specific indent-amount property.
	    TransformerFactory transformerFactory = TransformerFactory.newInstance();
	    Transformer t = transformerFactory.newTransformer();
	
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT,"yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
	
		DOMSource source = new DOMSource(document);
		// The file is created empty and then filled by the transformer.
		xmlFile.createNewFile();
		StreamResult sr = new StreamResult(xmlFile);
		t.transform(source, sr);
    }
    
	//Restituisce l'hash del messaggio calcolato con il provider BC
	private static byte[] computeDigest(byte[] contents, String algorithm)throws NoSuchAlgorithmException, NoSuchProviderException 
	{
		// The algorithm may be a name or an OID string such as the CMS digest constant;
		// BouncyCastle must be registered as a provider, or NoSuchProviderException is thrown.
		MessageDigest digest = MessageDigest.getInstance(algorithm,"BC");
		return digest.digest(contents);
	}
		
	//Decodifica un oggetto ASN.1 DER
	private static DERObject parseDer(byte[] data) throws IOException 
	{
		if (data == null)return null;

		ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
		ASN1InputStream dataInputStream = new ASN1InputStream(dataStream);
		// Reads only the first ASN.1 object from the bytes; null input gives null.
		return dataInputStream.readObject();
	}
	
	//Costruisce il pacchetto CMS SignedData con il contenuto incorporato
	private static byte[] buildCmsSignature(byte[] contentData, ASN1Set authenticatedAttributes, byte[] signedDigest,X509Certificate signerCertificate) throws Exception 
	{
		// Builds an enveloping SignedData: the content itself is embedded, the single signerInfo
		// carries the signed attributes and the RSA value from the card, and the only certificate
		// is the signer's.
		String contentType = PKCSObjectIdentifiers.data.getId();
		
		CMSProcessableByteArray content = new CMSProcessableByteArray(contentData);
		
		ArrayList certList = new ArrayList();
		
		certList.add(signerCertificate);
		
		// A Collection CertStore holding just the signer certificate; each certificate is
		// re-parsed into its ASN.1 structure, and the CRL query finds nothing because only a
		// certificate was stored, so crlsSet stays null.
		CertStore certStore = CertStore.getInstance("Collection",new CollectionCertStoreParameters(certList), "BC");

		ArrayList certificates = new ArrayList();
		ArrayList crls = new ArrayList();
		try 
		{
			Collection c = certStore.getCertificates(null);
			Iterator it = c.iterator();
			while (it.hasNext()) 
			{
				X509Certificate cert = (X509Certificate) it.next();
				X509CertificateStructure st = new X509CertificateStructure((ASN1Sequence) parseDer(cert.getEncoded()));
				certificates.add(st);
			}
		} 
		catch (IOException e) 
		{
			throw new CMSException("Error processing certs", e);
		} 
		catch (CertificateEncodingException e) 
		{
			throw new CMSException("Error encoding certs", e);
		}
		try 
		{
			Collection c = certStore.getCRLs(null);
			Iterator it = c.iterator();
			
			while (it.hasNext()) 
			{
				X509CRL crl = (X509CRL) it.next();
				CertificateList certificateList = new CertificateList((ASN1Sequence) parseDer(crl.getEncoded()));
				crls.add(certificateList);
			}
		} 
		catch (IOException e) 
		{
			throw new CMSException("Error processing crls", e);
		} 
		catch (CRLException e) 
		{
			throw new CMSException("Error encoding crls", e);
		}
		
		ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
		ASN1ObjectIdentifier contentTypeOID = new ASN1ObjectIdentifier(contentType);
		
		// Both identifiers use the OIDs from the class constants with NULL parameters.
		AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(digestAlgorithm), new DERNull());
		AlgorithmIdentifier encAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(signatureAlgorithm), new DERNull());
		
		try 
		{
			digestAlgs.add(digAlgId);
			DEROctetString encDigest = new DEROctetString(signedDigest);
			
			// The issuer and serial are read from the TBS part of the certificate to identify the
			// signer.
			ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(signerCertificate.getTBSCertificate()));
			TBSCertificateStructure bcTbsCertificate = TBSCertificateStructure.getInstance(aIn.readObject());

			IssuerAndSerialNumber isr = new IssuerAndSerialNumber(bcTbsCertificate.getIssuer(), bcTbsCertificate.getSerialNumber().getValue());
			// No unsigned attributes are added to this signerInfo.
			signerInfos.add(new SignerInfo(new SignerIdentifier(isr), digAlgId, authenticatedAttributes, encAlgId, encDigest, null));
		} 
		catch (IOException e) 
		{
			throw new CMSException("CMS Encoding error.", e);
		} 
		catch (CertificateEncodingException e)
		{
			throw new CMSException("Error creating sid.", e);
		}
		DERSet certificatesSet = null;
		
		if (certificates.size() != 0)
		{
			ASN1EncodableVector v = new ASN1EncodableVector();
			Iterator it = certificates.iterator();
			while (it.hasNext()) 
			{
				DEREncodable certificate = (DEREncodable) it.next();
				v.add(certificate);
			}
			certificatesSet = new DERSet(v);
		}

		DERSet crlsSet = null;
		
		if (crls.size() != 0) 
		{
			ASN1EncodableVector v = new ASN1EncodableVector();
			Iterator it = crls.iterator();
			while (it.hasNext()) 
			{
				DEREncodable crlSt = (DEREncodable) it.next();
				v.add(crlSt);
			}
			crlsSet = new DERSet(v);
		}

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		
		try 
		{
			// The content is written out and wrapped as a BER octet string, so the whole document
			// travels inside the .p7m.
			content.write(bOut);
		} 
		catch (IOException e) 
		{
			throw new CMSException("Encapsulation error.", e);
		}

		BERConstructedOctetString octs = new BERConstructedOctetString(bOut.toByteArray());
		ContentInfo encInfo = new ContentInfo(contentTypeOID, octs);
		// A null certificates or CRL set omits that optional field.
		SignedData sd = new SignedData(new DERSet(digestAlgs),
				encInfo, certificatesSet, crlsSet, new DERSet(signerInfos));
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, sd);
		
		// CMSSignedData wraps the finished ContentInfo; getEncoded gives the bytes written to the
		// .p7m file.
		CMSSignedData bcms = new CMSSignedData(content,	contentInfo);
		return bcms.getEncoded();
	}
    
    
    /**
	 * Crea il file P7M del documento indicato.
	 * @param pathAndFileName file da firmare
	 * @param outputFolder Cartella di destinazione del file P7M (vuota: cartella del file)
	 * @param cert Certificato del firmatario
	 * @return esito della firma, codice 0 in caso di successo
	 */
	private SignatureRecord createP7m(String pathAndFileName, String outputFolder, X509Certificate cert)
	{
		// The record date is taken before any work, so it reports when signing began.
		SignatureRecord sr = new SignatureRecord();
		sr.setDate(Calendar.getInstance());

		File file = new File(pathAndFileName);
		long length = file.length();
		
		// The whole file is read into memory, and its length is cast to int to size the array.
		byte[] contentBytes = new byte[(int) length];
		
		try (InputStream stream = new FileInputStream(file))
		{
			// readFully throws if the file holds fewer bytes than the length read a moment before,
			// which returns 230.
			new DataInputStream(stream).readFully(contentBytes);
		} 
		catch (IOException e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante l'accesso al file: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(230);
			return sr;
		}
		
		byte[] digest = null;
		
		try 
		{
			//Calcola l'hash del contenuto
			digest = computeDigest(contentBytes, digestAlgorithm);
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante il calcolo dell'hash del file: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(236);
			return sr;
		}
		
		//Attributi firmati
		DERSet signedAttributesDer;
		
		try 
		{
		    // Signed attributes: content type data, signing time, the SHA-256 of the content and a
		    // SigningCertificateV2 naming the signer by certificate hash, issuer and serial.
		    ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
			Attribute attr = new Attribute( CMSAttributes.contentType, new DERSet( PKCSObjectIdentifiers.data ) );
			signedAttrs.add( attr );
			// signingTime is taken here, slightly after the record date.
			attr = new Attribute( CMSAttributes.signingTime, new DERSet( new DERUTCTime(new Date()) ) );
			signedAttrs.add( attr );
			DEROctetString derOctetMessageDigest = new DEROctetString( digest );
			attr = new Attribute( CMSAttributes.messageDigest, new DERSet( derOctetMessageDigest ) );
			signedAttrs.add( attr );
	
			//Attributo signingCertificateV2 (ESS) con l'hash SHA-256 del certificato
			ASN1ObjectIdentifier id_aa_ets_signingCertificate = PKCSObjectIdentifiers.id_aa_signingCertificateV2;
			// The certificate hash ties the signature to this exact certificate and uses the same
			// SHA-256 algorithm as the content digest.
			byte[] cerBuf = cert.getEncoded();
			byte[] hashByteArray = computeDigest(cerBuf, digestAlgorithm);
	
			String issuerDN = cert.getIssuerX500Principal().getName();
			X500Name issuerX500 = new X500Name(issuerDN);
			GeneralName gn = new GeneralName(issuerX500);
			GeneralNames gns = new GeneralNames(gn);
			ASN1Integer serialV = new ASN1Integer(cert.getSerialNumber());
			IssuerSerial is = new IssuerSerial(gns, serialV);
			ESSCertIDv2 essCert2 = new ESSCertIDv2(new AlgorithmIdentifier(new DERObjectIdentifier(digestAlgorithm), new DERNull()), hashByteArray, is);
			SigningCertificateV2 sc2 = new SigningCertificateV2(new ESSCertIDv2[]{essCert2});
			attr = new Attribute(id_aa_ets_signingCertificate, new DERSet(sc2));
			signedAttrs.add(attr);
			
			// DERSet sorts its members in DER order, so the same bytes are hashed below and
			// embedded later by buildCmsSignature.
			signedAttributesDer = new DERSet(signedAttrs);
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante il calcolo degli attributi di firma: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(245);
			return sr;
		}
		
		//Codifica DER del DigestInfo degli attributi firmati
		byte[] signedAttributesDerBuf;
		
		try 
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
			DEROutputStream dout = new DEROutputStream(bOut);
			dout.writeObject(signedAttributesDer);
			// Two steps: the DER of the attribute set is hashed to 32 bytes of SHA-256, then those
			// bytes are wrapped in a DigestInfo carrying the SHA-256 identifier with absent
			// parameters.
			byte[] signedAttributesHash = computeDigest(bOut.toByteArray(), digestAlgorithm);
			
			bOut = new ByteArrayOutputStream();
			dout = new DEROutputStream(bOut);
			dout.writeObject(new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(digestAlgorithm), null), signedAttributesHash));
			
			signedAttributesDerBuf = bOut.toByteArray();
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante la codifica degli attributi di firma: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(246);
			return sr;
		}
		
		//Firma con la SmartCard del DigestInfo
		byte[] pkcs1EncryptedBuf;
		
		try 
		{   
			// signRaw receives the DER DigestInfo, not the bare hash as signSha256 does in the PDF
			// path.
			pkcs1EncryptedBuf = smartCardSession.signRaw(signedAttributesDerBuf);
		} 
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, "Firma fallita: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(238);
			return sr;
		}
		
		//Genera il contenitore PKCS#7
		byte[] signature;
		
		try 
		{
			// The content, the same attribute set and the card's signature value go into the CMS
			// package.
			signature = buildCmsSignature(contentBytes, signedAttributesDer, pkcs1EncryptedBuf, cert);
		} 
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, "Errore durante la creazione del pacchetto P7M: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(247);
			return sr;
		}
		
		// With an existing output folder the file keeps its name there; a folder that does not
		// exist falls back to the source folder.
		String outputName = pathAndFileName;
		if(outputFolder.trim().equals("")==false) //Cartella di destinazione diversa
		{
			File outFolder = new File(outputFolder);
			if(outFolder.isDirectory())
			{
				outputName = outFolder.getPath() + File.separator + new File(pathAndFileName).getName();
			}
		}
		
		// Example: report.pdf becomes report.pdf.p7m.
		String finalName = outputName + ".p7m";
		
		//Scrive il file firmato con estensione .p7m
		BufferedOutputStream bos;
		
		// try-with-resources closes fos even when writing fails; a write error returns 231.
		try (FileOutputStream fos = new FileOutputStream(finalName))
		{
			bos = new BufferedOutputStream(fos);
			bos.write(signature);
			bos.close();
			fos.flush();
			fos.close();
		} 
		catch (IOException e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante la creazione del file P7M: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(231);
			return sr;
		}
		
		sr.setId(0); //Successo
		return sr;
	}
    
	/**
	 * Apposizione della firma PDF al file
	 * @param filename file da firmare
	 * @param outputFolder Cartella di destinazione del file firmato (vuota: cartella del file)
	 * @param customSignatureText testo della firma (vuoto: testo standard)
	 * @param notes Note aggiunte al testo personalizzato
	 * @param onlyImage true se la firma è solo grafica
	 * @param noImage true se la firma è solo testuale
	 * @param reason Motivo della Firma
	 * @param imagePath Percorso del file grafico della firma
	 * @param signatureCount Numero di firme da apporre per documento
	 * @param visible true se la firma è visibile
	 * @param positionMode "auto" oppure posizionamento secondo positions
	 * @param positions Posizioni delle firme
	 * @param insertPageMode true per firma non certificata senza nome di campo
	 * @param timestamp true per apporre la marcatura temporale
	 * @return esito della firma, codice 0 in caso di successo
	 */
	private SignatureRecord createPdfSignature(String filename, String outputFolder, String customSignatureText, String notes, boolean onlyImage, boolean noImage, String reason, String imagePath, int signatureCount, boolean visible, String positionMode, Vector<SignaturePlacement> positions, boolean insertPageMode, boolean timestamp)
	{
		// Flow: open the PDF, check earlier signatures, create the stamper, set the look and
		// fields, reserve Contents, hash the rest of the file, sign the attributes on the card,
		// assemble PKCS#7 and write it into the reserved space.
		SignatureRecord sr = new SignatureRecord();
		
		// This one Calendar feeds the record date, the visible text, the dictionary M entry and
		// the signingTime attribute.
		Calendar date = Calendar.getInstance();
		sr.setDate(date);
		PdfReader reader;
		
		try 
		{
			reader = new PdfReader(filename);
		}
		catch (IOException e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante l'accesso al file PDF: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(230);
			return sr;
		}
			
		//Formattazione data
		String data = ""+date.get(Calendar.DATE)+"/"+(date.get(Calendar.MONTH)+1)+"/"+date.get(Calendar.YEAR)+" "+date.get(Calendar.HOUR_OF_DAY)+":"+date.get(Calendar.MINUTE)+":"+date.get(Calendar.SECOND);
		
		//Verifica l'esistenza di altre firme nel PDF
	    boolean alreadySigned = false;
	    AcroFields fields = reader.getAcroFields();
	    // Blank signature fields are the ones a countersignature can fill.
	    ArrayList emptyNames = fields.getBlankSignatureNames();
	    ArrayList signedNames = fields.getSignatureNames();
	    
	    int numberOfBlankSignatures = emptyNames.size();
	    int numberOfSignedSignatures = signedNames.size();
	    
	    //Le firme esistenti non devono avere data successiva a quella locale
	    for(int i = 0; i<signedNames.size(); i++)
	    {
	    	alreadySigned = true;
	    	// Each existing signature is parsed through the BC provider to read its signing date.
	    	PdfPKCS7 pk = fields.verifySignature((String)signedNames.get(i), "BC");
	    	Calendar dataFirma = pk.getSignDate();
			// A signature dated after the local clock stops the file with 232.
			if(dataFirma.after(date))
			{
				JOptionPane.showMessageDialog(null, "Una delle firme già apposte al documento ha data posteriore a quella del computer locale. Correggere data e ora del computer.", "Errore", JOptionPane.ERROR_MESSAGE);
				reader.close();
				sr.setId(232);
				return sr;
			}
	    }
		
		int numberOfPages = reader.getNumberOfPages(); //Numero pagine PDF
		
		String strippedFilename = filename;
		// Example: C:\doc\a.PDF becomes C:\doc\a.firmato.pdf; the extension check ignores case,
		// and a name without .pdf keeps its full name before the suffix.
		if(strippedFilename.substring(strippedFilename.length()-4, strippedFilename.length()).equalsIgnoreCase(".PDF"))
		{
			strippedFilename = strippedFilename.substring(0, strippedFilename.length()-4); //Rimuove l'estensione
		}
		
		String outputName = strippedFilename + ".firmato.pdf";
		
		// When the output folder exists the file keeps its original name inside it, without the
		// .firmato suffix.
		if(outputFolder.trim().equals("")==false) //Cartella di destinazione diversa
		{
			File outFolder = new File(outputFolder);
			if(outFolder.isDirectory())
			{
				outputName = outFolder.getPath() + File.separator + new File(filename).getName();
			}
		}
		
		FileOutputStream fos;
		
		try 
		{
			fos = new FileOutputStream(outputName);
		}
		catch (IOException ioe) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante la creazione del file PDF firmato: " + ioe.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(231);
			return sr;
		}
		// The stamper writes through this buffer; fos is flushed and closed at the very end.
		BufferedOutputStream os = new BufferedOutputStream(fos);
		
		PdfStamper stp;
		boolean signedMultiple = false;
		
		try
		{
			if(alreadySigned==false)
			{
				// A first signature rewrites the file with PDF version character 7; an already
				// signed document is opened in append mode, so its earlier revision and signatures
				// stay byte for byte unchanged.
				stp = PdfStamper.createSignature(reader, os, '7');
			}
			else
			{
				//Aggiunge la firma in modalità incrementale
				stp = PdfStamper.createSignature(reader, os, '\0', null, true);
				signedMultiple = true;
			}	
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Errore durante la creazione del file PDF firmato: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(233);
			return sr;
		}
		
		X509Certificate[] signCertificates;
		
		try 
		{
			// Returns the signer at index 0 and the CA at index 1; index 0 gives the name and
			// signerInfo, and both go into the certificates set.
			signCertificates = loadCaChain();
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Errore durante il caricamento dei Certificati: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(234);
			return sr;
		}
	
		PdfSignatureAppearance sap = stp.getSignatureAppearance();
		
		// The chain is registered for the appearance; the signature value itself is produced
		// externally further down.
		sap.setCrypto(null, signCertificates, null, PdfSignatureAppearance.WINCER_SIGNED);
		sap.setAcro6Layers(true);
		
		//Aspetto della firma
		if((noImage==true)||(imagePath.trim().isEmpty()==true))
		{
			sap.setRenderingMode(RenderingMode.DESCRIPTION);
		}
		else
		{
			if(onlyImage)
				sap.setRenderingMode(RenderingMode.GRAPHIC);
			else
				sap.setRenderingMode(RenderingMode.GRAPHIC_AND_DESCRIPTION);
		}
		
		// The CN of the signer certificate names the signer in the text, the record label and the
		// dictionary Name entry.
		String signerName = PdfPKCS7.getSubjectFields(signCertificates[0]).getField("CN").toString();
		
		sr.setLabel(signerName); //Autore della firma
		
		String signatureText;
		
		if(customSignatureText.trim().equals("")==true)
		{	
			String qualificaTesto = "";
			if(qualificationField.getText().trim().equals("")) qualificaTesto = " ";
			else qualificaTesto = " " + qualificationField.getText() + ", ";
			
			// Default text: Firmato digitalmente da: NAME, QUALIFICATION, il then day/month/year
			// hour:minute:second without zero padding, so minute 7 prints as 7; with an empty
			// qualification it reads NAME, il.
			signatureText = "Firmato digitalmente da: " + signerName + "," + qualificaTesto + "il " + data;
			if(noteField.getText().trim().length()>0) signatureText += "\nNote: " + noteField.getText();
		}
		else
		{
			signatureText = customSignatureText;
			// Automation notes are appended to the custom text only; the wizard notes field is
			// used only with the default text.
			if(notes.trim().length()>0) signatureText += "\nNote: " + notes;
		}
		
		// The image is loaded whenever a path is set and the signature is not text only, or when
		// image only is asked even with noImage set.
		if((imagePath.trim().isEmpty()==false)&&((noImage==false)||(onlyImage==true)))
		{
			try 
			{
				Image image = Image.getInstance(imagePath);
				sap.setSignatureGraphic(image);
			}
			catch (Exception e) 
			{
				JOptionPane.showMessageDialog(null, "Errore la lettura dell'immagine di firma: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				sr.setId(241);
				return sr;
			}
		}
		
		// Layer 2 holds the text drawn in the description area of the appearance.
		sap.setLayer2Text(signatureText);
		
		if(visible)
		{
			// Boxes span the width of the last page with 20 points of margin on each side.
			float pageMaximumWidth = reader.getPageSize(numberOfPages).getWidth()-20;
			float baseY = 50f, lowerLeftX = 20f;
			
			// A first signature or insertPageMode lays out new boxes; otherwise the new signature
			// countersigns in an existing blank field.
			if((signedMultiple==false)||(insertPageMode==true))
			{
				String fieldName = "sign1";
				
				if(insertPageMode)
				{
					// insertPageMode leaves the document uncertified and passes a null field name,
					// leaving the name to iText.
					sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
					fieldName = null;
				}
				else
				{
					// A first signature in normal mode certifies the document while allowing form
					// filling, so later signatures can still fill the blank fields added here.
					sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
				}
				
				if(positionMode.equals("auto")) //Firme una sopra l'altra sull'ultima pagina
				{
					// Example with 3 signatures: sign1 at y 50 to 110, blank sign2 at 120 to 180,
					// blank sign3 at 190 to 250, all on the last page.
					sap.setVisibleSignature(new com.itextpdf.text.Rectangle(lowerLeftX, baseY, pageMaximumWidth, baseY+60), numberOfPages, fieldName);
					for(int i = 1; i < signatureCount; i++)
					{
						//Campi vuoti per le firme successive
						baseY += 70f;
						
						PdfFormField field = PdfFormField.createSignature(stp.getWriter());
						field.setWidget(new com.itextpdf.text.Rectangle(lowerLeftX, baseY, pageMaximumWidth, baseY+60), null);
						field.setFlags(PdfAnnotation.FLAGS_PRINT);
						// Blank fields are named sign2, sign3 and so on, the names
						// countersignatures look for.
						field.setFieldName("sign" + (i+1));
						
						field.setPage(numberOfPages);
						stp.addAnnotation(field, numberOfPages);
					}
				}
				else 
				{
					//Posizioni indicate esplicitamente				
					for(int i = 1; i <= signatureCount; i++)
					{
						// Signature indexes run from 1 to signatureCount, and each one must have a
						// placement or the file fails with 242.
						int pageNumber = 0;
						int x1=0, y1=0, x2=0, y2=0;
						boolean foundIt = false;
						
						for(SignaturePlacement sp : positions)
						{
							if(sp.signatureIndex==i)
							{
								pageNumber = sp.page;
								// Page -1 means the last page; a page past the end fails with 243.
								if(pageNumber==-1)pageNumber=numberOfPages;
								
								// x and y give the lower-left corner and width and height the
								// size, all in millimetres; after conversion the box is x1, y1 to
								// x1 plus width, y1 plus height.
								x1 = Utils.mmToPoints(sp.x);
								y1 = Utils.mmToPoints(sp.y);
								x2 = Utils.mmToPoints(sp.width);
								y2 = Utils.mmToPoints(sp.height);
								
								foundIt = true;
							}
						}
						
						// The loop scans the whole list, so when several placements share an index
						// the last one wins.
						if(foundIt==false)
						{
							JOptionPane.showMessageDialog(null, "Mancano le posizioni per la firma numero "+i, "Errore", JOptionPane.ERROR_MESSAGE);
							sr.setId(242);
							return sr;
						}
						if(pageNumber>numberOfPages)
						{
							JOptionPane.showMessageDialog(null, "Pagina specificata non valida per la firma numero "+i, "Errore", JOptionPane.ERROR_MESSAGE);
							sr.setId(243);
							return sr;
						}
						
						if(insertPageMode)
						{
							// In insertPageMode every index goes to the signature itself rather
							// than to blank fields.
							sap.setVisibleSignature(new com.itextpdf.text.Rectangle(x1, y1, x2+x1, y2+y1), pageNumber, null);
						}
						else
						{
							if(i==1)
							{
								sap.setVisibleSignature(new com.itextpdf.text.Rectangle(x1, y1, x2+x1, y2+y1), pageNumber, "sign1");
							}
							else
							{
								// Indexes after the first become blank fields named sign2, sign3
								// and so on, on their own pages, for later countersignatures.
								PdfFormField field = PdfFormField.createSignature(stp.getWriter());
								field.setWidget(new com.itextpdf.text.Rectangle(x1, y1, x2+x1, y2+y1), null);
								field.setFlags(PdfAnnotation.FLAGS_PRINT);
								field.setFieldName("sign" + (i));
								field.setPage(pageNumber);
								stp.addAnnotation(field, pageNumber);
							}
						}
					}
				}
			}
			else
			{
				//Controfirma nel primo campo vuoto disponibile
				if(numberOfBlankSignatures<=0)
				{
					// A countersignature needs at least one blank field left, otherwise the file
					// fails with 244.
					JOptionPane.showMessageDialog(null, "Controfirma non possibile. Campi di firma mancanti o esauriti.", "Errore", JOptionPane.ERROR_MESSAGE);
					sr.setId(244);
					return sr;
				}
				
				sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
				// Example: with two signed fields the new signature goes into sign3, relying on
				// the sign1, sign2 naming laid out by the first signature.
				sap.setVisibleSignature("sign"+(numberOfSignedSignatures+1)); 
			}
		}
		
		//Firma esterna PKCS#7 detached
		sap.setExternalDigest(new byte[128], new byte[32], "RSA");
		
		// setExternalDigest above reserves room for an external RSA signature instead of signing
		// inside iText; this dictionary then marks a detached PKCS#7 signature carrying the date,
		// signer and reason.
		PdfDictionary dic = new PdfDictionary();

		dic.put(PdfName.FT, PdfName.SIG);
		dic.put(PdfName.FILTER, PdfName.ADOBE_PPKMS);
		dic.put(PdfName.SUBFILTER, PdfName.ADBE_PKCS7_DETACHED);
		dic.put(PdfName.M, new PdfDate(date));
		dic.put(PdfName.NAME, new PdfString(signerName));
		dic.put(PdfName.REASON, new PdfString(reason)); //Il motivo della firma
		
		sap.setCryptoDictionary(dic);
		
		//Spazio riservato alla firma: byte del contenitore in esadecimale più i delimitatori
		int contentEstimated = 10240;
		HashMap exc = new HashMap();
		// Example: a 10240 byte container becomes 20480 hex digits plus two angle brackets, so
		// 20482 characters are reserved for Contents.
		exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
		
		try
		{
			// preClose writes everything except Contents, which fixes the byte ranges hashed next.
			sap.preClose(exc);
		}
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante la pre-chiusura del PDF: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(235);
			return sr;
		}
		
		//Hash SHA-256 del documento
		byte[] hash;
		try
		{
			// The range stream covers the whole output except the reserved Contents hole.
			hash = MessageDigest.getInstance("SHA-256").digest(readAll(sap.getRangeStream()));
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Errore durante il calcolo dell'Hash: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(236);
			return sr;
		}
		
		//Attributi firmati
		ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
		ASN1EncodableVector attribute = new ASN1EncodableVector();
		//contentType id-data
		attribute.add(new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"));
		// These three signed attributes bind the content type, the signing time from date and the
		// document hash.
		attribute.add(new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1")));
		signedAttributes.add(new DERSequence(attribute));
		
		//signingTime
		attribute = new ASN1EncodableVector();
		attribute.add(new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"));
		attribute.add(new DERSet(new DERUTCTime(date.getTime())));
		signedAttributes.add(new DERSequence(attribute));
		
		//messageDigest
		attribute = new ASN1EncodableVector();
		attribute.add(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"));
		attribute.add(new DERSet(new DEROctetString(hash)));
		signedAttributes.add(new DERSequence(attribute));
		
		//Codifica degli attributi firmati
		byte[] signedAttributesDerBuf;
		try 
		{
			// Encoded as a SET for hashing; the same vector is embedded below under tag 0 of
			// signerInfo, which a verifier re-encodes as a SET, so both must hold the same
			// members.
			signedAttributesDerBuf = encodeDer(new DERSet(signedAttributes));
		} 
		catch (IOException e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante la preparazione del secondo Hash: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(237);
			return sr;
		}
		
		//Hash SHA-256 degli attributi firmati
		byte[] signedAttributesHash;
		try 
		{
			signedAttributesHash = MessageDigest.getInstance("SHA-256").digest(signedAttributesDerBuf);
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante il calcolo del secondo Hash: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(237);
			return sr;
		}
		
		//Firma dell'hash con la SmartCard
		byte[] signedAttributesSha256SignatureBuf;
		
		try 
		{   
			// signSha256 receives the 32-byte hash of the encoded attributes, not the document
			// hash.
			signedAttributesSha256SignatureBuf = smartCardSession.signSha256(signedAttributesHash);
		} 
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Errore durante il calcolo della Firma: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(238);
			return sr;
		}
		
		//Costruisce il contenitore PKCS#7 SignedData
		byte[] pkcs7Buf;
		
		try 
		{
			//digestAlgorithms: SHA-256
			ASN1EncodableVector digestAlgVector = new ASN1EncodableVector();
			// SHA-256 with NULL parameters, the same identifier written in signerInfo.
			digestAlgVector.add(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"));
			digestAlgVector.add(DERNull.INSTANCE);
			DERSet digestAlgorithms = new DERSet(new DERSequence(digestAlgVector));
			
			//contentInfo id-data senza contenuto
			ASN1EncodableVector contentInfoVector = new ASN1EncodableVector();
			contentInfoVector.add(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1"));
			// The content info carries only the data type and no content, which makes the
			// signature detached.
			DERSequence contentInfo = new DERSequence(contentInfoVector);
			
			//certificates: firmatario e CA
			ASN1EncodableVector certVector = new ASN1EncodableVector();
			// Exactly two certificates are written, signer at index 0 and CA at index 1, as
			// loadCaChain returns them.
			for(int i = 0; i < 2; i++)
			{
				ASN1InputStream certIn = new ASN1InputStream(new ByteArrayInputStream(signCertificates[i].getEncoded()));
				certVector.add(certIn.readObject());
				certIn.close();
			}
			DERSet certificatesSet = new DERSet(certVector);
			
			//signerInfo
			ASN1EncodableVector signerInfo = new ASN1EncodableVector();
			// signerInfo version 1, identified by issuer and serial number.
			signerInfo.add(new ASN1Integer(1));
			
			//issuerAndSerialNumber
			ASN1EncodableVector issuerAndSerial = new ASN1EncodableVector();
			ASN1InputStream tbsIn = new ASN1InputStream(new ByteArrayInputStream(signCertificates[0].getTBSCertificate()));
			// Example: a version 3 certificate starts with the tagged version, then serial,
			// signature algorithm and issuer, so the issuer is element 3; without the tag it is
			// element 2.
			ASN1Sequence tbs = (ASN1Sequence) tbsIn.readObject();
			//L'issuer segue il campo versione esplicito, se presente
			issuerAndSerial.add((DERObject) tbs.getObjectAt(tbs.getObjectAt(0) instanceof DERTaggedObject ? 3 : 2));
			issuerAndSerial.add(new ASN1Integer(signCertificates[0].getSerialNumber()));
			signerInfo.add(new DERSequence(issuerAndSerial));
			
			ASN1EncodableVector digestAlgId = new ASN1EncodableVector();
			digestAlgId.add(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"));
			digestAlgId.add(DERNull.INSTANCE);
			signerInfo.add(new DERSequence(digestAlgId));
			// Implicit tag 0 carries the signed attributes encoded and hashed above.
			signerInfo.add(new DERTaggedObject(false, 0, new DERSet(signedAttributes)));
			
			//rsaEncryption
			ASN1EncodableVector encAlgId = new ASN1EncodableVector();
			encAlgId.add(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1"));
			encAlgId.add(DERNull.INSTANCE);
			signerInfo.add(new DERSequence(encAlgId));
			// The card's RSA value, paired with the rsaEncryption identifier above.
			signerInfo.add(new DEROctetString(signedAttributesSha256SignatureBuf));
			
		    if(timestamp)
			{
				//Marcatura temporale sull'hash della firma, come attributo non firmato
				byte[] timestampDigestBuffer = MessageDigest.getInstance("SHA-256").digest(signedAttributesSha256SignatureBuf);
				// The imprint is the SHA-256 of the signature value; a null response means a
				// warning was already shown and the signature goes out without a timestamp.
				byte[] response = requestTimestamp(timestampDigestBuffer, settings.getTimeServerAddr(), settings.getTimeServerUser(), settings.getTimeServerPass());
				
				ASN1EncodableVector timeStampAttrs;
				
				if (response == null)
				{
					timeStampAttrs = null;
				}
				else
				{
					ASN1EncodableVector timeStampAttr = new ASN1EncodableVector();
					timeStampAttr.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
					
					ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(response));
					ASN1Sequence seq = (ASN1Sequence)aIn.readObject();
					aIn.close();
					//Il secondo elemento della risposta è il token di marcatura
					DERSet derSet = new DERSet((DERObject) seq.getObjectAt(1));
					timeStampAttr.add(derSet);
					
					timeStampAttrs = new ASN1EncodableVector();
					timeStampAttrs.add(new DERSequence(timeStampAttr));
				}
				
				if (timeStampAttrs != null)
				{
					// Unsigned attributes go in implicit tag 1 after the signature value, outside
					// what the card signed.
					signerInfo.add(new DERTaggedObject(false, 1, new DERSet(timeStampAttrs)));
				}
			}
			
			//SignedData
			ASN1EncodableVector signedData = new ASN1EncodableVector();
			// SignedData version 1 with digest algorithms, the detached content info, certificates
			// under implicit tag 0 and one signerInfo.
			signedData.add(new ASN1Integer(1));
			signedData.add(digestAlgorithms);
			signedData.add(contentInfo);
			signedData.add(new DERTaggedObject(false, 0, certificatesSet));
			signedData.add(new DERSet(new DERSequence(signerInfo)));
			
			//ContentInfo id-signedData
			ASN1EncodableVector pkcs7 = new ASN1EncodableVector();
			pkcs7.add(new ASN1ObjectIdentifier("1.2.840.113549.1.7.2"));
			// The signedData OID with explicit tag 0 around the SignedData forms the ContentInfo
			// written into the PDF.
			pkcs7.add(new DERTaggedObject(0, new DERSequence(signedData)));
			pkcs7Buf = encodeDer(new DERSequence(pkcs7));
		} 
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Errore durante la creazione del contenitore PKCS7: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(239);
			return sr;
		}
		
		//Contenitore di dimensione fissa per la firma
		PdfDictionary contentsDictionary = new PdfDictionary();
		byte[] paddedSig = new byte[contentEstimated];
		// The container is copied into a zero-filled 10240-byte buffer, so its hex form fills
		// exactly the space reserved before preClose, with zeros after the DER data.
		System.arraycopy(pkcs7Buf, 0, paddedSig, 0, pkcs7Buf.length);
		
		PdfString ps = new PdfString(paddedSig);
		// Hex writing turns the buffer into the 20480-digit string between angle brackets.
		ps.setHexWriting(true);
		
		contentsDictionary.put(PdfName.CONTENTS, ps);
		
		try 
		{
			// close writes Contents into the reserved hole and finishes the stamper; a failure
			// returns 240.
			sap.close(contentsDictionary);
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante la chiusura del PDF: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(240);
			return sr;
		}
		
		try 
		{
			// The file stream is flushed and closed last, completing the signed PDF.
			fos.flush();
			fos.close();
		} catch (IOException e) 
		{
			JOptionPane.showMessageDialog(null, "Errore durante la chiusura del file: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
			sr.setId(240);
			return sr;
		}
		
		sr.setId(0); //Successo (codice zero)
		return sr;
	}
	
	/**
	 * Restituisce la catena di firma: certificato del firmatario e CA contenuta nelle risorse del JAR.
	 * @return certificato del firmatario e certificato della CA
	 */
	private X509Certificate[] loadCaChain() throws Exception
	{
		// CA.cer is read from the program's own resources; any failure reaching or parsing it is
		// reported by the caller with code 234.
		URL caUrl = this.getClass().getResource("/resources/CA.cer");
		
		X509Certificate[] caChain = new X509Certificate[1];
		
		InputStream caStream = caUrl.openStream();

		// Read in 1024-byte chunks until the end of the stream.
		byte[] certificateBuf = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int readBytes;

		while ((readBytes = caStream.read(certificateBuf, 0, certificateBuf.length)) >= 0)
			out.write(certificateBuf, 0, readBytes);

		caStream.close();

		caChain[0] = PkcsToken.parseCertificate(out.toByteArray());
		
		X509Certificate[] signCertificates = new X509Certificate[2];
		
		// The signer certificate is parsed from signingCertificate, which must already be set.
		signCertificates[0] = PkcsToken.parseCertificate(signingCertificate.getValue().getByteArrayValue());
		
		// Copies the single CA certificate into position 1.
		for(int i = 0; i < 1; i++) signCertificates[1] = caChain[i];
		
		return signCertificates;	
	}
    
	/**
	 * Passa allo step richiesto dopo i relativi controlli e aggiorna i pulsanti.
	 * @param newStep step richiesto
	 */
	private void goToStep(int newStep)
	{
		// Both buttons stay off while validateStep runs, since it may show dialogs or talk to the
		// card.
		backButton.setEnabled(false);
		nextButton.setEnabled(false);
		
		// validateStep may return a different step than asked; showing its result keeps the
		// visible card and currentStep equal.
		newStep = validateStep(newStep);
		
		cardLayout.show(cardPanel, String.valueOf(newStep));
		currentStep = newStep; 
		
		// Back is disabled only on the welcome card.
		if(currentStep > 0) backButton.setEnabled(true);
		else backButton.setEnabled(false);
		
		// After the fourth round the last card locks both buttons; otherwise Next is re-enabled,
		// including on step 7, where it leads to step 8.
		if(currentStep == (cardPanel.getComponentCount()-1) && (signCount == 4))
		{
			nextButton.setEnabled(false);
			backButton.setEnabled(false);
		}
		else 
		{
			nextButton.setEnabled(true);
		}
	}
	
	/**
	 * Convertitore Bytes-Esadecimale, byte separati da spazi
	 * @param buf byte da convertire
	 */
	private String toHex(byte[] buf) {
		// Capacity is three characters per byte: two hex digits and a space.
		StringBuffer out = new StringBuffer ((buf.length << 1) + buf.length);
		
		for (int i = 0; i < buf.length; i++)  {
		    out.append (hexDigits[(buf [i] & 0xF0) >>> 4]);
		    out.append (hexDigits[buf [i] & 0xF]);
		    out.append (" ");
		}
		
		// trim drops the trailing space; an empty array gives an empty string.
		return out.toString().trim();
	}
	
	/**
	 * Invia la richiesta di marcatura temporale al server indicato.
	 * @return la risposta del server, null in caso di errore
	 */
	private byte[] requestTimestamp(byte[] digestInfo, String urlString, String username, String password)
    {
    	// The request is built from the digest and posted to the time server; credentials are sent
    	// only when a username is set.
    	byte[] requestBuffer = buildTimestampRequest(digestInfo, true);
	    
	    byte[] responseBuffer = null;
	    
	    try 
	    {
	    	URL url = new URL(urlString);
	    	URLConnection con = url.openConnection();
	    	con.setDoInput(true);
	    	con.setDoOutput(true);
	    	con.setUseCaches(false);
	    	
		    if(!username.isEmpty())
			{
				String rawLoginCredentials = username + ":" + password;
				// Basic authentication: user:password encoded in Base64 from the platform charset
				// bytes.
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(rawLoginCredentials.getBytes()));
			}
	    
		    // Content type of a DER timestamp query; the body is the raw request bytes.
		    con.setRequestProperty("Content-Type", "application/timestamp-query");
		    con.setRequestProperty("Content-Length", String.valueOf(Base64.getEncoder().encodeToString(requestBuffer).length()));
		    
		    // Writing the body before getInputStream sends the request; any failure from connect
		    // to read is caught below.
		    DataOutputStream dos = new DataOutputStream(con.getOutputStream());
		    dos.write(requestBuffer);
		    dos.flush();
		    dos.close();
		   
		    InputStream inputStream = con.getInputStream();
		    DataInputStream dis = new DataInputStream(inputStream);
		  
		    byte[] buffer = new byte[1024];
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    int readBytes;
		    
		    // Reads to end of stream in 1024-byte chunks and returns the raw response bytes as
		    // received.
		    while ((readBytes = dis.read(buffer, 0, buffer.length)) >= 0)
		    {
		    	out.write(buffer, 0, readBytes);
		    }
		
		    dis.close();
		    
		    responseBuffer = out.toByteArray();
		} 
	    catch(Exception e) 
	    {
	    	// Any error returns null after a warning, and the caller then signs without a
	    	// timestamp.
	    	e.printStackTrace();
	    	JOptionPane.showMessageDialog(null, "Errore durante la richiesta di marcatura temporale: " + e.getMessage() + "\nIl documento verrà firmato senza marcatura temporale.", "Attenzione", JOptionPane.WARNING_MESSAGE);
	    }
	    
	   return responseBuffer;
    }
    
	/**
	 * Crea la richiesta di marcatura temporale (TimeStampReq) per l'hash SHA-256 indicato.
	 * @return la richiesta codificata in DER
	 */
    private byte[] buildTimestampRequest(byte[] digestInfo, boolean requestCerts)
    {
	    // messageImprint: algoritmo SHA-256 e hash
	    ASN1EncodableVector algId = new ASN1EncodableVector();
	    // messageImprint: SHA-256 identifier with NULL parameters and the 32-byte hash.
	    ASN1ObjectIdentifier sha256Oid = new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.getId());
	    algId.add(sha256Oid);
	    algId.add(DERNull.INSTANCE);
	    DERSequence seq1 = new DERSequence(algId);
	    
	    ASN1EncodableVector mid = new ASN1EncodableVector();
	    mid.add(seq1);
	    mid.add(new DEROctetString(digestInfo));
	    seq1 = new DERSequence(mid);
	    
	    ASN1EncodableVector base = new ASN1EncodableVector();
	    // Version 1, then the imprint, then certReq true, asking the server to include its
	    // certificate in the token.
	    base.add(new ASN1Integer(1));
	    base.add(seq1);
        
        base.add(new ASN1Boolean(true));  //certReq
        
	    seq1 = new DERSequence(base);
	    
	    // On an encoding failure the empty array is returned.
	    byte[] requestBytes = new byte[0];
	    
	    try 
		{
	    	requestBytes = encodeDer(seq1);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	    
	    return requestBytes;
    }
    
	/**
	 * Collects a stream into a byte array in 1024-byte chunks; null input gives null.
	 */
	private static byte[] readAll(InputStream in) throws IOException 
	{
	    if (in == null){return null;}
	
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    
	    int n;
	    while ((n = in.read(buffer)) > 0)out.write(buffer, 0, n);
	
		out.flush();
		
	    return out.toByteArray();
	}
	
	/**
	 * Codifica ASN.1 di un oggetto.
	 * @return Buffer contenente i dati codificati
	 */
    private static byte[] encodeDer(ASN1Encodable object) throws IOException 
    {
		// Serialises the object through ASN1OutputStream into memory; the stream is closed before
		// toByteArray so every byte is written.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ASN1OutputStream aOut = new ASN1OutputStream(out);
		
		aOut.writeObject(object);
		aOut.close();
		
		return out.toByteArray();
    }

    /**
     * Required by ListSelectionListener; this implementation does nothing.
     */
    public void valueChanged(ListSelectionEvent lse) 
    {
        
    }    

    /**
     * Delete on the document list removes the selected path; other keys and sources are ignored.
     */
    public void keyPressed(KeyEvent ke) {
    	//CANC rimuove il documento selezionato dall'elenco
    	if(ke.getSource() == fileList)
    	{
    		if(ke.getKeyCode() == KeyEvent.VK_DELETE)
    		{
    			if(!fileList.isSelectionEmpty())
    			{
    				String el = (String)fileList.getSelectedValue();
        			fileListModel.removeElement(el);
    			}
    		}
    	}
    }

    public void keyReleased(KeyEvent ke) {
        
    }

    public void keyTyped(KeyEvent ke) {
        
    }

    /**
     * Keeps the option boxes consistent; each rule runs only when a box becomes ticked, and
     * unticking changes nothing else.
     */
    public void itemStateChanged(ItemEvent ie) {
        if(ie.getSource() == onlyImageCheck)
        {
            if(ie.getStateChange() == ItemEvent.SELECTED)
            {
                // Solo immagine firma needs an image chosen first; otherwise it is unticked again
                // with an error.
                if(imagePathField.getText().isEmpty())
                {
                    JOptionPane.showMessageDialog(null, "Non puoi selezionare questa opzione se prima non selezioni l'immagine da utilizzare", "Errore", JOptionPane.ERROR_MESSAGE);
                    onlyImageCheck.setSelected(false);
                }
                else
                {
                	// An image-only signature must be visible and cannot be P7M.
                	invisibleCheck.setSelected(false);
                	p7mCheck.setSelected(false);
                }
            }
        }
        
        if(ie.getSource() == invisibleCheck)
        {
            if(ie.getStateChange() == ItemEvent.SELECTED)
            {
            	// Invisible excludes image, position and P7M, and clears the image path.
            	onlyImageCheck.setSelected(false);
            	specifyPositionCheck.setSelected(false);
            	imagePathField.setText("");
            	p7mCheck.setSelected(false);
            }
        }

        if(ie.getSource() == p7mCheck)
        {
            if(ie.getStateChange() == ItemEvent.SELECTED)
            {
            	// P7M wraps the whole file, so every PDF look option is cleared, including the
            	// timestamp, which only the PDF path adds.
            	specifyPositionCheck.setSelected(false);
            	onlyImageCheck.setSelected(false);
            	imagePathField.setText("");
            	invisibleCheck.setSelected(false);
            	timestampCheck.setSelected(false);
            }
        }
        
        if(ie.getSource() == specifyPositionCheck)
        {
            if(ie.getStateChange() == ItemEvent.SELECTED)
            {
            	// Position needs a visible signature; P7M is cleared even when the position box is
            	// refused.
            	if(invisibleCheck.isSelected())
            	{
            		JOptionPane.showMessageDialog(null, "Non puoi selezionare questa opzione se la firma non è visibile", "Errore", JOptionPane.ERROR_MESSAGE);
            		specifyPositionCheck.setSelected(false);
            	}
            	p7mCheck.setSelected(false);
            }
        }
        
        if(ie.getSource() == timestampCheck)
        {
            if(ie.getStateChange() == ItemEvent.SELECTED)
            {
            	//Predispone i dati del server di marcatura temporale
            	timestampDialog.setUsername(settings.getTimeServerUser());
            	timestampDialog.setPassword(settings.getTimeServerPass());
            	timestampDialog.setServerUrl(settings.getTimeServerAddr());
            	
            	// After the dialog is prefilled from settings, LoginTask is queued on the event
            	// thread and runs once this item event has finished.
            	SwingUtilities.invokeLater(new LoginTask(this));
            }
        }
    }
}
