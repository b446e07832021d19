/*
 * Sets up a fixture for the integration tests. start() runs its setup only on the first call: it
 * starts PortalServer on a free port, writes the configuration that points at it, starts
 * LocalSignServer and waits for its port to open. Tests then put PDFs into the portal's folder
 * with portalDocument, drive the local server over plain http with get, post or connection, and
 * check the result with verifiedSignature. configure reads the portal's port through origin(), so
 * it works only after start() has built the portal.
 */
package ma.ribatis.karaz;

import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.ribatis.karaz.docsigner.PropertiesLoader;
import ma.ribatis.karaz.lightserver.LocalSignServer;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import portal.PortalServer;

/**
 * Starts, once for all the tests, the portal stand-in and the local server as the program starts
 * it, and writes the configuration that points the program at them.
 */
public class KarazTestSupport {

	/**
	 * The same value is the signer login, the global key alias and the signer entry written into
	 * the portal's data.
	 */
	public static final String LOGIN = "signataire";
	public static final String FIELD = "Signature du directeur";
	public static final File WORK = new File("target/karaz-test").getAbsoluteFile();
	public static final File PORTAL_DATA = new File(WORK, "portal");
	public static PortalServer portal;
	/**
	 * The counter is pre-incremented, so the first document gets id "501". The synchronized
	 * portalDocument keeps ids unique across threads.
	 */
	private static int nextFileId = 500;

	public static synchronized void start() throws Exception {
		if (portal != null) {
			return;
		}
		Security.addProvider(new BouncyCastleProvider()); // iText reads the signatures' certificates with it
		// Clearing the folder keeps files and signers left by an earlier run out of this one.
		FileUtils.deleteDirectory(PORTAL_DATA);
		// Port 0 lets the portal take any free port, and origin() reads that port back.
		portal = new PortalServer(0, PORTAL_DATA);
		configure("");
		LocalSignServer.runServer();
		for (int i = 0; i < 100; i++) {
			try {
				// The loop tries 100 times, 100 ms apart. If the port never opens, the method
				// returns without an error.
				new Socket("localhost", 53989).close(); // the HTTPS connector starts last
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	public static String origin() {
		return "http://localhost:" + portal.getPort();
	}

	/** The default configuration, a JKS profile 1 that is active, then the given lines. */
	public static void configure(String extra) throws Exception {
		String jks = new File("src/test/resources/signer.jks").getAbsolutePath();
		// Profile 1 overrides the global PKCS11 store and alias with a JKS file and the alias
		// "signer". It leaves reason and location unset, so setDefaultProperties fills them with
		// "Approbation" and "Rabat".
		String p = profile(1);
		// extra comes last, and with Properties.load a repeated key keeps its last value, so a
		// test can override any default line.
		String config = "karaz.docsigner.nr.service=" + origin() + "\nkaraz.docsigner.signerLogin=" + LOGIN
				+ "\nkaraz.docsigner.signerToken=jeton\nkaraz.docsigner.key.store=PKCS11\nkaraz.docsigner.key.alias="
				+ LOGIN + "\nkaraz.docsigner.signature.reason=Approbation\nkaraz.docsigner.signature.location=Rabat\n"
				+ p + "key.store=JKS\n" + p + "key.storePath=" + jks + "\n" + p + "key.pass=secret\n" + p
				+ "alias=signer\n" + p + "default=true\n" + extra;
		FileUtils.writeStringToFile(new File(PropertiesLoader.getConfigFilePath()), config, StandardCharsets.UTF_8);
		// Without raz the cached Properties would keep the previous configuration.
		PropertiesLoader.raz();
		// The token "jeton" matches the configured karaz.docsigner.signerToken.
		FileUtils.writeStringToFile(new File(PORTAL_DATA, "signers.properties"), LOGIN + "=jeton", StandardCharsets.UTF_8);
	}

	/** The prefix of the keys of LOGIN's profile number. */
	public static String profile(int number) {
		return "karaz.docsigner.user[" + LOGIN + "].profile[" + number + "].";
	}

	/** Stores a one-page PDF in the portal, with an empty signature field FIELD or none. */
	public static synchronized String portalDocument(boolean withField) throws Exception {
		String id = "" + (++nextFileId);
		File file = new File(PORTAL_DATA, "files/" + id);
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("Document " + id));
		if (withField) {
			PdfFormField field = PdfFormField.createSignature(writer);
			// The box is 200 by 80 points, with its lower-left corner at 72, 632.
			field.setWidget(new Rectangle(72, 632, 272, 712), PdfAnnotation.HIGHLIGHT_INVERT);
			field.setFieldName(FIELD);
			field.setFlags(PdfAnnotation.FLAGS_PRINT);
			writer.addAnnotation(field);
		}
		// The file is complete only after close, so the id is returned after it.
		document.close();
		return id;
	}

	public static File portalFile(String id) {
		return new File(PORTAL_DATA, "files/" + id);
	}

	/** Verifies the named signature of the PDF and returns it. */
	public static PdfPKCS7 verifiedSignature(File pdf, String name) throws Exception {
		AcroFields fields = new PdfReader(pdf.getAbsolutePath()).getAcroFields();
		assertTrue(fields.getSignatureNames() + " holds " + name, fields.getSignatureNames().contains(name));
		PdfPKCS7 signature = fields.verifySignature(name);
		// verify() recomputes the digest of the signed byte ranges and checks it against the
		// signature.
		assertTrue("signature " + name + " verifies", signature.verify());
		return signature;
	}

	/** The query of the local server's document jobs, for the portal document fileId. */
	public static String documentQuery(String fileId, String fileAlias) throws Exception {
		// origin and fileAlias are URL-encoded because the origin holds ':' and '/'. The token,
		// doid and cat values are fixed.
		return "userLogin=" + LOGIN + "&origin=" + URLEncoder.encode(origin(), "UTF-8") + "&fileId=" + fileId
				+ "&fileAlias=" + URLEncoder.encode(fileAlias, "UTF-8") + "&securityToken=st&doid=41&cat=N.R";
	}

	public static String get(String pathAndQuery) throws Exception {
		return new String(request(pathAndQuery, null).readAllBytes(), StandardCharsets.UTF_8);
	}

	public static String post(String path, String form) throws Exception {
		return new String(request(path, form).readAllBytes(), StandardCharsets.UTF_8);
	}

	public static HttpURLConnection connection(String pathAndQuery) throws Exception {
		return (HttpURLConnection) new URL("http://localhost:53987" + pathAndQuery).openConnection();
	}

	private static InputStream request(String pathAndQuery, String form) throws Exception {
		HttpURLConnection connection = connection(pathAndQuery);
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// For an error status, getInputStream throws an IOException, so get and post fail the test
		// instead of returning the error body.
		return connection.getInputStream();
	}

	/** A string value of the local server's JSON answers. */
	public static String json(String answer, String key) {
		// The pattern matches only the form "key" : "value", with one space on each side of the
		// colon and no quote inside the value. The first match wins, and only an escaped \n is
		// unescaped. For example, {"status" : "ok"} with key status gives "ok".
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\" : \"([^\"]*)\"").matcher(answer);
		return m.find() ? m.group(1).replace("\\n", "\n") : null;
	}
}
