/*
 * Talks to the signing server over HTTP GET. searchNR asks for the documents waiting for the
 * configured signer, and triggerProcess reports an uploaded signed file so the server process
 * continues. Both append parameters to a configured base address and call httpGet, which turns a
 * 200 reply into one map per line using Util.asMap with ';' and '=' separators. Any other status
 * or any error gives null.
 */
package ma.ribatis.karaz.docsigner;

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

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.log4j.Logger;

public class NRWaitingESign {

	static Logger logger = Logger.getLogger(NRWaitingESign.class);

	public static ArrayList<TreeMap<String, String>> searchNR() {

		// Only the login and the reference are URL-encoded; the token and the ids are appended as
		// they are, and if encoding fails the raw login is used.
		String userLogin = PropertiesLoader.getSignerLogin();
		try {
			userLogin = URLEncoder.encode(userLogin, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Parameters are joined with '&', so the configured search address must already carry a
		// query part.
		return httpGet(PropertiesLoader.getSearchUrl()
				+ "&signerLogin="
				+ userLogin
				+ "&signerToken=" + PropertiesLoader.getSignerToken());
	}

	public static ArrayList<TreeMap<String, String>> triggerProcess(
			String objectId, String processId, String aiId, String fileId,
			String reference) {

		try {
			reference = URLEncoder.encode(reference, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return httpGet(PropertiesLoader.getTriggerUrl() + "&fileId=" + fileId
				+ "&dataObjectId=" + objectId + "&processId=" + processId
				+ "&aiId=" + aiId + "&reference=" + reference);
	}

	// hides the signer token before an address is written to the log
	private static String maskToken(String address) {
		// For example a=1&signerToken=abc&b=2 becomes a=1&signerToken=***&b=2.
		return address == null ? null : address.replaceAll("signerToken=[^&]*", "signerToken=***");
	}

	public static ArrayList<TreeMap<String, String>> httpGet(
			String remoteAdress) {

		// Each call builds its own client, which follows redirects and is closed in finally.
		CloseableHttpClient httpclient = HttpClients.custom()
				.setRedirectStrategy(new LaxRedirectStrategy()).build();
		try {
			URL url = new URL(remoteAdress);
			HttpGet get = new HttpGet(url.toURI());

			return httpclient.execute(
					get,
					new ResponseHandler<ArrayList<TreeMap<String, String>>>() {

						@Override
						public ArrayList<TreeMap<String, String>> handleResponse(
								HttpResponse response) throws ClientProtocolException,
								IOException {
							logger.info("handling Http Response "
									+ response.getStatusLine());
							if (response.getStatusLine() != null
									&& response.getStatusLine().getStatusCode() == 200) {
								InputStream source = response.getEntity()
										.getContent();
								StringWriter sw = new StringWriter();
								IOUtils.copy(source, sw, "UTF-8");
								try {
									source.close();
								} catch (Exception e1) {
								}

								ArrayList<TreeMap<String, String>> result = new ArrayList<TreeMap<String, String>>();

								// Gives one map per line, in reply order; callers read the first
								// entry for status.
								for (String line : sw.toString().split("\n")) {
									result.add(Util.asMap(line, ";", "="));

								}
								return result;
							}
							logger.error("HTTP ERROR "
									+ response.getStatusLine() + " for "
									+ maskToken(remoteAdress));
							return null;
						}
					});

		} catch (MalformedURLException e) {
			logger.error("Mal formed URL  " + maskToken(remoteAdress));
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			logger.error("Error in httpGet ..", e);
			return null;
		}  finally {
			IOUtils.closeQuietly(httpclient);
		}
	}
}
