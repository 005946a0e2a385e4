/*
 * Scans a profile's installedApps tree for EAR entries with six fixed sample names, then writes
 * one report table to a View. doCheck resets the flags and the report, picks an info link by
 * os.name and version prefix, and calls checkInConfig. checkInConfig finds installedApps,
 * checkForSamples lists its entries, and checkIfSample sets one flag per matching name.
 * reportSamplesStatus then turns the flags into status, risk and action, whether or not
 * installedApps was found, and codes from each step are merged by keeping the larger.
 */
package com.ibm.wsst;

import java.io.File;
import java.util.Hashtable;

/**
 * Reports whether known sample EAR files sit under the profile's installedApps directory. The
 * flags are reset at the start of each doCheck, as one instance checks every profile.
 */
public class SamplesChecker implements ConfigChecker
{

    /**
     * Static and replaced on every doCheck, so all instances write into the table of the latest
     * call.
     */
    private static Hashtable report;
    String pathName = null;

    String profileName = null;

    String wasVersion = null;

    String status = "false";
    View outputView;

    /**
     * One flag per sample file name; checkIfSample only ever sets them and doCheck's reset clears
     * them, so each records any match within the current profile.
     */
    boolean defaultApp = false;
    boolean plantsApp = false;
    boolean samplesGalleryApp = false;
    boolean techApp = false;
    boolean webSvcApp = false;
    boolean petStoreApp = false;

    public int doCheck(View outputViewPass,String profName,ConfigCheckerUtil util)
    {
        outputView = outputViewPass;

        int exitCode = INFO;
        report = new Hashtable();
        defaultApp = plantsApp = samplesGalleryApp = techApp = webSvcApp = petStoreApp = false;
        wasVersion = util.getWasVersion();
        String infoLocation = util.getInfoLocation();
        report.put("configItem","Sample Applications");
        report.put("High Priority","Medium Priority");
        // A version starting with none of 5.0, 5.1 or 6.0 leaves the report without an info entry.
        if ((System.getProperty("os.name")).equals("z/OS"))
        {
            if ((wasVersion.startsWith("5.0")))
            {
                report.put("info",infoLocation+"/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/covr_samples.html");
            }
            else if ((wasVersion.startsWith("5.1")))
            {
                report.put("info",infoLocation+"/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/covr_samples.html");
            }
            else if ((wasVersion.startsWith("6.0")))
            {
                report.put("info",infoLocation+"/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/covr_samples.html");
            }
        }
        else if ((System.getProperty("os.name")).equals("OS/400"))
        {
            if ((wasVersion.startsWith("5.0")))
            {
                report.put("info","http://publib.boulder.ibm.com/was400/50/ic2924/info/rzaiz/50/install/sample.htm");
            }
            else if ((wasVersion.startsWith("5.1")))
            {
                report.put("info","http://publib.boulder.ibm.com/was400/51/english/index.htm?info/rzaiz/51/install/sample.htm ");
            }
            else if ((wasVersion.startsWith("6.0")))
            {
                report.put("info",infoLocation+"/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/sample.htm");
            }
        }
        else
        {
            if ((wasVersion.startsWith("5.0")))
            {
                report.put("info",infoLocation+"/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/covr_samples.html");
            }
            else if ((wasVersion.startsWith("5.1")))
            {
                report.put("info",infoLocation+"/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/covr_samples.html");
            }
            else if ((wasVersion.startsWith("6.0")))
            {
                report.put("info",infoLocation+"/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/covr_samples.html");
            }
        }
        // Both profileName() and pathName() return the absolute path computed here.
        profileName = profName;
        File fileRef = new File(profName);
        pathName = fileRef.getAbsolutePath();
        int exitStatus = checkInConfig(fileRef);
        if (exitStatus > exitCode)
        {
            exitCode = exitStatus;
        }

        // A null View is allowed: the check still runs and returns its code, and only the output
        // is skipped.
        if (outputView != null)
        {
            outputView.writeOutput(report);
        }

        return exitCode;
    }

       /**
        * Runs once per doCheck after the search, so it sees only this profile's flags, and it
        * always returns INFO. With no flag set it reports OK. Otherwise the action lists the found
        * names in fixed order, with a leading space and a space after each name; for example,
        * plants and petstore give Uninstall Sample Application(s): PlantsByWebSphere.ear
        * petstore.ear followed by a trailing space.
        */
       private int reportSamplesStatus()
       {
          int exitCode = INFO;
          String actionString = " ";
          if ((defaultApp == false) && (plantsApp == false) &&
                 (samplesGalleryApp == false) && (techApp == false) &&
                 (webSvcApp == false) && (petStoreApp == false))
          {
             System.out.println("\nWebSphere Application Server Sample Applications are not installed");
             report.put("status","OK");
             report.put("risk",("WebSphere Application Server Sample Applications are not installed. <br><br> WebSphere Application Server ships with examples to demonstrate various parts of WebSphere Application Server. These samples are not intended for use in a production environment. Some of these samples can provide an intruder with information about your system."));
             report.put("action","No action required");
          }
          else
          {
             System.out.println("\nWebSphere Application Server Sample Applications are installed");
             report.put("status","Improvements Possible");
             report.put("risk",("WebSphere Application Server Sample Applications are installed. <br><br> WebSphere Application Server ships with examples to demonstrate various parts of WebSphere Application Server. These samples are not intended for use in a production environment. Some of these samples can provide an intruder with information about your system."));
             if (defaultApp == true)
             {
                actionString  = actionString + "DefaultApplication.ear ";
             }
             if (plantsApp == true)
             {
                actionString  = actionString + "PlantsByWebSphere.ear ";
             }
             if (samplesGalleryApp == true)
             {
                actionString  = actionString + "SamplesGallery.ear ";
             }
             if (techApp == true)
             {
                actionString  = actionString + "TechnologySamples.ear ";
             }
             if (webSvcApp == true)
             {
                actionString  = actionString + "WebServicesSamples.ear ";
             }
             if (petStoreApp == true)
             {
                actionString  = actionString + "petstore.ear ";
             }
             report.put("action","Uninstall Sample Application(s):" + actionString );
          }
          return exitCode;
       }

    public static void main(String[] args)
    {}

    public String checkName()
    {
        return "Sample Applications";
    }

    public String category()
    {
        return "Sample Applications";
    }

    public String getPriority()
    {
        return "Medium";
    }

    public int getOrderNumber()
    {
        return 7;
    }

    /**
     * Returns the absolute path, not the profile argument as given.
     */
    public String profileName()
    {
        return pathName;
    }

    public String pathName()
    {
        return pathName;
    }

    public String getStatus()
    {
        return status;
    }

     private int checkInConfig(File pathNm)
     { // looks for the installedApps directory and scans it for sample applications
        int exitNo = INFO;
        File[] entries = pathNm.listFiles();
        for (int i = 0; entries != null && i < entries.length; i++)
        {
           if (entries[i].isDirectory())
           {
              String dirNm = entries[i].getName();
              if (dirNm.equals("installedApps"))
              {
                 int secStatus = checkForSamples(entries[i]);
                 if (secStatus > exitNo)
                 {
                    exitNo = secStatus;
                 }
                 // Only the first installedApps entry in listing order is searched.
                 break;
              }
           }
        }
        
          // Runs even when installedApps is absent or unreadable, so a profile without it reports
          // that no samples are installed.
          int reportSamplesStat = reportSamplesStatus();
          if (reportSamplesStat > exitNo)
          {
             exitNo = reportSamplesStat;
          

        }
        return exitNo;
    }

    /**
     * Looks exactly two levels down, at installedApps/dir/entry; files directly in installedApps
     * and anything deeper than the second level are not seen.
     */
    private int checkForSamples(File pathNm)
    {
       int exitNo = INFO;
       File[] entries = pathNm.listFiles();
       for (int i = 0; entries != null && i < entries.length; i++)
       {
          if (entries[i].isDirectory())
          {
             File[] appEntries = entries[i].listFiles();
             for (int j = 0; appEntries != null && j < appEntries.length; j++)
             {
                // The suffix test matches files and directories alike, and any name ending in
                // those three letters. checkIfSample then needs an exact, case-sensitive name, so
                // Petstore.ear sets no flag.
                if (appEntries[j].getName().endsWith("ear"))
                {  
                   int secStatus = checkIfSample(appEntries[j]);
                   if (secStatus > exitNo)
                   {
                      exitNo = secStatus;
                   }
                }
             }
          }
       }

       return exitNo;
    }

    /**
     * Always returns INFO. A name matches at most one of the six tests, and the same name found
     * under different directories just sets the same flag again.
     */
    private int checkIfSample(File pathNm)
    {
       int exitNo = INFO;
       String fileName = pathNm.getName();

          if (fileName.equals("DefaultApplication.ear"))
          {
             defaultApp = true;
          }
          if (fileName.equals("PlantsByWebSphere.ear"))
          {
             plantsApp = true;
          }
          if (fileName.equals("SamplesGallery.ear"))
          {
             samplesGalleryApp = true;
          }
          if (fileName.equals("TechnologySamples.ear"))
          {
             techApp = true;
          }
          if (fileName.equals("WebServicesSamples.ear"))
          {
             webSvcApp = true;
          }
          if (fileName.equals("petstore.ear"))
          {
             petStoreApp = true;
          }
        return exitNo;
    }
}
