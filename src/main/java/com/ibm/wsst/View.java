/*
 * Declares the output operations a check uses; SecConfigChecker calls only writeOutput, passing
 * its report table.
 */
package com.ibm.wsst;

import java.util.Hashtable;

public interface View
{
	public void setOutput(Hashtable data);
	public void setSecChk(String secChk);
	public void setExtSecChk(String extSecChk);
	public void reportErrors();
	public void endOutput();
	public void writeOutput(Hashtable data);
}
