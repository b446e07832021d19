/*
 * Signs a document with a timestamp authority configured, then again after stopping it. The first
 * signature must carry a verified timestamp, and the second attempt must answer an error.
 */
package ma.ribatis.karaz.lightserver;

import static ma.ribatis.karaz.KarazTestSupport.FIELD;
import static ma.ribatis.karaz.KarazTestSupport.configure;
import static ma.ribatis.karaz.KarazTestSupport.documentQuery;
import static ma.ribatis.karaz.KarazTestSupport.get;
import static ma.ribatis.karaz.KarazTestSupport.json;
import static ma.ribatis.karaz.KarazTestSupport.portalDocument;
import static ma.ribatis.karaz.KarazTestSupport.portalFile;
import static ma.ribatis.karaz.KarazTestSupport.verifiedSignature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import com.itextpdf.text.pdf.security.PdfPKCS7;

import ma.ribatis.karaz.KarazTestSupport;

import org.junit.Test;

import tsa.TsaServer;

public class TimeStampTest {

	@Test
	public void signFileStampsTheSignatureThroughTheTsaAndFailsWithoutIt() throws Exception {
		KarazTestSupport.start();
		File keys = new File(KarazTestSupport.WORK, "tsa");
		// The key script must exit with 0 before the server is built from the folder it writes.
		assertEquals(0, new ProcessBuilder("bash", "stubs/tsa-keys.sh", keys.getPath()).inheritIO().start().waitFor());
		TsaServer tsa = new TsaServer(0, keys);
		// The URL is built from getPort, so it names the port the server actually uses.
		configure("karaz.tsa.url=https://localhost:" + tsa.getPort() + "/\n");

		String query = documentQuery(portalDocument(true), "NR/2026/TSA1");
		get("/preLoadFile?" + query);
		long before = System.currentTimeMillis();
		String answer = get("/signFile?" + query);
		PdfPKCS7 signature = verifiedSignature(portalFile(json(answer, "signedFileId")), FIELD);
		assertNotNull(signature.getTimeStampToken());
		// verifyTimestampImprint checks that the token's imprint matches the signature it stamps.
		assertTrue(signature.verifyTimestampImprint());
		long stamped = signature.getTimeStampDate().getTimeInMillis();
		// The stamped time must fall within the window of the call, widened by one second on each
		// side.
		assertTrue(stamped >= before - 1000 && stamped <= System.currentTimeMillis() + 1000);

		tsa.stop();
		query = documentQuery(portalDocument(true), "NR/2026/TSA2");
		get("/preLoadFile?" + query);
		// With the authority stopped, signing is expected to fail rather than go ahead without a
		// timestamp.
		assertEquals("error", json(get("/signFile?" + query), "state"));
	}
}
