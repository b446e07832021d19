/*
 * Downloads a PDF to sign and tracks its progress. A static map holds one loader per user, origin,
 * file alias and file id. Each loader derives its download URL and a local file in the work
 * directory, and load fetches the file either in the caller's thread or in a new one. load moves
 * state from init to loading and then to loaded or error, records timing, and collects the PDF's
 * signature field names through PDFSigner. Those names then drive getActualSignatureField and the
 * option markup from getDocFieldAsOption.
 */
package ma.ribatis.karaz.lightserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import ma.ribatis.karaz.desktop.DeskTopNotifier;
import ma.ribatis.karaz.desktop.HttpFiles;
import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.apache.log4j.Logger;

public class DocumentLoader {
	public static final String STATE_INIT = "init";
	public static final String STATE_LOADING = "loading";
	public static final String STATE_LOADED = "loaded";
	public static final String STATE_ERROR = "error";
	public static final String STATE_ABORTED = "aborted";
	static Logger logger = Logger.getLogger(DocumentLoader.class);
	String fileId;
	String securityToken;
	String fileAlias;
	String signatureField;
	String doid;
	String cat;
	String downloadAddress;

	File srcFile;
	String state = STATE_INIT;
	Date start;
	Date end;
	long duration;

	private String signedFileId;

	protected List<String> signatureFields = new ArrayList<>();

	private String origin;

	private String userLogin;
	/**
	 * Shared registry. Both getLoader methods lock on the class while reading or writing it.
	 */
	public static TreeMap<String, DocumentLoader> loaders = new TreeMap<>();

	/**
	 * Lookup only: it never creates a loader, and securityToken plays no part in the match. A
	 * caller with a different token still receives the stored loader.
	 */
	public static synchronized DocumentLoader getLoader(String userLogin, String origin, String fileId,
			String securityToken, String fileAlias) {
		// loaders are keyed by user, origin, fileAlias and fileId
		String key = buildKey(userLogin, origin, fileAlias, fileId);
		if (loaders.containsKey(key)) {
			return loaders.get(key);
		} else
			logger.info("no loader width key=" + key + " in " + loaders.keySet());
		return null;
	}

	/**
	 * Creates and registers a loader on first use. If one already exists under the key, it is
	 * returned unchanged, even if the token, field, doid or cat passed here differ.
	 */
	static synchronized DocumentLoader getLoader(String userLogin, String origin, String fileId, String securityToken,
			String fileAlias, String signatureField, String doid, String cat) {
		String key = buildKey(userLogin, origin, fileAlias, fileId);
		if (loaders.containsKey(key)) {
			return loaders.get(key);
		} else {
			DocumentLoader loader = new DocumentLoader(userLogin, origin, fileId, securityToken, fileAlias,
					signatureField, doid, cat);
			loaders.put(key, loader);
			return loader;
		}
	}

	private static String buildKey(String userLogin, String origin, String fileAlias, String fileId) {
		// For example, ("u", "o", "a", "7") gives "u@o/alias=a&fileId=7". Null parts appear as the
		// text "null".
		return userLogin + "@" + origin + "/alias=" + fileAlias + "&fileId=" + fileId;
	}

	@Override
	public String toString() {
		return "DocumentLoader [fileId=" + fileId + ", securityToken=" + securityToken + ", fileAlias=" + fileAlias
				+ ", signatureField=" + signatureField + ", doid=" + doid + ", cat=" + cat + ", downloadAddress="
				+ downloadAddress + ", srcFile=" + srcFile + ", state=" + state + ", start=" + start + ", end=" + end
				+ ", duration=" + duration + ", signedFileId=" + signedFileId + ", origin=" + origin + ", userLogin="
				+ userLogin + "]";
	}

	public DocumentLoader(String userLogin, String origin, String fileId, String securityToken, String fileAlias,
			String signatureField, String doid, String cat) {
		super();
		this.origin = origin;
		this.userLogin = userLogin;
		this.fileId = fileId;
		this.securityToken = securityToken;
		this.cat = cat;
		this.doid = doid;
		this.signatureField = signatureField;
		this.fileAlias = fileAlias;
		File workDir = PropertiesLoader.getWorkDir();
		// Slashes and backslashes in alias_fileId become "_" so the name cannot reach another
		// directory. For example, alias "x/y" with id "7" becomes x_y_7.pdf in the work directory.
		this.srcFile = new File(workDir, (fileAlias + "_" + fileId).replaceAll("[/\\\\]", "_") + ".pdf");

		downloadAddress = PropertiesLoader.getDownloadUrl(origin, fileId);
	}

	/**
	 * Returns at once if the file is loaded, or if a load began less than 30 000 ms ago. A load
	 * stuck past that window, a failed load or a fresh loader starts a new download. With eager
	 * set the download runs in the caller's thread; otherwise it runs in a new thread.
	 */
	public void load(boolean eager) {

		long tn = System.currentTimeMillis();
		if (this.state.equals(STATE_LOADED))
			return;
		if (this.state.equals(STATE_LOADING) && this.start != null) {
			if (tn - start.getTime() < 1000 * 30)
				return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				logger.info("start loading file" + downloadAddress);
				state = STATE_LOADING;
				start = new Date();
				try {
					File pdfToSign = HttpFiles.download(downloadAddress, srcFile);
					// A missing file or one under 10 bytes counts as a failed download. A duration
					// of -1 marks that failure.
					if (pdfToSign == null || pdfToSign.length() < 10) {

						end = new Date();
						duration = -1;
						state = STATE_ERROR;
						logger.warn("Error in downloding " + downloadAddress);
						DeskTopNotifier.notify(DeskTopNotifier.DOWNLOAD_ERROR);
					} else {

						state = STATE_LOADED;
						end = new Date();
						duration = end.getTime() - start.getTime();
						logger.info("loaded file" + downloadAddress);
						// The PDF's field names are appended here. getActualSignatureField and
						// getDocFieldAsOption read this list.
						signatureFields.addAll(PDFSigner.listSignatureFields(pdfToSign.getAbsolutePath()));
					}
				} catch (Throwable e) {
					state = STATE_ERROR;
					logger.error("Error in loading " + downloadAddress, e);

				}

			}
		};

		if (eager)
			runnable.run();
		else {
			Thread t = new Thread(runnable);
			t.start();
		}

	}

	public String getState() {
		return state;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}

	public String getFileAlias() {
		return fileAlias;
	}

	public void setFileAlias(String fileAlias) {
		this.fileAlias = fileAlias;
	}

	public String getSignatureField() {
		return signatureField;
	}

	public void setSignatureField(String signatureField) {
		this.signatureField = signatureField;
	}

	public String getDoid() {
		return doid;
	}

	public void setDoid(String doid) {
		this.doid = doid;
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	public String getDownloadAddress() {
		return downloadAddress;
	}

	public void setDownloadAddress(String downloadAddress) {
		this.downloadAddress = downloadAddress;
	}

	public File getSrcFile() {
		return srcFile;
	}

	public void setSrcFile(File srcFile) {
		this.srcFile = srcFile;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setSignedFileId(String signedFileId) {
		this.signedFileId = signedFileId;
	}

	public String getSignedFileId() {
		return signedFileId;
	}

	/**
	 * A null configured field is first stored as "". With fields [S1, S2], a configured "S2" and
	 * an empty request gives S2. A configured "S2" with a request for "X" gives "X", unchecked.
	 * With nothing configured, a request for "X" gives S1, and an empty field list gives null.
	 */
	String getActualSignatureField(String requested) {
		if (signatureField == null)
			signatureField = "";
		if (signatureFields == null)
			return null;
		// This branch applies when a non-empty configured field differs from the request. A blank
		// request then falls back to the configured field if the PDF has it, or else to the first
		// field. Any other request is returned without checking it against the PDF's fields.
		if (!signatureField.equals(requested) && !isEmpty(signatureField)) {
			if (isEmpty(requested)) {
				if (signatureFields.contains(signatureField))
					return signatureField;
				else {
					return signatureFields.isEmpty() ? null : signatureFields.get(0);
				}
			}
			return requested;
		} else {
			// Reached when nothing is configured or the request equals the configured field. The
			// request is kept only if the PDF has it; otherwise the first field is used.
			if (signatureFields.contains(requested))
				return requested;
			else {
				return signatureFields.isEmpty() ? null : signatureFields.get(0);
			}
		}
	}

	private boolean isEmpty(String s) {
		return (s == null || s.trim().isEmpty());
	}

	/**
	 * Builds one escaped <option> per signature field, in list order; no fields gives "". For
	 * example, the field A&B appears as A&amp;B in both the value and the label.
	 */
	public String getDocFieldAsOption() {
		String ret = "";
		for (String sf : signatureFields) {
			String esc = escapeHtml(sf);
			ret += "<option value=\"" + esc + "\"   >" + esc + "</option>";
		}
		return ret;
	}

	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
