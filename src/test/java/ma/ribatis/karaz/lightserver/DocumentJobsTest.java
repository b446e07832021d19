/*
 * Covers the document endpoints of the local server. preLoadFile fetches a portal document,
 * signFile signs it and uploads the result, and loadDocument, activeProfile, signinCertRequest and
 * the error answers are checked around them. The calls must come in that order, since signFile on
 * a document that was never preloaded answers an error. Each test starts from configure(""), and
 * signed uploads are read back with portalFile and checked with verifiedSignature.
 */
package ma.ribatis.karaz.lightserver;

import static ma.ribatis.karaz.KarazTestSupport.FIELD;
import static ma.ribatis.karaz.KarazTestSupport.LOGIN;
import static ma.ribatis.karaz.KarazTestSupport.configure;
import static ma.ribatis.karaz.KarazTestSupport.documentQuery;
import static ma.ribatis.karaz.KarazTestSupport.get;
import static ma.ribatis.karaz.KarazTestSupport.json;
import static ma.ribatis.karaz.KarazTestSupport.portalDocument;
import static ma.ribatis.karaz.KarazTestSupport.portalFile;
import static ma.ribatis.karaz.KarazTestSupport.profile;
import static ma.ribatis.karaz.KarazTestSupport.verifiedSignature;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Signature;
import java.security.cert.X509Certificate;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.codec.Base64;

import ma.ribatis.karaz.KarazTestSupport;
import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		KarazTestSupport.start();
	}

	@Before
	public void configureJksProfile() throws Exception {
		configure("");
	}

	private static String preLoad(String query) throws Exception {
		String answer = get("/preLoadFile?" + query);
		// The raw answer serves as the assertion message, so a failure shows the whole JSON.
		assertEquals(answer, "loaded", json(answer, "state"));
		return answer;
	}

	private static File signAndUpload(String query) throws Exception {
		String answer = get("/signFile?" + query);
		assertEquals(answer, "signed", json(answer, "state"));
		// The answer names the id the portal gave the upload, and portalFile maps that id to the
		// stored file.
		return portalFile(json(answer, "signedFileId"));
	}

	@Test
	public void signFileSignsThePreloadedDocumentInItsFieldAndUploadsIt() throws Exception {
		String query = documentQuery(portalDocument(true), "NR/2026/1");
		preLoad(query);
		// A document from portalDocument(true) is expected to be signed in its existing field
		// FIELD, and one from portalDocument(false) in a field named sig.
		assertEquals("SHA256", verifiedSignature(signAndUpload(query), FIELD).getHashAlgorithm());

		query = documentQuery(portalDocument(false), "NR/2026/2");
		preLoad(query);
		verifiedSignature(signAndUpload(query), "sig");
	}

	@Test
	public void loadDocumentStreamsTheFileWithItsContentType() throws Exception {
		String filePath = json(preLoad(documentQuery(portalDocument(false), "NR/2026/3")), "filePath");
		HttpURLConnection connection = KarazTestSupport.connection("/loadDocument?filePath=" + URLEncoder.encode(filePath, "UTF-8"));
		assertEquals("application/pdf", connection.getContentType());
		// The streamed bytes must equal the preloaded file on disk.
		assertArrayEquals(Files.readAllBytes(new File(filePath).toPath()), connection.getInputStream().readAllBytes());

		// Goes up four levels so that workDir/2020/01/31/name has the same depth as the preloaded
		// path; the copy then checks that a file under another date folder is still served as PDF.
		File workDir = new File(filePath).getParentFile().getParentFile().getParentFile().getParentFile();
		File earlier = new File(workDir, "2020/01/31/" + new File(filePath).getName());
		earlier.getParentFile().mkdirs();
		Files.copy(new File(filePath).toPath(), earlier.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertEquals("application/pdf", KarazTestSupport.connection("/loadDocument?filePath=" + URLEncoder.encode(earlier.getPath(), "UTF-8")).getContentType());
	}

	@Test
	public void activeProfileProposesAndActivatesTheProfileOfTheDocumentField() throws Exception {
		String p2 = profile(2);
		String query = documentQuery(portalDocument(true), "NR/2026/4") + "&signatureField=" + URLEncoder.encode(FIELD, "UTF-8");
		preLoad(query);
		// Runs the same check with profile 1 as default and as not default. Either way, profile 2,
		// whose field matches the document's field, must be proposed and become active.
		for (String profile1Active : new String[] { "true", "false" }) {
			configure(p2 + "field=" + FIELD + "\n" + p2 + "reason=Visa du directeur\n" + profile(1) + "default=" + profile1Active + "\n");
			String answer = get("/activeProfile?propose=true&" + query);
			assertEquals("2", json(answer, "profileNbr"));
			assertEquals("true", json(answer, "match"));
			assertEquals("Visa du directeur", json(answer, "reason"));
			// documentFields is matched as raw text, so the spacing of the JSON answer matters.
			assertTrue(answer, answer.contains("\"documentFields\" : [\"" + FIELD + "\"]"));
			PropertiesLoader.raz();
			assertEquals(2, PropertiesLoader.getActiveProfile(LOGIN).getNumber());
		}
	}

	/**
	 * Counts image streams, whose Subtype is Image, by walking object numbers from 1 up to the
	 * xref size. Object 0 is skipped because in PDF it heads the free list and is never a real
	 * object.
	 */
	private static int images(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		int images = 0;
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PdfStream && PdfName.IMAGE.equals(((PdfStream) object).getAsName(PdfName.SUBTYPE))) {
				images++;
			}
		}
		return images;
	}

	@Test
	public void aProfileWithoutStampSignsWithoutTheStampOfTheProfileBefore() throws Exception {
		byte[] png = IOUtils.toByteArray(getClass().getResourceAsStream("/KarazIcon32.png"));
		// Sets profile 1's stamp to a data URL of the icon PNG, so the signed PDF is expected to
		// hold exactly one image.
		configure(profile(1) + "stampData=data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png) + "\n");
		String query = documentQuery(portalDocument(false), "NR/2026/8");
		preLoad(query);
		assertEquals(1, images(signAndUpload(query)));

		// After reconfiguring without a stamp, the stamp of the previous configuration must not be
		// reused, so no image is expected.
		configure("");
		query = documentQuery(portalDocument(false), "NR/2026/9");
		preLoad(query);
		assertEquals(0, images(signAndUpload(query)));
	}

	@Test
	public void signinCertRequestAnswersASignatureThatTheCertificateVerifies() throws Exception {
		String answer = get("/signinCertRequest?userLogin=" + LOGIN + "&origin=" + KarazTestSupport.origin());
		// The answer carries a certificate and a signature over tokenText. Verifying with
		// SHA1withRSA and the certificate's public key shows that the text was signed with the
		// matching private key.
		X509Certificate certificate = SignatureVerify.readCertX509(json(answer, "X509Certificate_1"));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(certificate.getPublicKey());
		signature.update(json(answer, "tokenText").getBytes());
		assertTrue(signature.verify(Base64.decode(json(answer, "tokenSigned"))));
	}

	@Test
	public void layer2TextsWriteTheSignerPlaceAndAFourDigitYear() throws Exception {
		configure("karaz.docsigner.layer2text={by}, {location}, {reason}, {at}\n");
		// Two-digit fields, a four-digit year, then hours and minutes, so a date with a two-digit
		// year does not match.
		String date = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d";
		// The global text fills {by} with signataire and the active profile's text fills it with
		// signer; both fill location and reason with Rabat and Approbation.
		assertTrue(PropertiesLoader.getLayer2text().matches("signataire, Rabat, Approbation, " + date));
		assertTrue(PropertiesLoader.getActiveProfile(LOGIN).getLayer2text().matches("signer, Rabat, Approbation, " + date));
	}

	@Test
	public void emptyParametersAndMissingDocumentsAnswerErrors() throws Exception {
		assertTrue(get("/preLoadFile?fileId=&fileAlias=x").contains("fileId is empty"));
		assertTrue(get("/preLoadFile?fileId=1&fileAlias=").contains("fileAlias is empty"));
		assertEquals("fileId is empty", json(get("/signFile?fileId=&fileAlias=x"), "error"));
		assertEquals("fileAlias is empty", json(get("/signFile?fileId=1&fileAlias="), "error"));
		assertEquals("userLogin is empty", json(get("/signinCertRequest?userLogin="), "error"));
		assertEquals("Loaded not Found", json(get("/signFile?" + documentQuery("999", "NR/2026/5")), "error"));
		// For an unknown document, activeProfile still proposes profile 1.
		assertEquals("1", json(get("/activeProfile?propose=true&" + documentQuery("999", "NR/2026/5")), "profileNbr"));

		// Unlike 999, this id is passed to preLoadFile first, and that load fails, so signFile
		// answers document not loaded rather than Loaded not Found.
		String missing = documentQuery("998", "NR/2026/6");
		assertEquals("error", json(get("/preLoadFile?" + missing), "state"));
		assertEquals("document not loaded", json(get("/signFile?" + missing), "error"));
	}

	@Test
	public void signFileAnswersErrorsForNoProfileABadKeyAndAFailedUpload() throws Exception {
		String query = documentQuery(portalDocument(false), "NR/2026/7");
		preLoad(query);
		// With profile 1 not default there is no active profile, so both signFile and
		// activeProfile answer a configuration error.
		configure(profile(1) + "default=false\n");
		assertTrue(json(get("/signFile?" + query), "error").contains("configuration de signature"));
		assertTrue(json(get("/activeProfile?userLogin=" + LOGIN), "error").contains("configuration de signature"));

		// An alias the key store does not hold is expected to fail when the signature is set up.
		configure(profile(1) + "alias=inconnu\n");
		assertTrue(json(get("/signFile?" + query), "error").contains("initialisation de signature"));

		// Pointing the upload at a path the portal does not serve makes signing fail at the
		// sending step.
		configure("karaz.server.upload=karazortal/kas/Inconnu\n");
		assertTrue(json(get("/signFile?" + query), "error").contains("l'envoi du fichier"));
	}
}
