/*
 * Loads, caches and saves the signing tool's settings as one static Properties map, read as UTF-8
 * from a file in a per-user config directory, and derives URLs, paths, flags and signing profiles
 * from it. getProperties loads the map lazily from getConfigFilePath, which seeds the file from a
 * bundled resource the first time; raz drops and reloads it. Profiles live in keys shaped
 * "karaz.docsigner.user[login].profile[n].name" with n from 1 to MAX_PROFILE. Readers rebuild
 * ConfigProfile objects and fill blanks from global keys; writers rewrite the map and call
 * saveProperties, which overwrites the whole file. Several getters also copy bundled files
 * (keystores, PDFs) into the config tree when they are missing.
 */
package ma.ribatis.karaz.docsigner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import ma.ribatis.karaz.lightserver.ConfigProfile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class PropertiesLoader {

	/**
	 * Only the path-based loader checks this flag; the stream-based loader returns null on failure
	 * instead.
	 */
	private static final boolean THROW_ON_LOAD_FAILURE = true;
	/**
	 * Upper bound on the profile numbers that readers scan; profiles saved with a higher number
	 * are never read back.
	 */
	public final static int MAX_PROFILE = 20;
	
	/**
	 * Shared cache of the settings. It stays null until the first getProperties call and again
	 * after raz; saveProperties does nothing while it is null.
	 */
	private static Properties properties;
	/**
	 * Used by getWorkDir. Because the pattern holds slashes, the formatted day becomes nested
	 * year, month and day folders.
	 */
	static SimpleDateFormat sdf= new SimpleDateFormat("yyyy/MM/dd");
	static Logger logger=Logger.getLogger(PropertiesLoader.class);

	/**
	 * Reads the file as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream)
	 * assumes. Any failure, such as a missing file or a bad escape, ends in
	 * IllegalArgumentException, because THROW_ON_LOAD_FAILURE is true.
	 */
	public static Properties loadProperties(final String name) {
        Properties result = null;
        BufferedReader in = null;
        if (name == null) {
            throw new IllegalArgumentException("null input: name");
        }

        try {
            in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(name), "UTF8"));

            // The override makes keys() return the keys in sorted order; keySet and the other
            // views are not affected.
            result = new Properties() {
                @Override
                public synchronized Enumeration<Object> keys() {
                    return Collections.enumeration(new TreeSet<>(super.keySet())
                    );
                }
            };
            result.load(in); // Can throw IOException

        } catch (Exception e) {
            // Drops a partly loaded map so the check below reports the failure.
            result = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore) {
                }
            }
        }

        if (THROW_ON_LOAD_FAILURE && (result == null)) {
            throw new IllegalArgumentException("could not load [" + name
                    + "]" );
        }

        return result;
    }
	
	
	/**
	 * Same load from a stream, but a failure returns null. A null stream, as from a missing
	 * classpath resource, makes InputStreamReader throw NullPointerException, which is caught here
	 * and also yields null. The stream is closed through the reader.
	 */
	public static Properties loadProperties(final InputStream is) {
        Properties result = null;
        BufferedReader in = null;
       

        try {
            in = new BufferedReader(new InputStreamReader(
                    is, "UTF8"));

            result = new Properties() {
				private static final long serialVersionUID = 1L;

				@Override
                public synchronized Enumeration<Object> keys() {
                    return Collections.enumeration(new TreeSet<>(super.keySet())
                    );
                }
            };
            result.load(in); // Can throw IOException

        } catch (Exception e) {
            result = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore) {
                }
            }
        }

      

        return result;
    }
    
    /**
     * Reloads at once, so in-memory changes that were not saved are lost, and a load failure is
     * thrown from here.
     */
    public static  void raz(){
    	properties=null;
    	getProperties();
    }
    
    /**
     * Replaces ${configDir} in the configured path with the absolute config directory; returns
     * null when the key is absent.
     */
    public static String getConfigurationTemplate(){
    	String templatePath=getProperties().getProperty("karaz.docsigner.configurationTemplate.html");
    	if(templatePath!=null){
    		return templatePath.replace("${configDir}", getConfigDir().getAbsolutePath());
    	}
    	return null;
    }
    
    /**
     * A path given by the system property wins as is, with no existence check. Otherwise the file
     * in the config directory is used, copied from the bundled default on first use. If that copy
     * fails, the path is still returned and the later load throws.
     */
    public static String getConfigFilePath() {
        String fileName = System.getProperty("karaz.docsigner.config");
        if (fileName == null) {
            File configDir = getConfigDir();
            if (configDir == null) {
                return null;
            }
            File configFile = new File(configDir, "karaz-esigner-config.properties");
            if (!configFile.exists()) {
                InputStream in = PropertiesLoader.class.getResourceAsStream("/karaz-esigner-config.properties");
                try {
                    FileUtils.copyInputStreamToFile(in, configFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }finally{
                	try {
						if(in!=null){
							in.close();
						}
					} catch (IOException e) {
					}
                }
            }
            return configFile.getAbsolutePath();
        }
        return fileName;
    }
    
    /**
     * Unlike the config file, the messages file is never seeded; null means loadMessageProperties
     * falls back to the classpath copy.
     */
    public static String getMessageFilePath() {
        String fileName = System.getProperty("karaz.docsigner.messages");
        if (fileName == null) {
            File configDir = getConfigDir();
            if (configDir == null) {
                return null;
            }
            File mf=new File(configDir, "karaz-esigner-messages.properties");
            if(mf.exists()){
            	return mf.getAbsolutePath();
            }
            return null;
           
        }
        return fileName;
    }
    
    
    /**
     * A file path that cannot be read throws, while a missing or unreadable classpath fallback
     * returns null.
     */
    public static Properties loadMessageProperties() {
    	String messagePropertiesPath=getMessageFilePath();
    	if(messagePropertiesPath!=null){
    		return loadProperties(messagePropertiesPath);
    	}
    	return loadProperties( PropertiesLoader.class.getResourceAsStream("/karaz-esigner-messages.properties"));
    }

	/**
	 * Lookup order is the KARAZ_DOCSIGN_DIR environment variable, then user.home plus
	 * "/.karazEsign/config", then "../config" relative to the working directory. The directory is
	 * created when missing, and the mkdirs result is not checked. The licence and WorkDir folders
	 * sit beside it, under its parent.
	 */
	public static File getConfigDir() {
		
    	String docSignDir= System.getenv("KARAZ_DOCSIGN_DIR");
    	if(docSignDir==null){
    		String home=System.getProperty("user.home");
    		if(home!=null){
    			docSignDir=home+"/.karazEsign/config";
    		}else{
    			docSignDir="../config";
    		}
    	}
    	
    	File configDir=new File(docSignDir);
    	logger.debug(" docSignDir ="+configDir);
		if(!configDir.exists()){
    			configDir.mkdirs();
    		}
		return configDir;
	}
    
    /**
     * A load failure throws and leaves the cache null, so the next call tries again. A null path
     * also throws, from the null-name check.
     */
    public static Properties getProperties() {
        if (properties == null) {
            String configFilePath = getConfigFilePath();
            logger.debug("configFilePath="+configFilePath);
            properties = loadProperties(configFilePath);
        }
        return properties;
    }
	
    
    /**
     * Writes the whole in-memory map over the config file, or over the system-property path when
     * that is set. Comments and key order in the old file are not kept. Errors are printed and
     * swallowed.
     */
    public static void saveProperties() {
    	if(properties ==null){
    		return;
    	}
        try {

            Writer writer = new PrintWriter(getConfigFilePath(), "UTF-8");
            properties.store(writer, "Modified at " + new Date());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	public static String getLicenceFilePath() {
		// The File(parent, child) constructor treats the leading slash as relative, so the licence
		// lands in a "licence" folder beside the config directory.
		File licenceFile=new File(getConfigDir().getParentFile(),"/licence/KARAZ END USER LICENSE AGREEMENT V0 2.pdf");
		if(!licenceFile.exists()){
			
			new File(getConfigDir().getParentFile(),"/licence/").mkdirs();
			try {
				FileUtils.copyInputStreamToFile(PropertiesLoader.class.getResourceAsStream("/KARAZ END USER LICENSE AGREEMENT V0 2.pdf"), licenceFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return licenceFile.getAbsolutePath();
	}


	public static String getSearchUrl() {
		String ret= getProperties().getProperty("karaz.docsigner.nr.service.search",
				"karazortal/signingservice?mode=search");
		// The appended "?" lets callers add query parameters directly; a configured "svc/search"
		// becomes "<server>/svc/search?".
		if (!ret.contains("?")) {
			ret = ret + "?";
		}
		return getRemoteServer()+ "/" + ret;
	}


	public static String getTriggerUrl() {
		String ret= getProperties().getProperty("karaz.docsigner.nr.service.triggering",
				"karazortal/signingservice?mode=trigger");
		// Unlike getSearchUrl, no "?" is appended here.
		return getRemoteServer()+ "/" + ret;
	}


	public static String getSignerLogin() {
		return getProperties().getProperty("karaz.docsigner.signerLogin");
	}
	
	public static String getKeyStore() {
		return getProperties().getProperty("karaz.docsigner.key.store","Windows-MY");
	}

	public static String getSignerToken() {
		return getProperties().getProperty("karaz.docsigner.signerToken");
	}


	public static String getAlias() {
		return getProperties().getProperty("karaz.docsigner.key.alias");
	}
	
	/**
	 * The setting is in seconds and is returned in milliseconds: the default "60" gives 60000. A
	 * non-numeric value throws NumberFormatException.
	 */
	public static long getRestTime() {
		String restTimeText=getProperties().getProperty("karaz.work.restTime", "60");
		return 1000*Long.parseLong(restTimeText.trim());
	}


	public static String getReason() {
		return getProperties().getProperty("karaz.docsigner.signature.reason");
	}
	
	public static String getLocation() {
		return getProperties().getProperty("karaz.docsigner.signature.location");
	}


	public static String getDownloadUrl(final String fileId) {
		return getDownloadUrl(getRemoteServer(), fileId);
	}
	/**
	 * The separator depends on whether the configured path already has a query. With the defaults
	 * this gives origin + "/karazortal/kas/DownloadFile?fileId=" + fileId. The fileId is appended
	 * as given.
	 */
	public static String getDownloadUrl(final String origin,final String fileId) {
		String downloadUrl=getProperties().getProperty("karaz.server.download","karazortal/kas/DownloadFile");
		if (!downloadUrl.contains("?")) {
			downloadUrl = downloadUrl + "?fileId="+fileId;
		}else{
			downloadUrl = downloadUrl + "&fileId="+fileId;
		}
		return origin+"/"+downloadUrl;
	}


	/**
	 * One folder per day under the config directory's parent. If creation fails, the error is
	 * logged and the path is returned anyway.
	 */
	public static File getWorkDir() {
		String day=sdf.format(new Date());
		File wkd=new File(getConfigDir().getParentFile(),"/WorkDir/"+day);
		if(!wkd.isDirectory()){
			wkd.mkdirs();
		}
		if(!wkd.isDirectory()){
			logger.error(""+wkd+" is not a directory");
		}
		return wkd;
	}


	public static String getUploadUrl() {
		return getRemoteServer()+ "/" +getProperties().getProperty("karaz.server.upload","karazortal/kas/UploadFile");
	}


	/**
	 * Each notification flag is on unless its value is exactly "false"; an absent key, "FALSE" or
	 * "no" all count as enabled.
	 */
	public static boolean isNotificationInfo() {
		return ! "false".equals(getProperties().getProperty("karaz.docsigner.notification.info"));
	}
	public static boolean isNotificationWarn() {
		return ! "false".equals(getProperties().getProperty("karaz.docsigner.notification.warn"));
	}
	public static boolean isNotificationError() {
		return ! "false".equals(getProperties().getProperty("karaz.docsigner.notification.error"));
	}
	public static boolean isNotificationStat() {
		return ! "false".equals(getProperties().getProperty("karaz.docsigner.notification.stat"));
	}


	public static String getSignatureField() {
		return getProperties().getProperty("karaz.docsigner.appearance.field");
	}
	/**
	 * Returns null both when the key is absent and when the value is not a valid URL; the latter
	 * prints a stack trace.
	 */
	public static URL getSignatureBgUrl() {
		String urlPath=getProperties().getProperty("karaz.docsigner.appearance.background");
		if(urlPath==null){
			return null;
		}
		try {
			return new URL(urlPath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}


	public static String getRemoteServer() {
		String ret= getProperties().getProperty("karaz.docsigner.nr.service","http://signing-server.example");
		if(ret.endsWith("/")){
			ret=ret.substring(0,ret.length()-1);
		}
		return ret;
	}


	public static String getLayer2text() {
		String txt=getProperties().getProperty("karaz.docsigner.layer2text","Signé par {by} à {at}");
		if(txt==null){
			return null;
		}
		// Fills {by} with the alias, {at} with the current timestamp, and {location} and {reason};
		// absent values become empty strings.
		return txt.replace("{by}",Objects.toString(getAlias(),"")).replace("{at}", getTimeStamp()).replace("{location}",Objects.toString(getLocation(),"")).replace("{reason}", Objects.toString(getReason(),""));
	}

	/**
	 * The pattern comes from the settings; an invalid pattern makes the SimpleDateFormat
	 * constructor throw IllegalArgumentException.
	 */
	public static String getTimeStamp() {
		Date now=new Date();
		String dateformat=getProperties().getProperty("karaz.docsigner.dateFormat","dd/MM/yyyy HH:mm");
		return new SimpleDateFormat(dateformat).format(now);
	}


	public static String getLayer4text() {
		return getProperties().getProperty("karaz.docsigner.layer4text","Signé par");
	}


	/**
	 * A blank PDF is copied into config/test on first use, creating the folder.
	 */
	public static File getCheckSignPDF() {
		File testPDF=new File(getConfigDir(), "test/blank.pdf");
	     
	     if(!testPDF.exists()){
	     try {
	    	 new File(getConfigDir(), "test").mkdirs();
			FileUtils.copyInputStreamToFile(PropertiesLoader.class.getResourceAsStream("/blank.pdf"),testPDF);
		} catch (IOException e) {
			e.printStackTrace();
		}
	     }
	     return testPDF;
	}


	/**
	 * A non-numeric setting falls back to the same default port, 51679.
	 */
	public static int getPortLock() {
		String text=getProperties().getProperty("karaz.docsigner.portlock","51679");
		try{
			return Integer.parseInt(text);
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}
		return 51679;
	}


	/**
	 * Removes every stored profile key, for every user, before writing the given list, so the list
	 * must hold every profile that should survive. Profiles are renumbered from 1 per login in
	 * list order. For example, logins [a, b, a] get a:1, b:1, a:2. The ".default" flag is
	 * written back for the profiles that have it.
	 */
	public static void saveAllProfiles(List<ConfigProfile> profiles) {
		Properties props=getProperties();
		//remove old
		 Set<String> tbd=new TreeSet<>();
		// Keys starting with "karaz.docsigner.profile[" are also dropped, together with every
		// per-user key.
		for(Object ko:props.keySet()){
			String k=""+ko;
			if(k.startsWith("karaz.docsigner.profile[")||
					k.startsWith("karaz.docsigner.user[")){
				tbd.add(k);
			}
		}
		// Matching keys are collected first and removed afterwards, since removing while iterating
		// the keySet would throw ConcurrentModificationException.
		for(String k:tbd){
			props.remove(k);
		}
		
		//save new
		int i=0;
		// Counts the profiles written so far for each login, to number the next one.
		TreeMap<String, Integer> uim=new TreeMap<>();
		for(ConfigProfile p:profiles){
			String userLogin=p.getSignerLogin();
			logger.debug("saveAllProfiles userLogin ="+userLogin);
			// A profile without a login is skipped, and because the old keys are already removed,
			// it is lost on save.
			if(userLogin==null){
				continue;
			}
			i=getIndexForUser(uim, userLogin);
			logger.debug("saveAllProfiles i="+i+" userLogin ="+userLogin);
			String pfx="karaz.docsigner.user["+userLogin+"].profile["+i+"].";
			// Blank values are not written. Values that readers filled from global defaults are
			// not blank, so they get saved as explicit per-profile values.
			if(!isEmpty(p.getReason())){
				props.put(pfx+"reason",p.getReason());
			}
			if(!isEmpty(p.getLocation())){
				props.put(pfx+"location",p.getLocation());
			}
			if(!isEmpty(p.getField())){
				props.put(pfx+"field",p.getField());
			}
			if(!isEmpty(p.getStampData())){
				props.put(pfx+"stampData",p.getStampData());
			}
			
			if(!isEmpty(p.getKeyStore())){
				props.put(pfx+"key.store",p.getKeyStore());
			}
			if(!isEmpty(p.getKeyStorePath())){
				props.put(pfx+"key.storePath",p.getKeyStorePath());
			}
			if(!isEmpty(p.getAlias())){
				props.put(pfx+"alias",p.getAlias());
			}
			if(!isEmpty(p.getPass())){
				props.put(pfx+"key.pass",p.getPass());
			}
			// Only a true flag is written; a missing default key means the profile is not the
			// default.
			if(p.isDefault()){
				props.put(pfx+"default","true");
			}
		
		}
		
		// Persists at once. A login with more than MAX_PROFILE profiles gets numbers that readers
		// never scan.
		saveProperties();
	}


	/**
	 * Returns the next 1-based number for the login and records it: the first call gives 1, the
	 * second gives 2.
	 */
	private static int getIndexForUser(TreeMap<String, Integer> uim, String userLogin) {
		Integer i=uim.get(userLogin);
		if(i==null){
			i=1;
		}else{
			i=i+1;
		}
		uim.put(userLogin, i);
		return i;
	}


	/**
	 * Appends a copy of profile i to the user's list and saves, so renumbering makes the copy the
	 * user's last: with three profiles, cloning 2 creates profile 4. The returned object still
	 * carries number i. getProfile builds a profile for any positive i, so cloning an unused
	 * number adds a profile made only of defaults.
	 */
	public static ConfigProfile cloneProfile(int i,String userLogin) {
		logger.debug("cloneProfile "+i+" userLogin="+userLogin);
		ConfigProfile pi=getProfile(userLogin,i);
		if(pi ==null){
			return null;
		}
		logger.debug("cloneProfile pi="+pi);
		List<ConfigProfile> profiles=getAllProfiles(userLogin);
		logger.debug("cloneProfile allP1 = "+profiles);
		profiles.add(pi);
		logger.debug("cloneProfile allP2 = "+profiles);
		profiles.addAll(getOtherUsersProfiles(userLogin));
		saveAllProfiles(profiles);
		return pi;
	}


	/**
	 * i is the 1-based position in getAllProfiles' list, which equals the profile number only when
	 * the numbers have no gaps. Out-of-range values are ignored without a save. Later profiles
	 * shift down by one on save.
	 */
	public static void removeProfile(int i,String userLogin) {
		List<ConfigProfile> profiles=getAllProfiles(userLogin);
		if(i>0&&i<=profiles.size()){
			profiles.remove(i-1);
			profiles.addAll(getOtherUsersProfiles(userLogin));
			saveAllProfiles(profiles);
		}
		
	}


	/**
	 * The profiles of every login but this one: saveAllProfiles removes every user's profiles, so
	 * a save of one user's list keeps the others only with these.
	 */
	private static List<ConfigProfile> getOtherUsersProfiles(String userLogin) {
		Set<String> logins=new TreeSet<>();
		for(Object ko:getProperties().keySet()){
			String k=""+ko;
			if(k.startsWith("karaz.docsigner.user[") && k.contains("].profile[")){
				// The login is the text between "user[" and the first "].profile[".
				logins.add(k.substring("karaz.docsigner.user[".length(), k.indexOf("].profile[")));
			}
		}
		logins.remove(userLogin);
		List<ConfigProfile> profiles=new ArrayList<>();
		for(String login:logins){
			profiles.addAll(getAllProfiles(login));
		}
		return profiles;
	}


	/**
	 * Tries each number from 1 to MAX_PROFILE and scans every key for it. Unused numbers are
	 * skipped, so with profiles 1 and 3 the list holds two entries at positions 1 and 2.
	 */
	public static List<ConfigProfile> getAllProfiles(String userLogin) {
		List<ConfigProfile> profiles=new ArrayList<>();
		logger.debug("getAllProfiles for "+userLogin+ " properties "+getProperties().keySet());
		Properties props=getProperties();
		
		for(int i=1;i<=MAX_PROFILE;i++){
			ConfigProfile profile=null;
			logger.debug(">> getAllProfiles for "+userLogin+ " i="+i);
			for(Object ko:props.keySet()){
				String k=""+ko;
				// The trailing dot in the prefix keeps profile[1] from matching profile[10] keys.
				if(k.startsWith("karaz.docsigner.user["+userLogin+"].profile["+i+"].")){
					logger.debug(" k accepted "+k);
					if(profile==null){
						profile=new ConfigProfile();
					}
					profile.setNumber(i);
					profile.setSignerLogin(userLogin);
					if(k.endsWith(".reason")){
						profile.setReason(props.getProperty(k));
					}
					if(k.endsWith(".location")){
						profile.setLocation(props.getProperty(k));
					}
					if(k.endsWith(".field")){
						profile.setField(props.getProperty(k));
					}
					if(k.endsWith(".default")){
						profile.setDefault("true".equals(props.getProperty(k)));
					}
					if(k.endsWith(".stampData")){
						profile.setStampData(props.getProperty(k));
					}
					if(k.endsWith(".alias")){
						profile.setAlias(props.getProperty(k));
					}
					// ".store" matches the "key.store" key. The "storePath" key ends without the
					// dot, so the two suffix tests do not overlap; likewise ".pass" matches
					// "key.pass".
					if(k.endsWith(".store")){
						profile.setKeyStore(props.getProperty(k));
					}
					if(k.endsWith(".storePath")){
						profile.setKeyStorePath(props.getProperty(k));
					}
					if(k.endsWith(".pass")){
						profile.setPass(props.getProperty(k));
					}
				}
			}
			
			if(profile!=null){
				if(userLogin!=null)
				profile.setSignerLogin(userLogin);
				// Blank fields are filled from the global settings before the profile is returned.
				profiles.add(setDefaultProperties(profile));
			}
		}
		return profiles;
	}


	/**
	 * Picks the lowest number from 1 to MAX_PROFILE whose default flag is exactly "true", and
	 * returns null when no number has it.
	 */
	public static ConfigProfile getActiveProfile(String userLogin) {
		Properties props=getProperties();
		int number=0;
		for(int i=1;i<=MAX_PROFILE;i++){
			String active=props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+i+"].default");
			 if("true".equals(active)){
				 number=i;
				 break;
			 }
		}
		
		if(number>0){
			ConfigProfile profile=new ConfigProfile();
			profile.setReason(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].reason"));
			profile.setLocation(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].location"));
			profile.setStampData(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].stampData"));
			profile.setField(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].field"));
			profile.setKeyStore(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].key.store"));
			profile.setKeyStorePath(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].key.storePath"));
			profile.setPass(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].key.pass"));
			profile.setAlias(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].alias"));
			

			profile.setNumber(number);
			profile.setSignerLogin(userLogin);
			return setDefaultProperties(profile);
		}
		return null;
	}
	
	
	/**
	 * Reads the keys without checking that any exist, so any positive number yields a profile,
	 * filled from global defaults where its keys are absent. Zero or a negative number gives null.
	 * The default flag is not read.
	 */
	public static ConfigProfile getProfile(String userLogin,int number) {
		Properties props=getProperties();
		
		if(number>0){
			ConfigProfile profile=new ConfigProfile();
			logger.debug("getProfile ==>"+"karaz.docsigner.user["+userLogin+"].profile["+number+"]");
			profile.setReason(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].reason"));
			profile.setLocation(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].location"));
			profile.setStampData(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].stampData"));
			profile.setField(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].field"));
			profile.setKeyStore(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].key.store"));
			profile.setKeyStorePath(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].key.storePath"));
			profile.setPass(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].key.pass"));
			profile.setAlias(props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].alias"));
			

			profile.setNumber(number);
			profile.setSignerLogin(userLogin);
			return setDefaultProperties(profile);
		}
		return null;
	}


	/**
	 * Only the key store, alias, location and reason are defaulted; other fields keep their
	 * values. The key store is never null afterwards, since getKeyStore falls back to
	 * "Windows-MY".
	 */
	private static ConfigProfile setDefaultProperties(ConfigProfile profile) {
		if(isEmpty(profile.getKeyStore())){
			profile.setKeyStore(getKeyStore());
		}
		if(isEmpty(profile.getAlias())){
			profile.setAlias(getAlias());
		}
		if(isEmpty(profile.getLocation())){
			profile.setLocation(getLocation());
		}
		if(isEmpty(profile.getReason())){
			profile.setReason(getReason());
		}
		return profile;
	}


	/**
	 * A whitespace-only string counts as empty.
	 */
	private static boolean isEmpty(String s) {
		return s==null||s.trim().isEmpty();
	}


	/**
	 * Enabled by default; any value other than exactly "true" turns it off.
	 */
	public static boolean supportAsynchronouse() {
		return "true".equals(getProperties().getProperty("karaz.docsigner.supportAsynchronouse","true"));
	}


	/**
	 * Clears each true default flag for the user, then sets the flag for number and saves. number
	 * is not checked: a value above MAX_PROFILE makes getActiveProfile find nothing, and an unused
	 * number gains a lone default key.
	 */
	public static void activateProfile(String userLogin, int number) {
		Properties props=getProperties();
		for(int i=1;i<=MAX_PROFILE;i++){
			String active=props.getProperty("karaz.docsigner.user["+userLogin+"].profile["+i+"].default");
			 if("true".equals(active)){
				 props.setProperty("karaz.docsigner.user["+userLogin+"].profile["+i+"].default", "false");
			 }
		}
				
		 props.setProperty("karaz.docsigner.user["+userLogin+"].profile["+number+"].default", "true");
		 saveProperties();
	}


	/**
	 * The local server keystore is copied from the bundled resource on first use.
	 */
	public static String getServerStorePath() {
		File storeFile=new File(getConfigDir(), "karazDocSignLocalServer.jks");
		if(!storeFile.exists()){
			InputStream in = PropertiesLoader.class.getResourceAsStream("/karazDocSignLocalServer.jks");
			try {
				FileUtils.copyInputStreamToFile(in, storeFile);
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
            	try {
					if(in!=null){
						in.close();
					}
				} catch (IOException e) {
				}
            }
		}
		return storeFile.getAbsolutePath();
	}


	public static String getServerStorePass() {
		// Reads the same key as getTSAStorePass, with a different fallback, so setting it changes
		// both.
		return getProperties().getProperty("karaz.docsigner.server.keyStorePass", "SERVER_STORE_PASSWORD");
	}


	public static String getServerKeyManagerPass() {
		// Falls back to the server store password when its own key is absent.
		return getProperties().getProperty("karaz.docsigner.server.keyManagerPass", getServerStorePass());
	}


	/**
	 * The time-stamping keystore is seeded from the bundled resource the same way as the server
	 * keystore.
	 */
	public static String getTSAStorePath() {
		File storeFile=new File(getConfigDir(), "karazESignV2.jks");
		if(!storeFile.exists()){
			InputStream in = PropertiesLoader.class.getResourceAsStream("/karazESignV2.jks");
			try {
				FileUtils.copyInputStreamToFile(in, storeFile);
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
            	try {
					if(in!=null){
						in.close();
					}
				} catch (IOException e) {
				}
            }
		}
		return storeFile.getAbsolutePath();
	}


	public static String getTSAStorePass() {
		return getProperties().getProperty("karaz.docsigner.server.keyStorePass", "TSA_STORE_PASSWORD");
	}


	public static String getTSAKeyManagerPass() {
		// Shares the key read by getServerKeyManagerPass, but with its own fixed fallback instead
		// of the store password.
		return getProperties().getProperty("karaz.docsigner.server.keyManagerPass", "TSA_STORE_PASSWORD");
	}


	public static String getTsaUrl() {
		// Returns null when no time-stamping URL is configured.
		return getProperties().getProperty("karaz.tsa.url");
	}
	
	   
}
