/*
 * Builds a BouncyCastle time-stamp token generator from the tsa entry of tsa.p12 and serves it
 * over TLS with the key in tls.p12, opening both stores with PASS. Each request body is parsed as
 * a time-stamp request and answered with the generator's encoded response, numbered by a counter
 * seeded with the start time in milliseconds. A body that fails to parse or generate gets HTTP 400
 * with the exception text.
 */
package tsa;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in for the time-stamping authority behind karaz.tsa.url: an HTTPS server on localhost
 * that answers RFC 3161 requests (application/timestamp-query) with a granted response made by
 * BouncyCastle's TimeStampResponseGenerator, signed with the key of DIR/tsa.p12. DIR is set up by
 * stubs/tsa-keys.sh.
 * Start: java -cp "target/lib/*" stubs/tsa/TsaServer.java PORT DIR
 */
public class TsaServer {

	static final char[] PASS = "tsa-standin".toCharArray();

	private final HttpsServer server;
	private final TimeStampResponseGenerator generator;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public TsaServer(int port, File dir) throws Exception {
		KeyStore signing = load(new File(dir, "tsa.p12"));
		PrivateKey key = (PrivateKey) signing.getKey("tsa", PASS);
		X509Certificate cert = (X509Certificate) signing.getCertificate("tsa");
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(new File(dir, "tls.p12")), PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			byte[] answer;
			int status = 200;
			try (InputStream in = exchange.getRequestBody()) {
				TimeStampRequest request = new TimeStampRequest(in.readAllBytes());
				answer = generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			} catch (Exception e) {
				e.printStackTrace();
				status = 400;
				answer = ("" + e).getBytes();
			}
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static KeyStore load(File file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASS);
		}
		return ks;
	}

	public static void main(String[] args) throws Exception {
		TsaServer tsa = new TsaServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("TSA stand-in on https://localhost:" + tsa.getPort() + "/");
	}
}
