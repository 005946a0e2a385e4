/*
 * Checks whether the distributed replication service of a server profile encrypts its data and
 * writes a verdict to a View. doCheck builds a report Hashtable with an info link. Then
 * checkInConfig, checkSecurityConfig and the recursive configCheck locate each multibroker.xml
 * under profile/config/cells. configCheckInFile parses each one, and findSecEnabledInXMLDoc reads
 * its encryptionType settings into the report and the status field. The report and fileFound are
 * shared fields that doCheck sets up first, and each step returns a severity code of which its
 * caller keeps the largest.
 */
package com.ibm.wsst;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DRSChecker implements ConfigChecker{
  String pathName=null;
  String profileName=null;
  String wasVersion=null;
  /**
   * Holds the last encryptionType value read, returned by getStatus; keeps its initial value when
   * no replication settings are read.
   */
  String status="false";
  boolean fileFound=false;
  /**
   * Static, so one table is shared by all instances; doCheck replaces it on each call.
   */
  private static Hashtable report;
  View outputView;

  /**
   * Does the check for encryption on DRS
   * @param output the output view the results are sent to
   * @param profileName the name of the profile
   * @param util ConfigCheckerUtil containing server specific options the test requires
   **/
  public int doCheck(View output,String profileName,ConfigCheckerUtil util){
	outputView=output;
    fileFound=false;
    int retVal=INFO;
    report=new Hashtable();
    wasVersion=util.getWasVersion();
    String infoLocation=util.getInfoLocation();
    report.put("configItem","Encryption for Distributed Replication Service" );
    // The priority is stored under the key High Priority, with Medium Priority as its value.
    report.put("High Priority","Medium Priority");
    // Info link chosen by os.name and the version prefix; versions other than 5.0, 5.1 and 6.0
    // leave info unset.
    if(System.getProperty("os.name").equals("z/OS")){
        if(wasVersion.startsWith("5.0"))
                report.put("info",infoLocation+"/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/urun_rreplicator.html");
        else if(wasVersion.startsWith("5.1"))
                report.put("info",infoLocation+"/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/urun_rreplicator.html");
        else if(wasVersion.startsWith("6.0"))
               report.put("info",infoLocation+"/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/urun_rreplicator.html");
    }
    else if(System.getProperty("os.name").equals("OS/400")){
        if(wasVersion.startsWith("5.0"))
                report.put("info","http://publib.boulder.ibm.com/was400/50/ic2924/info/rzaiz/50/admin/help/urun_rreplicator.html");
        else if(wasVersion.startsWith("5.1"))
                report.put("info","http://publib.boulder.ibm.com/was400/51/english/info/rzaiz/51/admin/help/urun_rreplicator.html");
        else if(wasVersion.startsWith("6.0"))
               report.put("info",infoLocation+"/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/urun_rreplicator.html");
   
   }
   else{
    if(wasVersion.startsWith("5.0")){
        report.put("info",infoLocation+"/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/urun_rreplicator.html");
    }
    else if(wasVersion.startsWith("5.1"))
        report.put("info", infoLocation+ "/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/urun_rreplicator.html");
    else if(wasVersion.startsWith("6.0"))
        report.put("info", infoLocation+ "/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/urun_rreplicator.html");
   }
   this.profileName=profileName;
   File f=new File(profileName);
   pathName=f.getAbsolutePath();
   int tempRet=checkInConfig(f);
   if(tempRet>retVal) retVal=tempRet;
   // A missing cells directory or a parse failure also leaves fileFound false, and the errorMsg
   // written here replaces any earlier one.
   if(!fileFound){
      System.out.println("\nCannot find multibroker.xml");
      report.put("status","Undetermined" );
      report.put("risk","Cannot find multibroker.xml, unable to check the status Distributed Replication Service ");
      report.put("action","Undetermined");
      report.put("errorMsg","Cannot find multibroker.xml, unable to check the status Distributed Replication Service ");
    }
   // Unlike the return code, the report is dropped when no view is given.
   if(outputView!=null) outputView.writeOutput(report);
   return retVal;
 }

 /**
  * Only the first element named multibroker:DataReplicationDomain is examined; finding none counts
  * as OK because replication is then not configured.
  */
 private int findSecEnabledInXMLDoc(Document doc){
    NodeList settings;
    Node secNode;
    int retVal=INFO;
    NodeList rootNodes=doc.getElementsByTagName("multibroker:DataReplicationDomain");
    Node rootNode=rootNodes.item(0);
   if(rootNode==null){
      System.out.println("\nData Replication is not being used to exchange data among WebSphere Application servers");
      report.put("status", "OK");
      report.put("risk","Data Replication Service(DRS) is not being used to exchange data among WebSphere Application servers");
      report.put("action","No action required");
      return retVal;
    }
   else{
      // The value is unused, but a root without an xmi:id attribute throws here and the check ends
      // with WARNING.
      rootNode.getAttributes().getNamedItem("xmi:id").getNodeValue();
      settings=rootNode.getChildNodes();
      for(int j=0;j<settings.getLength();j++){
        secNode=settings.item(j);
        // Text nodes are skipped; any other child, such as a comment node or an element lacking
        // encryptionType, throws and ends the check with WARNING.
        if(!secNode.getNodeName().equals("#text")){
           status=secNode.getAttributes().getNamedItem("encryptionType").getNodeValue();
           if(status!=null){
             // Any type starting with DES counts as encrypted, and TRIPLE_DES is tested separately
             // since it does not start with DES; any other value, for example NONE, counts as
             // disabled. Each child overwrites the report entries, so the last child decides.
             if(status.startsWith("DES")||status.equals("TRIPLE_DES")){
               System.out.println("\nEncryption is enabled on Distributed Replication Service");
               report.put("status", "OK");
               report.put("risk",status+" Encryption is enabled on Distributed Replication Service(DRS). This ensures that the data shared among WebSphere Application servers is encrypted.");
               report.put("action","No action required");
            }
            else{
              System.out.println("\nEncryption is disabled on Distributed Replication Service");
              report.put("status","Improvements Possible" );
              report.put("risk","Encryption is disabled on Distributed Replication Service(DRS). The data shared among WebSphere Application servers is not encrypted.");
              report.put("action","Enable Encryption on DRS");
           }
        }
      }
   }
  }
  // Always INFO; the verdict lives only in the report and the status field.
  return retVal;
  }

  public static void main(String args[]) {
  }

  /**gets the name of the config item
   * @return "Encryption for Distributed Replication Service"
  **/
  public String checkName(){
    return "Encryption for Distributed Replication Service";
  }

  /**
   * gets the category of the config item
   * @return "Encryption for Distributed Replication Service"
   **/
  public String category(){
  	return "Encryption for Distributed Replication Service";
  }

  /** Gets the priority of this configuration option
   *  @return "Medium"**/
  public String getPriority(){
    return "Medium";
  }
  
  /** Gets the order number for this checker.
   *  @return 6**/
  public int getOrderNumber(){
  	return 6;
  }

  /** Returns the profile path name.
  * @return Profile path name**/
  public String profileName(){
    return pathName;
  }

  /** Returns the profile path name.
  * @return Profile path name**/
  public String pathName(){
    return pathName;
  }

  /**  Get the status of this configuration option.
  * @return the encryption type read from the configuration.**/
  public String getStatus(){
    return status;
  }

  /** Checks configuration
    * @param f the profile path name.  **/
  private int checkInConfig(File f){
    int retVal=INFO;
    // listFiles returns null when the profile path is not a directory, and then no config is read.
    File[] contents=f.listFiles();
    for(int i=0;contents!=null && i<contents.length;i++){
      if(contents[i].isDirectory()){
        // Only the first direct child named config is examined.
        if(contents[i].getName().equals("config")){
           int tempRet=checkSecurityConfig(contents[i].getAbsolutePath());
           if(tempRet>retVal) retVal=tempRet;
           break;
         }
       }
     }
     return retVal;
   }

  private int checkSecurityConfig(String pn){
    int retVal=INFO;
    File f= new File( pn+"/cells");
    if(!(f.isDirectory())){
      System.out.println("unable to find directory "+pn+"/cells, unable to continue security check");
      report.put("errorMsg","unable to find directory "+pn+"/cells, unable to continue security check");
      retVal=ERROR;
    }
    else {
      retVal=configCheck(f);
       }
       return retVal;
    }

  /**
   * Depth-first search for every multibroker.xml under cells; each parsed file overwrites the
   * previous verdict, in listFiles order, which is not defined.
   */
  private int configCheck(File f){
    int retVal=INFO;
    File[] contents=f.listFiles();
    for(int i=0;contents!=null && i<contents.length;i++){
      if(contents[i].isFile()){
        if(contents[i].getName().equals("multibroker.xml")){
          int tempRet=configCheckInFile(contents[i]);
          if(tempRet>retVal) retVal=tempRet;
        }
      }

      else{
        if(contents[i].isDirectory()){
           int tempRet=configCheck(contents[i]);
           if(tempRet>retVal) retVal=tempRet;
         }
      }
    }
   return retVal;
  }

    private int configCheckInFile(File f){
    int retVal=INFO;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try{
      // external entities are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(f);
      // Set before evaluation, so an exception while reading the domain still counts as found and
      // doCheck adds no Undetermined entries.
      fileFound=true;
      int tempRet=findSecEnabledInXMLDoc(doc);
      if(tempRet>retVal) retVal=tempRet;
      }
      catch(Exception e){
      System.out.println("Exception in attempting to parse XML file "+f.getName()+" to find if encryption is enabled on Distribted Replication Service");
      report.put("errorMsg","Exception in attempting to parse XML file "+f.getName()+" to find if encryption is enabled on Distribted Replication Service");
      // Covers both parse failures and any exception raised while evaluating the document.
      retVal=WARNING;
    }
    return retVal;
  }
}
