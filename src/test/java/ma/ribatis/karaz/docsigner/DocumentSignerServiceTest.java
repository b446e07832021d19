/*
 * Runs the batch signer against the portal's data folder. Each test writes waiting requests, runs
 * DocumentSignerService.runWorkBatch and checks the count it returns, the lists the portal
 * rewrites and the signatures of the uploaded files. Setup for the whole class starts the shared
 * test support once and loads the PKCS11 key store once. The last test drives the same signing
 * from the tray menu item instead of the batch.
 */
package ma.ribatis.karaz.docsigner;

import static ma.ribatis.karaz.KarazTestSupport.LOGIN;
import static ma.ribatis.karaz.KarazTestSupport.PORTAL_DATA;
import static ma.ribatis.karaz.KarazTestSupport.configure;
import static ma.ribatis.karaz.KarazTestSupport.portalDocument;
import static ma.ribatis.karaz.KarazTestSupport.portalFile;
import static ma.ribatis.karaz.KarazTestSupport.verifiedSignature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import ma.ribatis.karaz.KarazTestSupport;
import ma.ribatis.karaz.desktop.DeskTopNotifier;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Signs with the SoftHSM2 token of stubs/token.sh, the stand-in of the user's USB key. */
public class DocumentSignerServiceTest {

	@BeforeClass
	public static void logInToTheToken() throws Exception {
		KarazTestSupport.start();
		// the PIN, as the user types it at the console prompt; the token then stays logged in
		KeyStore.getInstance("PKCS11").load(null, System.getenv().getOrDefault("KARAZ_TOKEN_PIN", "123456").toCharArray());
	}

	private static File waitingList(String... requests) throws Exception {
		File waiting = new File(PORTAL_DATA, "waiting.txt");
		// Overwrites waiting.txt with one request per line, so each test starts from its own
		// requests only.
		FileUtils.writeLines(waiting, "UTF-8", Arrays.asList(requests));
		return waiting;
	}

	private static String request(String reference, String fileId) {
		// Builds a request in the key=value;... form the portal reads; dataObjectId is 7 followed
		// by the file id, so file 1001 gives dataObjectId=71001.
		return "signerLogin=" + LOGIN + ";reference=" + reference + ";dataObjectId=7" + fileId + ";aiId=8;processId=9;fileId="
				+ fileId + ";demandeur=Alami";
	}

	@Test
	public void runWorkBatchSignsUploadsAndTriggersTheWaitingRequests() throws Exception {
		configure("");
		// The accented reference must come back intact for the portal's trigger to match it and
		// clear the list.
		File waiting = waitingList(request("NR/2026/Été", portalDocument(true)), request("NR/2026/B2", portalDocument(false)));
		// runWorkBatch is expected to return the number of requests signed; once both are
		// triggered, waiting.txt is left empty.
		assertEquals(2, new DocumentSignerService().runWorkBatch());
		assertEquals("", FileUtils.readFileToString(waiting, StandardCharsets.UTF_8).trim());
		List<String> done = FileUtils.readLines(new File(PORTAL_DATA, "done.txt"), StandardCharsets.UTF_8);
		assertEquals(2, done.size());
		for (String line : done) {
			// Each done line ends with signedFileId=ID, and 13 is the length of "signedFileId=",
			// so the substring is the uploaded file's id.
			File signed = portalFile(line.substring(line.indexOf("signedFileId=") + 13));
			assertEquals("CN=" + LOGIN, verifiedSignature(signed, "sig").getSigningCertificate().getSubjectX500Principal().getName());
			assertEquals("SHA256", verifiedSignature(signed, "sig").getHashAlgorithm());
		}
	}

	@Test
	public void aConfigurationWithoutReasonNorLocationSignsToo() throws Exception {
		configure("");
		// The two keys are removed after configure, so the run goes on with no reason and no
		// location set and must still sign its one request.
		PropertiesLoader.getProperties().remove("karaz.docsigner.signature.reason");
		PropertiesLoader.getProperties().remove("karaz.docsigner.signature.location");
		waitingList(request("NR/2026/B4", portalDocument(false)));
		assertEquals(1, new DocumentSignerService().runWorkBatch());
	}

	@Test
	public void aWrongSignerTokenSignsNothing() throws Exception {
		configure("karaz.docsigner.signerToken=faux\n");
		String request = request("NR/2026/B3", portalDocument(false));
		File waiting = waitingList(request);
		// Counting the stored files before the run shows that a rejected token uploads nothing.
		int files = new File(PORTAL_DATA, "files").list().length;
		// -1 marks the failed run, as opposed to a count of signed requests, and the request must
		// stay in waiting.txt untouched.
		assertEquals(-1, new DocumentSignerService().runWorkBatch());
		assertEquals(request, FileUtils.readFileToString(waiting, StandardCharsets.UTF_8).trim());
		assertEquals(files, new File(PORTAL_DATA, "files").list().length);
	}

	@Test
	public void testDeSignatureOfTheTrayMenuSignsOneCopyAndLeavesNothingForTheLoop() throws Exception {
		configure("");
		DeskTopNotifier.init();
		SwingUtilities.invokeAndWait(() -> { });
		// Index 7 is taken as the check-signature item, and the label assertion after it fails if
		// the menu order changes, instead of clicking another entry.
		MenuItem checkEsign = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(7);
		assertEquals(DeskTopNotifier.getMessages().getProperty("cbm.label.checkesign"), checkEsign.getLabel());
		File testDir = PropertiesLoader.getCheckSignPDF().getParentFile();
		List<String> before = Arrays.asList(testDir.list());
		// The action runs on the event dispatch thread, and invokeAndWait blocks until it returns;
		// the test expects the signed copy to exist at that point.
		SwingUtilities.invokeAndWait(() -> checkEsign.dispatchEvent(new ActionEvent(checkEsign, ActionEvent.ACTION_PERFORMED, "")));
		assertFalse(DeskTopNotifier.checkSignature);
		// Taking the earlier listing away from the new one leaves only the files the action added,
		// which must be exactly one signed copy.
		List<String> added = new ArrayList<>(Arrays.asList(testDir.list()));
		added.removeAll(before);
		assertEquals(1, added.size());
		verifiedSignature(new File(testDir, added.get(0)), "sig");
	}
}
