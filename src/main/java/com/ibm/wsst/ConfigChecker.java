package com.ibm.wsst;

/**
 * This interface MUST be implemented by any config checker tool for the WebSphere Security Scanning Tool
 */
public interface ConfigChecker
{

  /**
   * Codes rise with severity; callers keep the highest code returned.
   */
  static final int INFO = 1;// All is fine
  static final int WARNING = 2;
  static final int ERROR = 3;
  static final int FATAL = 4;
  
  /**
   * Execute the main purpose of the config checker.
   * For each check that fails, this should return ERROR and the file
   * name and line number of the setting to the outputView
   *
   * @param outputView  The main output is sent through this
   * @param profileName the fully qualified path to the profile being checked
   * @param cerv        helper giving access to the websphere installation details
   * @return            INFO if all checks pass, INFO for informational messages,
   * WARNING, ERROR, FATAL if there is an error condition
   */
  public int doCheck(View outputView,String profileName, ConfigCheckerUtil cerv) ;


  /**
   * This should return the name of the checker e.g. "Certificate Checker"
   *
   * @return The name of the checker
   */
  public String checkName();


  /**
   * This DOESN'T have to be an actual directory i.e. /opt/ibm/WebSphere/AppServer/etc
   *
   * @return The name of the directory this checker should be categorised under
   */
  public String category();


  /**
   * Must return a valid priority e.g. "Critical"
   * Maybe this is with respect to OS (although the library would be OS specific,
   * but anyways...)
   *
   * @return     The priority of this config check
   */
  public String getPriority();
   
   /**
   * Return a valid order number between 0 and 100. Should depend 
   * on the priority chosen. Lower number should mean higher
   * priority.
   *
   * @return     The priority of this config check
   * This should return an inetger >0.
   * getOrderNumber should return a number between 0 and 100
   */
   public int getOrderNumber();
   
   /**
   * Return a string which indicates whether or not the config checker 
   * should run or not. This string will be “true” if the config checker should
   * run and “false” for not. This string will be grabbed from the config
   * checker after each config checker has run. The next config checker 
   * will only run if this string is “True” 
   * @return     A “True” value indicates that all other config checkers 
   * will run. 
   */
  public String getStatus();
}
