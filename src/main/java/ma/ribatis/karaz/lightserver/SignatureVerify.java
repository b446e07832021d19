/*
 * Manual checks for signatures and certificates made elsewhere. main verifies a Base64 SHA1withRSA
 * signature of fixed text against a certificate's public key, and main2 checks whether one
 * certificate was signed with another's key, printing the exception type on failure. Both read
 * certificates through the readCertX509 overloads.
 */
package ma.ribatis.karaz.lightserver;

import com.itextpdf.text.pdf.codec.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class SignatureVerify {

	static Logger logger = Logger.getLogger(SignatureVerify.class);
	/**
	 * The text is encoded with the platform charset, as signText does, so the bytes match only
	 * when both sides share that charset; the SunRsaSign provider limits this to RSA keys.
	 */
	public static void main(String[] args) throws Exception {
		
		File certFile = new File("c:/test/testCertChainTronquee.cer");
		X509Certificate cert = readCertX509(certFile);
		
		String dataText = "Login request at Tue May 02 17:35:15 WEST 2017 to server =demoserver by user =admin@karaz";
		StringWriter sw = new StringWriter();
		try (FileInputStream in = new FileInputStream(new File("c:/test/signedDataText.txt"))) {
			IOUtils.copy(in, sw);
		}
		 
		Signature signature = Signature.getInstance("SHA1withRSA",
				"SunRsaSign" );

		signature.initVerify(cert.getPublicKey());
		signature.update(dataText.getBytes());

		// The file's whole contents are Base64-decoded into the signature bytes.
		boolean res = signature.verify(Base64.decode(sw.toString() ));
		System.out.println("ok="+res);
	}
	
	
	
	/**
	 * verify throws instead of returning false, so each catch prints which kind of check failed.
	 */
	public static void main2(String[] args) throws Exception {
	
		File  authorityCertFile = new File("c:/test/BaridesignEGov.cer");
		X509Certificate authorityCert = readCertX509(authorityCertFile);
		
		 File  certFile = new File("c:/test/BaridesignACClasse3.cer");
		 X509Certificate cert = readCertX509(certFile);
		 
		 try{
			 cert.verify(authorityCert.getPublicKey());
			System.out.println("cert is ok ");
		}catch (InvalidKeyException e) {
			System.out.println("InvalidKeyException "+ e.getMessage() );
		}catch (CertificateException e) {
			System.out.println("CertificateException "+ e.getMessage() );
		}catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException "+ e.getMessage() );
		}catch (NoSuchProviderException e) {
			System.out.println("NoSuchProviderException "+ e.getMessage() );
		}catch (SignatureException e) {
			System.out.println("SignatureException "+ e.getMessage() );
		}
		
	}
	
	/**
	 * The X.509 factory accepts DER or PEM bytes and returns the first certificate found.
	 */
	static X509Certificate readCertX509(File certFile) throws Exception{
		
		byte[] certData = FileUtils.readFileToByteArray(certFile);

	    CertificateFactory fac = CertificateFactory.getInstance("X509");
	    ByteArrayInputStream in = new ByteArrayInputStream(certData);
	    return (X509Certificate)fac.generateCertificate(in);
	}
	/**
	 * Suits PEM text like the "X509Certificate(i)" values from signText; bytes come from the
	 * platform charset.
	 */
	static X509Certificate readCertX509(String content) throws Exception{

	    CertificateFactory fac = CertificateFactory.getInstance("X509");
	    ByteArrayInputStream in = new ByteArrayInputStream (content.getBytes());
	    return (X509Certificate)fac.generateCertificate(in);
	}
	
	
	
	
}
