/*
 * Decides whether a profile's security configuration uses SSL to reach an LDAP user registry, and
 * hands the outcome to a View as one report table. doCheck resets the shared report and picks a
 * help-topic link from os.name and the version prefix. It then walks profile/config/cells
 * recursively, and findSecEnabledInXMLDoc scans each security.xml that parses and writes status,
 * risk and action. Each step returns a code and its caller keeps the larger one, so the most
 * severe code reaches doCheck's return. The fileFound flag links the walk to the fallback: if no
 * file parsed, doCheck writes Undetermined entries before output.
 */
package com.ibm.wsst;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LDAPLinkChecker implements ConfigChecker
{

    /**
     * Static, so every instance shares it; doCheck replaces it with a fresh table on each call,
     * and all helper methods write into whichever table is current at that moment.
     */
    private static Hashtable report;

    View outputView;

    String pathName = null;

    String profileName = null;

    String wasVersion = null;

    String status = "false";

    String globalEnabled = "false";

    String infoLocation = null;

    /**
     * Set only after a security.xml parses; doCheck clears it before the walk and reads it
     * afterwards to decide on the Undetermined fallback.
     */
    boolean fileFound = false;
    /**
     * Must run before any helper, because it creates the report table and loads the version,
     * global-security flag and help base that the scan reads. Since the table is static, a later
     * doCheck on any instance starts a new table.
     */
    public int doCheck(View outputView,String profName,ConfigCheckerUtil util)
    {
        this.outputView = outputView;
        int exitCode = INFO;
        report = new Hashtable();
        wasVersion = util.getWasVersion();
        globalEnabled = util.getGlobalEnabled();
        infoLocation = util.getInfoLocation();
        fileFound = false;
        report.put("configItem","SSL usage between LDAP and WebSphere Application Server");
        report.put("High Priority","Medium Priority");
        // Chooses the info link by os.name first and by version prefix second; a version starting
        // with none of 5.0, 5.1 or 6.0 leaves no info entry, and findSecEnabledInXMLDoc may later
        // replace this link.
        if ((System.getProperty("os.name")).equals("z/OS"))
        {
            if ((wasVersion.startsWith("5.0")))
            {
                report.put("info",infoLocation+"/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_ssldap.html");
            }
            else
            if ((wasVersion.startsWith("5.1")))
            {
                report.put("info",infoLocation+"/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_ssldap.html");
            }
            else
            if ((wasVersion.startsWith("6.0")))
            {
                report.put("info",infoLocation+"/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_ssldap.html");
            }
        }
        else
        if ((System.getProperty("os.name")).equals("OS/400"))
        {
            if ((wasVersion.startsWith("5.0")))
            {
                report.put("info","http://publib.boulder.ibm.com/was400/50/ic2924/info/rzaiz/50/sec/secsslen.htm");
            }
            else
            if ((wasVersion.startsWith("5.1")))
            {
                report.put("info","http://publib.boulder.ibm.com/was400/51/english/index.htm?info/rzaiz/51/sec/secsslen.htm");
            }
            else
            if ((wasVersion.startsWith("6.0")))
            {
                report.put("info",infoLocation+"/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/tsec_ssldap.html");
            }
        }
        else
        if ((wasVersion.startsWith("5.0")))
        {
            report.put("info",infoLocation+"/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_ssldap.html");
        }
        else
        if ((wasVersion.startsWith("5.1")))
        {
            report.put("info",infoLocation+"/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_ssldap.html");
        }
        else
        if ((wasVersion.startsWith("6.0")))
        {
            report.put("info",infoLocation+"/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_ssldap.html");
        }
        profileName = profName;
        File fileRef = new File(profName);
        // pathName() returns this absolute form, while profileName() returns the argument
        // unchanged.
        pathName = fileRef.getAbsolutePath();
        int exitStatus = checkInConfig(fileRef);
        // Keeps the larger code, as every level of the walk does.
        if (exitStatus > exitCode)
        {
            exitCode = exitStatus;
        }
        // Covers a missing config or cells directory, a tree with no security.xml, and files that
        // all failed to parse. These entries replace any errorMsg written during the walk; for
        // example, the missing-cells message becomes the cannot-find message.
        if (fileFound == false)
        {
            System.out.println("\nCannot find security.xml, cannot check if SSL is enabled between LDAP and WebSphere Application Server");
            report.put("status","Undetermined");
            report.put("risk",("Cannot find security.xml, unable to check if SSL is enabled between LDAP and WebSphere Application Server"));
            report.put("action","Undetermined");
            report.put("errorMsg","Cannot find security.xml, unable to check if SSL is enabled between LDAP and WebSphere Application Server");
        }
        // The report is written even when the scan failed, so the View always receives configItem
        // plus either the scan entries or the fallback entries.
        this.outputView.writeOutput(report);
        return exitCode;
    }

    /**
     * Reads security.xml and fills status, risk and action. Always returns 1. An element without
     * the attribute being looked up, other than sslEnabled, makes getNamedItem return null, and the
     * following getNodeValue throws; configCheckInFile catches that and reports code 2.
     */
    private int findSecEnabledInXMLDoc(Document doc)
    {
        int exitCode = INFO;
        String userReg = null;
        NodeList nSecurity = doc.getElementsByTagName("security:Security");
        if (nSecurity.getLength() != 0)
        {
            // With several Security elements, userReg keeps the value of the last one.
            for (int x = 0; x < nSecurity.getLength(); x++)
            {
                NamedNodeMap attribs = nSecurity.item(x).getAttributes();
                Node nameNode = attribs.getNamedItem("activeUserRegistry");
                userReg = nameNode.getNodeValue();
            }
        }
        else
        {
            System.out.println("error: no security field in security.xml file");
            report.put("errorMsg","error: no security field in security.xml file");
        }
        // With global security off, the scan ends here before any registry is examined. The info
        // link is swapped to the user-registry topic, chosen by the same os.name and version rules
        // as in doCheck.
        if (globalEnabled.equals("false") )
        {
            System.out.println("\nGlobal Security is not enabled, cannot check if LDAP user registry is being used");
            report.put("status","Improvements Possible");
            report.put("risk",("Global Security is not enabled, cannot check if LDAP user registry is being used"));
            report.put("action","Configure a user registry as part of Enabling Global Security");
            if ((System.getProperty("os.name")).equals("z/OS"))
            {
                if ((wasVersion.startsWith("5.0")))
                {
                    report.put("info",infoLocation+"/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/csec_registries.html");
                }
                else
                if ((wasVersion.startsWith("5.1")))
                {
                    report.put("info",infoLocation+"/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/csec_registries.html");
                }
                else
                if ((wasVersion.startsWith("6.0")))
                {
                    report.put("info",infoLocation+"/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/csec_registries.html");
                }
            }
            else
            if ((System.getProperty("os.name")).equals("OS/400"))
            {
                if ((wasVersion.startsWith("5.0")))
                {
                    report.put("info","http://publib.boulder.ibm.com/was400/50/ic2924/info/rzaiz/50/sec/seccur.htm");
                }
                else
                if ((wasVersion.startsWith("5.1")))
                {
                    report.put("info","http://publib.boulder.ibm.com/was400/51/english/index.htm?info/rzaiz/51/sec/seccur.htm ");
                }
                else
                if ((wasVersion.startsWith("6.0")))
                {
                    report.put("info",infoLocation+"/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/csec_registries.html");
                }
            }
            else
            if ((wasVersion.startsWith("5.0")))
            {
                report.put("info",infoLocation+"/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/csec_registries.html");
            }
            else
            if ((wasVersion.startsWith("5.1")))
            {
                report.put("info",infoLocation+"/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/csec_registries.html");
            }
            else
            if ((wasVersion.startsWith("6.0")))
            {
                report.put("info",infoLocation+"/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/csec_registries.html");
            }
            return exitCode;
        }
        // A null userReg, which comes from an empty Security list, falls to the not-LDAP branch
        // and is reported OK. Only the prefix is tested, so any value beginning with LDAP counts.
        if ((userReg != null) && (userReg.startsWith("LDAP")))
        {
            NodeList nUserReg = doc.getElementsByTagName("userRegistries");
            boolean sslLdap = false;
            if (nUserReg.getLength() != 0)
            {
                // SSL counts as used if any LDAP registry element says true; for example, two LDAP
                // registries marked false and true give sslLdap true. Elements of any other
                // xmi:type are skipped.
                for (int x = 0; x < nUserReg.getLength(); x++)
                {
                    Node ur = nUserReg.item(x);
                    NamedNodeMap xmiAttrib = ur.getAttributes();
                    Node xmiNameNode = xmiAttrib.getNamedItem("xmi:type");
                    String name = xmiNameNode.getNodeValue();
                    if (name.equals("security:LDAPUserRegistry"))
                    {
                        NamedNodeMap sslAttrib = ur.getAttributes();
                        Node sslNode = sslAttrib.getNamedItem("sslEnabled");
                        // A registry without sslEnabled does not use SSL.
                        String sslURFlag = (sslNode != null) ? sslNode.getNodeValue() : "false";
                        // The comparison is exact and case-sensitive, so a value of True or TRUE
                        // counts as disabled.
                        if (sslURFlag.equals("true"))
                        {
                            sslLdap = true;
                        }
                    }
                }
            }
            else
            {
                // With no registry elements, sslLdap stays false, so after this message the scan
                // still reports SSL as disabled.
                System.out.println("error: no userRegistries field in security.xml file");
                report.put("errorMsg","error: no userRegistries field in security.xml file");
            }

            if (sslLdap == true)
            {
                System.out.println("SSL between WebSphere Application Server and LDAP is enabled");
                report.put("status","OK");
                report.put("risk",("User Registry is LDAP. SSL between WebSphere Application Server and LDAP is enabled. This ensures that the communication between WebSphere Application Server and LDAP is encrypted"));
                report.put("action","No action required");
            }
            else
            {
                System.out.println("SSL bewteen WebSphere Application Server and LDAP is disabled");
                report.put("status","Improvements Possible");
                report.put("risk",("User Registry is LDAP. SSL between WebSphere Application Server and LDAP is disabled. The communication between WebSphere Application Server and LDAP is not encrypted"));
                report.put("action","Enable SSL between WebSphere Application Server and LDAP User Registry");
            }
        }
        else
        {
            System.out.println("User registry being used is not LDAP");
            report.put("status","OK");
            report.put("risk",("User registry being used is not LDAP"));
            report.put("action","No action required");
        }
        return exitCode;
    }

    public static void main(String[] args)
    {}

    public String checkName()
    {
        return "SSL usage between LDAP and WebSphere Application Server";
    }

    public String category()
    {
        return "SSL usage between LDAP and WebSphere Application Server";
    }

    public String getPriority()
    {
        return "Medium";
    }

    /**
     * Returns the profile argument exactly as given to doCheck, or null before the first call.
     */
    public String profileName()
    {
        return profileName;
    }

    public String pathName()
    {
        // Returns the absolute form of that argument, or null before the first call.
        return pathName;
    }

    public int getOrderNumber()
    {
        return 4;
    }

    public String getStatus()
    {
        return status;
    }

    /**
     * Checks only the first immediate child directory named "config". A profile with no such
     * directory returns 1 and leaves fileFound false, and so does a path that is not a readable
     * directory, for which listFiles returns null.
     */
    private int checkInConfig(File pathNm)
    {
        int exitNo = INFO;
        File[] entries = pathNm.listFiles();
        for (int i = 0; entries != null && i < entries.length; i++)
        {
            if (entries[i].isDirectory())
            {
                String dirNm = entries[i].getName();
                if (dirNm.equals("config"))
                {
                    String path = entries[i].getAbsolutePath();
                    // When cells is missing, ERROR comes back from here and is the code that
                    // reaches doCheck.
                    int secStatus = checkSecurityConfig(path);
                    if (secStatus > exitNo)
                    {
                        exitNo = secStatus;
                    }
                    break;
                }
            }
        }
        return exitNo;
    }

    private int checkSecurityConfig(String configDir)
    {
        int exitNumber = INFO;
        // The path is built by joining strings with a forward slash.
        File cellsDir = new File(configDir + "/cells");
        if (!(cellsDir.isDirectory()))
        {
            System.out.println("unable to find directory " + configDir + "/cells, unable to continue security check");
            report.put("errorMsg","unable to find directory " + configDir + "/cells, unable to continue security check");
            // Returns without touching fileFound, so doCheck's fallback follows.
            exitNumber = ERROR;
        }
        else
        {
            exitNumber = configCheck(cellsDir);
        }
        return exitNumber;
    }

    /**
     * Walks the whole cells tree depth-first and parses every file named exactly security.xml, at
     * any depth, in the order listFiles gives, which File leaves unspecified. Each parse rewrites
     * status, risk and action, so the last file processed decides the reported outcome. An
     * unreadable directory yields null from listFiles and is skipped.
     */
    private int configCheck(File nodeDirFile)
    {
        int exitStat = INFO;
        File[] entries = nodeDirFile.listFiles();
        for (int i = 0; entries != null && i < entries.length; i++)
        {
            if (entries[i].isFile())
            {
                String flName = entries[i].getName();
                if (flName.equals("security.xml"))
                {
                    int rtStat = configCheckInFile(entries[i]);
                    if (rtStat > exitStat)
                    {
                        exitStat = rtStat;
                    }
                }
            }
            else
            {// if it is a directory, call the check configure method again
                if (entries[i].isDirectory())
                {
                    int rtStat = configCheck(entries[i]);
                    if (rtStat > exitStat)
                    {
                        exitStat = rtStat;
                    }
                }
            }
        }
        return exitStat;
    }

    private int configCheckInFile(File configFile)
    {
        int rtStat = INFO;
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities while reading the configuration
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Also keeps XInclude off, and leaves entity references as nodes instead of expanding
            // them.
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(configFile);
            // Set after parsing but before the scan, so an exception inside findSecEnabledInXMLDoc
            // still counts as found. In that case doCheck adds no Undetermined entries, and the
            // report holds the errorMsg from the catch.
            fileFound = true;
            int secEnabledStat = findSecEnabledInXMLDoc(doc);
            if (secEnabledStat > rtStat)
            {
                    rtStat = secEnabledStat; 
            }
        }catch(Exception e)
        {
            // Any exception, whether from the parser or from the scan, becomes WARNING, and the
            // message names only the file, not the cause.
            System.out.println("Exception in attempting to parse XML file "+configFile.getName()+" to find SSL usage between LDAP and WebSphere Application Server");
            report.put("errorMsg","Exception in attempting to parse XML file "+configFile.getName()+" to find SSL usage between LDAP and WebSphere Application Server");
            rtStat = WARNING;
        }
        return rtStat;
    }



}
