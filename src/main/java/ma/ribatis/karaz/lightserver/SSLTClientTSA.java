/*
 * Each time-stamp request opens a new connection, and an https one gets an SSL context rebuilt
 * from the JKS store on every call. Any failure to read or use that store reaches the signing code
 * as an IOException that names the store's path. The store password and the key password come from
 * the same configuration keys that the local server's store uses, so when those keys are set, both
 * stores open with the same passwords.
 */
package ma.ribatis.karaz.lightserver;

import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Time-stamp client of the signatures: the RFC 3161 request and response are iText's. An https
 * URL is reached with the key store of PropertiesLoader.getTSAStorePath(), which holds the
 * client's key and the certificates it trusts.
 */
public class SSLTClientTSA extends TSAClientBouncyCastle {

	static Logger logger = Logger.getLogger(SSLTClientTSA.class);

	public SSLTClientTSA(String url, String digestAlgorithm) {
		// The user name and password are null, and this class sends no authorization header.
		// DEFAULTTOKENSIZE is iText's estimate of the token's size, which it uses when it reserves
		// space in the signature.
		super(url, null, null, DEFAULTTOKENSIZE, digestAlgorithm);
	}

	@Override
	protected byte[] getTSAResponse(byte[] requestBytes) throws IOException {
		logger.info("TSA request to " + tsaURL);
		URLConnection tsaConnection = new URL(tsaURL).openConnection();
		// Only https URLs get the custom socket factory. A plain http URL is reached with the
		// JVM's defaults.
		if (tsaConnection instanceof HttpsURLConnection) {
			try {
				((HttpsURLConnection) tsaConnection).setSSLSocketFactory(getSSLContext().getSocketFactory());
			} catch (GeneralSecurityException e) {
				// GeneralSecurityException is wrapped because the overridden method may only throw
				// IOException.
				throw new IOException("TSA key store " + PropertiesLoader.getTSAStorePath(), e);
			}
		}
		tsaConnection.setDoOutput(true);
		// The body is the raw DER request that iText builds. The response bytes are returned
		// unparsed, and iText reads the time-stamp token from them.
		tsaConnection.setRequestProperty("Content-Type", "application/timestamp-query");
		OutputStream out = tsaConnection.getOutputStream();
		out.write(requestBytes);
		out.close();
		InputStream in = tsaConnection.getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	private static SSLContext getSSLContext() throws GeneralSecurityException, IOException {
		// One store serves both roles: its private key authenticates the client, and its
		// certificates are the trust anchors for the TSA server.
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(PropertiesLoader.getTSAStorePath());
		try {
			ks.load(in, PropertiesLoader.getTSAStorePass().toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PropertiesLoader.getTSAKeyManagerPass().toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use the platform default.
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sslContext;
	}
}
