/*
 * Finds an application server install, reads its product version files and profile registry, and
 * holds the results for the security checks. initialize, or init400 when os.name is OS/400, must
 * run first: it sets wasHome and wasInstallRoot. setWasVersion, the entity resolver in
 * wasVersionInFile, getProfilePaths, getProfileTemplatePaths and getInstancePaths all build paths
 * from those fields. Methods that return an int use 1 for success, 2 for a parse exception and 3
 * for a missing or rejected input, and print their own messages to standard output. Setters let
 * the caller share a global-security status, an httpd.conf location and an info location with the
 * checks.
 */
package com.ibm.wsst;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class contains helper methods used in the security checks.
 */
public class ConfigCheckerUtil {
	boolean found = false;
	/**
	 * Install root set by initialize or init400. The DTD path in wasVersionInFile is resolved
	 * against it, so it must be set before any version file is parsed.
	 */
	File wasInstallRoot = null;
	String wasHome = null;
	/**
	 * Filled from a product file's version element and its build-info date and level attributes;
	 * each stays null until a product file supplies it.
	 */
	String wasBuildVersion = null;
	String wasBuildDate = null;
	String wasBuildLevel = null;
	/**
	 * Holds the status string of the global security check for the server being scanned, and stays
	 * "false" until the controller stores one.
	 */
	String globalEnabled = "false";
	String httpdLocation = null;
	String infoLocation = null;
	String toolVersion = null;
	
	static final String status = "status";
	static final String configItem = "configItem";
	static final String risk = "risk";
	static final String riskLinkBegin = "riskLinkBegin";
	static final String riskLinkEnd = "riskLinkEnd";
	static final String action = "action";
	static final String info = "info";
	/**
	 * Keys under which the controller stores install path, version, build level, build date and
	 * tool version in the table it passes to the view's setOutput.
	 */
	static final String WASHome = "wasHome";
	static final String WASVersion = "wasVersion";
	static final String tVersion = "toolVersion";
	static final String WASLevel = "wasBuildLevel";
	static final String WASBuildDate = "wasBuildDate";
	static final String priority = "High Priority";
	static final String errorMsg = "errorMsg";
	
	/**
	 * Prompts on standard input for the install to scan, offering the was.install.root system
	 * property as the default, then reads that install's version folder. Returns 3 when reading
	 * input fails or no path is known, otherwise the code from setWasVersion. On OS/400 there is
	 * no prompt and init400 runs instead.
	 */
	public int initialize() {
		if (System.getProperty("os.name").equals("OS/400")) {
			return init400(); 
		}
		int rc = 1;
		wasHome = System.getProperty("was.install.root");
		BufferedReader bufReader = null;
		
		try {
			System.out.println("\nEnter the WebSphere Application Server installation to be scanned, or hit <return> to scan " + wasHome);
			bufReader = new BufferedReader (new InputStreamReader(System.in));
			if (bufReader != null) {
				wasHome = bufReader.readLine();
			}
		} catch (Exception e) {
			System.out.println("Unable to get WebSphere Application Server installation to be scanned");
			return 3;
		}

		// A blank reply, or end of input where readLine returns null, falls back to the system
		// property.
		if (wasHome == null || wasHome.length() == 0) {
			wasHome = System.getProperty("was.install.root");
	    	System.out.println("The default WebSphere Application Server installation will be scanned : " + wasHome);
		}

	    if (wasHome == null) {
	    	System.out.println("The WebSphere Application Server installation to be scanned not set ");
	    	rc = 3;
	    } else {
			wasInstallRoot = new File(wasHome);
			// For example, /opt/was gives the folder /opt/was/properties/version, which
			// setWasVersion scans.
			String wasVersionFile = wasHome + "/properties/version";
		    rc = setWasVersion(new File(wasVersionFile));
	    }
		
		return rc;
	}
	
	/**
	 * Works without a prompt: it takes the install from was.install.root and reads its version. A
	 * 5.x install is rejected with 3 unless its path starts with /QIBM/ProdData, the prefix that
	 * getOs400DataRoot maps to a data root.
	 */
	public int init400() {
		int rc = 1;
		wasHome = System.getProperty("was.install.root");	
		wasInstallRoot = new File(wasHome);
		String wasVersionFile = wasHome + "/properties/version";
		rc = setWasVersion(new File(wasVersionFile));
		
		// V5:  The scanner tool only handles WAS that 
		//      installed under the WAS native libs directory.
		if (rc == 1 && getWasVersion().startsWith("5")) {
			// indexOf must be exactly 0, so the prefix has to open the path. For example,
			// /QIBM/ProdData/WebAS5/Base passes and /opt/WebAS fails.
			if (wasHome.indexOf("/QIBM/ProdData") != 0) {
				rc = 3;
				System.out.println("Cannot scan this WebSphere Application Server installation, WebSphere Application Server is not installed under /QIBM/ProdData");
			}
		}
		return rc;
	}
	
	public String getWasHome() {
		return wasHome;
	}
	
	public String getWasVersion() {
		return wasBuildVersion;
	}
	
	public String getToolVersion() {
		return toolVersion;
	}
	
	public String getWasBuildDate() {
		return wasBuildDate;
	}

	public String getWasBuildLevel() {
		return wasBuildLevel;
	}
	
	public void setGlobalEnabled(String status) {
		globalEnabled = status;
	}

	public String getGlobalEnabled() {
		return globalEnabled;
	}

	public void setHttpdConf(String httpdLoc) {
		httpdLocation = httpdLoc;
	}
	
	public String getHttpdConf() {
		return httpdLocation;
	}

	public void setInfoLocation(String infoLocation) {
		this.infoLocation = infoLocation;
	}
	
	public String getInfoLocation() {
		return infoLocation;
	}
	
	/**
	 * Scans only the files directly in the version folder. Each server product file is parsed with
	 * wasVersionInFile, and the highest return code is kept, so one failed parse yields 2 even if
	 * another succeeds. A later parsed file overwrites fields set by an earlier one, and listFiles
	 * gives no fixed order.
	 */
	private int setWasVersion(File fileToCheck) {
		int rc = 1;
		boolean isClient = false;
		boolean isProduct = false;
		File[] files = null;
		
		// listFiles returns null when the path is not a readable directory; the loop is then
		// skipped and both flags stay false.
		files = fileToCheck.listFiles();
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					if (files[i].getName().equals("WAS.product") ||
							files[i].getName().equals("BASE.product") ||
							files[i].getName().equals("ND.product") ||
							files[i].getName().equals("EXPRESS.product")) {
						isProduct = true;
						int tempRC = wasVersionInFile(files[i]);
						// For example, codes 1 then 2 give 2, and 2 then 1 still give 2.
						if (tempRC > rc) {
							rc = tempRC;
						}
					} else if (files[i].getName().equals("CLIENT.product")) {
						isClient = true;
					}
				}
			}
		}

		// A client-only install has CLIENT.product and none of the server product files, and is
		// rejected; with both present, the server data is used. A folder without any product file,
		// or no folder at all, has no version and is rejected too.
		if (isClient && !isProduct) {
    		System.out.println("The tool runs only on WebSphere Application Server. It does not run on Application Client");
			rc = 3;			
		} else if (!isProduct) {
    		System.out.println("Incorrect WebSphere Application Server installation mentioned");
			rc = 3;
		}
		return rc;		
	}
	
	/**
	 * Parses one product XML file and copies into the fields the text of a top-level version
	 * element and the date and level attributes of build-info. Returns 1 on success, 3 when the
	 * root element has no children, and 2 on any exception. An empty version element or a missing
	 * attribute raises an exception and so yields 2.
	 */
	private int wasVersionInFile(File fileToCheck) {
		int rc = 1;
		
		if (fileToCheck == null) {
			System.out.println("unable to find file " + fileToCheck.getAbsolutePath() + ", unable to get the version of WAS product");
			rc = 3;
			return rc;
		}

		try 
		{
			// Ignores publicId and systemId and returns the same file for every external entity,
			// so the DTD is always read from properties/version/dtd/product.dtd under the install
			// root. wasInstallRoot is read when the parser calls it.
			class myResolver implements EntityResolver
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(wasInstallRoot.getAbsolutePath() + "/properties/version/dtd/product.dtd");
				}
			}
			
			EntityResolver myResolverObject = new myResolver();
			DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = parserFactory.newDocumentBuilder();
			builder.setEntityResolver(myResolverObject);
			Document document =builder.parse(fileToCheck.getAbsolutePath());
			
			// Only direct children of the root are examined. Whitespace text nodes are among them,
			// but their name is #text, so the name tests skip them.
			NodeList nodeList = (document.getDocumentElement()).getChildNodes();
			if (nodeList.getLength() != 0) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeName().equals("version")) {
						// item(0) is the version element's first child, its text node.
						wasBuildVersion = node.getChildNodes().item(0).getNodeValue();
					} else if (node.getNodeName().equals("build-info")) { 
						wasBuildDate = node.getAttributes().getNamedItem("date").getNodeValue();
						wasBuildLevel = node.getAttributes().getNamedItem("level").getNodeValue();
					}
				}
			} else {
				System.out.println("error: no product field in WAS.product file");
				rc = 3;				
			}
		} catch (Exception e) {
			System.out.println("Exception in attempting to parse XML file " + fileToCheck.getAbsolutePath() + " to find WAS version");
			System.out.println("Exception: " + e.getMessage());
			rc = 2;
		}
		
		return rc;
	}
	
	/**
	 * Reads the tool version from the version child of tool.version, an XML file in the current
	 * working directory. A missing or unreadable file makes parse throw, giving 2; a root with no
	 * children gives 3. Unlike wasVersionInFile, no entity resolver is set.
	 */
	public int setToolVersion() {
		int rc = 1;
		
		File fileToCheck = new File("./tool.version");
		
		if (fileToCheck == null) {
			System.out.println("unable to find file " + fileToCheck.getAbsolutePath() + ", unable to get the version of the tool");
			rc = 3;
			return rc;
		}

		try {
			DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = parserFactory.newDocumentBuilder();
			Document document =builder.parse(fileToCheck.getAbsolutePath());
			
			NodeList nodeList = (document.getDocumentElement()).getChildNodes();
			if (nodeList.getLength() != 0) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeName().equals("version")) {
						toolVersion = node.getChildNodes().item(0).getNodeValue();
					}   				
				}
			} else {
				System.out.println("error: no product field in tool version file");
				rc = 3;				
			}
		} catch (Exception e) {
			System.out.println("Exception in attempting to parse XML file " + fileToCheck.getAbsolutePath() + " to find tool version");
			System.out.println("Exception: " + e.getMessage());
			rc = 2;
		}
		
		return rc;

	}

	/**
	 * Reads profileRegistry.xml and returns a flat vector of name and path pairs, one pair for
	 * each profile element anywhere in the document. For example, profiles a at /p/a and b at /p/b
	 * give [a, /p/a, b, /p/b]. Returns null when there are no profile elements or when parsing
	 * fails before the vector is created.
	 */
	public Vector getProfilePaths()
	{
		Vector profileLocations = null;
		int counter = 0;
		File fileToCheck = null;
		
		// For z/OS, profileRegistry is off the installRoot.
		// For OS/400, it's off was.profile.registry.
		// For the rest platforms, it's off the ../properties
		if (System.getProperty("os.name").equals("z/OS")) {
			fileToCheck = new File(wasHome + "/"+
					"profileRegistry.xml");
		} else  if (System.getProperty("os.name").equals("OS/400")) {
			String registryDir = System.getProperty("was.profile.registry");
			
			fileToCheck = new File(registryDir + "/"+
					"profileRegistry.xml");
		} else {
			fileToCheck = new File(wasHome + "/properties/"+
	    			"profileRegistry.xml");
		}
	    			
		if (fileToCheck == null) {
			System.out.println("unable to find file " + fileToCheck.getAbsolutePath() + ", unable to get the profile paths for WAS product");		}
		else {
			try {
				DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = parserFactory.newDocumentBuilder();
				Document document =builder.parse(fileToCheck);
				
				NodeList nodeList = (document.getElementsByTagName("profile"));
				
				if (nodeList.getLength() != 0) {
					profileLocations = new Vector();
					
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						// A missing path or name attribute throws inside the loop. The catch then
						// ends the loop, and the pairs added so far are still returned.
						String path = node.getAttributes().getNamedItem("path").getNodeValue();
						
						// counter always equals the vector's size at this point, so add(counter,
						// ...) appends the entry.
						profileLocations.add(counter,  node.getAttributes().getNamedItem("name").getNodeValue());
						counter++;
						profileLocations.add(counter, path);
						counter++;
					}
					
				} else {
					System.out.println("error: no profiles field in WAS.product file");
				}
			} catch (Exception e) {
				System.out.println("Exception in attempting to parse XML file " + fileToCheck.getAbsolutePath() + " to find profile paths");
				System.out.println("Exception: " + e.getMessage());
			}
		}
		return profileLocations;
	}

	/**
	 * Uses the same registry location and parsing as getProfilePaths, but returns only each
	 * profile's template attribute, one entry per profile in document order. It is null under the
	 * same conditions, and it is partial if a template attribute is missing partway through.
	 */
	public Vector getProfileTemplatePaths() 
	{
		Vector profileLocations = null;
		int counter = 0;
		File fileToCheck = null;
		
		// For z/OS, profileRegistry is off the installRoot.
		// For OS/400, it's off was.profile.registry.
		// For the rest platforms, it's off the ../properties
		if (System.getProperty("os.name").equals("z/OS")) {
			fileToCheck = new File(wasHome + "/"+
					"profileRegistry.xml");
		} else  if (System.getProperty("os.name").equals("OS/400")) {
			String registryDir = System.getProperty("was.profile.registry");
			
			fileToCheck = new File(registryDir + "/"+
					"profileRegistry.xml");
		} else {
			fileToCheck = new File(wasHome + "/properties/"+
	    			"profileRegistry.xml");
		}
	    			
		if (fileToCheck == null) {
			System.out.println("unable to find file " + fileToCheck.getAbsolutePath() + ", unable to get the profileTemplate paths for WAS product");		}
		else {
			try {
				DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = parserFactory.newDocumentBuilder();
				Document document =builder.parse(fileToCheck);
				
				NodeList nodeList = (document.getElementsByTagName("profile"));
				
				if (nodeList.getLength() != 0) {
					profileLocations = new Vector();
					
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						String template = node.getAttributes().getNamedItem("template").getNodeValue();
						
						profileLocations.add(counter, template);
						counter++;
					}
					
					
				} else {
					System.out.println("error: no profiles field in WAS.product file");
				}
			} catch (Exception e) {
				System.out.println("Exception in attempting to parse XML file " + fileToCheck.getAbsolutePath() + " to find profile paths");
				System.out.println("Exception: " + e.getMessage());
			}
		}
		return profileLocations;
	}



	/**
	 * Get instance paths for OS400 platform.
	 * <p>
	 * @return Vector - Paths of the instance directories under the data root
	 */
	public Vector getInstancePaths()
	{
		// The result is never null: it is empty on platforms other than OS/400, or when the data
		// root is null or not a directory.
		Vector instances = new Vector();
		
		if (System.getProperty("os.name").equals("OS/400")) {
			String instanceRoot = getOs400DataRoot();
			
			// Retrieve all instances under installation. An install root outside /QIBM/ProdData
			// has no data root and yields no instances.
			File file = instanceRoot == null ? null : new File(instanceRoot);
			if (file != null && file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i=0; i<files.length; i++) {
					if (files[i].isDirectory()) {
						// Only direct subdirectories of the data root are collected, each as its
						// full path.
						instances.add(files[i].getPath());
					}
				}
			}
		}
		return instances;
	}

	/**
	 * Get data root for OS400 platform.
	 * <p>
	 * @return String - Path to data root directory
	 */
	private String getOs400DataRoot()
	{
		String dataRoot = null;		
		String prodDataRoot = "/QIBM/ProdData";
		String userDataRoot = "/QIBM/UserData";

		// The product prefix is swapped for the user prefix, so /QIBM/ProdData/WebAS5/Base becomes
		// /QIBM/UserData/WebAS5/Base. Any other install path gives null, and wasHome must already
		// be set.
		if (wasHome.indexOf(prodDataRoot) == 0) {
			dataRoot = userDataRoot.concat(wasHome.substring(prodDataRoot.length()));
		} 
		return dataRoot;
	}
}
