/*
 * Renders HTML forms for a list of signing profiles from templates on the classpath. Each merge
 * method reads its template as UTF-8 and splits it at the first <repeat>…</repeat> pair. It fills
 * placeholders in the part before and after the pair, and appends one copy of the inner block per
 * profile with a 1-based index. User values pass through escapeHtml, while docFieldAsOption is
 * inserted as ready-made markup. {ni} in the trailing part receives the index after the last
 * profile. merge also fills file details and field options, and mergeProfile fills only the login
 * and origin.
 */
package ma.ribatis.karaz.lightserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.apache.commons.io.IOUtils;

public class ConfigurationViewTemplate {

	private List<ConfigProfile> profiles;
	String signerLogin;
	/**
	 * Already-built option markup, inserted as is into {fieldOptions} with no escaping.
	 */
	private String docFieldAsOption;
	private String fileId;
	private String fileAlias;
	private String secToken;
	private String origin;

	public ConfigurationViewTemplate(List<ConfigProfile> profiles, String signerLogin, String origin, String fileId,
			String fileAlias, String secToken, String docFieldAsOption) {
		super();
		this.profiles = profiles;
		this.signerLogin = signerLogin;
		this.docFieldAsOption = docFieldAsOption;
		this.fileId = fileId;
		this.fileAlias = fileAlias;
		this.secToken = secToken;
		this.origin = origin;
	}

	/**
	 * The resource must exist and contain both markers with <repeat> first. A missing resource
	 * makes the copy fail on a null stream, and a missing marker gives indexOf -1, which makes
	 * substring throw.
	 */
	public String merge() throws IOException {
		InputStream in = PropertiesLoader.class.getResourceAsStream("/config-form.html");

		StringWriter sw = new StringWriter();
		IOUtils.copy(in, sw, "UTF-8");
		in.close();
		String htmlRaw = sw.toString();

		// Only the first marker pair is used, so any later <repeat> tags stay in the output as
		// literal text.
		int repeatStart = htmlRaw.indexOf("<repeat>");
		int repeatEnd = htmlRaw.indexOf("</repeat>");

		// Concatenating with "" turns a null signerLogin into the text "null", whereas a null
		// fileId, alias, origin or token renders as "".
		String html = htmlRaw.substring(0, repeatStart).replace("{signerLogin}", escapeHtml("" + signerLogin))
				.replace("{fileId}", escapeHtml(fileId)).replace("{fileAlias}", escapeHtml(fileAlias))
				.replace("{origin}", escapeHtml(origin)).replace("{securityToken}", escapeHtml(secToken));

		String repeat = htmlRaw.substring(repeatStart + "<repeat>".length(), repeatEnd);
		// The counter starts at 1 and ends one past the last row. With two profiles the rows get
		// {i}=1 and 2, and the trailing part gets {ni}=3; with no profiles {ni} is 1.
		int i = 1;
		for (ConfigProfile profile : profiles) {
			// {default} receives "true" or "false" and {checked} receives "checked" or "".
			// keyStorePath goes through "" + before escaping, so a null path shows as "null" while
			// other null values show as "".
			html += repeat.replace("{reason}", escapeHtml(profile.getReason()))
					.replace("{location}", escapeHtml(profile.getLocation()))
					.replace("{i}", "" + i).replace("{default}", "" + profile.isDefault())
					.replace("{checked}", profile.isDefault() ? "checked" : "")
					.replace("{field}", escapeHtml(profile.getField()))
					.replace("{stampData}", escapeHtml(profile.getStampData()))
					.replace("{signerLogin}", escapeHtml(profile.getSignerLogin()))
					.replace("{alias}", escapeHtml(profile.getAlias()))
					.replace("{keyStore}", escapeHtml(profile.getKeyStore()))
					.replace("{keyStorePath}", escapeHtml("" + profile.getKeyStorePath()))
					.replace("{fieldOptions}", docFieldAsOption);
			i++;
		}
		html += htmlRaw.substring(repeatEnd + "</repeat>".length()).replace("{signerLogin}", escapeHtml("" + signerLogin))
				.replace("{fileId}", escapeHtml(fileId)).replace("{fileAlias}", escapeHtml(fileAlias))
				.replace("{origin}", escapeHtml(origin))
				.replace("{securityToken}", escapeHtml(secToken)).replace("{ni}", "" + i).replace("{fieldOptions}",
						docFieldAsOption);

		return html;
	}

	/**
	 * Same splitting scheme as merge, applied to config-profile-form.html. Only {signerLogin} and
	 * {origin} are filled outside the repeated block, and {fieldOptions} is not filled.
	 */
	public String mergeProfile() throws IOException {
		InputStream in = PropertiesLoader.class.getResourceAsStream("/config-profile-form.html");

		StringWriter sw = new StringWriter();
		IOUtils.copy(in, sw, "UTF-8");
		in.close();
		String htmlRaw = sw.toString();

		int repeatStart = htmlRaw.indexOf("<repeat>");
		int repeatEnd = htmlRaw.indexOf("</repeat>");

		String html = htmlRaw.substring(0, repeatStart).replace("{signerLogin}", escapeHtml("" + signerLogin))
				.replace("{origin}", escapeHtml(origin));

		String repeat = htmlRaw.substring(repeatStart + "<repeat>".length(), repeatEnd);
		int i = 1;
		for (ConfigProfile profile : profiles) {
			html += repeat.replace("{reason}", escapeHtml(profile.getReason()))
					.replace("{location}", escapeHtml(profile.getLocation()))
					.replace("{i}", "" + i).replace("{default}", "" + profile.isDefault())
					.replace("{checked}", profile.isDefault() ? "checked" : "")
					.replace("{field}", escapeHtml(profile.getField()))
					.replace("{stampData}", escapeHtml(profile.getStampData()))
					.replace("{signerLogin}", escapeHtml(profile.getSignerLogin()))
					.replace("{alias}", escapeHtml(profile.getAlias()))
					.replace("{keyStore}", escapeHtml(profile.getKeyStore()))
					.replace("{keyStorePath}", escapeHtml("" + profile.getKeyStorePath()));
			i++;
		}
		html += htmlRaw.substring(repeatEnd + "</repeat>".length()).replace("{signerLogin}", escapeHtml("" + signerLogin))
				.replace("{origin}", escapeHtml(origin)).replace("{ni}", "" + i);

		return html;
	}

	/**
	 * "&" is replaced first so the entities added by the later replacements are not escaped twice;
	 * for example, a<"b" becomes a&lt;&quot;b&quot;. Null becomes "".
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

}
