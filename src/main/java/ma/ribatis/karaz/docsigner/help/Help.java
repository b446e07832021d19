/*
 * Fetches a list of records from a remote search service. searchNR builds the query from the
 * configured search URL plus the URL-encoded signer login and the signer token, and hands it to
 * httpGet. httpGet issues one GET with a client that follows redirects, reads a 200 body as UTF-8
 * and turns each line into a map through Util.asMap. Any other status or any exception is logged
 * and yields null, so callers must handle a null list. A new client is built for each call and
 * closed in the finally block.
 */
package ma.ribatis.karaz.docsigner.help;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;

import ma.ribatis.karaz.desktop.Util;
import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.log4j.Logger;

public class Help {
	static Logger logger = Logger.getLogger(Util.class);

	public static ArrayList<TreeMap<String, String>> searchNR() {
		String userLogin  = PropertiesLoader.getSignerLogin();
		try {
			// Encodes the login as a query value, so "a b@c" becomes "a+b%40c". If encoding fails,
			// the unencoded login is kept and the request is still sent.
			userLogin = URLEncoder.encode(userLogin,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The extra parameters are joined with "&", so the configured search URL is expected to
		// carry its own "?" query part already. The token is appended exactly as PropertiesLoader
		// returns it.
		return httpGet(PropertiesLoader.getSearchUrl()+"&signerLogin=" + userLogin
				+ "&signerToken=" + PropertiesLoader.getSignerToken());
	}

	/**
	 * Returns one map per line of a 200 response body, or null on any other status, a bad address
	 * or any exception.
	 */
	public static ArrayList<TreeMap<String, String>> httpGet(final String remoteAdress) {
		// LaxRedirectStrategy makes the client follow redirects instead of returning the 3xx
		// response to the handler.
		CloseableHttpClient httpclient = HttpClients.custom().setRedirectStrategy(new LaxRedirectStrategy()).build();

        try {
            // Going through URL first makes a malformed address fail with MalformedURLException,
            // which has its own log message below. A URISyntaxException from toURI falls into the
            // generic catch.
            URL url = new URL(remoteAdress);
            HttpGet get = new HttpGet(url.toURI());
            // The handler's return value becomes the result of execute, and the client releases
            // the response after the handler returns.
            return httpclient.execute(get,
                    new ResponseHandler<ArrayList<TreeMap<String, String>>>() {
                        @Override
                        public ArrayList<TreeMap<String, String>> handleResponse(HttpResponse response)
                                throws ClientProtocolException, IOException {
                        	logger.info("handling Http Response " + response.getStatusLine());
                            // Only status 200 is parsed. Every other code, including other 2xx
                            // codes, falls to the null branch.
                            if (response.getStatusLine() != null
                                    && response.getStatusLine().getStatusCode() == 200) {
                                InputStream source = response.getEntity().getContent();
                                StringWriter sw = new StringWriter();
                                IOUtils.copy(source, sw, "UTF-8");
                                try {
                                    source.close();
                                } catch (Exception e) {
                                }
                                
                                ArrayList<TreeMap<String, String>> result = new ArrayList<TreeMap<String,String>>();
                                // split drops trailing empty strings, so a final newline adds no
                                // map, and an "\r" left by CRLF line endings stays on each line.
                                // For example, the body "a=1;b=2\nc=3" gives two maps, built with
                                // ";" and "=" as the separators passed to Util.asMap.
                                for(String line :sw.toString().split("\n")){
                                	result.add(Util.asMap(line,";","="));
                                }
                                return result;
                            } else {
                            	logger.error("HTTP ERROR " + response.getStatusLine()+" for "+remoteAdress);
                                return null;
                            }
                        }
                    });
        } catch (MalformedURLException e) {
        	logger.error("Mal formed URL  " + remoteAdress);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
        	logger.error("Error in httpGet ..", e);
            return null;
        }

        finally {
            // Runs on every path, including the early null returns, so the per-call client is
            // always closed.
            IOUtils.closeQuietly(httpclient);
        }

    }

}
