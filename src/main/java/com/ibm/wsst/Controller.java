/*
 * Entry point that loads settings from wsst.properties, finds the checker and view classes in the
 * jar it was loaded from, and runs them against each server location of the install. main reads
 * the properties, and runInteractive then loads the checkers and view once and has
 * ConfigCheckerUtil identify the install and its version. It scans each profile path for version
 * 6, and either the OS/400 instances or the install root for version 5. For each location,
 * prioritizeChecks runs the global security check, then the ordinary checks by ascending order
 * number, then a named set of extended checks, and doEachCheck prints each result. Static fields
 * carry the properties and loaded objects between these steps.
 */
package com.ibm.wsst;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * This is the controller class that runs all security checks. 
 * This class is compiled and placed in a jar.
 */
public class Controller {
	public static String versionString = "Controller 1.0";
	/**
	 * Fully qualified class names from the comma-separated classesToRun property; only jar classes
	 * named here become checkers, and duplicate names collapse in the set.
	 */
	private static Set classesToRun = new HashSet();
	/**
	 * Name of the one jar class to instantiate as the output view.
	 */
	private static String viewClass = null;
	private static String httpdConf = null;
	private static String infoLocation = null;
	/**
	 * Built once by getCheckersAndSetView and reused afterwards. It holds ConfigChecker instances
	 * in jar entry order.
	 */
	static Vector checkers;
	static View outputView = null;
	static String copyrightInfo = "(C) COPYRIGHT International Business Machines Corp., 2005 \n All Rights Reserved * Licensed Materials - Property of IBM \n US Government Users Restricted Rights - Use, duplication or disclosure \n restricted by GSA ADP Schedule Contract with IBM Corp.";

	public static void main(String[] args) {
		if (readPropertyFile() != 1) {
			System.out.println("Cannot proceed with security checks");
		} else {
			runInteractive();
		}
	}
	
	/**
	 * Loads wsst.properties from the working directory and returns 1, or 2 when the file cannot be
	 * read. The httpd.conf and infoCenter keys may be absent, and the fields then stay null.
	 */
	private static int readPropertyFile() {
		int rc = 1;
		Properties tempProperties = new Properties();
		
		try {
			FileInputStream in = new FileInputStream("wsst.properties");
			tempProperties.load(in);
			in.close();
			String toRun = tempProperties.getProperty("classesToRun");
			viewClass = tempProperties.getProperty("viewClass");
			httpdConf = tempProperties.getProperty("httpd.conf");
			infoLocation = tempProperties.getProperty("infoCenter");
			
			String tempToken = null;
			// Names are split on commas only, so a space next to a comma stays in the token and
			// then fails the exact name match in getCheckersAndSetView.
			StringTokenizer st  = new StringTokenizer(toRun, ",", false);	
			
			while (st.hasMoreTokens()) {
				tempToken = st.nextToken();
				classesToRun.add(tempToken);
			}
		} catch (IOException e) {
			System.out.println("Cannot read properties file: wsst.properties");
			rc = 2;
		}
		return rc;
	}


    private static void runInteractive()
    {
		String wasBuildVersion = null;
		String wasBuildLevel = null;
		String wasHome = null;
		String tVersion = "unkown";   
    	String wasBuildDate = null;
    	
		// The checkers and view must be loaded before the banner, the prompt or any check. A
		// missing view stops the run here.
		if (getCheckersAndSetView() == null || outputView == null) {
			System.out.println("Cannot proceed with security checks");
			return;
		}

		ConfigCheckerUtil ccUtil = new ConfigCheckerUtil();
    	
		// A result above 1 means tool.version could not be read, so the banner omits the version
		// and tVersion keeps its default text.
		if (ccUtil.setToolVersion() > 1) {
			System.out.println("\nIBM Security Configuration Scanner for WebSphere Application Server\n");
		} else {
			tVersion = ccUtil.getToolVersion(); 
			System.out.println("\nIBM Security Configuration Scanner for WebSphere Application Server, tool version "+tVersion+"\n");
		}
		
    	System.out.println(copyrightInfo);
    	
    	// Any code other than 1 ends the run before the view receives output and before endOutput.
    	if (ccUtil.initialize() != 1) { 
   			return;
    	}
	    		
    	wasHome = ccUtil.getWasHome();
    	wasBuildVersion = ccUtil.getWasVersion();
    	wasBuildLevel = ccUtil.getWasBuildLevel();
    	wasBuildDate = ccUtil.getWasBuildDate();
    	
		// Hashtable rejects null values, so each of these entries relies on initialize having
		// filled it.
		Hashtable configSettings = new Hashtable();
		
		configSettings.put(ConfigCheckerUtil.WASHome, wasHome);
		configSettings.put(ConfigCheckerUtil.WASVersion, wasBuildVersion);
		configSettings.put(ConfigCheckerUtil.WASLevel, wasBuildLevel);
		configSettings.put(ConfigCheckerUtil.WASBuildDate, wasBuildDate);
		configSettings.put(ConfigCheckerUtil.tVersion, tVersion);
		
		outputView.setOutput(configSettings);
		
		if (httpdConf != null) {
			ccUtil.setHttpdConf(httpdConf);
		}
		
		if (infoLocation != null) {
			ccUtil.setInfoLocation(infoLocation);			
		}
		
		//If the WAS version is V6.X.X, then the variable will be set to the path of all the 
		//profiles. Each path is added in the vector.
		if (wasBuildVersion.startsWith("6")) {		 
			Vector profiles = ccUtil.getProfilePaths();
			
			// The ++i in the body plus the loop's i++ step past the name entries, so only the odd
			// indexes, the paths, are used. For [a, /p/a, b, /p/b], /p/a is scanned and then /p/b.
			for (int i=0; profiles != null && i<profiles.size(); i++) {
				String profile = (String)profiles.get(++i);
				prioritizeChecks(outputView, profile, ccUtil);
			}		
		} else if (wasBuildVersion.startsWith("5")) {
			//If OS400, loop to scan all instances.
			if (System.getProperty("os.name").equals("OS/400")) {
				Vector instances = ccUtil.getInstancePaths(); 
				for (int i=0; i<instances.size(); i++) {
					String instance = (String)instances.get(i);
					prioritizeChecks(outputView, instance, ccUtil);
				}
			} else {
				// Other platforms scan the install root itself.
				String wasServer = ccUtil.getWasHome();
			    prioritizeChecks(outputView, wasServer, ccUtil);
			}
		}	else {
			System.out.println("Unsupported Version: The Scanner Tool cannot run on this version of WebSphere Application Server");
    		System.out.println("Supported Versions are: V5.0.X, V5.1.X, V6.0.X");
		}
		outputView.endOutput();
    }


	/**
	 * Splits the loaded checkers into ordinary and extended lists and runs a new SecConfigChecker
	 * as check 1. It then runs the ordinary checks from order number 2 upward and the extended
	 * ones last, numbering them consecutively with j. Ordinary checks with an order number below 2
	 * are never run.
	 */
	private static void prioritizeChecks(View view, String wasServer, ConfigCheckerUtil ccUtil) {
		Enumeration elements = checkers.elements();
		int j = 2;
		int i;
		Vector normal = new Vector();
		Vector extChecks = new Vector();
		int extCheckCount = 0;
		int checkCount = 0;
		int highestOrderNum = 0;
		boolean isView = false;

	  	System.out.println("\nScanning "+wasServer+" for the following security configurations\n");
		while (elements.hasMoreElements())
		{
			ConfigChecker nextCheck = (ConfigChecker) elements.nextElement();
			// highestOrderNum bounds the pass over order numbers; for example, order numbers 1, 3
			// and 2 give 3.
			if (highestOrderNum < nextCheck.getOrderNumber()) {
				highestOrderNum = nextCheck.getOrderNumber();
			}
			
			//If the order number of some check is 1, the global security
			//check reports its results to the view.
			if (nextCheck.getOrderNumber() == 1) {
				isView = true;
			}
			
			// Checks are classed as extended by display name, with a prefix match for the first
			// two names and an exact match for the others.
			if (nextCheck.checkName().startsWith("WebContainer HTTPS Checker") || 
					nextCheck.checkName().startsWith("Java2 Security") || nextCheck.checkName().equals("Administrative Roles") || 
					nextCheck.checkName().equals("User Registry")) {
				extChecks.add(nextCheck);
				extCheckCount++;
			}
			else {
				normal.add(nextCheck);
				checkCount++;
			}
		}
		
		i = 0;
		j = 2;
		
	    SecConfigChecker secConfigChecker = new SecConfigChecker();
	    view.setSecChk(wasServer);
	    // The global check receives the view only when a loaded checker has order number 1. Its
	    // status is then stored in ccUtil, where later checks can read it through
	    // getGlobalEnabled.
	    doEachCheck(isView ? view : null, wasServer, secConfigChecker, ccUtil, 1);
	    ccUtil.setGlobalEnabled(secConfigChecker.getStatus());
		
		// There is one pass over the ordinary list for each order number, so checks run grouped by
		// number and in jar order within a number. For example, order numbers 3, 2, 2 run the two
		// 2s as checks 2 and 3, then the 3 as check 4.
		for (int num = 2; num <= highestOrderNum; num++) {
			for (int count = i; count < checkCount; count++) {
				ConfigChecker nextCheck = (ConfigChecker) normal.get(count);	
				if (nextCheck.getOrderNumber() == num) {
					doEachCheck(view, wasServer, nextCheck, ccUtil, j);
					j++;
				}
			}
			i = 0;
		}
				
		// The view is told that extended checks begin before any of them runs, and reportErrors
		// follows the last one.
		view.setExtSecChk(wasServer);
		for (int count = 0; count < extCheckCount; count++) {
			ConfigChecker nextCheck = (ConfigChecker) extChecks.get(count);
			doEachCheck(view, wasServer, nextCheck, ccUtil, j);
			j++;
		}
		view.reportErrors();
		System.out.println();
	}

	
	/**
	 * Prints the check number and name, runs the check, and prints a one-line summary of the
	 * severity it returns. An exception is logged and summarised as an error. Any severity other
	 * than WARNING, ERROR or FATAL prints the no-problem message.
	 */
	private static void doEachCheck(View view, String wasServer, ConfigChecker nextCheck, ConfigCheckerUtil ccUtil, int j) {
		int currentSev;
		
		System.out.println();
		System.out.println(j + ": " + nextCheck.checkName());
		currentSev = ConfigChecker.ERROR;//Severity in a case where doCheck() throws an exception
		try
		{

			currentSev = nextCheck.doCheck(view, wasServer, ccUtil);
		}
		catch (Exception e)
		{
			handleException(e, ConfigChecker.ERROR, "The check: \"" + nextCheck.checkName() + "\" threw an exception.  Details follow.");
		}
		
		String checkResult = " No warnings or errors were found.";
		if (currentSev == ConfigChecker.WARNING)
		{
			checkResult = " At least one warning was found.";
		}
		if (currentSev == ConfigChecker.ERROR)
		{
			checkResult = " At least one error was found.";
		}
		if (currentSev == ConfigChecker.FATAL)
		{
			checkResult = " A fatal error occurred.";
		}
		System.out.println(checkResult);
	}
	
	/**
	 * Opens the jar holding this class, or ./wsst.jar if that lookup fails, and loads every .class
	 * entry. Classes listed in classesToRun are instantiated as checkers, and the class named by
	 * viewClass is instantiated as the view. Returns null only when no jar opens. A view that
	 * fails to load leaves outputView null, which runInteractive checks.
	 */
	private static Vector getCheckersAndSetView() {
		if (checkers != null)
		{
			return checkers;
		}
		
	    Class localClass;
		JarFile jarFile = null;
		// Locates the jar from this class's own resource URL; for a jar URL the part before "!" is
		// the jar's file URL.
		URL classLoc = Controller.class.getClassLoader().getResource("com/ibm/wsst/Controller.class");
		
		try {
			String classFile = classLoc.getFile();
			
			StringTokenizer st  = new StringTokenizer(classFile, "!",  false);
			// File(URI) needs an absolute file URI. A class loaded from a directory rather than a
			// jar makes this step or JarFile throw, which leads to the ./wsst.jar fallback.
			String wastoolLoc = new File(new URI(st.nextToken())).getPath();
			jarFile = new JarFile(wastoolLoc);
		}
		catch (Exception e) {
			try
			{
				jarFile = new JarFile("./wsst.jar");
			}
			catch (Exception ee)
			{
				handleException(ee, ConfigChecker.FATAL, "Unable to open wsst.jar");
				return null;
			}
		}

		Enumeration contents = jarFile.entries();

		checkers = new Vector();	
		while (contents.hasMoreElements())
		{
			
			ZipEntry entry = (ZipEntry) contents.nextElement();
			String entryName = entry.getName();
			// An entry such as com/ibm/wsst/Foo.class becomes com.ibm.wsst.Foo by dropping the six
			// characters of .class and turning slashes into dots.
			if (entryName.endsWith("class"))
			{
				//cut off the .class
				String className = entryName.substring(0, entryName.length() - 6);
				//put it into a nice format
				className = className.replace('/', '.');
				
				localClass = null;
				try
				{
					// Every class in the jar is loaded, not only the listed ones. A failure is
					// logged and the entry is skipped.
					localClass = Class.forName(className);
				}
				catch (Exception e)
				{
					handleException(e, ConfigChecker.ERROR, "Unable to get class " + className + "from  wsst.jar.");
				}
				
				// A class named both in classesToRun and as viewClass becomes only a checker,
				// because of the else-if.
				if (classesToRun.contains(className)) {

					ConfigChecker aChecker = null;
					
					if (localClass != null)
					{
						try
						{
							// Requires a no-argument constructor. A listed class that is not a
							// ConfigChecker fails the cast, is logged and is left out.
							aChecker = (ConfigChecker) localClass.newInstance();
						}
						catch (Exception e)
						{
							handleException(e, ConfigChecker.ERROR, "Unable to create instance of class " + className + ": " + e.getMessage() );
						}
					}
					if (aChecker != null)
					{
						checkers.add(aChecker);
					}
				} else if (className.equals(viewClass) && localClass != null) {
					try
					{
						outputView = (View) localClass.newInstance();
					}
					catch (Exception e)
					{
						handleException(e, ConfigChecker.ERROR, "Unable to create instance of class " + viewClass + ": " + e.getMessage() );
					}				
				}
			}
		}
		
		try
		{
			jarFile.close();
		}
		catch (Exception e)
		{
			handleException(e, ConfigChecker.ERROR, "unable to close wsst.jar");
		}
		
		return checkers;
	}

	
	/**
	 * Writes the comment, the severity number and the exception text to standard error, followed
	 * by the stack trace. The severity is only printed and changes nothing else.
	 */
	private static void handleException(Exception e, int severity, String comment) {
		String msg = comment + "\nException encountered, sev " + severity + ". Stack trace follows: \n" + e.toString();
		
		System.err.println(msg);
		
		if (e != null)
		{
			e.printStackTrace();
		}
		else
		{
			System.err.println("no exception information supplied");
		}
	}

}
