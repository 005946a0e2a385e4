/*
 * Checks a server profile directory for whether Java 2 security is enforced and whether any policy
 * file grants AllPermission, putting the findings into one shared report table that is sent to the
 * output view. doCheck resets state, reads the version and the global security flag from the util,
 * and picks a documentation link. checkInConfig then walks the profile's config, installedApps and
 * properties subdirectories. The enforce flag read from security.xml is stored in status and
 * Java2Enabled, and the policy scans read those fields later, so config must be handled first.
 * Every step returns a severity code, and each caller keeps the larger one.
 */
package com.ibm.wsst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

 public class Java2Checker implements ConfigChecker { 

    String pathName = null;
    String profileName = null;
    String wasVersion = null;
    /**
     * Holds the raw enforceJava2Security attribute text from the last Security element read;
     * getStatus returns it, and doCheck resets it to "false".
     */
    String status = "false";
    /**
     * Copied from the util in doCheck; only the exact string "false" stops the scan in
     * checkInConfig.
     */
    String globalEnabled = "false";
    /**
     * Once any security.xml says "true" this stays true for the rest of the run, even if a later
     * file says otherwise; only doCheck clears it.
     */
    boolean Java2Enabled = false;
    View outputView;
    /**
     * Static, so it is shared by every instance; each doCheck replaces it. Later writes overwrite
     * earlier keys before each writeOutput call.
     */
    private static Hashtable report;
	
/**
 * Returns the highest code produced by the scan, never lower than INFO; the path is kept raw in
 * profileName and absolute in pathName.
 */
public int doCheck(View outputView, String path, ConfigCheckerUtil util){
			this.outputView=outputView;
			int rc = INFO;
			report = new Hashtable();
			Java2Enabled = false;
			status = "false";
			wasVersion = util.getWasVersion();
			String infoLocation = util.getInfoLocation();
				report.put("configItem","Java2 Security");		
				report.put("High Priority","None");
				globalEnabled = util.getGlobalEnabled();
			    // The os.name property chooses one of three link sets. A version that starts with
			    // none of 5.0, 5.1 or 6.0 leaves the "info" key unset.
			    if (System.getProperty("os.name").equals("z/OS")) {
			    	if(wasVersion.startsWith("5.0")){
	   					report.put("info", infoLocation + "/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_enablejava2sec.html");
	                }else if(wasVersion.startsWith("5.1")){
	   					report.put("info", infoLocation + "/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_enablejava2sec.html");
	                }else if(wasVersion.startsWith("6.0")){
	   					report.put("info", infoLocation + "/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_enablejava2sec.html");
	                }
			     } else if (System.getProperty("os.name").equals("OS/400")) {
			    	if(wasVersion.startsWith("5.0")){
	   					report.put("info", "http://publib.boulder.ibm.com/was400/50/ic2924/info/rzaiz/50/sec/seccj2.htm");
	                }else if(wasVersion.startsWith("5.1")){
	   					report.put("info", "http://publib.boulder.ibm.com/was400/51/english/index.htm?info/rzaiz/51/sec/seccj2.htm");
	                }else if(wasVersion.startsWith("6.0")){
	   					report.put("info", infoLocation + "/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/tsec_enablejava2sec.html");
	                }
				} else {
			    	if(wasVersion.startsWith("5.0")){
	   					report.put("info", infoLocation + "/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_enablejava2sec.html");
	                }else if(wasVersion.startsWith("5.1")){
	   					report.put("info", infoLocation + "/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_enablejava2sec.html");
	                }else if(wasVersion.startsWith("6.0")){
	   					report.put("info", infoLocation + "/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_enablejava2sec.html");
	                }
				}
				
       profileName = path;
			 File pathFile = new File(path);
       pathName = pathFile.getAbsolutePath();
		   int prc = checkInConfig(pathFile);
		   if (prc>rc) rc=prc;
       return rc;
}	 
	 
	 private int findSecEnabledInXMLDoc( Document XMLDoc )
   {
   	 int rc = INFO;
        NodeList nodeList = XMLDoc.getElementsByTagName( "security:Security" );
        

        if (nodeList.getLength() == 0 ){
            System.out.println("error: no security field in security.xml file");
            report.put("errorMsg","error: no security field in security.xml file");
        } else{
            // Each element overwrites status, so with several Security elements the last one
            // decides. An element lacking the attribute makes getNamedItem return null, and the
            // resulting exception surfaces in configCheckInFile as WARNING.
            for(int i=0;i<nodeList.getLength();i++){
                        status = nodeList.item(i).getAttributes().getNamedItem("enforceJava2Security").getNodeValue();
            }
        }

        // If no element was found, status keeps its earlier value, which doCheck sets to "false".
        if(status.equals("true")){
            // status must equal exactly "true"; any other text, such as "TRUE", takes the disabled
            // branch.
            System.out.println("\nJava2 Security is enabled");
            report.put("status","Extended");
            report.put("risk","Java2 Security is enabled. <br> Java 2 security provides a policy-based, fine-grain access control "+
                "mechanism that increases overall system integrity by checking for permissions of installed applications before "+
                "allowing them access to certain protected system resources such as file I/O, sockets, and properties. ");
						report.put("action","No action required");
						Java2Enabled = true;
        } else {
        	  System.out.println("\nJava2 Security is disabled");
            report.put("status","Extended");
            report.put("risk","Java2 Security is disabled. Java 2 security provides a policy-based, fine-grain access control mechanism "+
                 "that increases overall system integrity by checking for permissions of installed applications before allowing them "+
                 "access to certain protected system resources such as file I/O, sockets, and properties.");
            report.put("action","Create an appropriate Java2 Security Policy file for each of the installed applications and enable Java2 Security. "+
            "If the applications being deployed are trusted, enabling Java 2 security might not be necessary");
        }

        // The report is sent as it stands, including any info and errorMsg keys set earlier in
        // this run.
        if (outputView!=null)
			      outputView.writeOutput(report);
        
        // rc is never raised here, so every path returns INFO.
        return rc;
    }
      
	 public static void main(String[] args){
			
	 }

	 public String checkName(){
	 		 return "Java2 Security";
	 }
	 
	 public String category(){
	 		 return "Java2 Security";
	 }
	
		public String getPriority(){
    		return "Low";
		}
		
	  public int getOrderNumber(){
	     return 13;
	  }
		
		public String profileName(){
	  	 return pathName;
	  }	 
	  
		public String pathName(){
	  	 return pathName;
	  }	 
	  
	  public String getStatus(){
	     return status;
	  }
	

   /**
    * With global security off, only the explanatory report is written and INFO is returned,
    * without listing any subdirectory's contents.
    */
   private int checkInConfig(File configFile){
   		 int rc=INFO;
        
        File[] currentDir = configFile.listFiles();
				// For example, "false" reports the disabled case, while "true" or any other value
				// goes on to scan the directory.
				if (globalEnabled.equals("false")){
					System.out.println("\nGlobal Security is not enabled, therefore Java2 Security is not being used");
					report.put("status","Extended");
					report.put("risk","Global Security is not enabled, therefore Java2 Security is not being used. Java 2 security "+
					"provides a policy-based, fine-grain access control mechanism that increases overall system integrity by checking for permissions of "+
					"installed applications before allowing them access to certain protected system resources such as file I/O, sockets, and properties. ");
					report.put("action","Enable Global Security, create an appropriate Java2 Security policy for each of the installed applications "+
						"and enable Java2 Security. If the applications being deployed are trusted, enabling Java2 security might not be necessary ");
					if (outputView!=null)
			    	outputView.writeOutput(report);
		    } else if (currentDir != null) {
            
		        // Only the direct children named "config", "installedApps" and "properties" are
		        // examined, in name order, so config sets Java2Enabled before any policy is read. A
		        // path that is not a readable directory has none.
		        java.util.Arrays.sort(currentDir);
		        for(int i=0; i<currentDir.length; i++){
		            if (currentDir[i].isDirectory()){
		                if(currentDir[i].getName().equals("config")){
						    String currPathName = currentDir[i].getAbsolutePath();
						    int prc = checkSecurityConfig(currPathName);
						    if (prc>rc) rc=prc;
		                }else if (currentDir[i].getName().equals("installedApps")){
						    int prc = checkApp(currentDir[i]);
						    if (prc>rc) rc=prc;
		                }else if (currentDir[i].getName().equals("properties")){
						    int prc = checkPropertiesPolicy(currentDir[i]);
						    if (prc>rc) rc=prc;
		                }
		            }
		        }
		    }
		    return rc;
   }
   
   /**
    * Requires a cells directory under the config path; if it is missing, the error is recorded and
    * ERROR is returned without looking further.
    */
   private int checkSecurityConfig(String path){
        int rc = INFO;
        File cells = new File( path + "/cells");
        if (!cells.isDirectory()) {
            System.out.println("unable to find directory " + path + "/cells, unable to continue security check");
            report.put("errorMsg","unable to find directory " + path + "/cells, unable to continue security check");
            return ERROR;
        } 
        
        return configCheck(cells);
   }

   /**
    * Recurses through the whole cells tree and parses every file named security.xml at any depth.
    * Because each parse overwrites status, the file visited last sets getStatus.
    */
   private int configCheck(File cells) {
        int rc = INFO;
        
        File[] currentDir = cells.listFiles();
        
        // listFiles returns null for an unreadable directory, and the loop condition then skips
        // it.
        for(int i=0; currentDir != null && i<currentDir.length; i++){
            if (currentDir[i].isFile()){
                if (currentDir[i].getName().equals("security.xml")){
                    //this is what we were looking for... read it, find if java 2 is enabled
                    int prc = configCheckInFile(currentDir[i]);
                    if (prc>rc) rc=prc;
                }               
            } else if (currentDir[i].isDirectory()) {
                int prc = configCheck(currentDir[i]);
                if (prc>rc) rc=prc;
            }
        }

        return rc;
   }

  /**
   * Any parse or I/O failure, including a missing enforce attribute, is reported and turns into
   * WARNING instead of propagating.
   */
  private int configCheckInFile(File targetFile) {
            int rc = INFO;
            try{
            		
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // keep the parser from resolving external entities and DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(targetFile);
                int prc = findSecEnabledInXMLDoc(doc);
                if (prc>rc) rc = prc;
            }catch (Exception e){
             System.out.println("Exception in attempting to parse XML file " + targetFile.getName() + " to find if java2 security is enabled");
             report.put("errorMsg","Exception in attempting to parse XML file " + targetFile.getName() 
								+ " to find if java2 security is enabled");
                // Raises the code to at least WARNING without lowering it.
                if (rc<WARNING) rc=WARNING;
            }
            return rc;
    }  

    /**
     * Looks exactly two levels down: installedApps, then each child directory, then entries whose
     * names end with "ear", such as "app.ear". Files directly under installedApps are ignored.
     */
    private int checkApp(File currentDir){
        int rc = INFO;
        
        File[] checkAppDir = currentDir.listFiles();
        
        for(int i=0; checkAppDir != null && i<checkAppDir.length; i++){
            if (checkAppDir[i].isDirectory()){
                File[] appDir = checkAppDir[i].listFiles();
                for(int k=0; appDir != null && k<appDir.length; k++){
                    // The match is on the name alone, so a plain file ending in "ear" also reaches
                    // checkJava2Enabled and fails its META-INF check with ERROR.
                    if (appDir[k].getName().endsWith("ear")){
                        int prc = checkJava2Enabled(appDir[k]);
                        if (prc>rc) rc=prc;
                    }
                }
            }
        }
        return rc;
    }
    
    /**
     * Expects an expanded application directory with a META-INF subdirectory and scans every file
     * there whose name ends with "policy". The application directory's own name is passed along as
     * the label used in reports.
     */
    private int checkJava2Enabled(File appName){
        int rc = INFO;
        String javaPermissFilePath = appName.getAbsolutePath();
        File findMETA = new File(javaPermissFilePath+"/META-INF");
        // A missing META-INF stops only this application with ERROR; checkApp continues with the
        // others and keeps the highest code.
        if (!findMETA.isDirectory()) {
            System.out.println("unable to find directory " + appName.getName() + "/META-INF, unable to continue java2 checks");
            report.put("errorMsg","unable to find directory " + appName.getName() + "/META-INF, unable to continue java2 checks");
            return ERROR;
        }
            
        String appsNamePlain = appName.getName();
        File[] checkMETA = findMETA.listFiles();
        for(int n=0; checkMETA != null && n<checkMETA.length; n++){
            if (checkMETA[n].isFile()){
                if (checkMETA[n].getName().endsWith("policy")){
                	  //this is what we're looking for, check it for java2 permissions
                    int prc = checkJava2InFile(checkMETA[n], appsNamePlain);
                    if (prc>rc) rc=prc;
                }
            }
        }
        return rc;
   }   
   
   
   /**
    * This reads policy files directly inside the given directory, and the directory's own name is
    * used as the application name.
    */
   private int checkPropertiesPolicy(File currentDir){
   		int rc = INFO;
   		//check app dir
   		File[] propertiesFiles = currentDir.listFiles();
   		// For example, the standard properties directory is labelled "properties" in any
   		// AllPermission report.
   		String appsNamePlain = currentDir.getName();
      for(int i=0; propertiesFiles != null && i<propertiesFiles.length; i++){
            if (propertiesFiles[i].isFile()){
                if (propertiesFiles[i].getName().endsWith("policy")){
                	  //this is what we're looking for, check it for java2 permissions
                	  int prc = checkJava2InFile(propertiesFiles[i], appsNamePlain);
                	  if (prc>rc) rc=prc;
                }
            }
      }
      return rc;
   }
   
   /**
    * Scans the file line by line, splitting on spaces only. A grant line sets codeBase, which
    * carries over to the following lines until the next grant. For the lines grant codeBase
    * "file:x" { and permission java.security.AllPermission; codeBase becomes "file:x" with its
    * quotes, and the permission token matches by prefix despite the trailing semicolon.
    */
   private int checkJava2InFile(File policyName, String appsName){
        int rc = INFO;
        String codeBase = null;
        
        try {
        	  String s = null;
            FileReader fr = new FileReader(policyName);
            BufferedReader br = new BufferedReader(fr);
            while((s = br.readLine()) !=null){
                // Only lines that begin with "//" in the first column are skipped; indented
                // comments are still tokenized.
                if (s.startsWith("//"))
                    continue;
                    
                //discover java2 permissions granted
                StringTokenizer st = new StringTokenizer(s, " ",false);
                String token = null;
                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    if (token != null && token.length()>0 && token.equals("grant")){
                        // If grant is the last token on its line, nextToken throws. The catch
                        // below then records WARNING and stops reading the rest of this file.
                        token = st.nextToken();
                        if (token != null && token.equals("{")){
                            // A bare "grant {" covers all code, so the report labels its codeBase
                            // as "all".
                            codeBase = "all";
                        }else if (token != null && token.equals("codeBase")){
                            codeBase = st.nextToken();
                            
                        }
                    }else if (token != null && token.length()>0 && token.equals("permission")){
                    	token = st.nextToken();
                    	// An AllPermission grant is reported only when security.xml enabled Java 2
                    	// security earlier in the run, and only after some grant has set codeBase.
                    	if (codeBase != null && token != null &&token.startsWith("java.security.AllPermission") && Java2Enabled){
													System.out.println("\n In application "+ appsName +", the permission \"All Permissions\" is granted to codeBase " + codeBase);
													report.put("status","Extended");
													report.put("risk","In application "+ appsName +", the permission \"All Permissions\" is granted to codeBase, " + codeBase 
														+ "This disables the access control mechanism provided by Java 2 Security for this application.");
													report.put("action","The permission \"All Permissions\" is granted to WebSphere Application Server system applications such "+
													"as adminconsole.ear and filetransfer.ear. No action is necessary if application "+
													appsName +" is provided with WebSphere Application Server. <br><br> If application "+
													appsName +" is not a WebSphere Application Server system application, "+
													"investigate if \"All Permissions\" is required, or whether a more restrictive set of permissions should be granted.");
													// Each match sends the report again with the same
													// keys overwritten, so one file can produce several
													// outputs.
													if (outputView!=null)
			    											outputView.writeOutput(report);
                    			} 
                    }
                }
            }
        }catch (Exception e){
            System.out.println("\n Exception in attempting to parse file " + policyName.getName() + " to find java2 permissions "+e.getMessage());
            report.put("errorMsg","Exception in attempting to parse file " + policyName.getName() 
														+ " to find java2 permissions");
	          // A read failure yields at least WARNING, but reports already sent for earlier
	          // matches in this file stay sent.
	          if (rc<WARNING) rc=WARNING;
        }
        return rc;
   }
}
