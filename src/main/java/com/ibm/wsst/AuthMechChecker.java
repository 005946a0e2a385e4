/*
 * Checks which authentication mechanism a profile's security configuration selects, and writes the
 * findings as a key/value report to a View. doCheck resets the per-run state and fills the report
 * with a description and a documentation link that depends on the OS and version. It then walks
 * profile/config/cells through checkInConfig, checkSecurityConfig and configCheck, parsing every
 * security.xml it finds. findAuthMechInXMLDoc inspects each parsed document and writes status,
 * risk and action entries into the shared static report. Status codes returned along the way are
 * merged by keeping the larger value, and doCheck writes the report once at the end.
 */
package com.ibm.wsst;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthMechChecker implements ConfigChecker {
	/**
	 * Shared by all instances because it is static. doCheck replaces it with a new table at the
	 * start of each run, so every helper writes into the current run's report.
	 */
	private static Hashtable report;
	/**
	 * Statement of variables used in this program
	 */
	View outputView;
	String pathName = null;
	String profileName = null;
	String wasVersion = null;
	String status = "false";
	String globalEnabled = "false";
	/**
	 * Set only when a security.xml parses without an exception. doCheck resets it before each run
	 * and reads it afterwards to decide whether the result is undetermined.
	 */
	boolean fileFound = false;

	/**
	 * Reads the version, documentation root and global security flag from util before the tree
	 * walk, because findAuthMechInXMLDoc reads globalEnabled and the info link depends on
	 * wasVersion. Returns the highest status code met during the walk.
	 */
	public int doCheck(View view, String profile, ConfigCheckerUtil util) {
		outputView = view;
		fileFound = false;
		int status = INFO;
		report = new Hashtable();
		wasVersion = util.getWasVersion();
		String iHome = util.getInfoLocation();
		globalEnabled = util.getGlobalEnabled();

		report.put("configItem", "Authentication Mechanism");
		report.put("High Priority", "Medium Priority");
		// Chooses the documentation link by operating system and version prefix. A version such as
		// "6.1" matches none of the three prefixes, so no info entry is put for it.
		if (System.getProperty("os.name").equals("z/OS")) {
			// we're running on z/OS
			if (wasVersion.startsWith("5.0"))
				report.put("info", iHome + "/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/usec_rltpa.html");
			else if (wasVersion.startsWith("5.1"))
				report.put("info", iHome + "/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/usec_rltpa.html");
			else if (wasVersion.startsWith("6.0"))
				report.put("info", iHome + "/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/usec_rltpa.html");
		} else if (System.getProperty("os.name").equals("OS/400")) {
			if (wasVersion.startsWith("5.0"))
				report.put("info", "http://publib.boulder.ibm.com/was400/50/ic2924/info/rzaiz/50/sec/secltpa.htm");
			else if (wasVersion.startsWith("5.1"))
				report.put("info", "http://publib.boulder.ibm.com/was400/51/english/index.htm?info/rzaiz/51/sec/secltpa.htm");
			else if (wasVersion.startsWith("6.0"))
				report.put("info", iHome + "/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/usec_rltpa.html");
		} else { // we're running on distributed (AIX, HPUX, Linux, Solaris,
			// Windows, SIS)
			if (wasVersion.startsWith("5.0")) {
				report.put("info", iHome + "/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/usec_rltpa.html");
			} else if (wasVersion.startsWith("5.1")) {
				report.put("info", iHome + "/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/usec_rltpa.html");
			} else if (wasVersion.startsWith("6.0")) {
				report.put("info", iHome + "/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/usec_rltpa.html");
			}
		}
		profileName = profile;
		File profName = new File(profileName);
		pathName = profName.getAbsolutePath();
		// The profile argument is treated as a directory path. If it is not a directory, listFiles
		// returns null, and the check ends with INFO and fileFound still false.
		int profStatus = checkInConfig(profName);
		if (profStatus > status)
			status = profStatus;
		// Also reached when every security.xml found failed to parse, since fileFound is set only
		// after a successful parse. These entries then overwrite any errorMsg put earlier.
		if (!fileFound) {
			System.out.println("\nCannot find security.xml, cannot check status of authentication mechanism");
			report.put("status", "Undetermined");
			report.put("risk", "Cannot find security.xml, unable to check the status of Authentication Mechanism ");
			report.put("action", "Undetermined");
			report.put("errorMsg", "Cannot find security.xml, unable to check the status of Authentication Mechanism ");
		}
		outputView.writeOutput(report);
		return status;
	}

	// search in the xml file to find which authentication mechanism is being
	// used
	private int findAuthMechInXMLDoc(Document xmlDoc) {
		// INFO is returned on every path, so the findings reach the caller only through the report
		// entries.
		int status = INFO;
		NodeList nl = null;
		Node node;
		String authMech = null;
		nl = xmlDoc.getElementsByTagName("security:Security");
		if (nl.getLength() != 0) {
			// When several elements match, the attribute of the last one is the one kept.
			for (int i = 0; i < nl.getLength(); i++) {
				node = nl.item(i);
				// get the activeAuthMechanism id
				authMech = node.getAttributes().getNamedItem("activeAuthMechanism").getNodeValue();
			}
		}
		else {
			// we don't have good xml code
			System.out.println("error: no security field in security.xml file");
			report.put("errorMsg", "error: no security field in security.xml file");
			return status;
		}
		// Global security being off takes precedence over the mechanism read from the file. Only
		// the exact string "false" counts as off.
		if (globalEnabled.equals("false")) {
			System.out.println("\nGlobal Security is not enabled, therefore no authentication mechanism is being used");
			report.put("status", "Improvements Possible");
			report.put("risk", "Global Security is not enabled, so no authentication mechanism is being used.");
			report.put("action", "Choose an authentication mechanism as part of Enabling Global Security.");
			return status;
		}
		else if (authMech.startsWith("SWAM")) {
			System.out.println("\nAuthentication mechanism is SWAM");
			report.put("status", "Improvements Possible");
			report.put("risk", "LTPA Authentication is not enabled. SWAM Authentication is being used. SWAM is weaker than LTPA since it relies on the HTTP Session for maintaining state. SWAM authentication is not forwardable to remote EJBs and cannot be used in distributed environments such as WebSphere Application Server Network Deployment.  SWAM is intended for simple, non-distributed, single application server run-time environments.");
			report.put("action", "Use LTPA Authentication mechanism in distributed environments and for Single Sign On (SSO)");
		}
		else if (authMech.startsWith("LTPA")) {
			System.out.println("\nAuthentication mechanism is LTPA");
			report.put("status", "OK");
			report.put("risk", "LTPA Authentication mechanism is enabled. Lightweight Third Party Authentication (LTPA) is intended for distributed, multiple application server and machine environments. It supports single signon (SSO).");
			report.put("action", "No action required");
		}

		return status;
	}

	static public void main(String[] args) {
	}

	// returns the check-name
	public String checkName() {
		return "Authentication Mechanism";
	}

	/**
	 * Returns the category of the check.
	 */
	public String category() {
		return "Authentication Mechanism";
	}

	/**
	 * Returns the priority of the check.
	 */
	public String getPriority() {
		return "Medium";
	}

	/**
	 * Returns the profile name corresponding to the check.
	 */
	public String profileName() {
		return profileName;
	}

	/**
	 * Returns the absolute path of profile which is being checked by the
	 * ConfigChecker
	 */
	public String pathName() {
		return pathName;

	}

	/**
	 * Returns an integer, which is the order of check.
	 */
	public int getOrderNumber() {
		// Fixed position of this check in the run order.
		return 5;
	}

	public String getStatus() {
		return status;
	}

	/*
	 * look for the config directory of the profile and check the security
	 * configuration below it
	 */
	private int checkInConfig(File profName) {
		// Only the first child directory named config is examined, because the loop breaks right
		// after it. An unlistable profile directory yields INFO.
		int status = INFO;
		File[] children = profName.listFiles();
		if (children == null)
			return status;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory())
				if (children[i].getName().equals("config")) {
					int statusTemp = checkSecurityConfig(children[i].getAbsolutePath());
					if (statusTemp > status)
						status = statusTemp;
					break;
				}
		}
		return status;

	}

	/**
	 * 
	 * cells cell node servers server
	 * 
	 */
	private int checkSecurityConfig(String securityDir) {
		int status = INFO;

		// Builds the config/cells path. A missing cells directory is reported as ERROR without
		// searching further.
		File securityDirectory = new File(securityDir + "/" + "cells");
		if (!securityDirectory.isDirectory()) {
			System.out.println("unable to find directory " + securityDir + "/cells, unable to continue security check");
			report.put("errorMsg", "unable to find directory " + securityDir + "/cells, unable to continue security check");
			status = ERROR;
		}
		else
			status = configCheck(securityDirectory);

		return status;
	}

	/**
	 * Recursively searches every subdirectory of cells for files named security.xml and returns
	 * the largest status from any file or subtree. Each parsed file rewrites the same report keys,
	 * so the file processed last determines the final entries, and listFiles gives no guaranteed
	 * order.
	 */
	private int configCheck(File securityDir) {
		int status = INFO, statusTemp = INFO;
		File[] configFiles = securityDir.listFiles();
		if (configFiles == null)
			return status;

		for (int i = 0; i < configFiles.length; i++) {

			if (configFiles[i].isFile()) {
				if (configFiles[i].getName().equals("security.xml")) {
					statusTemp = configCheckInFile(configFiles[i]);
					if (statusTemp > status)
						status = statusTemp;

				}

			}
			else if (configFiles[i].isDirectory()) {
				statusTemp = configCheck(configFiles[i]);
				if (statusTemp > status)
					status = statusTemp;
			}

		}

		return status;
	}

	private int configCheckInFile(File input) {
		int temp, status = INFO;
		// Any failure while building the parser, parsing the file or inspecting the document lands
		// in the catch block below.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(input);
			// Marked only after parse returns, so an unparseable file does not count as found.
			fileFound = true;
			temp = findAuthMechInXMLDoc(document);
			if (temp > status)
				status = temp;
		}
		catch (Exception e) {
			System.out.println("Exception in attempting to parse XML file " + input.getName() + " to find authentication mechanism used");
			report.put("errorMsg", "Exception in attempting to parse XML file " + input.getName() + " to find authentication mechanism used");
			System.out.println("Exception: " + e.getMessage());
			// A parse failure returns WARNING, which callers merge with other results by keeping
			// the larger code.
			status = WARNING;
		}

		return status;

	}

}
