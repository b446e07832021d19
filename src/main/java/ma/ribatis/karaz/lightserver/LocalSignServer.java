/*
 * Runs a local HTTP and HTTPS server that a web portal calls to prepare, view and sign PDF
 * documents with the user's signing profile, upload the signed copy back to the portal, and sign
 * login tokens. main first binds a lock port so only one instance runs, starts the desktop
 * notifier, then starts Jetty on a background thread with one instance of this class as the
 * handler. handle checks the caller's origin, then routes by path prefix to private methods that
 * share DocumentLoader entries keyed by user, origin, file id, token and alias. preLoadFile has to
 * run before signFile, which refuses documents that are not in the loaded state.
 */
package ma.ribatis.karaz.lightserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JOptionPane;

import ma.ribatis.karaz.desktop.DeskTopNotifier;
import ma.ribatis.karaz.desktop.HttpFiles;
import ma.ribatis.karaz.docsigner.DocumentSignerService;
import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * One instance is created by runServer and serves every request on both connectors, so its date
 * formatter is shared by all requests.
 */
public class LocalSignServer  extends AbstractHandler
{
	static Logger logger = Logger.getLogger(LocalSignServer.class);
	// held for the life of the program: a collected socket would free the lock port
	private static Socket portLockSocket;
		

	/**
	 * The lock port is bound before anything else; if binding fails, the server is never started.
	 */
	public static void main(String[] args) throws Exception   
	{
		
		int portLock=PropertiesLoader.getPortLock();
		
		System.out.println("port Lock "+portLock);
	 
		// Binding the lock port prevents a second instance from running
		try {
			  // The socket is bound but never connected, so it only reserves the local address; a
			  // second process binding the same port gets an exception.
			  portLockSocket=new Socket(); 
				  portLockSocket.bind(new InetSocketAddress("localhost",portLock));
				  
		} catch (Exception e) {
			logger.error("Error in binding to "+portLock+" . May be an other instance is running", e);
			logger.info("Sorry! I will exit...");
			// The dialog tells a desktop user why the program stops; the log gets the same
			// message.
			JOptionPane.showMessageDialog(
				    null,
				    "Error in binding to "+portLock+" . May be an other instance ok Karaz E-sign is running on the same port number!",
				    "Warning",
				    JOptionPane.WARNING_MESSAGE);
			e.printStackTrace();
			// Returning here skips notifier setup and server start, so main ends with nothing
			// listening.
			return; 
		}
		
		// Prints where String.class was loaded from, which shows which Java runtime is running.
		URL resource = LocalSignServer.class.getResource("/java/lang/String.class");
		System.out.println("JRE ="+resource);
		
		 // Initialised before the server starts, so signeFile can raise its upload error
		 // notification.
		 DeskTopNotifier   .init();
		 

		  // Returns at once; the server runs on its own thread.
		  runServer();
	 

	}
 
	

    	/**
    	 * Builds and starts Jetty on a new thread, so the blocking join does not hold the caller.
    	 * Plain HTTP listens on 53987 and HTTPS on 53989; isTrustedOrigin accepts local origins
    	 * only on these two ports, so changing a port here means changing it there too.
    	 */
    	public static void runServer()
    	{	

    		 Thread t = new Thread(new Runnable() {
    			    public void run() { 
    			    	
    			    	try
    			    	{
    	    		            Server server = new Server ();
    	    		         

    	    		            HttpConfiguration http_config = new HttpConfiguration ();
    	    		            // Secure scheme and port point at the HTTPS connector added below.
    	    		            http_config.setSecureScheme ("https");
    	    		            http_config.setSecurePort (53989);
    	    		            http_config.setOutputBufferSize (32768);
    	    		            // Request and response headers are each limited to 8192 bytes;
    	    		            // output is buffered in 32768-byte blocks.
    	    		            http_config.setRequestHeaderSize (8192);
    	    		            http_config.setResponseHeaderSize (8192);
    	    		            http_config.setSendServerVersion (true);
    	    		            http_config.setSendDateHeader (false);
    	    		            
    	    		            ServerConnector http = new ServerConnector
    	    		                (server, new HttpConnectionFactory (http_config));
    	    		            http.setPort (53987);
    	    		            // Idle connections are closed after 60000 ms, that is 60 seconds.
    	    		            http.setIdleTimeout (60000L);
    	    		            server.addConnector (http);

    	    		          
    	    		         
    	    		            
    	    		            // An exception in this block is logged and startup goes on, and
    	    		            // the HTTPS connector is only added at the end of the block, so
    	    		            // the server then has the HTTP connector alone.
    	    		            try {
    	    		              SslContextFactory sslContextFactory = new SslContextFactory();
							
    	    		              // Key store path and both passwords come from the properties
    	    		              // file.
    	    		              sslContextFactory.setKeyStorePath (PropertiesLoader.getServerStorePath());
    	    		              sslContextFactory.setKeyStorePassword (PropertiesLoader.getServerStorePass());
    	    		              sslContextFactory.setKeyManagerPassword (PropertiesLoader.getServerKeyManagerPass());
    	    		            		 // The listed single-DES and export-grade suites are
    	    		            		 // refused even if the runtime would offer them.
    	    		            		 sslContextFactory .setExcludeCipherSuites(
    												 
    													"SSL_RSA_WITH_DES_CBC_SHA",
    													"SSL_DHE_RSA_WITH_DES_CBC_SHA",
    													"SSL_DHE_DSS_WITH_DES_CBC_SHA",			
    													"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
    													"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
    													"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",	
    													"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA" 
    											);


    	    		              
							
    	    		              // Copying http_config gives HTTPS the same buffer and header
    	    		              // limits; SecureRequestCustomizer marks requests from this
    	    		              // connector as secure.
    	    		              HttpConfiguration https_config = new HttpConfiguration (http_config);
    	    		              
    	    		              https_config.addCustomizer (new SecureRequestCustomizer ());
    	    		              // TLS is decoded first, then the decrypted bytes go to the
    	    		              // HTTP/1.1 factory named by the protocol string.
    	    		              ServerConnector sslConnector = new ServerConnector (server,
    	    		                  new ConnectionFactory[] {
    	    		                  new SslConnectionFactory (sslContextFactory, HttpVersion.HTTP_1_1.asString()),
    	    		                  new HttpConnectionFactory (https_config)});
    	    		              sslConnector.setPort (53989);
    	    		              server.addConnector (sslConnector);
    	    		              
    	    		            
    	    		            } catch (Exception e) {	logger.error("ERROR",e);
						}
    	    		      
    	    		       // The handler must be set before start; all routes are served by this
    	    		       // one object.
    	    		       server.setHandler (new LocalSignServer());
    	    		       
    	    		       
    	    			 
    	    		          server.start ();
    	    		          // join blocks this thread until the server stops; start or join
    	    		          // failures are logged and the thread ends.
    	    		          server.join ();
						} catch (InterruptedException e) {
							   logger.error("ERROR",e);
						} catch (Exception e1) {
							  
							logger.error("ERROR",e1);
						}			    	
    			    }
    			});
    		 
    		 // The thread is not a daemon, so it keeps the program alive after main returns.
    		 t.start();
    			     
     
    }

	  /**
	   * Formats the timeStamp of a signed reply as day/month/year with 24-hour time.
	   */
	  private SimpleDateFormat sdfH=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    
    /**
     * Sets JSON headers and status 200 first, so every route replies JSON unless it overrides
     * them; setHandled(true) tells Jetty the request was answered.
     */
    public void handle (String target,
                        Request baseRequest,
                        HttpServletRequest request,
                        HttpServletResponse response) throws IOException, ServletException
    {
        	String requestOrigin=request.getHeader("Origin");
        	// The caller's own Origin is echoed back, and only when trusted, so browsers let only
        	// trusted pages read the reply.
        	if(requestOrigin!=null && isTrustedOrigin(requestOrigin))
        		response.setHeader("Access-Control-Allow-Origin", requestOrigin);
        	response.setHeader("Access-Control-Allow-Headers", "Content-Type, Access-Control-Allow-Headers, Authorization, X-Requested-With");
        	response.setHeader("Content-Type", "application/json"); 
            response.setContentType("application/json"); 
            response.setStatus(200);
            baseRequest.setHandled(true);
            // only the configured portal's pages and this server's own forms may call it
            String origin=request.getParameter("origin");
            // A request is refused when the Origin header or the origin parameter is present and
            // untrusted; when both are absent it passes. The origin parameter later keys loaders
            // and builds the upload URL, so this check covers every route.
            if((requestOrigin!=null && !isTrustedOrigin(requestOrigin)) || (origin!=null && !isTrustedOrigin(origin)))
            {
            	response.setStatus(403);
            	response.getWriter().println(toJson("state=error;error=origine non autorisée"));
            	return;
            }
         
            
            logger.info("target="+target);
    		
            // A null target becomes "default", which matches no prefix and leaves an empty 200
            // reply.
            if(target==null)
            	target="default";
            

            // Routes match by prefix in this order; a path matching none gets an empty 200 reply.
            if(target.startsWith("/test"))
            {
                response.setHeader("Content-Type", "text/html;charset=UTF-8"); 
                response.setContentType("text/html;charset=UTF-8"); 
                response.setStatus(200); 
                response.getWriter().println("<div style='width:500px; margin:auto' ><h2>Karaz E-SIGN Local Server."+"<h2>"+
                		"<h3> Version: 1.2</h3>"+
                		"<h3> Build: 2017/03/01</h3></div>");
            }
            else if(target.startsWith("/configureSignature"))
            	getConfigurationView(request, response,false);
            else if(target.startsWith("/configureProfile"))
            	getConfigurationView(request, response,true);
            else if(target.startsWith("/isOn")) 
            	isOn(request, response);
            else if(target.startsWith("/preLoadFile"))
              preLoad(request, response);
            else if(target.startsWith("/loadDocument"))
            	loadDocument(request, response);
            else if(target.startsWith("/signFile"))
            	signeFile(request, response);
            else if(target.startsWith("/activeProfile"))
            	activeProfile(request, response);
            else if(target.startsWith("/signinCertRequest"))
            	signeLoginToken(request, response);
            
            
           
            
    }
    
    /**
     * Chooses the profile for the requested signature field. With propose=true it lists the
     * document's signature fields and scans the user's profiles for a match; the chosen profile
     * then becomes the active one, and without a choice the active profile is used unchanged.
     */
    private void activeProfile(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
    	// Only the exact string "true" enables the proposal; otherwise sp stays null here.
    	boolean propose="true".equals(request.getParameter("propose"));
    	
    	ConfigProfile sp=null;
    	String docFields="";
    	String field=request.getParameter("signatureField");
    	String userLogin = request.getParameter("userLogin");
    	logger.info("activeProfile userLogin="+userLogin);
    	 if(propose)
    	 {
    		 logger.info("activeProfile propose");
    		 String fileId=request.getParameter("fileId");
    		 String fileAlias=request.getParameter("fileAlias");
    		 String securityToken=request.getParameter("securityToken");
    		 String origin=request.getParameter("origin"); 
    		
    		 DocumentLoader loader = DocumentLoader.getLoader(userLogin, origin, fileId, securityToken, fileAlias);
    		 List<ConfigProfile> profiles = PropertiesLoader.getAllProfiles(userLogin);
    		  
    		 // The prefix ";;" matches the separator of the final toJson call; quotes, semicolons
    		 // and equals signs in field names become spaces so they cannot break the key=value
    		 // split or the JSON text. Fields A and B"x give ;;documentFields=["A", "B x"],
    		 // written as a JSON array because the value starts with '['.
    		 if(loader!=null && !loader.signatureFields.isEmpty())
    		 {
    			 docFields=";;documentFields=[";
    			 String sep="";
    			 for (String df : loader.signatureFields) {
    				 docFields+=sep+"\""+df.replace("\"", " ").replace(";", " ").replace("=", " ") +"\"";
    				sep=", ";
				}
    			 docFields+="]";
    		 }
    		 
    		 // The last matching profile wins unless a matching one is default, which stops the
    		 // scan. If profiles 1 and 2 both match and 1 is default, 1 is chosen; if neither is
    		 // default, 2 is.
    		 for (ConfigProfile p : profiles) {
    			
    			 String pf=p.getField();
    			 if(pf!=null &&pf.equals(field))
    			 {
    				 sp=p;
    				 if(sp.isDefault())break;
    			 }
    			 else
    			 {
    				// A profile whose field differs from the request still matches when the loader
    				// reports that field as present in the document; with no loader, apf is null
    				// and nothing matches here.
    				String apf = loader==null ? null : loader.getActualSignatureField(pf);
					if(apf!=null &&apf.equals(pf))
					 {
						 sp=p;
						 if(sp.isDefault())break;
					 }
    			 }
			}
    		
    	 }
    	 else
    		 logger.info("activeProfile no propose sp="+sp);
    	 // Without a choice the active profile is used; a different choice is made active, so
    	 // signeFile, which reads the active profile, signs with it.
    	 ConfigProfile active=PropertiesLoader.getActiveProfile(userLogin);
    	 if(sp==null)
        	 sp=active;
         else if(active==null || sp.getNumber()!=active.getNumber())
        	 PropertiesLoader.activateProfile(userLogin, sp.getNumber());
    	
    	 if(sp==null)
    	 {
    		 response.getWriter().println(LocalSignServer.toJson("state=error;error=Erreur lors de configuration de signature. Vérifier bien, que le profil choisi est correctement configuré.;action=Launch Profile Configuration"));
    		 return;
    	 }
    	 // match is true only when the chosen profile's field equals the requested one, so a
    	 // fallback or a profile matched through the document's fields can report false.
    	 boolean match =sp!=null && sp.field!=null && field!=null && field.equals(sp.field);
    	 
	     // ";;" separates the entries so reason, location and stamp data may contain a single ';'
	     // without being cut.
	     response.getWriter().println(LocalSignServer.toJson(";;",
    			   "alias="+sp.getAlias()+docFields+";;reason="+sp.getReason()
    			   +";;location="+sp.location
    			   +";;match="+match
    			   +";;profileNbr="+sp.getNumber()
    			   +";;stampData="+sp.getStampData()));
    }
    
    /**
     * Checks fileId and fileAlias, finds the loader made by preLoad under the same five keys,
     * requires the loaded state, signs the file into a sibling "-signed.pdf", uploads it to the
     * origin and replies with the signed file id.
     */
    private void signeFile(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
    	String fileId = request.getParameter("fileId");
    	logger.info("signeFile "+fileId);
		if(fileId==null || fileId.trim().isEmpty())
		{
			response.getWriter().println(LocalSignServer.toJson("state=error;error=fileId is empty"));
			return;
		}
		String securityToken = request.getParameter("securityToken");
		
		String fileAlias = request.getParameter("fileAlias");
		
		logger.info("signeFile fileAlias="+fileAlias);
		if(fileAlias==null || fileAlias.trim().isEmpty())
		{
			response.getWriter().println(LocalSignServer.toJson("state=error;error=fileAlias is empty"));
			return;
		}

		 
		String userLogin = request.getParameter("userLogin");
		 
		 
		String origin = request.getParameter("origin");
		
		
		DocumentLoader documentLoader = DocumentLoader.getLoader(userLogin, origin, fileId, securityToken, fileAlias);
		if(documentLoader==null)
		{
			response.getWriter().println(LocalSignServer.toJson("state=error;error=Loaded not Found"));
			logger.info("signeFile error=Loaded not Found");
			return;
		}
		if(!DocumentLoader.STATE_LOADED.equals(documentLoader.getState()) )
		{
			response.getWriter().println(LocalSignServer.toJson("state=error;error=document not loaded"));
			logger.info("signeFile error=Loaded not loaded");
			return;
		}
		logger.info("DocumentLoader="+documentLoader);
		
		File pdf = documentLoader.srcFile;
		String src = pdf.getAbsolutePath();
		// For example report.pdf in the same folder gives report-signed.pdf as the destination.
		File signedPdf=new File(pdf.getParentFile(), pdf.getName().replace(".pdf", "-signed.pdf"));
		String dest=signedPdf.getAbsolutePath();
		
		logger.info("signeFile src="+src);

		ConfigProfile profile = PropertiesLoader.getActiveProfile(userLogin);
		if(profile==null)
		{
			logger.error("ActiveProfile is NULL...");		 
			response.getWriter().println(LocalSignServer.toJson("state=error;error=Erreur lors de configuration de signature. Vérifier bien, que le profil choisi est correctement configuré. "));
			return;
		}
		logger.info("signeFile profile="+profile);
		// The field used comes from the loader mapping the profile's field onto the document's
		// field names.
		String signatureField=documentLoader.getActualSignatureField(profile.getField()); 
		logger.info("signeFile signatureField="+signatureField+" profile field="+profile.getField()+" request Field="+documentLoader.getSignatureField());
		
		try {
			
			// init must succeed before sign; a false return or any exception ends the request with
			// an error and nothing is uploaded.
			if(! PDFSigner.init(profile))
			{
				logger.error("PDFSigner initializarion error...");		 
				response.getWriter().println(LocalSignServer.toJson("state=error;error=Erreur lors d'initialisation de signature. Vérifier bien, que le profil choisi est correctement configuré. "));
				return;
			}
			
			PDFSigner.sign(src, dest, signatureField);
		
	    } catch (Exception e) {
		   logger.error("PDFSigner ERROR...", e);
		   response.getWriter().println(LocalSignServer.toJson("state=error;error=Erreur lors de l'initialisation de la signature. Vérifier bien, que le profil choisi est correctement configuré. "));
		   return;
        }
		logger.info("document signé");
		// The upload URL is the origin, a slash, and the upload path property, with a default path
		// when the property is unset.
		String uploadUrl = origin+"/"+PropertiesLoader.getProperties().getProperty("karaz.server.upload","karazortal/kas/UploadFile");
		String doid = documentLoader.getDoid(); 
		String cat = documentLoader.getCat(); 
		 
		TreeMap<String, String> uploadRes = HttpFiles.uploadFile(signedPdf, uploadUrl, doid, cat);
		// Success needs a fileId in the upload result; the loader keeps that id, and the reply
		// gives the path with forward slashes, the id and the time stamp. Any other result raises
		// a desktop notice and an error reply.
		if(uploadRes!=null && uploadRes.containsKey("fileId"))
		{
			String signedFileId=uploadRes.get("fileId");
			documentLoader.setSignedFileId(signedFileId);
			response.getWriter().println(LocalSignServer.toJson("state=signed;signedFilePath="+dest.replace("\\", "/")+";signedFileId="+signedFileId+";timeStamp="+sdfH.format(new Date())));
			
		}
		else
		{
			logger.info("Error in uploading "+uploadUrl+" doid="+doid+" cat="+cat+" >>"+uploadRes);
			DeskTopNotifier.notify(DeskTopNotifier.UPLOAD_ERROR);
			response.getWriter().println(LocalSignServer.toJson("state=error;error=Erreur lors de l'envoi du fichier signé. Veuillez ressayer plus tard."));
		}
	

    }
    /**
     * Signs a text naming the time, origin and user with the active profile's key and returns the
     * text, signature and certificate from PDFSigner's result map.
     */
    private void signeLoginToken(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
    	
		String userLogin = request.getParameter("userLogin");
    	logger.info("signeLoginToken "+userLogin);
		
		// A blank login is refused before any profile lookup.
		if(userLogin==null || userLogin.trim().isEmpty())
		{
			response.getWriter().println(LocalSignServer.toJson("state=error;error=userLogin is empty"));
			return;
		}
		 
		String origin = request.getParameter("origin");
		 
		
		ConfigProfile profile = PropertiesLoader.getActiveProfile(userLogin);
		if(profile==null)
		{
			logger.error("ActiveProfile is NULL...");		 
			response.getWriter().println(LocalSignServer.toJson("state=error;error=Erreur lors de configuration de signature. Vérifier bien, que le profil choisi est correctement configuré.;action=Launch Profile Configuration"));
			return;
		}
		
		TreeMap<String, String> ret=null;
		try 
		{
			
			if(! PDFSigner.init(profile))
			{
				logger.error("PDFSigner initializarion error...");		 
				response.getWriter().println(LocalSignServer.toJson("state=error;error=Erreur lors de l'initialisation de la signature. Assurez-vous que votre clé est insérée et réessayez.;action=INSERT USB KEY"));
				return;
			}
			// The same millisecond value goes into the signed text and the reply, so the caller
			// can pair them.
			long requestLoginTimeStamp=new Date().getTime();
			ret = PDFSigner.signText("Login request at "+new Date()+" (timestamp: "+requestLoginTimeStamp+") to server ="+origin+" by user: "+userLogin);
			
			String tojs="state=signed;requestLoginTimeStamp="+requestLoginTimeStamp;
			// Keys missing from the map come back as null and are written as the text null.
			tojs+=";tokenText="+ret.get("tokenText");
			tojs+=";tokenSigned="+ret.get("signature");
			tojs+=";X509Certificate_1="+ret.get("X509Certificate(1)");
			response.getWriter().println(LocalSignServer.toJson(tojs));
			
	    } catch (Exception e) {
		   logger.error("PDFSigner ERROR...", e);
		   response.getWriter().println(LocalSignServer.toJson("state=error;error=Erreur lors de l'initialisation de la signature. Vérifier bien, que le profil choisi est correctement configuré.;action=Launch Profile Configuration"));
		   return;
        }
		logger.info("Text signé");
		
		
	

    }


    /**
     * Applies a posted configuration form, then renders a configuration page. Non-blank parameters
     * with the user property prefix go into the properties, and profile[i].action values clone or
     * remove profile i; any parameter at all saves the properties and calls PDFSigner.raz.
     */
    private void getConfigurationView(HttpServletRequest request, HttpServletResponse response, boolean configProfile) throws IOException
    {
    	 
		String userLogin = request.getParameter("userLogin");
		
		 Map<String, String[]> params = request.getParameterMap();
		 for(String pk:params.keySet())
		 {
			String pv=request.getParameter(pk);
			 logger.info("getConfigurationView param "+pk+"="+request.getParameter(pk));
			 // Blank values are skipped so an empty form field does not overwrite a stored value.
			 if(pk.startsWith("karaz.docsigner.user[") && pv!=null && !pv.trim().isEmpty())
			 {
				
				 PropertiesLoader.getProperties().put(pk, request.getParameter(pk));
			 }
		 }
		 // Actions are read for indexes 1 to MAX_PROFILE - 1 only.
		 for(int ii=1;ii<PropertiesLoader.MAX_PROFILE; ii++)
		 {
			String action = request.getParameter("profile["+ii+"].action");
			if(action==null)
				continue;
			if("clone".equals(action)) 
				PropertiesLoader.cloneProfile(ii, userLogin);
			else if("remove".equals(action))  
				PropertiesLoader.removeProfile(ii, userLogin);
		 }
		 
		 // Even a request carrying only userLogin counts as non-empty, so properties are saved on
		 // each call with parameters.
		 if(!params.isEmpty())
		 {
			 PropertiesLoader.saveProperties();
			 PDFSigner.raz();
		 }
		 
		 List<ConfigProfile> profiles = PropertiesLoader.getAllProfiles(userLogin);
 
		 String fileId = request.getParameter("fileId");
 
		 String fileAlias = request.getParameter("fileAlias");
 
		 String securityToken = request.getParameter("securityToken");
 
		 String origin = request.getParameter("origin");
		 
		 // With a loader for these document keys, the full view lists the document's fields as
		 // options; otherwise /configureProfile gets the profile-only view and /configureSignature
		 // gets an error page.
		 DocumentLoader loader = DocumentLoader.getLoader(userLogin, origin, fileId, securityToken, fileAlias);
		 if(loader!=null)
		 {
			 ConfigurationViewTemplate template = new ConfigurationViewTemplate(profiles,userLogin,origin, fileId, fileAlias,securityToken,loader.getDocFieldAsOption());
			 String html = template.merge();
			 response.setHeader("Content-Type", "text/html;charset=UTF-8"); 
             response.setContentType("text/html;charset=UTF-8"); 
             response.setStatus(200); 
		     response.getWriter().println(html);
		 }
		 else if(configProfile)
		 {
			logger.info("configProfile="+configProfile);
			 ConfigurationViewTemplate template = new ConfigurationViewTemplate(profiles,userLogin,origin, null, null,null,null);
			 String html = template.mergeProfile();
			 response.setHeader("Content-Type", "text/html;charset=UTF-8"); 
             response.setContentType("text/html;charset=UTF-8"); 
             response.setStatus(200); 
		     response.getWriter().println(html);
		 }
		 else 
		 {
			 logger.info("loader is null for "+userLogin+" "+origin+" "+fileId+" "+fileAlias);
			 response.setHeader("Content-Type", "text/html;charset=UTF-8"); 
             response.setContentType("text/html;charset=UTF-8"); 
             response.setStatus(200); 
			 response.getWriter().println("<div>Erreur de Configuration: Essayer de recharger de la page...</div>");
		 }
    }
    
    /**
     * The portal of karaz.docsigner.nr.service (scheme, host and port), or this server on localhost.
     */
    static boolean isTrustedOrigin(String url)
    {
    	try {
    		URL u=new URL(url);
    		URL portal=new URL(PropertiesLoader.getRemoteServer());
    		boolean local=("localhost".equals(u.getHost()) || "127.0.0.1".equals(u.getHost())) && (u.getPort()==53987 || u.getPort()==53989);
    		// The portal check compares protocol and authority as text, ignoring case, so an
    		// origin writing out a default port differs from one that omits it.
    		return local || (u.getProtocol().equals(portal.getProtocol()) && u.getAuthority().equalsIgnoreCase(portal.getAuthority()));
    	} catch (MalformedURLException e) {
    		// A malformed origin or a malformed configured portal address gives false; since the
    		// portal URL is parsed first, a bad configuration rejects local origins too.
    		return false;
    	}
    }
    
    /**
     * Uses ";" as the entry separator.
     */
    static String toJson(String in)
    {
       return toJson(";", in);
    }
    /**
     * Turns "k=v" entries into a flat JSON object. The separator goes through String.split as a
     * regular expression, so ";" and ";;" match literally. Entries without '=' or starting with
     * '=' are dropped; a value is split at its first '=', so "state=signed;id=a=b" gives {"state"
     * : "signed", "id" : "a=b"}. A value holding the separator is cut there.
     */
    static String toJson(String cs,String in)
    {
       
       String [] strs=	in.split(cs);
       String s="{";
       String sep="";
       for(String str:strs)
       {
    	   int ioe=str.indexOf("=");
    	   if(ioe>0)
    	   {
    		   String k=str.substring(0,ioe);
    		   // Backslashes are escaped before quotes; in the other order the backslashes added
    		   // for quotes would be doubled. Array values are written raw with only newlines
    		   // escaped, so they must already be valid JSON.
    		   String v=str.substring(ioe+1);
    		   // values starting with '[' are written as JSON arrays
    		   if(v.startsWith("["))
    			   s+=sep+"\""+k+"\" : "+v.replace("\n","\\n")+" ";
    		   else
    		      s+=sep+"\""+k+"\" : \""+v.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n")+"\"";
    		   sep=", ";
    	   }
       }
       s+="}";
       return s;
    	
    }
    
    /**
     * Streams a file from the WorkDir folder next to the config directory. Content type follows
     * the extension for pdf, png, jpg and jpeg; other files keep the JSON type set by handle.
     */
    private void loadDocument(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
    	String filePath = request.getParameter("filePath");
     
    	logger.info("loadDocument filePath="+filePath);
    	if( filePath==null)
    	{
    		response.getWriter().println(LocalSignServer.toJson("state=error;error=filePath is empty"));
    		return;
    	}
    	File file =	new File(filePath);
    	// only the documents of the work folder are served
    	if(!DocumentSignerService.isInside(new File(PropertiesLoader.getConfigDir().getParentFile(), "WorkDir"), file))
    	{
    		response.getWriter().println(LocalSignServer.toJson("state=error;error=document hors du dossier de travail"));
    		return;
    	}
    	
    	// The file is opened only after the folder check; a missing file makes this constructor
    	// throw FileNotFoundException out of handle.
    	FileInputStream fileIn=new FileInputStream(file);
    	
    	String fileName = file.getName();
    	if(fileName.endsWith(".pdf"))
    	{
    		response.setContentType("application/pdf");
    		response.setHeader("Content-Disposition", "filename="+fileName);
    	}
    	else if(fileName.endsWith(".png"))
    	{
    		response.setContentType("image/png");
    		response.setHeader("Content-Disposition", "filename="+fileName);
    	}
    	else  	if(fileName.endsWith(".jpg") || fileName.endsWith(".jpeg"))
    	{
    		response.setContentType("image/jpg");
    		response.setHeader("Content-Disposition", "filename="+fileName);
    	}
    	
    	 
		 
		// Copies 4096 bytes at a time, flushing each chunk, until read returns -1.
		int BufferSpoolingSize = 4096;
    			ServletOutputStream out = response.getOutputStream();

    			// Copy errors are only logged; the finally block closes the input file either way.
    			try {
    				byte[] outputByte = new byte[BufferSpoolingSize];

    				int i = 0;
    				int loaded=0;
    				while ((i = fileIn.read(outputByte, 0, BufferSpoolingSize)) != -1) {
    					out.write(outputByte, 0, i);
    					out.flush();
    					loaded+=i;
    				}
    				out.flush();
    				out.close();
    				logger.info("loaded "+loaded+" bytes");
    				  
    			} catch (Exception e) {
    				logger.error("ERROR", e);
    			}
    			finally {
    				try {
						fileIn.close();
					} catch (IOException e) {
						logger.error("ERROR", e);
					}
    			}

    }
    /**
     * Checks fileId and fileAlias, then gets or creates the loader for the document, loads it and
     * replies with its state and its local path with forward slashes. Its two error replies are
     * written directly and do not go through toJson.
     */
    private void preLoad(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
    	String userLogin = request.getParameter("userLogin");
    	      
    	String origin = request.getParameter("origin");
   		 String fileId = request.getParameter("fileId");
    	
    	 if(fileId==null || fileId.trim().isEmpty())
    	 {
    		 response.getWriter().println("{error:'fileId is empty'}");
    			return;
    	 }
    	 String securityToken = request.getParameter("securityToken");
    	
    	 String fileAlias = request.getParameter("fileAlias");
    	
    	 if(fileAlias==null || fileAlias.trim().isEmpty())
    	 {
    		 response.getWriter().println("{error:'fileAlias is empty'}");
     		 return;
    	 }
 		 String signatureField = request.getParameter("signatureField");
 		 String doid = request.getParameter("doid"); 
 		 String cat = request.getParameter("cat"); 
    	 
    	 
    	 
		// This form also takes signatureField, doid and cat; signeFile later reads doid and cat
		// from the same loader for its upload.
		DocumentLoader documentLoader = DocumentLoader.getLoader(userLogin, origin, fileId, securityToken, fileAlias,signatureField,doid, cat);
		
		// load runs before the state is read, so the reply shows the state after loading.
		documentLoader.load(true);
		logger.info("documentLoader="+documentLoader);
		String ret=toJson("state="+documentLoader.getState()+";filePath="+documentLoader.srcFile.getAbsolutePath().replace("\\", "/"));
		 
	    logger.info("ret of preload="+ret);
	     
	    response.getWriter().println(ret);
    }
    /**
     * Replies with the configured signer login; any reply shows the server is running.
     */
    private void isOn(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.getWriter().println("{\"userLogin\" : \""+PropertiesLoader.getSignerLogin()+"\"}");
	}



}
