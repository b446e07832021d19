/*
 * Checks the local server over plain HTTP, and over HTTPS with the server's own key store as the
 * only trust source. It also checks the CORS answer to the configured portal origin. Setup runs
 * once for the class, so both tests share one configuration.
 */
package ma.ribatis.karaz.lightserver;

import static ma.ribatis.karaz.KarazTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ma.ribatis.karaz.KarazTestSupport;
import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalSignServerTest {

	@BeforeClass
	public static void start() throws Exception {
		KarazTestSupport.start();
		KarazTestSupport.configure("");
	}

	@Test
	public void answersTheVersionPageOnHttpAndHttpsAndTheSignerLogin() throws Exception {
		assertTrue(get("/test").contains("Version: 1.2"));

		// Trusts only the certificates in the server's JKS store, so the handshake succeeds only
		// if the server presents a certificate that store vouches for.
		KeyStore serverStore = KeyStore.getInstance("JKS");
		serverStore.load(new FileInputStream(PropertiesLoader.getServerStorePath()), PropertiesLoader.getServerStorePass().toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(serverStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// HTTPS is reached on port 53989, while the CORS check below uses 53987.
		HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:53989/test").openConnection();
		https.setSSLSocketFactory(ssl.getSocketFactory());
		assertTrue(new String(https.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Version: 1.2"));

		// isOn is expected to answer the configured login as JSON, compared as exact text after
		// trimming.
		assertEquals("{\"userLogin\" : \"signataire\"}", get("/isOn").trim());
	}

	@Test
	public void answersThePagesOfTheConfiguredPortal() throws Exception {
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:53987/isOn"))
				.header("Origin", KarazTestSupport.origin()).build(), HttpResponse.BodyHandlers.ofString());
		// The server must echo the configured portal Origin in Access-Control-Allow-Origin;
		// orElse(null) makes a missing header fail the comparison.
		assertEquals(KarazTestSupport.origin(), answer.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
	}
}
