/*
 * Reports whether all four administrative role entries in admin-authz.xml have members, for the
 * profile passed to doCheck. doCheck starts a new report with the item name and a help link chosen
 * by operating system and version. It then descends from the profile's config directory into
 * config/cells and recursively through every subdirectory, parsing each admin-authz.xml it finds.
 * Each parsed file is scanned for the authorizations entries SecurityRoleExt_1 to
 * SecurityRoleExt_4, and the verdict goes into the static report table that every method shares,
 * so the last file scanned sets the final text. The report goes to the View once, and return codes
 * are merged by keeping the largest.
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

public class AdminRoleChecker implements ConfigChecker	{

	  View outputView;
       String pathName = null;
       String profileName = null;
       /**
        * Static, so every instance shares it; each doCheck replaces it, and every helper writes
        * into whichever table is current at that moment.
        */
       private static Hashtable report;
       String wasVersion = null;
       String status = "false";
       String globalEnabled = "false";
       /**
        * True only after some admin-authz.xml has parsed; doCheck relies on it to choose the
        * not-found text.
        */
       boolean fileFound = false;



	/**
	 * Returns the merged code from the directory walk; unlike the user ID check, a missing file
	 * here is reported with status Extended rather than Undetermined.
	 */
	public int doCheck(View outputView,String profileName, ConfigCheckerUtil config) {
		this.outputView = outputView;
		// Reset on each call so that a file parsed in an earlier run cannot mask a missing file
		// now.
		fileFound = false;
		int rc = INFO;
		report = new Hashtable();
                wasVersion = config.getWasVersion();
                String info = config.getInfoLocation();
                report.put("configItem", "Administrative Roles ");
		report.put("High Priority", "None");
                globalEnabled = config.getGlobalEnabled();
              // The link depends on an exact os.name match and a version prefix; any version
              // outside 5.0, 5.1 and 6.0 leaves the info key unset.
              if(System.getProperty("os.name").equals("z/OS")){
                if (wasVersion.startsWith("5.0")){
                  report.put("info", info + "/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/usec_conuser.html");
		} else if (wasVersion.startsWith("5.1")){
                  report.put("info", info + "/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/usec_conuser.html");
		}else if (wasVersion.startsWith("6.0")){
                  report.put("info", info + "/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/usec_conuser.html");
		}
              }else if(System.getProperty("os.name").equals("OS/400")){
                if (wasVersion.startsWith("5.0")){
                  report.put("info", "http://docs.vendor.example/was400/50/ic2924/info/rzaiz/50/admin/help/usec_conuser.html");
		} else if (wasVersion.startsWith("5.1")){
                  report.put("info", "http://docs.vendor.example/was400/51/english/info/rzaiz/51/admin/help/usec_conuser.html");
		}else if (wasVersion.startsWith("6.0")){
                  report.put("info", info + "/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/usec_conuser.html");
		}
              }else{
                if (wasVersion.startsWith("5.0")){
                  report.put("info", info + "/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/usec_conuser.html");
		} else if (wasVersion.startsWith("5.1")){
                  report.put("info", info + "/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/usec_conuser.html");
		}else if (wasVersion.startsWith("6.0")){
                  report.put("info", info + "/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/usec_conuser.html");
		}
              }
		this.profileName = profileName;
		File rootDir = new File(profileName);
		pathName = rootDir.getAbsolutePath();

		// Walks profile/config/cells; every admin-authz.xml found there is parsed and scanned,
		// each overwriting the verdict keys in report.
		rc = checkInConfig(rootDir);

		// This also covers a file that failed to parse, because fileFound is set only after parse
		// returns; its parse error message is overwritten here.
		if (!fileFound) {
			System.out.println("\nCannot find admin-authz.xml");
			report.put("status", "Extended");
			report.put("risk", "Cannot find admin-authz.xml, unable to check the status of Administrative Roles ");
			report.put("action", "Undetermined");
			report.put("errorMsg", "Cannot find admin-authz.xml, unable to check the status of Administrative Roles ");
                     }

 		// Written once after the walk, so the View sees only the last value put under each key.
 		this.outputView.writeOutput(report);

		return rc;
	}


/**
 * Sets one flag per role entry and reports the roles as configured only when all four flags are
 * set. SecurityRoleExt_1 counts through its first specialSubjects element, and the other three
 * count through a first users or groups element. Returns INFO on every path; failures leave by
 * exception.
 */
private int findAdminRolesInXMLDoc(Document doc) {
	int rc = INFO;
        String roleName = null, name = null, id = null;

// Each flag is 0 or 1; a duplicate entry for the same role just sets it again.
int role1 =0;
int role2 =0;
int role3 =0;
int role4 =0;

           // Only the exact string false skips the scan; the status is Extended in this case as
           // well.
           if (globalEnabled.equals("false")) {
                 System.out.println("\nGlobal Security is not enabled, therefore no administrative roles are being used");
			report.put("status", "Extended");
			report.put("risk", "Global Security is not enabled, so no administrative roles are being used. " +
                                            "WebSphere Application Server allows four administrative roles: Administrator, Operator, Monitor, Configurator. " + 
                                            "These roles make it possible to give individuals (and automated systems) access appropriate to their level of need.");
			report.put("action", "Create an administrative role as part of Enabling Global Security, then create additional roles.");
                       return rc;
                }

           NodeList allAuthorizations = doc.getElementsByTagName("authorizations");
           Node role;
		
		if (allAuthorizations.getLength() != 0) {

          for (int j = 0; j < allAuthorizations.getLength(); j++) {

             role = allAuthorizations.item(j);
             // A missing role attribute throws here and ends the scan; configCheckInFile's catch
             // then produces the WARNING.
             roleName = role.getAttributes().getNamedItem("role").getNodeValue();

                  if (roleName.equals("SecurityRoleExt_1")) {

                    NodeList specialSubjects = ((Element)allAuthorizations.item(j)).getElementsByTagName("specialSubjects");
                  
                    
                   if (specialSubjects != null) {

                     // Only the first specialSubjects element counts; it must carry an xmi:id
                     // attribute, or the scan throws after role1 has already been set.
                     Node newSubject = specialSubjects.item(0);
                     if (newSubject != null) { 
			role1 = 1;
                       id = newSubject.getAttributes().getNamedItem("xmi:id").getNodeValue();
                     } else {
                        System.out.println("No administrative id set");
                     }
		} 

    	  } else if (roleName.equals("SecurityRoleExt_2")){
		// Roles 2 to 4 share one test: a role counts if its first users element or first groups
		// element exists at any depth under the entry.
		NodeList users = ((Element)allAuthorizations.item(j)).getElementsByTagName("users");
              	NodeList groups = ((Element)allAuthorizations.item(j)).getElementsByTagName("groups");
                if (users != null || groups !=null){
                   if (users != null){
                      Node user = users.item(0);
                      if (user != null)	{ 
				role2 = 1;
	              		name = user.getAttributes().getNamedItem("name").getNodeValue();
			}
		   }
                   if (groups != null) {

                     Node group = groups.item(0);
                     if (group != null) { 
				role2 = 1;
	              		name = group.getAttributes().getNamedItem("name").getNodeValue();
			}
                   } 
                 }
	 } else if (roleName.equals("SecurityRoleExt_3")){
		NodeList users = ((Element)allAuthorizations.item(j)).getElementsByTagName("users");
              	NodeList groups = ((Element)allAuthorizations.item(j)).getElementsByTagName("groups");
                if (users != null || groups !=null){
                   if (users != null){
                      Node user = users.item(0);
                      if (user != null)	{ 
				role3 = 1;
	              		name = user.getAttributes().getNamedItem("name").getNodeValue();
			}
		   }
                   if (groups != null) {

                     Node group = groups.item(0);
                     if (group != null) { 
				role3 = 1;
	              		name = group.getAttributes().getNamedItem("name").getNodeValue();
			}
                   } 
                 }
	 } else if (roleName.equals("SecurityRoleExt_4")){
		NodeList users = ((Element)allAuthorizations.item(j)).getElementsByTagName("users");
              	NodeList groups = ((Element)allAuthorizations.item(j)).getElementsByTagName("groups");
                if (users != null || groups !=null){
                   if (users != null){
                      Node user = users.item(0);
                      if (user != null)	{ 
				role4 = 1;
	              		name = user.getAttributes().getNamedItem("name").getNodeValue();
			}
		   }
                   if (groups != null) {

                     Node group = groups.item(0);
                     if (group != null) { 
				role4 = 1;
	              		name = group.getAttributes().getNamedItem("name").getNodeValue();
			}
                   } 
                 }
	 }
	  } 
       } else {
                     // The verdict below still runs, and with no flags set it writes the
                     // not-configured text.
                     System.out.println("error: no authorizations field in admin-authz.xml file");
                     report.put("errorMsg", "error: no authorizations field in admin-authz.xml file");
                 }

	// Example: roles 1, 2 and 3 with members but an empty role 4 leaves role4 at 0, so the
	// not-configured text is written; the status is Extended either way.
	if ((role1 != 0) && (role2 != 0) && (role3 != 0) && (role4 != 0)) {
		System.out.println("\nMultiple Administrative Roles are configured"); 
			report.put("status", "Extended");
			report.put("risk", "Multiple Administrative Roles are configured. " +
				"WebSphere Application Server allows four administrative roles: Administrator, Operator, Monitor, Configurator. " + 
                                "These roles make it possible to give individuals (and automated systems) access appropriate to their level of need.");
		
			report.put("action", "No action required");
	} else {
 	       		System.out.println("\nMultiple Administrative Roles are not configured");
				report.put("status", "Extended");
				report.put("risk", "Multiple Administrative Roles are not configured. " +                                                                "WebSphere Application Server allows four administrative roles: Administrator, Operator, Monitor, Configurator. " + 
                                                                "These roles make it possible to give individuals (and automated systems) access appropriate to their level of need.");
		
				report.put("action", "Configure Additional Administrative Roles");
	}

     
   return rc;

	}

public static void main(String args[]){
}

/**
 * checkName and category share this label, while doCheck stores it under configItem with a
 * trailing space.
 */
public String checkName(){
           return "Administrative Roles";
           }

public String category(){
           return "Administrative Roles";
           }

public String getPriority(){
          return "Low";
          }

public String profileName(){
          return profileName;
          }

public String pathName(){
          return pathName;
          }

public int getOrderNumber() {
          return 12;
           }

public String getStatus(){
          return status;
          }

	/**
	 * Checks only the profile's direct children for a config directory and stops at the first one;
	 * if there is none, nothing is parsed and rc stays INFO.
	 */
	private int checkInConfig(File rootDir) {
		int rc = INFO;
        // listFiles gives null for an unreadable or non-directory path; nothing is read then.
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
	 * Needs config/cells to be a directory; if it is not, the error is recorded, ERROR is returned
	 * and no file is read.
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
 * Recursive depth-first walk: each file named admin-authz.xml is scanned and each subdirectory is
 * descended into, keeping the largest code. The order comes from File.listFiles, so with several
 * matching files the last one scanned decides the report.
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
 * Parses one admin-authz.xml with a new factory on each call and passes the DOM to
 * findAdminRolesInXMLDoc, keeping the larger of its code and INFO.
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
   			// Set before the scan, so an exception during the scan still counts as a found file.
   			fileFound = true;
  	  		int secRc = findAdminRolesInXMLDoc(doc);



			if (secRc > rc) {
				rc=secRc;
			}

		} catch (Exception e) {

			// The message names only the file and not its directory, so errors from nested files
			// of the same name look alike.
			System.out.println("Exception in attempting to parse XML file "+xmlFile.getName()+" to find Admin Roles");
       			report.put("errorMsg", "Exception in attempting to parse XML file "+xmlFile.getName()+" to find Admin Roles");
			// Any exception from parsing or from the scan in findAdminRolesInXMLDoc ends up here with
			// rc 2.
			rc = WARNING;

		}
		return rc;
	}





}
