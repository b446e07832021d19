/*
 * Holds one signing identity in static state loaded by init from a key store described by a
 * ConfigProfile, and uses it to sign text tokens or PDF files. init must return true before
 * signText or sign run, because both read the static key, chain, provider and profile fields it
 * sets. raz only clears the initialized flag and leaves the loaded key in place. sign writes a
 * detached signature into a visible field of a copy of the PDF, with an optional stamp image and
 * time stamp. signText returns a Base64 signature with certificate details, and
 * listSignatureFields yields field names that can be passed to sign.
 */
package ma.ribatis.karaz.lightserver;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.codec.Base64;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.ProviderDigest;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import ma.ribatis.karaz.desktop.DeskTopNotifier;
import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class PDFSigner {

	static Logger logger = Logger.getLogger(PDFSigner.class);

	/**
	 * Shared by every call and set by init; reason and location stay empty strings until a profile
	 * supplies them.
	 */
	private static KeyStore ks;
	private static Provider provider;
	private static String alias ;
	private static PrivateKey pk ;
	private static Certificate[] chain ;
	private static String signerLogin;
	private static String reason = "";
	private static String location = "";
	
	/**
	 * Set true only at the end of a successful init and cleared by raz.
	 */
	static boolean initialized = false;
	/**
	 * Bytes of the stamp image from the profile, or null when the profile has none or the value is
	 * 20 characters or shorter.
	 */
	static byte[] decodedImage;
	/**
	 * True only when the key store type is exactly "JKS"; signing then goes through the SunRsaSign
	 * provider instead of the key store's own provider.
	 */
	static boolean storeJKS;
	static ConfigProfile profile ;

	static final String cert_begin = "-----BEGIN CERTIFICATE-----\n" ;
	static final String end_cert = "-----END CERTIFICATE-----"; 
	
	/**
	 * Read once when the class loads, defaulting to SHA-256; sign and the time stamp client use
	 * it, signText does not.
	 */
	private static String digestAlgorithm = System.getProperty("karaz.esign.digestAlgorithm","SHA-256");

	private static MakeSignature.CryptoStandard subfilter = MakeSignature.CryptoStandard.CMS;
	
	
	
	
	/**
	 * Opens the PDF and keeps only the AcroForm fields whose type is signature, in the iteration
	 * order of the field map; other fields are printed and skipped, so a form without signature
	 * fields gives an empty list.
	 */
	public static List<String> listSignatureFields(String src) throws IOException, DocumentException{
		List<String> sfl = new ArrayList<String>();
		PdfReader reader = new PdfReader(src);
		AcroFields form = reader.getAcroFields();
		Map<String, AcroFields.Item> allFields = form.getFields();		
		Iterator<String> ite = allFields.keySet().iterator();
		while(ite.hasNext()){
			String fn = ite.next();
			System.out.println(">>"+fn +" "+allFields.get(fn)+"  "+ form.getFieldType(fn) );
			if(form.getFieldType(fn) == AcroFields.FIELD_TYPE_SIGNATURE){
				sfl.add(fn);
			}
		}
		reader.close();
		return sfl;
	}


	/**
	 * Signs the text's bytes in the platform default charset with SHA-1 and the key's algorithm,
	 * then adds entries numbered per chain certificate to a TreeMap, whose keys sort as strings.
	 */
	public static TreeMap<String, String> signText(String text) throws Exception{
		TreeMap<String, String> res = new TreeMap<String, String>();
		String encryptionAlgorithm = pk.getAlgorithm();

		logger.info("encryptionAlgorithm="+encryptionAlgorithm);
		// Key algorithm names starting with "EC" become ECDSA, so the name built below is
		// SHA1withECDSA.
		if(encryptionAlgorithm.startsWith("EC")){
			encryptionAlgorithm="ECDSA";
		}

		
		// For an RSA key this builds "SHA-1withRSA", then removes the hyphen to get "SHA1withRSA".
		String signatureAlgorithm = ("SHA-1" + "with" + encryptionAlgorithm).replace("-", "");
		logger.info("signatureAlgorithm="+signatureAlgorithm);
		Signature signature = Signature.getInstance(signatureAlgorithm,storeJKS ? "SunRsaSign":provider.getName() );
		signature.initSign(pk);
		signature.update(text.getBytes());
		res.put("signature", Base64.encodeBytes(signature.sign()));
		res.put("tokenText", text);
		logger.info("chain="+chain);
		// Counts from 1 in chain order and advances even for non-X.509 entries, so each number
		// matches the certificate's position in the chain.
		int i=1;
		for (Certificate certificate : chain) {
			
			if( certificate instanceof X509Certificate ){
				String cert = cert_begin +  Base64.encodeBytes(((X509Certificate)certificate).getEncoded()) +end_cert;
				res.put("X509Certificate("+i+")", cert);
				res.put("publicKey("+i+")", Base64.encodeBytes(certificate.getPublicKey().getEncoded()));
				res.put("issuer("+i+")", ((X509Certificate)certificate).getIssuerX500Principal().getName());
				res.put("validity("+i+")", ((X509Certificate)certificate).getNotAfter()+"");
				
				
				
				logger.info("getIssuerX500Principal="+((X509Certificate)certificate).getIssuerX500Principal().getName());
				logger.info("getIssuerX500Principal="+((X509Certificate)certificate).getSubjectX500Principal().getName());
			}
			i++;
		}
		logger.debug("res="+res);
		return res;
	}


	/**
	 * Reads src and writes the signed copy to dest; a null or blank field name makes a new
	 * signature field instead of filling an existing one.
	 */
	public static void sign(String src, String dest, String signatureField ) throws Exception{
		logger.info("karaz.esign.digestAlgorithm="+System.getProperty("karaz.esign.digestAlgorithm")+"  enc="+pk.getAlgorithm()+"" +" provider.getName()="+provider.getName());
		logger.info("signx src="+src+"   digestAlgorithm="+digestAlgorithm+" signatureField="+signatureField);

		PdfReader reader = new PdfReader(src);

		FileOutputStream os = new FileOutputStream(dest);
		// The '\0' version argument keeps the source PDF's version.
		PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

		appearance.setReason(reason);
		appearance.setLocation(location);
		// An approval signature: the document is not certified, so later changes are not locked
		// out by it.
		appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
		
		if(signatureField !=null && !signatureField.trim().isEmpty()) {
			appearance.setVisibleSignature(signatureField );
		}else{
			// Coordinates are in points from the lower-left corner: a box 108 wide and 32 tall
			// near the top-left of page 1, in a field named "sig".
			appearance.setVisibleSignature(new Rectangle(36, 748, 144, 780), 1, "sig");	
		}
		
		
		
		Image imageBG=null; 
		
		// A stamp image that cannot be parsed is logged and the signature proceeds without it.
		try{
			if(decodedImage!=null) {
				imageBG = Image.getInstance(decodedImage);	
			}
		}catch (Exception e) {
			logger.error("Error in get ImageBG" , e);
		}
			
		
		if(imageBG!=null) {
			appearance.setImage(imageBG);
			logger.info("Image added to pdf ");
		}else{
			logger.info("Image not added  to pdf ");
		}
			
		
		appearance.setLayer2Text(profile.getLayer2text());
		// The signing time is recorded in GMT.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		appearance.setSignDate(calendar);
		
		
		
		// Hashing uses the key store's provider, while the private-key operation uses SunRsaSign
		// for JKS stores.
		ExternalDigest digest = new ProviderDigest(provider.getName());
		ExternalSignature signature = new PrivateKeySignature(pk, digestAlgorithm, storeJKS ?  "SunRsaSign":provider.getName() );
		System.out.println("signature.getHashAlgorithm()="+signature.getHashAlgorithm() +" signature.getEncryptionAlgorithm()="+signature.getEncryptionAlgorithm() );
		// No CRLs and no OCSP client are passed, and an estimated size of 0 lets iText pick the
		// space reserved for the signature.
		Collection<CrlClient> crlList= null;
		
		String tsaUrl =PropertiesLoader.getTsaUrl();
		// A time stamp client is created only for a non-blank TSA URL, using the same digest
		// algorithm as the signature.
		TSAClient tsaClient= (tsaUrl!=null && !tsaUrl.trim().isEmpty() ) ? new SSLTClientTSA(tsaUrl, digestAlgorithm ) : null;
		logger.info("tsaClient="+tsaClient);
		MakeSignature.signDetached(appearance, digest, signature, chain, crlList, null, tsaClient, 0, subfilter);

	}
	

	/**
	 * Only the flag is reset; the key, chain and profile stay loaded until the next init.
	 */
	public static void raz(){
		initialized = false;
	}
	
	/**
	 * Returns false for a null profile, a missing alias, no key under the alias, or no signer
	 * login; key store load and key lookup errors are thrown instead. The same password opens the
	 * store and the key.
	 */
	public static boolean init(ConfigProfile p) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException{
		
		if(p==null){
			return false;
		}
		profile = p;
		ks = KeyStore.getInstance(profile.getKeyStore());
		storeJKS = "JKS".equals(profile.getKeyStore());
		// An empty path, including the literal "null", loads the store from a null stream, as for
		// stores that need no file.
		FileInputStream ksIn = isEmptyPath(profile.getKeyStorePath())  ?  null:   new FileInputStream(profile.getKeyStorePath());
		try {
			ks.load(ksIn, profile.getPass()==null ?  null:  profile.getPass().toCharArray() );	
		} finally {
			IOUtils.closeQuietly(ksIn);
		}
		provider = ks.getProvider();
		logger.info("ks="+ks.getType() +"  "+ks +" ks.getProvider="+provider);
		alias = profile.getAlias();
		if( alias==null ){
			logger.info("the property 'karaz.docsigner.key.alias' is not defined in configuration file...");
			return false;
		}

		// getKey returns null when the alias does not exist, which the check below reports.
		pk = (PrivateKey) ks.getKey(alias, profile.getPass()==null ?  null:  profile.getPass().toCharArray() );
	
		if(pk == null){
			DeskTopNotifier.notifyWarn(DeskTopNotifier.PRIVATE_KEY_ERROR, alias );
			
			logger.warn("no private key found for "+alias +" in the key store "+ks.getType());
			return false;
		}
		logger.info("pk.getAlgorithm()="+pk.getAlgorithm());
		chain = ks.getCertificateChain(alias);	

		// The profile's signer login takes priority, with the global properties as fallback.
		signerLogin = profile.getSignerLogin();
		if( signerLogin==null ){
			signerLogin = PropertiesLoader.getSignerLogin();
		}
		if(signerLogin==null){
			logger.info("the property 'karaz.server.signerLogin' is not defined in configuration file...");
			return false;
		}
		reason = profile.getReason();
		location = profile.getLocation();
		
		// stamp image may come as a data URL; keep only the base64 payload
		String base64 = profile.getStampData();
		if(base64!=null && base64.length()> 20 ){  
			// The prefix is stripped only when the marker occurs after position 0.
			int li = base64.indexOf(";base64,");
			if(li>0){			
				base64 = base64.substring(li+8);
			}
			if( base64.endsWith("==") ){
				base64 = base64.substring(0, base64.length()-2);
			}			
			// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
			decodedImage = java.util.Base64.getMimeDecoder().decode(base64);		
			logger.info("image is set decodedImage="+decodedImage);
		}else{
			decodedImage = null;
			logger.info("image not set");
		}

		initialized = true;
		return true;
	}


	/**
	 * Treats null, blank and the literal text "null" (after trimming) as no path.
	 */
	private static boolean isEmptyPath(String  path){		
		return path==null || ( path.trim().isEmpty() ||  path.trim().equals("null") );
	}


	/**
	 * Signs with a default profile and no field name, so the default rectangle on page 1 is used.
	 */
	public static void main2(String[] args) throws Exception {
		Date now = new Date();
		String src = "c:/work/test/testSrc.pdf";
		String dest = "c:/work/test/testDST-" + now.getTime() + ".pdf";
		ConfigProfile profile = new ConfigProfile() ;
		init(profile);
		sign(src, dest , null);
	}
	/**
	 * Prints the signature fields of the source, then loads a JKS profile and signs into a named
	 * field.
	 */
	public static void main3(String[] args) throws Exception {
		Date now = new Date();
		String src = "c:/work/test/Avis.pdf";
		String dest = "c:/work/test/Avis-" + now.getTime() + ".pdf";
		ConfigProfile profile = new ConfigProfile() ;
		System.out.println("signatures fields ="+listSignatureFields(src));
		profile.setAlias("signer.example");
		profile.setKeyStore("JKS");
		profile.setPass("CHANGE_ME");
		profile.setLocation("Temara");
		profile.setReason("Moi en tant Moi");
		profile.setKeyStorePath( "C:/WORK/KeyStores/keystore.jks");
		init(profile);
		
		sign(src, dest , "AGENCE URBAINE DE CASABLANCA");
	}

	/**
	 * Prints the MessageDigest objects the SUN provider returns for four algorithm names.
	 */
	public static void main(String[] args) throws Exception {
		ExternalDigest digest = new ProviderDigest("SUN");
		System.out.println("1>"+digest.getMessageDigest("SHA-1"));
		System.out.println("1>"+digest.getMessageDigest("SHA256"));
		System.out.println("1>"+digest.getMessageDigest("SHA512"));
		System.out.println("1>"+digest.getMessageDigest("MD5"));
	}
	
	

}
