/*
 * Reports whether the web server plugin configuration file defines an HTTPS transport between the
 * web server and the application server, as one result row for the view. doCheck first searches
 * the profile's config/cells tree and then the directory named by the httpd.conf
 * WebSpherePluginConfig line. Both routes end in configCheck, which searches one directory flat
 * for versions starting with "5" and recursively otherwise. configCheckInFile then parses each
 * file found, and findHTTPSInXMLDoc fills in the finding. The static report table and the
 * fileFound flag are reset at the start of each doCheck and written by every helper, so the
 * helpers depend on doCheck having run first.
 */
package com.ibm.wsst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks whether plugin-cfg.xml, found under the profile's config/cells tree or through the
 * httpd.conf setting, defines HTTPS
 * transports between the web server and the application server, and writes one report row to the
 * view.
 */
public class HTTPSChecker implements ConfigChecker {

	public HTTPSChecker() {

	}

	/**
	 * Static, so all instances share one table. doCheck replaces it on each call and then every
	 * helper puts its keys into it.
	 */
	private static Hashtable report;

	String pathName = null;

	String profileName = null;

	String wasVersion = null;// use from wasinfo

	String status = "false";// status of the check

	String httpdLocation = null;

	/**
	 * Set only after a file has been parsed without exception. doCheck reads it after both
	 * searches to decide whether to report the file as missing.
	 */
	boolean fileFound = false;

	View outputView;

	/**
	 * Returns the numerically largest of INFO and the codes from the two searches. The report is
	 * written once at the end, so later puts overwrite earlier ones. When both the cells tree and
	 * the httpd route parse a file, the httpd route's risk and action are the ones shown.
	 */
	public int doCheck(View v, String profile, ConfigCheckerUtil configUtil) {
		outputView = v;
		int exitCode = INFO;
		// A fresh table per call keeps keys from an earlier run, such as errorMsg, out of this
		// row.
		report = new Hashtable();
		// Must not be null: it is dereferenced with startsWith here and in configCheck.
		wasVersion = configUtil.getWasVersion();// use from wasinfo
		httpdLocation = configUtil.getHttpdConf();
		String infoCenterRoot = configUtil.getInfoLocation();
		fileFound = false;
		report.put("configItem", "WebContainer HTTPS Checker");
		// HtmlView reads the priority label from the "High Priority" key; the value "Medium
		// Priority" makes it append "(Medium Priority)" to the item name.
		report.put("High Priority", "Medium Priority");

		// Only versions starting with 5.0, 5.1 or 6.0 get an "info" link; for any other version
		// the key is absent.
		if (wasVersion.startsWith("5.0"))
			report
					.put(
							"info",
							infoCenterRoot
									+ "/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_httpserv.html");
		else if (wasVersion.startsWith("5.1"))
			report
					.put(
							"info",
							infoCenterRoot
									+ "/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_httpserv.html");
		else if (wasVersion.startsWith("6.0"))
			report
					.put(
							"info",
							infoCenterRoot
									+ "/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_httpserv.html");

		this.profileName = profile;
		File inFile = new File(profile);
		pathName = inFile.getAbsolutePath();
		// check in the node
		int checkCode = checkInConfig(inFile);
		// Exit codes are merged by keeping the larger value, the same rule every helper below
		// uses.
		if (checkCode > exitCode)
			exitCode = checkCode;
		// then in the plugin-cfg.xml that the httpd.conf setting leads to
		if (httpdLocation != null) {
			// Runs even when the cells search already found a file; its findings then replace the
			// earlier ones in the report.
			checkCode = checkInHttpd(new File(httpdLocation));
			if (checkCode > exitCode)
				exitCode = checkCode;
		}
		// False when no file was parsed, including when a file existed but parsing threw. The
		// errorMsg set here makes HtmlView queue the row for its error section rather than print
		// it in place.
		if (fileFound == false) {
			// means that cannot locate the the plugin-cfg.xml file , can assume
			// plugin does not exist
			System.out.println("\nCannot find plugin-cfg.xml");
			report.put("status", "Extended");
			report
					.put("risk",
							"Cannot find plugin-cfg.xml, Webserver may not be configured ");
			// TODO: Need to change the action field to address what to do in
			// case the plugin-cfg is not found
			report.put("action", "Undetermined");
			report
					.put("errorMsg",
							"Cannot find plugin-cfg.xml, Webserver may not be configured ");

		}
		// With a null view the check only computes its exit code and writes nothing.
		if (outputView != null)
			outputView.writeOutput(report);
		return exitCode;

	}

	/**
	 * Sets one flag per protocol seen across all Transport elements, then picks a branch. For
	 * example, transports with Protocol "http" and "https" give httpsSecure=1, which selects "No
	 * action required". Matching is case-sensitive, so any other Protocol value sets neither flag.
	 * Always returns INFO.
	 */
	private int findHTTPSInXMLDoc(Document doc) {

		int exitCode = INFO;
		int httpsSecure = 0;
		int httpSecure = 0;

		NodeList nl = doc.getElementsByTagName("Transport");
		// With no transports both flags stay 0, so the third branch below also runs. The errorMsg
		// set here still sends the row to HtmlView's error section.
		if (nl.getLength() == 0) {
			System.out
					.println("error: no Transports defined in plugin-cfg.xml file");
			report.put("errorMsg",
					"error: no Transports defined in plugin-cfg.xml file");
		} else
			// now check to see which ones are https vs http.
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				Node nodeAtt = n.getAttributes().getNamedItem("Protocol");
				String protocol = nodeAtt.getNodeValue();
				if (protocol.equals("http"))
					httpSecure = 1;
				else if (protocol.equals("https"))
					httpsSecure = 1;

			}

		// Any https transport decides the outcome regardless of http ones: this branch needs no
		// https at all, and the next needs only https.
		if ((httpSecure != 0) && (httpsSecure == 0)) {
			System.out
					.println("\nOnly HTTP transport is defined between the webserver and the application server");
			report.put("status", "Extended");
			report
					.put("risk",
							"Only HTTP transport is defined between the webserver and the application server. Communication between the webserver and application server is over HTTP which is unencrypted and in clear text");
			report
					.put("action",
							"Evaluate if HTTP transport is required for your environment. If sensitive information is being transmitted between the web server and the application server, it is recommended to use HTTPS (SSL) transports between the web server and application server");
		} else if ((httpsSecure != 0)) {
			System.out
					.println("\nHTTPS transports are defined between the webserver and the application server");
			report.put("status", "Extended");
			report
					.put("risk",
							"HTTPS transports are defined between the webserver and the application server. If you choose HTTPS transport, communication between the webserver and application server is over HTTPS which is encrypted and secure");
			report.put("action", "No action required");

		} else if ((httpsSecure == 0) && (httpSecure == 0)) {
			System.out
					.println("\nNo transports are defined between the webserver and the application server");
			report.put("status", "Extended");
			report.put("risk",
					"No transports are defined between the webserver and the application server");
			report
					.put("action",
							"Set up HTTPS (SSL) transports between the webserver and application server, in order to have the communication between webserver and application server be encrypted");
		}

		return exitCode;
	}

	public static void main(String[] args) {

	}

	/**
	 * Returns the same label that doCheck stores as configItem.
	 */
	public String checkName() {
		return "WebContainer HTTPS Checker";
	}

	public String category() {
		return "WebContainer HTTPS Checker";
	}

	/** 
    * Return Priority High,Medium,Low
    */
	public String getPriority() {
		return "Medium";
	}

	public int getOrderNumber() {
		return 8;
	}

	public String profileName() {
		return pathName;
	}

	public String pathName() {
		return pathName;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Reads httpd.conf line by line and acts only on the first line that begins exactly with
	 * "WebSpherePluginConfig " including the space, so indented lines do not match. Any exception,
	 * whether from I/O or string handling, yields WARNING and an errorMsg.
	 */
	private int checkInHttpd(File inputFile) {
		int exitCode = INFO;
		try {
			FileReader httpdReader = new FileReader(inputFile);
			BufferedReader httpdBuffer = new BufferedReader(httpdReader);
			String readStr = new String();

			while ((readStr = httpdBuffer.readLine()) != null) {
				if (readStr.startsWith("WebSpherePluginConfig ")) {
					// 22 is the length of "WebSpherePluginConfig " with its trailing space. For
					// example, "WebSpherePluginConfig /opt/p/plugin-cfg.xml" leaves
					// "/opt/p/plugin-cfg.xml".
					String wsPluginConfig = readStr.substring(22);

					// now parse out quotes if any
					if (wsPluginConfig.startsWith("\"")
							&& wsPluginConfig.endsWith("\""))
						wsPluginConfig = wsPluginConfig.substring(1,
								wsPluginConfig.length() - 2);

					// now strip out the plugin-cfg.xml string
					String appServerRef = wsPluginConfig.substring(0,
							wsPluginConfig.length() - ("plugin-cfg.xml")
									.length());

					// The path minus its last 14 characters, the length of "plugin-cfg.xml", so
					// "/opt/p/plugin-cfg.xml" becomes "/opt/p/". The name is not checked before
					// cutting. A value shorter than 14 characters throws, and the catch turns that
					// into WARNING.
					File inFile = new File(appServerRef);
					// check here
					exitCode = configCheck(inFile);
					// Later WebSpherePluginConfig lines are ignored.
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("\n"
					+ " Exception in attempting to parse file "
					+ inputFile.getName() + " to find location of plugin-cfg.xml file " + e.getMessage());
			report.put("errorMsg", "Exception in attempting to parse file "
					+ inputFile.getName()
					+ " to find location of plugin-cfg.xml file");
			exitCode = WARNING;
		}
		return exitCode;
	}

	/**
	 * Only the first direct subdirectory named "config" is examined. When the profile path is not
	 * a readable directory, listFiles returns null and nothing is read.
	 */
	private int checkInConfig(File inFile) {
		int returnValue = INFO;
		File[] fileList = inFile.listFiles();
		for (int i = 0; fileList != null && i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				if ((fileList[i].getName()).equals("config")) {
					returnValue = checkSecurityConfig(fileList[i]
							.getAbsolutePath());
					break;
				}
			}
		}
		return returnValue;

	}

	/**
	 * Expects the cells directory directly under the given config path. If it is missing, this
	 * records an errorMsg and returns ERROR without searching.
	 */
	private int checkSecurityConfig(String inFile) {
		int returnValue = INFO;
		File file = new File(inFile + "/cells");
		if (file.isDirectory() == false) {
			System.out.println("unable to find directory " + inFile
					+ "/cells, unable to continue security check");
			report.put("errorMsg", "unable to find directory " + inFile
					+ "/cells, unable to continue security check");
			returnValue = ERROR;
		} else
			returnValue = configCheck(file);

		return returnValue;
	}

	/**
	 * For a version such as "5.1", only files directly inside the given directory are considered.
	 * For "6.0" a file at cells/c1/plugin-cfg.xml is found only because the other branch recurses
	 * into subdirectories.
	 */
	private int configCheck(File file) {

		int returnValue = INFO;
		// look for plugin-cfg.xml
		if (wasVersion.startsWith("5")) {
			File[] fList = file.listFiles();
			for (int i = 0; fList != null && i < fList.length; i++) {
				if (fList[i].isFile()) {
					if ((fList[i].getName()).equals("plugin-cfg.xml") == true) {
						int fileCheck = configCheckInFile(fList[i]);
						if (fileCheck > returnValue)
							returnValue = fileCheck;
						// Stops after the first match, so at most one file is parsed in this
						// branch.
						break;
					}

				}
			}
		} else {
			// search the directory tree recursively
			int fileCheck = configCheckIn60(file);
			if (fileCheck > returnValue)
				returnValue = fileCheck;
		}
		return returnValue;
	}

	/**
	 * Searches depth-first in listFiles order. The break after a match ends only the current
	 * directory's loop; the caller keeps scanning its sibling directories, so several files can be
	 * parsed. Each file overwrites the report entries, so the last file parsed decides the row.
	 * Subdirectories listed before a file in the same directory are searched first.
	 */
	private int configCheckIn60(File file) {
		int returnValue = INFO;
		File[] fileList = file.listFiles();
		for (int i = 0; fileList != null && i < fileList.length; i++) {
			if (fileList[i].isFile()) {

				if ((fileList[i].getName()).equals("plugin-cfg.xml") == true) {
					int fileCheck = configCheckInFile(fileList[i]);
					if (fileCheck > returnValue)
						returnValue = fileCheck;
					break;
				}
			} else if (fileList[i].isDirectory()) {
				int fileCheck = configCheckIn60(fileList[i]);
				if (fileCheck > returnValue)
					returnValue = fileCheck;
			}
		}
		return returnValue;
	}// end of configCheckIn60

	/**
	 * Turns off external general and parameter entities, external DTD loading and entity expansion
	 * before parsing. A parse failure returns WARNING with an errorMsg and leaves fileFound
	 * unchanged.
	 */
	private int configCheckInFile(File inputFile) {
		int exitCode = INFO;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(inputFile);
			// Set only after parse returns, so an unreadable or malformed file still counts as not
			// found in doCheck.
			fileFound = true;
			// search the requires node from plugin-cfg file
			int httpsCheck = findHTTPSInXMLDoc(doc);
			if (httpsCheck > exitCode)
				exitCode = httpsCheck;

		} catch (Exception e) {
			System.out.println("Exception in attempting to parse XML file "
					+ inputFile.getName() + " to perform checks for HTTPS"
					+ e.getMessage());
			report.put("errorMsg", "Exception in attempting to parse XML file "
					+ inputFile.getName() + " to perform checks for HTTPS");
			exitCode = WARNING;
		}

		return exitCode;
	}

}
