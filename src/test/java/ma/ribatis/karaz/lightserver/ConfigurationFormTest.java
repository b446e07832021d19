/*
 * Drives the local server's configuration pages over HTTP, then reads back through
 * PropertiesLoader what the posted forms saved. Before each test, configure("") resets the
 * configuration; as the clone test shows, the test login then has one profile. Form fields carry
 * profile(n) as a prefix, and field builds one encoded pair from a profile number, a suffix and a
 * value.
 */
package ma.ribatis.karaz.lightserver;

import static ma.ribatis.karaz.KarazTestSupport.FIELD;
import static ma.ribatis.karaz.KarazTestSupport.LOGIN;
import static ma.ribatis.karaz.KarazTestSupport.configure;
import static ma.ribatis.karaz.KarazTestSupport.documentQuery;
import static ma.ribatis.karaz.KarazTestSupport.get;
import static ma.ribatis.karaz.KarazTestSupport.portalDocument;
import static ma.ribatis.karaz.KarazTestSupport.post;
import static ma.ribatis.karaz.KarazTestSupport.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.List;

import ma.ribatis.karaz.KarazTestSupport;
import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationFormTest {

	@BeforeClass
	public static void start() throws Exception {
		KarazTestSupport.start();
	}

	@Before
	public void configureOneProfile() throws Exception {
		configure("");
	}

	private static String field(int number, String name, String value) throws Exception {
		// Encodes both the name and the value in UTF-8, so values such as Fès arrive intact.
		return "&" + URLEncoder.encode(profile(number) + name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
	}

	@Test
	public void configureProfileRendersTheProfilesAndSavesThePostedForm() throws Exception {
		String origin = "userLogin=" + LOGIN + "&origin=" + URLEncoder.encode(KarazTestSupport.origin(), "UTF-8");
		String html = get("/configureProfile?" + origin);
		assertTrue(html, html.contains("name=\"" + profile(1) + "reason\" value=\"Approbation\""));
		assertTrue(html, html.contains("name=\"" + profile(2) + "reason\""));
		// Without an origin parameter the page still renders the profile fields.
		assertTrue(get("/configureProfile?userLogin=" + LOGIN).contains("name=\"" + profile(1) + "reason\""));

		// key.pass is posted empty; the assertions expect the stored password, secret, to be kept
		// rather than cleared.
		post("/configureProfile", origin + field(1, "reason", "Visa") + field(2, "reason", "Contreseing")
				+ field(2, "location", "Fès") + field(1, "key.pass", ""));
		PropertiesLoader.raz();
		List<ConfigProfile> profiles = PropertiesLoader.getAllProfiles(LOGIN);
		assertEquals(2, profiles.size());
		assertEquals("Visa", profiles.get(0).getReason());
		assertEquals("Fès", profiles.get(1).getLocation());
		assertEquals("secret", profiles.get(0).getPass());
	}

	@Test
	public void cloneAndRemoveActionsKeepTheActiveProfileAndTheOtherUsersProfiles() throws Exception {
		// Adds a profile for another user so the test can check that clone and remove leave it
		// alone.
		configure("karaz.docsigner.user[autre].profile[1].alias=autre\n");
		String origin = "userLogin=" + LOGIN + "&origin=" + URLEncoder.encode(KarazTestSupport.origin(), "UTF-8");
		// Cloning profile 1 is expected to give a second profile with the same key store path,
		// while profile 1 stays active.
		post("/configureProfile", origin + "&profile%5B1%5D.action=clone");
		List<ConfigProfile> profiles = PropertiesLoader.getAllProfiles(LOGIN);
		assertEquals(2, profiles.size());
		assertEquals("autre", PropertiesLoader.getAllProfiles("autre").get(0).getAlias());
		assertEquals(profiles.get(0).getKeyStorePath(), profiles.get(1).getKeyStorePath());
		assertEquals(1, PropertiesLoader.getActiveProfile(LOGIN).getNumber());

		// Removing profile 1 leaves one profile that is not default, and no active profile remains
		// for the login.
		post("/configureProfile", origin + "&profile%5B1%5D.action=remove");
		profiles = PropertiesLoader.getAllProfiles(LOGIN);
		assertEquals(1, profiles.size());
		assertFalse(profiles.get(0).isDefault());
		assertEquals(null, PropertiesLoader.getActiveProfile(LOGIN));
	}

	@Test
	public void configureSignatureOffersTheFieldsOfTheLoadedDocument() throws Exception {
		String query = documentQuery(portalDocument(true), "NR/2026/CONF");
		// Before preLoadFile the page answers a configuration error; after it, the page offers the
		// document's field FIELD and carries the reference as fileAlias.
		assertTrue(get("/configureSignature?" + query).contains("Erreur de Configuration"));
		get("/preLoadFile?" + query);
		String html = get("/configureSignature?" + query);
		assertTrue(html, html.contains("<option value=\"" + FIELD + "\""));
		assertTrue(html, html.contains("name=\"fileAlias\" value=\"NR/2026/CONF\""));
	}
}
