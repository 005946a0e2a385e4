/*
 * Checks whether global security is enabled in a server profile by finding each security.xml under
 * the profile's config/cells tree and reading the enabled attribute of its Security elements.
 * doCheck resets the shared state and puts a documentation link in a report table. It then
 * descends through checkInConfig, checkSecurityConfig, the recursive configCheck and
 * configCheckInFile to findSecEnabledInXMLDoc, which writes status, risk and action into the
 * report. Each level returns the larger of INFO and its children's codes, and the report, status
 * and fileFound fields carry results between these calls.
 */
package com.ibm.wsst;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SecConfigChecker implements ConfigChecker
{
	View outputView;

	String pathName = null;
	String profileName = null;
	String wasVersion = null;
	/**
	 * Holds the last enabled attribute read, as text; only the exact string "true" counts as
	 * enabled.
	 */
	String status = "false";
	/**
	 * Set only after a security.xml parses, so a file that fails to parse does not count as found.
	 */
	boolean fileFound = false;

	/**
	 * Static, so every instance shares one table; each doCheck call replaces it, and the view
	 * receives whatever keys the descent left in it.
	 */
	private static Hashtable report;

	public int doCheck(View view, String profileName, ConfigCheckerUtil util)
	{
		outputView = view;

		int returnCode = INFO;
		report = new Hashtable();

		wasVersion = util.getWasVersion();
		String infoLocation = util.getInfoLocation();

		// Reset on each run, since these fields keep their values from an earlier doCheck on the
		// same instance.
		fileFound = false;
		status = "false";

		report.put("configItem", "Global Security");
		report.put("High Priority", "High Priority");

		// The link depends on os.name and on the version prefix; a version outside 5.0, 5.1 and
		// 6.0 leaves no info key, and a null wasVersion makes startsWith throw.
		if (System.getProperty("os.name").equals("z/OS"))
		{
			if (wasVersion.startsWith("5.0"))
				report.put("info", infoLocation + "/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_egs.html");
			else if (wasVersion.startsWith("5.1"))
				report.put("info", infoLocation + "/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_egs.html");
			else if (wasVersion.startsWith("6.0"))
				report.put("info", infoLocation + "/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_egs.html");
		}
		else if (System.getProperty("os.name").equals("OS/400"))
		{
			if (wasVersion.startsWith("5.0"))
				report.put("info", "http://publib.boulder.ibm.com/was400/50/ic2924/info/rzaiz/50/sec/seccglen.htm");
			else if (wasVersion.startsWith("5.1"))
				report.put("info", "http://publib.boulder.ibm.com/was400/51/english/index.htm?info/rzaiz/51/sec/seccglen.htm");
			else if (wasVersion.startsWith("6.0"))
				report.put("info", infoLocation + "/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/tsec_egs.html");
		}
		else
		{
			if (wasVersion.startsWith("5.0"))
				report.put("info", infoLocation + "/wasinfo/index.jsp?topic=/com.ibm.websphere.base.doc/info/aes/ae/tsec_egs.html");
			else if (wasVersion.startsWith("5.1"))
				report.put("info", infoLocation + "/ws51help/index.jsp?topic=/com.ibm.websphere.base.doc/info/aes/ae/tsec_egs.html");
			else if (wasVersion.startsWith("6.0"))
				report.put("info", infoLocation + "/ws60help/index.jsp?topic=/com.ibm.websphere.base.doc/info/aes/ae/tsec_egs.html");
		}
		
		
		this.profileName = profileName;
		File profile = new File(profileName);
		pathName = profile.getAbsolutePath();

		int secConfigCheckReturnCode = checkInConfig(profile);

		if (secConfigCheckReturnCode > returnCode) {returnCode = secConfigCheckReturnCode;}

		// Covers a profile without a config directory, a missing cells directory, no security.xml,
		// or files that all failed to parse; these keys overwrite any errorMsg set during the
		// descent.
		if (!(fileFound))
		{
			System.out.println("\nCannot find security.xml");
			report.put("status", "Undetermined");
			report.put("risk", "Cannot find security.xml, unable to check the status of global security ");
			report.put("action", "Undetermined");
			report.put("errorMsg", "Cannot find security.xml, unable to check the status of global security ");
		}
		
		if(outputView != null)
		{
			// With a null view the report stays only in the static field.
			outputView.writeOutput(report);
		}
	
		return returnCode;
	}

	/**
	 * Returns INFO in every case; its findings go only into status and the report table.
	 */
	private int findSecEnabledInXMLDoc(Document secDoc)
	{
		int returnCode = INFO;

		// Each Security element's enabled value overwrites status in turn, so the last element in
		// document order decides. An element without that attribute makes getNamedItem return null
		// and the call throw, which configCheckInFile reports as a parse failure with fileFound
		// already set.
		NodeList list = secDoc.getElementsByTagName("security:Security");
		if (list.getLength() != 0)
		{
			for (int index = 0; index < list.getLength(); index++)
			{
				status = list.item(index).getAttributes().getNamedItem("enabled").getNodeValue();
			}
		}
		else
		{
			System.out.println("error: no security field in security.xml file");

			report.put("errorMsg", "error: no security field in security.xml file");
		}

		// status is reset to "false" by doCheck, so a file without a Security element reads as
		// disabled unless an earlier file of this run found security enabled.
		if (status.equals("true"))
		{
			System.out.println("\nGlobal Security is enabled");

			// With several security.xml files, each call overwrites status, risk and action, so
			// the last file visited decides the report.
			report.put("status", "OK");
			report.put("risk", "Global Security is enabled. Only users with specific rights can use the WebSphere Application Server administrative tools to perform any administrative operation");
			report.put("action", "No action required");
		}
		else
		{
			System.out.println("\nGlobal Security is disabled");
			
			report.put("status", "Improvements Possible");
			report.put("risk", "Global Security is disabled. By default, WebSphere Application Server uses no security. This means that all network links are insecure and that any user with access to the deployment manager (HTTP to the Web admin console, or SOAP/IIOP to the JMX management ports) can use the WebSphere Application Server administrative tools to perform any administrative operation, up to and including removing existing servers.");
			report.put("action", "Enable Global Security");
		}

		return returnCode;
	}

	public static void main(String args[])
	{
	}

	public String checkName()
	{
		return "Global Security";
	}

	public String category()
	{
		return "Global Security";
	}

	public String getPriority()
	{
		return "High";
	}

	public int getOrderNumber()
	{
		// place it as the first check
		return 1;
	}

	public String profileName()
	{
		return pathName;
	}

	public String pathName()
	{
		return pathName;
	}

	/**
	 * Gives the value from the last security.xml read in this run, or "false" if no file set it.
	 */
	public String getStatus()
	{
		return status;
	}

	private int checkInConfig(File dir)
	{
		int returnCode = INFO;

		// Only direct children are searched, and the loop stops at the first directory named
		// config; without one the code stays INFO and fileFound stays false.
		File[] files = dir.listFiles();
		for (int index = 0; files != null && index < files.length; index++)
		{
			if (files[index].isDirectory())
			{
				String dirName = files[index].getName();

				if (dirName.equals("config"))
				{
					int secConfigCheckReturnCode = checkSecurityConfig(files[index].getAbsolutePath());

					if (secConfigCheckReturnCode > returnCode) {returnCode = secConfigCheckReturnCode;}
					break;
				}
			}
		}

		return returnCode;
	}

	private int checkSecurityConfig(String configName)
	{
		int returnCode = INFO;

		// A missing cells directory returns ERROR, but doCheck then replaces this errorMsg with
		// its cannot-find message because no file was read.
		File cellsDir = new File(configName + "/cells");

		if (cellsDir.isDirectory())
		{
			int secConfigCheckReturnCode = configCheck(cellsDir);

			if (secConfigCheckReturnCode > returnCode) {returnCode = secConfigCheckReturnCode;}
		}
		else
		{
			System.out.println("unable to find directory " + configName + "/cells, unable to continue security check");

			report.put("errorMsg", "unable to find directory " + configName + "/cells, unable to continue security check");

			returnCode = ERROR;
		}

		return returnCode;
	}

	/**
	 * Walks depth first, parsing every file named security.xml at any depth and recursing into
	 * each subdirectory; the visiting order is whatever listFiles returns.
	 */
	private int configCheck(File dir)
	{
		int returnCode = INFO;

		// listFiles returns null when dir cannot be read, and nothing is read then.
		File[] files = dir.listFiles();
		for (int index = 0; files != null && index < files.length; index++)
		{
			if (files[index].isFile())
			{
				if (files[index].getName().equals("security.xml"))
				{
					int secConfigCheckReturnCode = configCheckInFile(files[index]);

					if (secConfigCheckReturnCode > returnCode) {returnCode = secConfigCheckReturnCode;}
				}
			}
			else if (files[index].isDirectory())
			{
				int secConfigCheckReturnCode = configCheck(files[index]);

				if (secConfigCheckReturnCode > returnCode) {returnCode = secConfigCheckReturnCode;}
			} 
		}

		return returnCode;
	}

	private int configCheckInFile(File secFile)
	{
		int returnCode = INFO;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document securityDocument = builder.parse(secFile);
			
			fileFound = true;

			int secConfigCheckReturnCode = findSecEnabledInXMLDoc(securityDocument);

			if (secConfigCheckReturnCode > returnCode) {returnCode = secConfigCheckReturnCode;}
		}
		catch (Exception ex)
		{
			System.out.println("Exception in attempting to parse XML file " + secFile.getName() + " to find global security enabled");

			report.put("errorMsg", "Exception in attempting to parse XML file " + secFile.getName() + " to find global security enabled");

			// Any exception, including one from findSecEnabledInXMLDoc, yields WARNING and an
			// errorMsg naming the file, and later files may still overwrite the report.
			returnCode = WARNING;
		}

		return returnCode;
	}
}
