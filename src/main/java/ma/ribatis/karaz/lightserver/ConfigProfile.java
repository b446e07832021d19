/*
 * Mutable holder for one signing profile: reason, location, stamp, target field, key store
 * details, alias, password, signer login and a number. Most text getters turn null into "" so HTML
 * templates can substitute them directly. getLayer2text builds the signature text by filling a
 * configurable template with the alias, the current time formatted by a configurable pattern, the
 * location and the reason.
 */
package ma.ribatis.karaz.lightserver;

import java.text.SimpleDateFormat;
import java.util.Date;

import ma.ribatis.karaz.docsigner.PropertiesLoader;

public class ConfigProfile {

	String reason;
	boolean isDefault;
	String stampName;
	String stampData;
	String field;
	String location;
	String keyStore;
	String keyStorePath;
	String alias;
	String pass;
	String signerLogin;
	private int number;

	/**
	 * Like the getters for reason, stamp name, field and location, this one reads null back as "".
	 * The getters for keyStore, keyStorePath, alias and signerLogin return null unchanged.
	 */
	public String getStampData() {
		if (stampData == null)
			return "";
		return stampData;
	}

	public void setStampData(String stampData) {
		this.stampData = stampData;
	}

	public String getReason() {
		if (reason == null)
			return "";
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getStampName() {
		if (stampName == null)
			return "";
		return stampName;
	}

	public void setStampName(String stampName) {
		this.stampName = stampName;
	}

	public String getField() {
		if (field == null)
			return "";
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getLocation() {
		if (location == null)
			return "";
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * A null password and the literal text "null" (compared after trimming, so " null " counts)
	 * both read back as null. Any other value is returned untrimmed.
	 */
	public String getPass() {
		if (pass == null || pass.trim().equals("null"))
			return null;
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	/**
	 * Replaces {by}, {at}, {location} and {reason} in the template from the
	 * karaz.docsigner.layer2text property. The alias must be non-null, because String.replace
	 * throws NullPointerException on a null replacement. Location and reason are never null here,
	 * since their getters return "".
	 */
	public String getLayer2text() {

		String txt = PropertiesLoader.getProperties().getProperty("karaz.docsigner.layer2text", "Signé par {by} à {at}");

		if (txt == null)
			return null;

		return txt.replace("{by}", getAlias()).replace("{at}", getTimeStamp()).replace("{location}", getLocation())
				.replace("{reason}", getReason());
	}

	/**
	 * Builds a new SimpleDateFormat on each call from the karaz.docsigner.dateFormat pattern
	 * (default dd/MM/yyyy HH:mm), so no formatter instance is shared. An invalid pattern throws
	 * IllegalArgumentException.
	 */
	private static CharSequence getTimeStamp() {
		Date now = new Date();
		String dateformat = PropertiesLoader.getProperties().getProperty("karaz.docsigner.dateFormat","dd/MM/yyyy HH:mm");
		return new SimpleDateFormat(dateformat).format(now);
	}

	public void setNumber(int number) {
		this.number = number;

	}

	public int getNumber() {
		return number;
	}

	public String getSignerLogin() {
		return signerLogin;
	}

	public void setSignerLogin(String signerLogin) {
		this.signerLogin = signerLogin;
	}

	@Override
	public String toString() {
		return "ConfigProfile [reason=" + reason + ", isDefault=" + isDefault + "    field=" + field + ", location="
				+ location + ", keyStore=" + keyStore + ", keyStorePath=" + keyStorePath + ", alias=" + alias + ", pass="
				+ pass + ", signerLogin=" + signerLogin + ", number=" + number + "]";
	}

}
