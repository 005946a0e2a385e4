package com.ibm.wsst;

import com.ibm.ISecurityUtilityImpl.InvalidPasswordDecodingException;
import com.ibm.ISecurityUtilityImpl.PasswordUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**CertChecker extracts certificates from the required places and performs checks for potential security 
   risks.
   Specifically, the checks include
   1. a warning message for certificates which have expired
   2. warning message for certificates which expire within 90 days
   3. a warning message for default certificates

   Certificates are obtained from the key stores referenced in the SSL configuration and from 
   the key store referenced in the sas.client.props file
	*/
	  
public class CertChecker implements ConfigChecker 
{
	String pathName=null;
    View outputView;
    String profileName;
    String wasVersion=null;
    Vector dummyCerts = new Vector();
    int dummyCertsCounter=0;
    private static Hashtable report;
    ConfigCheckerUtil ccu;
    String baseDir = null;  
    String status= "false";
	
    /* Class constructor*/
    public CertChecker() {}
	
    public int doCheck(View outputView,String profileName, ConfigCheckerUtil ccu)
    {
    	int returncode=INFO;
    	this.outputView=outputView;
    	// report is static and recreated per run, so every instance writes into the newest table.
    	report = new Hashtable();
    	wasVersion=ccu.getWasVersion();
      String infoLocation = ccu.getInfoLocation();
      report.put("configItem", "Certificate Checker");
      report.put("High Priority", "High Priority");  
      if(wasVersion.startsWith("5.0")) {
      	report.put("info", infoLocation + "/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_sscacert.html");
      }      
      else if(wasVersion.startsWith("5.1")) {
      	report.put("info", infoLocation + "/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_sscacert.html");
      }
      else if(wasVersion.startsWith("6.0")) {
      	report.put("info", infoLocation + "/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_sscacert.html");
      }
      this.profileName=profileName;
      
      /*Obtain the Default certificates provided as part of WebSphere Application Server
         so that a check can be made when obtaining certficates from the runtime configuration
         to ensure that default certiifcates are not in use */
      if(wasVersion.startsWith("6")){
      	Vector profilePath = ccu.getProfileTemplatePaths();
      	for(int k =0;k < profilePath.size(); k++){
      		// getDummyKeys only ever returns 1, so these error branches are not reached; a missing
      		// template folder throws from listFiles instead.
      		if(getDummyKeys((String) profilePath.get(k)) > ERROR) {
      			System.out.println("Unable to get Dummy keys in the WebSphere Application Server configuration");
      			report.put("errorMsg", "Unable to get Dummy keys in the WebSphere Application Server configuration");
    	  		return ERROR;
      		}
      	}
      }else if(wasVersion.startsWith("5")){
      	if(getDummyKeys(ccu.getWasHome()) > ERROR) {
      		System.out.println("Unable to get Dummy keys in the WebSphere Application Server configuration");	
      		report.put("errorMsg", "Unable to get Dummy keys in the WebSphere Application Server configuration");
    	  	return ERROR;
      	}
      }
      
	  // A path that is not a directory makes listFiles return null, and the check loops read nothing.
	  File profile = new File(profileName);
      pathName=profile.getAbsolutePath();

      /* Obtain the certificates from the SSL configs in the runtime configuration */
      int rc=checkInConfig(profile);
  	  // The highest code wins, so an error from one source is not hidden by success in the other.
  	  if(rc>returncode) returncode=rc;
  	  
  	  /* Obtain the certificates from sas.client.props files*/
  	  rc=checkInProperties(profile);
  	  if(rc>returncode) returncode=rc;
      
      // The report is written once more at the end only when something went wrong.
      if(returncode>INFO)
      	this.outputView.writeOutput(report);
      return returncode; 
    }
                
                
                
    /*
     * Given an org.w3c.dom.Document, obtain SSL Repertoire information
     */
     
     private static NodeList getSSLConfigs(Document configDoc) {
      NodeList repertoires = configDoc.getElementsByTagName("repertoire");
      
     return repertoires;
 	}
    
    /*
     * Given an org.w3c.dom.Node obtain ssl keyFilename
     */
     
     private static String getKeyFile(Node repertoireNode) {
      
      NodeList settings = ((Element)repertoireNode).getElementsByTagName("setting");
      // Only the first setting element is read; a repertoire with none has a null item and throws.
      Node setting = settings.item(0);
      NamedNodeMap settingAttributes = setting.getAttributes();
        
      Node keyFile = settingAttributes.getNamedItem("keyFileName");
      
      if (keyFile!=null )
      	return keyFile.getNodeValue();
     
      return null;
 	}
 	
 	 /*
     * Given an org.w3c.dom.Node obtain ssl keyFileFormat
     */
     
     private static String getKeyStoreType(Node repertoireNode) {
     
      NodeList settings = ((Element)repertoireNode).getElementsByTagName("setting");
      Node setting = settings.item(0);
      NamedNodeMap settingAttributes = setting.getAttributes();
        
      Node keyFile = settingAttributes.getNamedItem("keyFileFormat");
      
      if (keyFile!=null )
      	return keyFile.getNodeValue();
     
      return null;
 	}
 	
 	 /*
     * Given an org.w3c.dom.Node obtain the key store provider
     */
     
     private static String getKeyStoreProvider(Node repertoireNode) {
     
      /*DEVTODO Handle providers other than IBMJCE */
      return "IBMJCE";
 	}
 	
 	/*
     * Given an org.w3c.dom.Node obtain ssl keyFilePassword 	
 	 */
 	
 	 private static String getKeyFilePassword(Node repertoireNode) {
 	 	
 	 	NodeList settings = ((Element)repertoireNode).getElementsByTagName("setting");
        Node setting = settings.item(0);
        
        NamedNodeMap settingAttributes = setting.getAttributes();
        
        Node keyFile = settingAttributes.getNamedItem("keyFilePassword");
      	
 	 	// A repertoire without keyFilePassword has a null node here and throws, which the caller
 	 	// reports as error 3.
 	 	String password = keyFile.getNodeValue();
      	
      	return getDecodedPassword(password);
 	  }
 	  
 	  
 	   /*
 	    * Decodes an encoded password
 	    */
 	  private static String getDecodedPassword( String password)
 	  {
     	// Null and empty passwords are passed back unchanged without decoding.
     	if (password!=null && password.length()>0)
      	{	
        	try {
         		password = PasswordUtil.decode(password);
        	}
        	catch (InvalidPasswordDecodingException invalid) {
         	// the password is used as given
        	}
        	catch(Exception ex) {
         		System.err.println("Exception decoding key file password.");
         		report.put("errorMsg", "Exception decoding key file password.");
         		password = null;
        	}
      	}
      	return password;
 	  	
 	  }
 	  
 	  
    /**Given an SSL repertoire node, different warnings are displayed for the certificates
   in its key file:

   (1) a warning message for certificate which has expired
   (2) warning message for certificate which expires in the next 90 days */

  public int provideDummyCertWarnings(Node node,int numDays) throws GeneralSecurityException, Exception

  {
  	int returncode=INFO;
    
    NamedNodeMap attrs = node.getAttributes();
    
    Node alias = attrs.getNamedItem("alias");
    String aliasName = alias.getNodeValue();    

    /*Obtain the Key File(Keystore) name, key store type and Password for the given aliasname */

    String keyfileName = null;
    keyfileName = getKeyFile(node);
    
    String keyfilePassword = null;
    
    String keyFileFormat = getKeyStoreType(node);
    String keyStoreProvider = getKeyStoreProvider(node);
    
    // Each missing value makes the whole repertoire unchecked and returns 3 at once.
    if((keyFileFormat == null) || (keyStoreProvider==null) || (keyfileName==null)) {
    	System.out.println( "\nCertificate  for SSLConfig: " + aliasName + " cannot be checked, keyFileName or keyFileFormat not set"); 
    	report.put("errorMsg", "Certificate  for SSLConfig: " + aliasName + " cannot be checked, keyFileName or keyFileFormat not set"); 	
    	returncode = ERROR;
    	return returncode;
    }
    
    /* Check for the key file format and act accordingly. 
    Currently this tool is designed to check only JKS keyfiles. Display error
    message for all other formats */  
    if(keyFileFormat.equals("JKS")) {
    	boolean opened = true;

    	/* Check whether keylocation is defined in relation to USER_INSTALL_ROOT
    	and use the baseDir information obtained earlier to guide 
    	the file location to appropriate file.
    	  */
     
    	if (keyfileName.indexOf("${USER_INSTALL_ROOT}") >= 0 ) 
    		keyfileName =  baseDir + keyfileName.substring(("${USER_INSTALL_ROOT}").length(),keyfileName.length());
     
    	/* Check whether the file exists. If it does not, OPENED==false
         and we do not attempt to read the certificate */
    	FileInputStream kfile = null;  
    	try {
        	kfile = new FileInputStream(keyfileName);
    	}catch(Exception e){
        	System.out.println( "\nCertificate  for SSLConfig: " + aliasName + " cannot be checked, unable to open SSL Key file " + keyfileName); 
        	report.put("errorMsg", "Certificate  for SSLConfig: " + aliasName + " cannot be checked, unable to open SSL Key file " + keyfileName); 
        	returncode = ERROR;
         	opened = false;
      	}

      	if(opened){
         	keyfilePassword = getKeyFilePassword(node);
        	// A null password means decoding failed; the key store is then not loaded.
        	if(keyfilePassword == null)
         		returncode = ERROR;
        	
      	}
    
      	// If the open failed, keyfilePassword is still null, so the load is skipped.
      	if((keyfileName!=null) && (keyfilePassword!=null)) {
        	try {
          	// Obtain the keystore object for the given keystore type  
          		java.security.KeyStore keystore =java.security.KeyStore.getInstance(keyFileFormat,keyStoreProvider);
        
          		char[] passwordChars = keyfilePassword.toCharArray();
          
          	// Load the keystore for the given password
          		keystore.load(new FileInputStream(keyfileName),passwordChars);
          
          	// Obtain an iteration of aliases in the keyfile  
          		Enumeration enum_aliases = keystore.aliases();
          	
          		if(enum_aliases != null) {
          			while (enum_aliases.hasMoreElements()) {
              
                		String alias_in_keystore = (String) enum_aliases.nextElement();
              
              			/* Obtain the certificate chain for each alias in the keyfile and check the chain
                  		for expired certificates  */
              
                		if(alias_in_keystore != null) {
                  			Certificate[] chain = keystore.getCertificateChain(alias_in_keystore);
            
                  			if(chain != null) {	
                          		for(int iCert=0; iCert < chain.length;iCert++){   	
                          			X509Certificate cert = (X509Certificate)chain[iCert];	
                          			
                          		// Obtain the certificate from the chain and provide warnings 
                          		// as appropriate
                          			printIfDummy(aliasName,90,keyfileName,alias_in_keystore,cert); 
                          		}
                    		}
                  		}
                	}
            	}   
           
         	}
            catch(Exception e) {
         		// Any load or cast failure, including a wrong password or a non-X509 certificate,
         		// marks the repertoire 3.
         		returncode=ERROR;
                e.printStackTrace(); 	    
        	} 
      }
    }
    else { 
    	System.out.println("\nCertificate  for SSLConfig: " + aliasName + " cannot be checked, unsupported keystore format " + keyFileFormat); 
    	report.put("errorMsg", "Certificate  for SSLConfig: " + aliasName + " cannot be checked, unsupported keystore format " + keyFileFormat);
      	returncode = ERROR; 	
    }
 	return returncode;		 
 }
	 
  
  /* Given an X509 certificate check for dummy certs and its expiration status and display
     		error message.
  */	
  public void printIfDummy(String aliasName, int numDays, String keyfileName, String alias_in_keystore, X509Certificate cert)
  {
    Date date=cert.getNotAfter();
    
    boolean isDummyCert;
    boolean noExpiry;
    boolean displayStatus;
    
    isDummyCert = false;
    noExpiry = false;
    displayStatus = false; 
    
    // Widened to long before multiplying: 90 days is 90*24*60*60*1000 = 7,776,000,000 ms, too
    // large for an int.
    long interval = numDays;
    interval = interval*24*60*60*1000;
   
   /* The certificates collected by getDummyKeys are the default certificates
   provided by WebSphere Application Server.
   */
 
   if(dummyCerts.contains(cert)) isDummyCert = true;
        
   try {
        
        if(isDummyCert){
        	System.out.println( "\nCertificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " is a default certificate from IBM and should not be used." );
        	report.put("status" , "Improvements Possible" );
        	report.put("action" , "Create a new certificate");
        	// An expired certificate also falls under the 90 day check, so the past-date test must
        	// come first.
        	if (cert!=null && date.getTime() < System.currentTimeMillis())
        	{  System.out.println("\nCertificate has expired on " + date.toString());     
        	   report.put("risk", "Certificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " is a default certificate from IBM and should not be used. The certificate has expired, it expired on " + date.toString());
        	}
        	else if (cert != null && ((date.getTime() - System.currentTimeMillis()) < interval)){  
        		System.out.println("\nCertificate will expire on " + date.toString() + " Warning: Certificate expires in less than 90 days!");
        		report.put("risk", "Certificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " is a default certificate from IBM and should not be used. The certificate will expire on " + date.toString() + " Warning: Certificate expires in less than 90 days!");
        	}
         	else{
       			System.out.println("\nCertificate will expire on " + date.toString());      
       			report.put("risk", "Certificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " is a default certificate from IBM and should not be used. The certificate will expire on " + date.toString());
        	}
      	}  
   		else{
   			if (cert!=null && date.getTime() < System.currentTimeMillis()) {
   				report.put("status", "Improvements Possible");
    			report.put("action", "Create a new certificate");
    			report.put("risk", "Certificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " has expired, it expired on " + date.toString());
    			System.out.println("\nCertificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " has expired on " + date.toString());}
   			else if (cert != null && ((date.getTime() - System.currentTimeMillis()) < interval)){   
    			System.out.println("\nCertificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " will expire on " + date.toString() + " Warning: Certificate expires in less than 90 days!");
    			report.put("status", "Improvements Possible");
    			report.put("action", "Create a new certificate");
    			report.put("risk", "Certificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " will expire on " + date.toString() + " Warning: Certificate expires in less than 90 days!");
      		}
      	 	else{
           		System.out.println("\nCertificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " will expire on " + date.toString());
           		report.put("status", "OK");
    			report.put("action", "No action required");
           		report.put("risk", "Certificate  for SSLConfig: " + aliasName + ", key file: " + keyfileName + ", alias: " + alias_in_keystore + " will expire on " + date.toString());
    
      		}      
   		}	
   } catch(Exception e) { 
   		System.out.println("Exception when checking certificates");
   		report.put("errorMsg", "Exception when checking certificates");  
   }
   // Every certificate writes the shared report, and the keys set by earlier certificates stay in
   // it.
   outputView.writeOutput(report);
  }
  
  public static void main(String[] args) {
  	
  }
    
  public String checkName()
  { 	    
    return "Certificate Checker";
  }  
    
  public String category()
  {
    return "Certificate Checker";
  }
    
  public String getPriority()
  {
    return "High";
  }
  
  public String profileName()
  {
    return profileName;
  }
  
  public int getOrderNumber()
  {
  	return 2;
  }
  
  public String getStatus()
  {
  	return status;
  }
    
 
  /*Given the Path to Websphere Application Server runtime configuration, obtain the security.xml file
    for processing */
  private int  checkInConfig(File profile) {
      int rc=INFO;
      File[] f=profile.listFiles();
      for(int j=0;f!=null && j<f.length;j++)
      {
    	  if(f[j].isDirectory() && f[j].getName().equals("config")) {
    	 	rc=checkSecurityConfig(f[j].getAbsolutePath());
    	 	// Stops at the first config folder that reports a problem; otherwise the last one's
    	 	// result is kept.
    	 	if(rc>INFO)
    	 	 break;
    	  }
      }
    
      return rc;  	
  }
  
  private int checkSecurityConfig(String configPath) {
     
     int rc=INFO;
     File ff=new File(configPath+"/cells");
     if(!ff.isDirectory()) {
     	System.out.println("unable to find directory "+configPath+"/cells, unable to continue security check");
     	report.put("errorMsg", "unable to find directory "+configPath+"/cells, unable to continue security check");
     	rc=ERROR;
     	return rc;
     }
     // The path is known to end in "/config", so dropping its last 6 characters leaves the profile
     // root that replaces ${USER_INSTALL_ROOT} in key file names; baseDir stays null until this
     // runs.
     baseDir=configPath.substring(0,configPath.length()-6);
     rc=configCheck(ff);
     return rc;
  }
  
  private int configCheck(File folder) {
    int rc=INFO;
    File[] f=folder.listFiles();
    for(int j=0;f!=null && j<f.length;j++)
    {
    	if(f[j].isFile()) {
    		if(f[j].getName().equals("security.xml")) {
    			int rc1=configCheckInFile(f[j]);
    			// The worst result over the whole cells tree is kept.
    			if(rc1>rc) rc=rc1;
    		}
    	}
    	else if(f[j].isDirectory()) {
    		int rc1=configCheck(f[j]);
    		if(rc1>rc) rc=rc1;
    	}
    
    }
    return rc;
  }
  
  private int configCheckInFile(File file) {
  	int rc=INFO;
  	try {
   		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
   		// External entities are not resolved
   		try {
   			// Turning off external entities keeps the parse from reading files or URLs named in
   			// the XML; a parser lacking the feature still parses.
   			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
   			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   		} catch (ParserConfigurationException pce) {
   			// feature not supported by this parser
   		}
   		DocumentBuilder builder = factory.newDocumentBuilder();
   		Document configDoc = builder.parse(file);
   		// Obtain the SSL Configurations 
   		int rc1=processSSLConfigs(configDoc); 
   	    if(rc1>rc) rc=rc1;
   	}
   	catch(Exception e){
     	System.out.println("Exception in attempting to parse XML file "+file.getName()+" to find Certificate Information");
     	report.put("errorMsg", "Exception in attempting to parse XML file "+file.getName()+" to find Certificate Information");
     	// A parse failure counts as a warning, not an error.
     	rc=WARNING;
    	 			
   	}	
   	return rc;	
  }
 	 
	int processSSLConfigs(Document configDoc) {

      // Obtain the appropriate ssl repertiores from the configuration 
      NodeList repertoires = getSSLConfigs(configDoc);
      int rc=INFO;
      int length = repertoires.getLength();

      //Loop through all the SSL Repertiores to process certificates 
      for(int i=0;i<length;i++){
        Node node = repertoires.item(i);
        try {
        	//Provide warnings for the certificates of this repertoire
    		int rc1=provideDummyCertWarnings(node,365);
    		if(rc1>rc) rc=rc1;
    	}
    	catch(Exception e) {
    		System.out.println("Exception occured while performing certificate checks ");
    		report.put("errorMsg", "Exception occured while performing certificate checks ");
    		rc=ERROR;
    	}
      }
    return rc;
	}
	
	/* This method obtains the 'Dummy" certificates provided by default as part of WebSphere Application 
	   Server. */
   
	private int getDummyKeys(String wasHome){
	 
   		File etcdefaults=null;
		int rc=INFO;  
		if(wasVersion.startsWith("6")){
   			etcdefaults=new File(wasHome+"/documents/etc");
   		}
   		else {
   			// OS/400 keeps the defaults in etc; other platforms in bin/wsinstance/etcdefaults.
   			if(System.getProperty("os.name").equals("OS/400"))
   				etcdefaults=new File(wasHome+"/etc");
   			else
   			 	etcdefaults=new File(wasHome+"/bin/wsinstance/etcdefaults");
   		}
   
   		File[] keyFiles = etcdefaults.listFiles();
   
   		for(int i =0; i < keyFiles.length; i++){
   			if(keyFiles[i].isFile()) {
   				// Only names ending in "jks" are read; each store opens with the fixed password,
   				// and a store that fails is skipped after a stack trace.
   				if(keyFiles[i].getAbsolutePath().endsWith("jks")) {	
        			try {
           				java.security.KeyStore keystore =java.security.KeyStore.getInstance("jks","IBMJCE");
           				char[] passwordChars = "WebAS".toCharArray();                   	
           				keystore.load(new FileInputStream(keyFiles[i].getAbsolutePath()),passwordChars);
           				Enumeration aliases = keystore.aliases();
           
         				if(aliases != null) {
          					while (aliases.hasMoreElements()) {
           						String alias_in_keystore = (String) aliases.nextElement();
           			
           						if(alias_in_keystore != null) {
             						Certificate[] chain = keystore.getCertificateChain(alias_in_keystore);
             						if(chain != null) {	
             	 						for(int m=0; m<chain.length;m++){   	
             	 							// Inserting at the counter equals appending while the
             	 							// counter tracks the vector size.
             	 							dummyCerts.add(dummyCertsCounter,(X509Certificate)chain[m]);
             	 							dummyCertsCounter++; 	
            	 						}
             						}
           						}
          					}  
            			}
        			}catch(Exception e) { e.printStackTrace();}
   				}
   			}
   		}
   		return rc;
	}
	
	/* Given the configuration path obtain the sas.client.props file for further processing 
	*/
	private int  checkInProperties(File profile) {
      int rc=INFO;
      File[] f=profile.listFiles();
      for(int j=0;f!=null && j<f.length;j++)
      {
    	  if(f[j].isDirectory() && f[j].getName().equals("properties")) {
    	 	rc=checkSasProps(f[j]);
    	 	if(rc>INFO)
    	 	 break;
    	  }
      }
      return rc;
      
  	}
  	
  	private int checkSasProps(File folder) {
     
     int rc=INFO;
     File[] f=folder.listFiles();
     for(int j=0;f!=null && j<f.length;j++)
     {
    	if(f[j].isFile()) {
    	   	if(f[j].getName().equals("sas.client.props")) {
    		  	int rc1=checkSasClientInFile(f[j]);
    	   		if(rc1>rc) rc=rc1;
    		   	// Only the first sas.client.props in the folder is read.
    		   	break;
    	  	}
    	}
     }
     return rc;
  }
  
  	private int checkSasClientInFile(File f) {
     int rc=INFO;
    
  	 String trustStorePath= new String();
  	 String trustStorePasswordEncoded= new String();
  	 String trustStorePassword= new String();
  	 String keyStorePath= new String();
  	 String keyStorePasswordEncoded= new String();
  	 String keyStorePassword= new String();
  	 String trustStoreType= new String();
  	 String keyStoreType= new String();
  	 
  	 try {
     	FileReader fr = new FileReader(f);
     	BufferedReader bfr = new BufferedReader(fr);
     	String record = new String();
     	while((record = bfr.readLine()) != null) {
     		// These two values are read but never used.
     		if(record.startsWith("com.ibm.ssl.contextProvider=")) {
     			String contextProvider = record.substring("com.ibm.ssl.contextProvider=".length());  		
     		}
     		if(record.startsWith("com.ibm.ssl.protocol=")) {
     			String protocol = record.substring("com.ibm.ssl.protocol=".length());		
     		}
     		if(record.startsWith("com.ibm.ssl.keyStoreType=")) {
     		 	keyStoreType = record.substring("com.ibm.ssl.keyStoreType=".length());  		
     		}
     		if(record.startsWith("com.ibm.ssl.keyStore=")) {
     			keyStorePath = record.substring("com.ibm.ssl.keyStore=".length());
     			
     			/*
     			Check for files of form C:\\websphere\\etc\\itms\\serverKeyStore.jks.
     			Convert them tp C:\websphere\etc\itms\serverKeyStore.jks
     			*/
     			char [] path  = keyStorePath.toCharArray();
     			int numSlash = 0;
     			//Count and remove all the back slashes
     			for(int bSlash = 0;bSlash < path.length;bSlash++){
     				if(path[bSlash] == '\\'){
     					numSlash++;
     					//When you find a back slash, shift the subsequent characters over one
     					for(int i = bSlash; i < ((path.length)-numSlash) ; i++){
     						path[i] = path[i+1];
     					}	
     				}
     			}
     			//Set the character occupying the end of the string to nothing to
     			//get rid of the character that is duplicated at the end
     			if(numSlash > 0){
     				// Shifting leaves the last live character duplicated at the tail; this blanks
     				// it, though the substring taken below already drops it.
     				path[path.length-numSlash] = '\000';
     			}
     			
     			//Turn the char array back into a string, without the shifted out tail
     			keyStorePath = new String(path, 0, path.length-numSlash);	
     		
     		}
     		if(record.startsWith("com.ibm.ssl.keyStorePassword=")) {
     			keyStorePasswordEncoded = record.substring("com.ibm.ssl.keyStorePassword=".length());
     			
     			/*
     			Remove the escaping back slashes from the password
     			*/
     			char [] password  = keyStorePasswordEncoded.toCharArray();
     			int numSlash = 0;
     			//Count and remove all the back slashes
     			for(int bSlash = 0;bSlash < password.length;bSlash++){
     				if(password[bSlash] == '\\'){
     					numSlash++;
     					//When you find a back slash, shift the subsequent characters over one
     					for(int i = bSlash; i < ((password.length)-numSlash) ; i++){
     						password[i] = password[i+1];
     					}	
     				}
     			}
     			//Set the character occupying the end of the string to nothing to
     			//get rid of the character that is duplicated at the end
     			if(numSlash > 0){
     				password[password.length-numSlash] = '\000';
     			}
     			
     			//Turn the char array back into a string, without the shifted out tail
     			keyStorePasswordEncoded = new String(password, 0, password.length-numSlash);
     		}
     		if(record.startsWith("com.ibm.ssl.trustStoreType=")) {
     			trustStoreType = record.substring("com.ibm.ssl.trustStoreType=".length());  		
     		}
     		if(record.startsWith("com.ibm.ssl.trustStore=")) {
     			trustStorePath = record.substring("com.ibm.ssl.trustStore=".length());  		
     		}
     		if(record.startsWith("com.ibm.ssl.trustStorePassword=")) {
     			trustStorePasswordEncoded = record.substring("com.ibm.ssl.trustStorePassword=".length()); 		
     		}
     	}
     
     	// An empty encoded password stays empty; a password that is not in encoded form is kept as
     	// read; any other decoding failure gives null, so the key store is skipped.
     	keyStorePassword=getDecodedPassword(keyStorePasswordEncoded);
     
     	//If information required to check certificates was successfully obtained
     	//provide warnings on certificate expirations
     	if((keyStorePath!=null) && (keyStorePassword!=null)){
     		// Only JKS is checked; a missing type is the empty string and is reported as
     		// unsupported.
     		if(keyStoreType.equals("JKS")){
     			// Obtain the keystore object for the given keystore type  
 	        	java.security.KeyStore keystore =java.security.KeyStore.getInstance(keyStoreType,"IBMJCE");

    	        char[] passwordChars = keyStorePassword.toCharArray();
        	 
        	    keystore.load(new FileInputStream(keyStorePath),passwordChars);
           	
           		// Obtain an iteration of aliases in the keyfile  
           		Enumeration enum_aliases = keystore.aliases();
           	
           		if(enum_aliases != null) {
           			while (enum_aliases.hasMoreElements()) {
               
                		String alias_in_keystore = (String) enum_aliases.nextElement();
               
                	/* Obtain the certificate chain for each alias in the keyfile and check the chain
                   		for expired certificates  */
               		
                		if(alias_in_keystore != null) {
                 			Certificate[] chain = keystore.getCertificateChain(alias_in_keystore);
             
                  	 		if(chain != null) {	
                        		for(int iCert=0; iCert < chain.length;iCert++){   	
                        			X509Certificate cert = (X509Certificate)chain[iCert];	
                         	   		// The threshold is always 90 days.
                         	   		printIfDummy("Client Authentication setting in sas.client.props file",90,keyStorePath,alias_in_keystore,cert); 
                         	   	}
                    		}	
                  		}   
               		}
           		}
    		}
     		else{
     			System.out.println("Unsupported keystore format");
     			rc=ERROR;
     		}
     	}
     }catch(Exception e) {
     	System.out.println("\n Exception in attempting to parse file "+f.getName()+" to find Certificate Information " + e.getMessage());
     	report.put("errorMsg", "Exception in attempting to parse file "+f.getName()+" to find Certificate Information");
     	rc=WARNING;
     }
     
     return rc;
	}
  
}
