/*
 * Reports whether administrative users or groups are configured for a profile by finding each
 * admin-authz.xml under the profile's config/cells tree and reading it with a DOM parser. doCheck
 * starts a new report table with the item name, priority and a help link chosen by operating
 * system and version. It then walks config, config/cells and every nested directory, parsing each
 * matching file and scanning its authorizations. Every method writes its verdict into one static
 * report table, so a later file's result replaces an earlier one's, and doCheck hands the table to
 * the View once at the end. Return codes are merged by keeping the largest value seen.
 */
package com.ibm.wsst;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdminIdChecker implements ConfigChecker{

	  View outputView;
       String pathName = null;
       String profileName = null;
       /**
        * Static, so all instances share one table; each doCheck replaces it at the start, and
        * every helper writes into whichever table is current at that moment.
        */
       private static Hashtable report;
       String wasVersion = null;
       String status = "false";
       String globalEnabled = "false";
       /**
        * Set only after a file parses, so it tells doCheck whether any admin-authz.xml was
        * actually read, not merely present on disk.
        */
       boolean fileFound = false;


	/**
	 * Runs the whole check and returns the merged code from the directory walk; the report must
	 * exist before the walk starts, because every helper writes into it.
	 */
	public int doCheck(View outputView,String profileName, ConfigCheckerUtil config)	{
		this.outputView = outputView;
		// Reset on every call so that a file read in an earlier run cannot hide a missing file in
		// this one.
		fileFound = false;
		int rc = INFO;
		report = new Hashtable();
                wasVersion = config.getWasVersion();
                String info = config.getInfoLocation();
                globalEnabled = config.getGlobalEnabled();
		report.put("configItem", "Administrative User IDs");
		report.put("High Priority", "Medium Priority");
               // The help link is chosen by an exact os.name match and a version prefix; for any
               // other version prefix, such as 7.0, no info entry is put at all.
               if(System.getProperty("os.name").equals("z/OS")){
                if (wasVersion.startsWith("5.0")){
                  report.put("info", info + "/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_tselugradro.html");
                } else if (wasVersion.startsWith("5.1")){                
                  report.put("info", info + "/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_tselugradro.html");
                }else if (wasVersion.startsWith("6.0")){
                  report.put("info", info + "/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_tselugradro.html");
                }
              } 
               else if(System.getProperty("os.name").equals("OS/400")){
                if (wasVersion.startsWith("5.0")){
                  report.put("info", "http://docs.vendor.example/was400/50/ic2924/index.htm?info/rzaiz/50/sec/seccadm.htm");
                } else if (wasVersion.startsWith("5.1")){                
                  report.put("info", "http://docs.vendor.example/was400/51/english/index.htm?info/rzaiz/51/sec/seccadm.htm");
                }else if (wasVersion.startsWith("6.0")){
                  report.put("info", info + "/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/tsec_tselugradro.html");
                }
              }  else{
                if (wasVersion.startsWith("5.0")){
                  report.put("info", info + "/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_tselugradro.html");
                } else if (wasVersion.startsWith("5.1")){                
                  report.put("info", info + "/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_tselugradro.html");
                }else if (wasVersion.startsWith("6.0")){
                  report.put("info", info + "/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_tselugradro.html");
                }
              }
		this.profileName = profileName;
		// The profile name is treated as a directory path, so a relative name resolves against the
		// working directory; pathName keeps the absolute form for pathName().
		File rootDir = new File(profileName);
		pathName = rootDir.getAbsolutePath();

		rc = checkInConfig(rootDir);

		// This also runs when a file existed but failed to parse, because fileFound is set only
		// after parse returns; the parse error text in errorMsg is then replaced by the not-found
		// message and the status becomes Undetermined.
		if (!fileFound) {
			System.out.println("\nCannot find admin-authz.xml");
			report.put("status", "Undetermined");
  			report.put("risk", "Cannot find admin-authz.xml, unable to check the status of Administrative User IDs ");
  			report.put("action", "Undetermined");
			report.put("errorMsg", "Cannot find admin-authz.xml, unable to check the status of Administrative User IDs ");
		}

                // Written once, after every file has been handled, so only the last value stored
                // under each key is shown.
                this.outputView.writeOutput(report);

		return rc;
	}

	/**
	 * Decides the verdict from one parsed file: only authorizations with role SecurityRoleExt_1
	 * count, and one such entry is enough if it holds a users or groups element at any depth. It
	 * always returns INFO; failures leave by exception and are caught in configCheckInFile.
	 */
	private int findAdminIdInXMLDoc(Document doc) {
	int adminIdFound = 0;
	int rc = INFO;
        String roleName = null, name = null, id = null;


           // Compared with the exact string false; in that case nothing in the file is read, and
           // the report says Improvements Possible.
           if (globalEnabled.equals("false")) {
                 System.out.println("\nGlobal Security is not enabled, therefore no administrative ids are configured");
		 report.put("status", "Improvements Possible");
		report.put("risk", "Global Security is not enabled, so no administrative ids are configured. ");
		report.put("action", "Create a serverID as part of Enabling Global Security. Then configure additional administrative user ids to protect this server ID and enable more effective audit logging");
                 return rc;
                }

           // getElementsByTagName matches at any depth and in document order, so nested
           // authorizations elements are visited as well.
           NodeList allAuthorizations = doc.getElementsByTagName("authorizations");
           Node roleNode;

        if (allAuthorizations.getLength() != 0) {
           for (int i = 0; i < allAuthorizations.getLength(); i++) {
              roleNode = allAuthorizations.item(i);
              // An authorizations element without a role attribute throws here, which stops the
              // scan of this file and turns into a WARNING in configCheckInFile.
              roleName = roleNode.getAttributes().getNamedItem("role").getNodeValue();

              if (roleName.equals("SecurityRoleExt_1")){

              NodeList specialSubjects = ((Element)allAuthorizations.item(i)).getElementsByTagName("specialSubjects");
              NodeList users = ((Element)allAuthorizations.item(i)).getElementsByTagName("users");
              NodeList groups = ((Element)allAuthorizations.item(i)).getElementsByTagName("groups");

   if (specialSubjects==null){
                    System.out.println("No security roles defined, no administrative id set");
                    report.put("errorMsg", "No security roles defined, no administrative id set");
                    }                    else {                        
                        // item(0) is null when there are no specialSubjects; the users and groups
                        // still decide.
                        if (specialSubjects.item(0) != null)
                            id = specialSubjects.item(0).getAttributes().getNamedItem("xmi:id").getNodeValue();
                        // Only the first users element and the first groups element are examined;
                        // either one being present is enough to count as found.
                        Node user = users.item(0);
                         Node group = groups.item(0);
                          if (user != null || group != null) {
                                    adminIdFound = 1;
                                    if (user !=null){
                                     name = user.getAttributes().getNamedItem("name").getNodeValue();
                                    }
                                       if (group != null) {
                                       name = group.getAttributes().getNamedItem("name").getNodeValue();
                                       }
                                  }
                                  }

                                }
                     }
                  } else {
	  // The verdict below still runs after this, so a file without authorizations is reported as
	  // not configured and also carries this message.
	  System.out.println("error: no authorizations field in admin-authz.xml file");
          report.put("errorMsg", "error: no authorizations field in admin-authz.xml file");
          }


           // Example: one SecurityRoleExt_1 entry with a single users child gives OK, while the
           // same entry with only specialSubjects gives Improvements Possible.
           if (adminIdFound != 0) {
            System.out.println("\nMultiple Administrative User IDs are configured"); 
		report.put("status", "OK");
		report.put("risk", "Multiple Administrative user IDs are configured. " +
                                "When WebSphere Application Server security is " +
                                "enabled, a single security ID is initially " +
                                "configured as the Security Server ID. " +
                                "Configuring multiple administrative user ids can protect this server ID and enable more effective audit logging ");
		report.put("action", "No action required");
               }
	else {
	 System.out.println("\nMultiple Administrative User IDs are not configured");
		report.put("status", "Improvements Possible");
		report.put("risk", "Multiple Administrative user IDs are not configured. " +
                                   "When WebSphere Application Server security is " +
                                   "enabled, a single security ID is initially " +
                                   "configured as the Security Server ID. " +
                                   "Configuring multiple administrative user ids can protect this server ID and enable more effective audit logging ");
                
		report.put("action", "Configure Additional Administrative User IDs");

     }

   return rc;


	}

public static void main(String args[]){
}

	/**
	 * checkName and category return the same label that doCheck stores under configItem.
	 */
	public String checkName(){
                   return "Administrative User IDs";
                   }

	public String category(){
                   return "Administrative User IDs";
                   }

	public String getPriority()	{
                   return "Medium";
                   }

	public String profileName()	{
                   return profileName;
                   }

	public String pathName(){
                    return pathName;
                    }

        public int getOrderNumber() {
                        return 9;
                    }

        public String getStatus() { 
                      return  status;
	}

        /**
         * Searches only the direct children of the profile directory for one named config and
         * stops at the first match; if there is none, rc stays INFO and fileFound stays false.
         */
        private int checkInConfig(File rootDir) {
		int rc = INFO;
        	// listFiles returns null when the path is not a readable directory; nothing is read then.
        	File[] files = rootDir.listFiles();
        	for (int i=0; files != null && i<files.length; i++){
    			if ((files[i].isDirectory()) && files[i].getName().equals("config")){
				rc = checkSecurityConfig(files[i].getAbsolutePath());
				break;
			}
		}
                return rc;

	}

	/**
	 * Requires a cells directory inside config; without one it records the error and returns
	 * ERROR, and doCheck then also adds the not-found entries.
	 */
	private int checkSecurityConfig(String path) {
		int rc = INFO;
		File configDir = new File(path+"/cells");
		if (configDir.isDirectory()) {
			rc = configCheck(configDir);
		} else	{
			System.out.println("unable to find directory " + path + "/cells, unable to continue security check");
			report.put("errorMsg", "unable to find directory " + path + "/cells, unable to continue security check");
			rc = ERROR;
			return rc;
		}
		return rc;
	}

	/**
	 * Depth-first walk of the whole cells tree: each file named admin-authz.xml is checked and
	 * each subdirectory is recursed into, keeping the largest code. File.listFiles sets the order,
	 * so when there are several matching files, the one scanned last decides the report.
	 */
	private int configCheck(File rootDir) {
        	int rc = INFO;
		File[] files = rootDir.listFiles();

		for (int i=0; files != null && i<files.length; i++){
			if (files[i].isFile()) {
                		String fileName = files[i].getName();

                		if (fileName.equals("admin-authz.xml")){
					int secRc = configCheckInFile(files[i]);
					if (secRc>rc) {
						rc = secRc;
					}
				}
			} else {
				if (files[i].isDirectory()) {
					File dir = files[i];
					int secRc = configCheck(dir);
					if (secRc>rc) {
						rc = secRc;
					}
				}
			}
		}
		return rc;
	}

 	/**
 	 * Parses one file with a new factory and scans it; any exception from parsing or scanning is
 	 * caught, recorded as errorMsg and returned as WARNING.
 	 */
 	private int configCheckInFile(File xmlFile) {
		int rc = INFO;
		try{
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities and DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  	  		DocumentBuilder db = dbf.newDocumentBuilder();
    			Document doc = db.parse(xmlFile);
			// Set after parsing succeeds but before the scan, so a failure during the scan still
			// counts as a found file.
			fileFound = true; 
    			int secRc = findAdminIdInXMLDoc(doc);
			if (secRc > rc) {
				rc=secRc;
			}
		} catch (Exception e) {
			System.out.println("Exception in attempting to parse XML file "+xmlFile.getName()+" to find Admin Ids");
			report.put("errorMsg", "Exception in attempting to parse XML file "+xmlFile.getName()+" to find Admin Ids");
			rc = WARNING;
		}
		return rc;
	}



}
