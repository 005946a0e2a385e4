/*
 * Checks who may modify the CORBA naming space of a server profile and writes a verdict to a View.
 * doCheck fills a report Hashtable with an info link. It then walks profile/config/cells through
 * checkInConfig, checkSecurityConfig and the recursive configCheck. Each naming-authz.xml found is
 * parsed in configCheckInFile and its authorizations are scored in findNamingRolesInXMLDoc. The
 * report, fileFound and globalEnabled are shared fields that doCheck sets up, so doCheck must run
 * before the helpers. Each step returns a severity code, and its caller keeps the largest.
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

public class CorbaNSChecker implements ConfigChecker{
  /**
   * Absolute form of the profile path, set by doCheck and returned by pathName.
   */
  String pathName=null;
  String profileName=null;
  String wasVersion=null;
  String status="false";
  /**
   * Copied from ConfigCheckerUtil in doCheck; only the exact string false makes
   * findNamingRolesInXMLDoc stop before reading any authorizations.
   */
  String globalEnabled = "false";
  /**
   * Set by configCheckInFile once a naming-authz.xml parses; doCheck resets it on each call and
   * reports Undetermined when it stays false.
   */
  boolean fileFound=false;
  /**
   * Static, so all instances share one table; doCheck replaces it on each call, and the helpers
   * add status, risk, action and errorMsg entries to whichever table is current.
   */
  private static Hashtable report;
  View outputView;
  
  public CorbaNSChecker(){
      
  }

  /**
   * Does the corba namespace check.
   * @param output the output view the results are sent to
   * @param profileName the name of the profile
   * @param util ConfigCheckerUtil containing server specific options the test requires
   **/
  public int doCheck(View output,String profileName,ConfigCheckerUtil util){
	outputView=output;
    fileFound=false;
    // Severity codes are compared with >, so retVal ends as the largest code any step returns,
    // starting from INFO.
    int retVal=INFO;
    report=new Hashtable();
    wasVersion=util.getWasVersion();
    String infoLocation=util.getInfoLocation();
    globalEnabled=util.getGlobalEnabled();
    report.put("configItem","CORBA Namespace Security" );
    report.put("High Priority","High Priority");
    
    // The info link depends on the os.name property and the version prefix; a version starting
    // with anything other than 5.0, 5.1 or 6.0 leaves the info entry unset.
    if(System.getProperty("os.name").equals("z/OS")){
        if(wasVersion.startsWith("5.0"))
                report.put("info",infoLocation+"/wasinfo/v5r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_naming.html");
        else if(wasVersion.startsWith("5.1"))
                report.put("info",infoLocation+"/wasinfo/v5r1/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_naming.html");
        else if(wasVersion.startsWith("6.0"))
                report.put("info",infoLocation+"/wasinfo/v6r0/index.jsp?topic=/com.ibm.websphere.zseries.doc/info/zseries/ae/tsec_naming.html");
       
    }
    else if(System.getProperty("os.name").equals("OS/400")){
        if(wasVersion.startsWith("5.0"))
                report.put("info","http://publib.boulder.ibm.com/was400/50/ic2924/info/rzaiz/50/sec/seccnam.htm");
        else if(wasVersion.startsWith("5.1"))
                report.put("info","http://publib.boulder.ibm.com/was400/51/english/index.htm?info/rzaiz/51/sec/seccnam.htm");
        else if(wasVersion.startsWith("6.0"))
                report.put("info",infoLocation+"/wsdoc400/index.jsp?topic=/com.ibm.websphere.iseries.doc/info/ae/ae/tsec_naming.html");
       
    }
    else{
    if(wasVersion.startsWith("5.0"))
        report.put("info",infoLocation+"/wasinfo/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_naming.html");
    else if(wasVersion.startsWith("5.1"))
        report.put("info", infoLocation+ "/ws51help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_naming.html");
    else if(wasVersion.startsWith("6.0"))
        report.put("info", infoLocation+ "/ws60help/index.jsp?topic=/com.ibm.websphere.nd.doc/info/ae/ae/tsec_naming.html");
       
    }
    
    
    this.profileName=profileName;
   
    // The profile argument is treated as a directory path; a relative path resolves against the
    // working directory.
    File f=new File(profileName);
    pathName=f.getAbsolutePath();
  
    int tempRet=checkInConfig(f);
    if(tempRet>retVal) retVal=tempRet;
    // A parse failure also leaves fileFound false, so a file that exists but cannot be parsed is
    // reported as not found.
    if(!fileFound){
        System.out.println("\nCannot find naming-authz.xml");
        report.put("status","Undetermined" );
        report.put("risk","Cannot find naming-authz.xml, unable to check the status of CORBA Namespace Security ");
        report.put("action","Undetermined");
        report.put("errorMsg","Cannot find naming-authz.xml, unable to check the status of CORBA Namespace Security ");
      }
    // writeOutput is called without a null check, so output must not be null.
    outputView.writeOutput(report);
    return retVal;
  }

  /**
   * Scores the read, write, create and delete permissions from the authorizations elements and
   * records the status. Each permission starts at 10, meaning no subject seen, and keeps the
   * smallest level among its subjects: Everyone 1, AllAuthenticatedUsers 2, User 3, Server 4. A
   * lower number is therefore a wider grant. For example, write subjects Server then Everyone move
   * write from 10 to 4 to 1.
   */
  private int findNamingRolesInXMLDoc(Document doc){
    int read= 10;
    int write=10;
    int create=10;
    int delete=10;
    int authorizedAnyone=1;
    int authorizedAllAuth=2;
    int authorizedCertainUser=3;
    int authorizedServerId=4;
    NodeList settings;
    String roleId=null;
    int retVal=INFO;
    // The document is not inspected in this case, and INFO is returned, so disabled global
    // security shows only in the status entry.
    if(globalEnabled.equals("false")){
      System.out.println("\nGlobal Security is not enabled, therefore security policies are not enforced. As a result, anyone can modify CORBA Namespace.");
      report.put("status","Improvements Possible" );
      report.put("risk","Global Security is not enabled, therefore security policies are not enforced. As a result, anyone can modify CORBA Namespace. ");
      report.put("action","Enable Global Security and configure CORBA Naming Roles");
      return retVal;
    }
   
    NodeList namingAuthz=doc.getElementsByTagName("authorizations");
    if(namingAuthz.getLength()!=0){
     for(int i=0;i<namingAuthz.getLength();i++){
        // Each authorizations element needs a role attribute; without one getNamedItem yields null
        // and the exception ends the check with WARNING in configCheckInFile. SecurityRoleExt_1
        // fills read, SecurityRoleExt_2 write, SecurityRoleExt_3 create and SecurityRoleExt_4
        // delete; any other role is skipped.
        roleId=namingAuthz.item(i).getAttributes().getNamedItem("role").getNodeValue();
        if(!roleId.equals("SecurityRoleExt_1")){
            if(roleId.equals("SecurityRoleExt_2")){
                // getElementsByTagName searches all descendants of this authorizations element,
                // not only its direct children.
                settings=((Element)namingAuthz.item(i)).getElementsByTagName("specialSubjects");
                  if(settings!=null){
                    for(int j=0;j<settings.getLength();j++){
                    Node idNode=settings.item(j);
                   if(idNode!=null) {
                    // The subject kind is the xmi:id minus its last five characters: an id such as
                    // Everyone_abcd, 13 characters long, becomes Everyone. An id shorter than five
                    // characters throws, and a prefix matching none of the four kinds leaves write
                    // unchanged.
                    String id=idNode.getAttributes().getNamedItem("xmi:id").getNodeValue();
                    if((id.substring(0,id.length()-5)).equals("Everyone")){
                     // Only ever lowers write, so the widest subject wins whatever order the
                     // subjects appear in.
                     if(write>authorizedAnyone)
                       write=authorizedAnyone;
                   }
                   if((id.substring(0,id.length()-5)).equals("Server")){
                    if(write>authorizedServerId)
                      write=authorizedServerId;
                     }
                   if((id.substring(0,id.length()-5)).equals("AllAuthenticatedUsers")){
                      if(write>authorizedAllAuth)
                        write=authorizedAllAuth;
                    }
                    if((id.substring(0,id.length()-5)).equals("User")){
                       if(write>authorizedCertainUser)
                          write=authorizedCertainUser;
                     }
                    }
                    else System.out.println("No id set for writing the CORBA namespace");
                   }
                  }
                }
            else{
                // Same prefix rule as for write; create keeps the lowest level seen among its
                // subjects.
                if(roleId.equals("SecurityRoleExt_3")){
                    settings=((Element)namingAuthz.item(i)).getElementsByTagName("specialSubjects");
                    if(settings!=null){
                     for(int j=0;j<settings.getLength();j++){
                       Node idNode=settings.item(j);
                       if(idNode!=null) {
                          String id=idNode.getAttributes().getNamedItem("xmi:id").getNodeValue();
                          if((id.substring(0,id.length()-5)).equals("Everyone")){
                            if(create>authorizedAnyone)
                              create=authorizedAnyone;
                            }
                           if((id.substring(0,id.length()-5)).equals("Server")){
                             if(create>authorizedServerId)
                                create=authorizedServerId;
                           }
                           if((id.substring(0,id.length()-5)).equals("AllAuthenticatedUsers")){
                             if(create>authorizedAllAuth)
                               create=authorizedAllAuth;
                           }
                           if((id.substring(0,id.length()-5)).equals("User")){
                             if(create>authorizedCertainUser)
                                create=authorizedCertainUser;
                           }
                        }
                        else System.out.println("No id set for creating the CORBA namespace");
                      }
                    }
                }
                else{
                   // Delete is filled the same way; a role matching none of the four names leaves
                   // every level untouched.
                   if(roleId.equals("SecurityRoleExt_4")){
                    settings=((Element)namingAuthz.item(i)).getElementsByTagName("specialSubjects");
                      if(settings!=null){
                        for(int j=0;j<settings.getLength();j++){
                          Node idNode=settings.item(j);
                          if(idNode!=null) {
                            String id=idNode.getAttributes().getNamedItem("xmi:id").getNodeValue();
                            if((id.substring(0,id.length()-5)).equals("Everyone")){
                              if(delete>authorizedAnyone)
                                delete=authorizedAnyone;
                             }
                            if((id.substring(0,id.length()-5)).equals("Server")){
                               if(delete>authorizedServerId)
                                 delete=authorizedServerId;
                            }
                            if((id.substring(0,id.length()-5)).equals("AllAuthenticatedUsers")){
                              if(delete>authorizedAllAuth)
                                delete=authorizedAllAuth;
                            }
                            if((id.substring(0,id.length()-5)).equals("User")){
                              if(delete>authorizedCertainUser)
                                delete=authorizedCertainUser;
                            }
                          }
                           else System.out.println("No id set for deleting the CORBA namespace");
                         }
                       }
                   }
                     
              }
            }
          }
        else{
          // Reached only for SecurityRoleExt_1, which fills read by the same prefix rule.
          settings=((Element)namingAuthz.item(i)).getElementsByTagName("specialSubjects");
          if(settings!=null){
            for(int j=0;j<settings.getLength();j++){
              Node idNode=settings.item(j);
              if(idNode!=null) {
                 String id=idNode.getAttributes().getNamedItem("xmi:id").getNodeValue();
                 if((id.substring(0,id.length()-5)).equals("Everyone")){
                   if(read>authorizedAnyone)
                     read=authorizedAnyone;
                    }
                  if((id.substring(0,id.length()-5)).equals("Server")){
                         if(read>authorizedServerId)
                           read=authorizedServerId;
                     }
                  if((id.substring(0,id.length()-5)).equals("AllAuthenticatedUsers")){
                          if(read>authorizedAllAuth)
                            read=authorizedAllAuth;
                  }
                 if((id.substring(0,id.length()-5)).equals("User")){
                         if(read>authorizedCertainUser)
                           read=authorizedCertainUser;
                     }
                   }
              else System.out.println("No id set for reading the CORBA namespace");
             }
           }
         }
        }
     }
      else{
        // With no authorizations element every level stays at 10, so execution falls through to
        // the OK branch below and the report carries both this errorMsg and status OK.
        System.out.println("error: no authorizations field in naming-authz.xml file");
        report.put("errorMsg","error: no authorizations field in naming-authz.xml file");
      }
    // Only write, create and delete decide the status; read is computed but never consulted.
    // When one permission allows Everyone and another allows AllAuthenticatedUsers, the report
    // names the wider grant, Everyone.
    if((write==authorizedAllAuth||create==authorizedAllAuth||delete==authorizedAllAuth)&&write!=authorizedAnyone&&create!=authorizedAnyone&&delete!=authorizedAnyone){
      System.out.println("\nThe CORBA Namespace can be modified by All Authenticated users ");
      report.put("status","Improvements Possible" );
      report.put("risk","The CORBA Namespace can be modified by All Authenticated users. Any authenticated user can alter the JNDI namespace. <br><br> The default naming security policy is to grant all users read access to the CosNaming space and to grant any authenticated user the privilege to modify the contents of the CosNaming space. You can restrict user access to the CosNaming space. ");
      report.put("action","Configure CORBA Naming Roles");
    }
    else{
      // Example: write 4, create 1, delete 10 fails the test above because no level is 2, and is
      // caught here through create.
      if(write==authorizedAnyone||create==authorizedAnyone||delete==authorizedAnyone){
        System.out.println("\nThe CORBA Namespace can be modified by Everyone! ");
        report.put("status","Improvements Possible" );
        report.put("risk","The CORBA Namespace can be modified by Everyone. Anyone can alter the JNDI namespace. <br><br> The default naming security policy is to grant all users read access to the CosNaming space and to grant any authenticated user the privilege to modify the contents of the CosNaming space. You can restrict user access to the CosNaming space. ");
        report.put("action","Configure CORBA Naming Roles");
      }
      else{
         // Reached when write, create and delete are each 3, 4 or 10, which includes a document
         // whose subjects match none of the four kinds.
         System.out.println("\nCORBA Naming roles are configured");
         report.put("status","OK" );
         report.put("risk","CORBA Naming roles are configured");
         report.put("action","No action required");
        }
      }
    // Always INFO; findings go into the report, and in this class only exceptions or a missing
    // cells directory raise the severity.
    return retVal;
    }
  public static void main(String args[]){
  }
  
  /**
   * gets the name of the config item
   * @return "CORBA Namespace security"
   **/
  public String checkName(){
  	return "CORBA Namespace security";
  }
  
  /**
   * gets the category of the config item
   * @return "CORBA Namespace security"
   **/
  public String category(){
  	return "CORBA Namespace security";
  }
  
  /**
   * gets the priority of this configuration option
   * @return "High"
   **/
  public String getPriority(){
    return "High";
  }
  
  /** Get the profile name
   * @return profile name **/
  public String profileName(){
    return profileName;
  }
  
  /** Get the profile path name.
  * @return Path name**/
  public String pathName(){
    return pathName;
  }
  
  /** Gets the order number for this checker.
   *  @return 3**/
  public int getOrderNumber(){
    return 3;
  }
  
  /** Get the status of the configuration option.
   *  @return the status string **/
  public String getStatus(){
    return status;
  }
  
  /** Checks configuration
    * @param f the profile path name.  **/
  private int checkInConfig(File f){
    int retVal=INFO;
    // listFiles returns null when the profile path is not a directory, and nothing is read then.
    File[] contents=f.listFiles();
    for(int i=0;contents!=null && i<contents.length;i++){
      if(contents[i].isDirectory()){
        // Only the first direct child named config is examined; break ends the scan there.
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
    // Security files are looked for only under config/cells; anything beside cells is ignored.
    File f= new File( pn+"/cells");
    if(!(f.isDirectory())){
      System.out.println("unable to find directory "+pn+"/cells, unable to continue security check");
      report.put("errorMsg","unable to find directory "+pn+"/cells, unable to continue security check");
      // fileFound stays false on this path, so doCheck afterwards replaces this errorMsg with its
      // not-found message.
      retVal=ERROR;
    }
    else {
      retVal=configCheck(f);
       }
       return retVal;
    }

  /**
   * Depth-first walk of the cells tree that evaluates every file named exactly naming-authz.xml.
   * With several such files, each evaluation overwrites the status, risk and action entries, so
   * the last one parsed decides the report, and listFiles gives no defined order.
   */
  private int configCheck(File f){
    int retVal=INFO;
    File[] contents=f.listFiles();
    for(int i=0;contents!=null && i<contents.length;i++){
      if(contents[i].isFile()){
        if(contents[i].getName().equals("naming-authz.xml")){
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
     // Set after parsing but before evaluation, so an exception during evaluation still counts as
     // found and doCheck adds no Undetermined entries.
     fileFound=true;
     int tempRet=findNamingRolesInXMLDoc(doc);
     if(tempRet>retVal) retVal=tempRet;
    }
   catch(Exception e){
     System.out.println("Exception in attempting to parse XML file "+f.getName()+" to find Corba Namespace Roles");
     report.put("errorMsg","Exception in attempting to parse XML file "+f.getName()+" to find Corba Namespace Roles");
     // 2 marks a file that could not be parsed or evaluated; this includes runtime errors thrown
     // by findNamingRolesInXMLDoc.
     retVal=WARNING;
   }
  return retVal;
 }
}
