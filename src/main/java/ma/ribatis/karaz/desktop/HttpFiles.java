/*
 * Moves files between this machine and HTTP servers through three independent static helpers.
 * download uses HttpClient 4 with a lax redirect strategy and streams a 200 response into the
 * target file through FileDownloadResponseHandler; downloadURI copies a plain URL stream and
 * reports success as a boolean; uploadFile posts a multipart form with commons-httpclient 3 and
 * parses the reply with Util.asMap. They share no state beyond the logger.
 */
package ma.ribatis.karaz.desktop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.log4j.Logger;

public class HttpFiles {

	 static Logger logger = Logger.getLogger(HttpFiles.class);
	 
	 /**
	  * Returns dstFile after a 200 response or null for any other status; malformed URLs and all
	  * other failures surface as IllegalStateException, and the client is closed in every case.
	  */
	 public static File download(String remoteAdress,File dstFile){
		   
		// LaxRedirectStrategy follows redirects for more request methods than the default strategy
		// does.
		CloseableHttpClient httpclient = HttpClients.custom()
		        .setRedirectStrategy(new LaxRedirectStrategy())
		        .build();
		 try{ 
			  
				logger.info("HTTP DOWNLOAD OF "+remoteAdress);
				// Parsing through URL first rejects a malformed address with MalformedURLException
				// before any request is sent.
				URL url = new URL(remoteAdress);
				HttpGet get = new HttpGet(url.toURI());
			 	File downloaded = httpclient.execute(get, new FileDownloadResponseHandler(dstFile,remoteAdress));
			    logger.info("HTTP DOWNLOAD ENDED ");
				// the file itself is written to the target by FileDownloadResponseHandler
				return downloaded;
			
		}catch (MalformedURLException e) {
			logger.error("Mal formed URL  "+remoteAdress);
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (Exception e) {
			logger.error("DOWNLOAD EXCEPTION "+e.getMessage(),e);
			throw new IllegalStateException(e);
		}finally {
			IOUtils.closeQuietly(httpclient);
		}
	}
	/**
	 * Writes the body into target only for status 200; FileUtils creates missing parent
	 * directories and overwrites an existing file.
	 */
	static class FileDownloadResponseHandler implements ResponseHandler<File> {

	    private final File target ;

	    private String remoteAdress;

		public FileDownloadResponseHandler(File target, String remoteAdress) {
	        this.target = target;
	        this.remoteAdress = remoteAdress;
	    }

	    public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		 	logger.info("handle Response "+response);
	    	 
	    	 // Any other status, such as 404 or 204, is logged and yields null without touching
	    	 // target.
	    	 if((response.getStatusLine() != null ) &&(response.getStatusLine().getStatusCode() == 200)){
	    	 
	    		 InputStream source = response.getEntity().getContent();
		    	 FileUtils.copyInputStreamToFile(source, this.target);
		    	 return this.target;
	    	 }else{
			     logger.error("HTTP ERROR "+ response.getStatusLine()+ " for "+remoteAdress);
			     return null;
	    	 }
	    	  
	         
	    }

	}
	
	 
	/**
	 * Returns false on any IOException, including a missing destination directory; both streams
	 * are closed in finally even when opening one of them failed.
	 */
	public static boolean downloadURI(String url,File destination) {
		InputStream in = null;
		OutputStream out = null;
		logger.info("download "+url+" >> "+destination);
		try {
			
			
			in = new URL(url).openStream();
			out = new FileOutputStream(destination);
			IOUtils.copy(in, out);
			out.flush();
			return true;
		} catch (FileNotFoundException e) {
			logger.error("File NotFound " + destination);
			e.printStackTrace();
			return false;
		} catch (MalformedURLException e) {
			logger.error("Mal formed URL  " + url);
			e.printStackTrace();
			return false;
		} catch (IOException e) {

			e.printStackTrace();
			return false;
		} finally {

			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
	
	
	 
	 /**
	  * Sends the file as a part named after its own file name, plus doid and cat text parts; the
	  * HTTP status is only logged, so any reply body is parsed alike. Returns null on I/O failure.
	  */
	 public static TreeMap<String,String> uploadFile(File localResource,String url,String doid,String cat) {
		try{
			
			PostMethod filePost = new PostMethod(url);
			Part[] parts = {
				      new FilePart(localResource.getName(), localResource),
				      new StringPart("doid", doid),
				      new StringPart("cat", cat)
				    };
			logger.info("parts="+parts[0]);
			filePost.setRequestEntity(
			        new MultipartRequestEntity(parts, filePost.getParams()));
			HttpClient client = new HttpClient();
			logger.info("executeMethod...");
			int status = client.executeMethod(filePost);
			logger.info("status="+status);
			String responseBody = filePost.getResponseBodyAsString();
			filePost.releaseConnection();
			// A reply of "status=ok;id=12" yields the map {id=12, status=ok}.
			return Util.asMap(responseBody, ";", "=");
 }catch(FileNotFoundException fne) {
	 fne.printStackTrace(); 
	 
		
	}catch(HttpException e){
		 e.printStackTrace();
		 
	}catch(IOException e){
		e.printStackTrace();
	 }
	 return null;
 }  
	    
	 /**
	  * Manual check: uploads a local sample PDF with doid 47000 and category NR and logs the
	  * parsed reply.
	  */
	 public static void main(String[]args){
		 File localResource = new File("c:/test/zz.pdf");
		 
		 String urlUpload ="http://203.0.113.5:20080/karazortal/UploadFile"; 
		 logger.info("upload >>"+HttpFiles.uploadFile(localResource, urlUpload,"47000","NR"));
	 }
	
	 
}
