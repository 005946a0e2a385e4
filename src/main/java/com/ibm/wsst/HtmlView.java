/*
 * Writes the scan report as a single XHTML page. The constructor opens the output file, and
 * setOutput writes the head, the summary block and the opening table tag. The section methods
 * write header rows, writeOutput adds one row per check result, and endOutput closes the table,
 * the page and the writers. Rows that carry an error message are held in errorTable and printed
 * only when reportErrors runs, under their own section header. setOutput must come before
 * writeOutput or reportErrors because it creates errorTable and sets wasVersion, and endOutput
 * must be last because it closes the writer.
 */
package com.ibm.wsst;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * This class controls the HTML output.
 * 
 * 
 * 
 */

public class HtmlView implements View {

	/**
	 * Never null once constructed: the constructor throws when the report file cannot be created.
	 */
	public PrintWriter pw = null;

	/**
	 * Buffered file writer wrapped by pw; endOutput closes both.
	 */
	public BufferedWriter output = null;

	String currentDate = null;

	String currentTime = null;

	String pathName = null;

	/**
	 * Item name of the previously printed row. writeOutput leaves the first cell blank when the
	 * next row has the same item, so the rows appear grouped.
	 */
	String configName = null;

	String wasVersion = null;

	boolean odd = false;

	/**
	 * Created fresh by setOutput; holds deferred error rows until reportErrors prints them.
	 */
	Vector errorTable = null;

	/**
	 * Stays "unknown" when the local host name lookup fails.
	 */
	String hostname = "unknown";

	/**
	 * Starts as "default" and ends as the actual file name that endOutput reports.
	 */
	String outputFile = "default";

	/**
	 * Generate the Report name and configure the output
	 */
	public HtmlView() {
		Properties p = new Properties();
		java.util.Date date = new java.util.Date();
		java.text.DateFormat df = java.text.DateFormat.getDateInstance();

		currentDate = df.format(date);
		// Time.toString gives hh:mm:ss. The colons are replaced with underscores further down, so
		// "14:05:09" appears in a generated name as "14_05_09".
		java.sql.Time n = new java.sql.Time(date.getTime());
		currentTime = n.toString();

		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			System.out.println(e);
		}

		try {
			FileInputStream in = new FileInputStream("wsst.properties");
			p.load(in);
			in.close();
			// getProperty returns null when the key is absent; the length check below maps that to
			// "default".
			outputFile = p.getProperty("outputFile");
		} catch (IOException e) {
			System.out.println("Cannot read properties file: wsst.properties");
		}
		if ((outputFile == null) || (outputFile.length() == 0))
			outputFile = "default";

		if (outputFile.equals("default")) {
			java.text.DateFormat df1 = java.text.DateFormat
					.getDateInstance(java.text.DateFormat.MEDIUM);
			String tmp = currentTime.replace(':', '_');
			String tmpDate = df1.format(date);
			// The generated name is host, "_report_", the medium-style date with spaces removed
			// and commas turned into underscores, then the time and ".html".
			tmpDate = removeSpaces(tmpDate);
			tmpDate = tmpDate.replace(',', '_');

			outputFile = hostname + "_" + "report_" + tmpDate + "_" + tmp
					+ ".html";
			try {
				output = new BufferedWriter(new FileWriter(outputFile));
				pw = new PrintWriter(output);
			} catch (IOException e) {
				System.out
						.println("Could not create report file " + e);
			}
		} else if (outputFile.endsWith(".html")) {
			try {
				output = new BufferedWriter(new FileWriter(outputFile));
				pw = new PrintWriter(output);
			} catch (IOException e) {
				System.out
						.println("Could not create output file " + e);
			}
		} else {
			try {
				outputFile = outputFile + ".html";
				output = new BufferedWriter(new FileWriter(outputFile));
				pw = new PrintWriter(output);
			} catch (IOException e) {
				System.out
						.println("Could not create output file " + e);
			}
		}
		// All three open attempts only print their IOException, so this is where a failed open
		// stops construction.
		if (pw == null)
			throw new IllegalStateException("No report file " + outputFile);

	} //end of HtmlView constructor

	/**
	 * Reads wasHome, wasVersion, wasBuildLevel, wasBuildDate and toolVersion from param; a missing
	 * key is printed as "null". It writes the XML declaration, doctype, styles, heading and
	 * summary block, then opens the table and its thead. A section header method is expected to
	 * close that thead next.
	 */
	public void setOutput(Hashtable param) {
		String wasHome = (String) param.get("wasHome");
		wasVersion = (String) param.get("wasVersion");
		String buildLevel = (String) param.get("wasBuildLevel");
		String buildDate = (String) param.get("wasBuildDate");
		String toolVersion = (String) param.get("toolVersion");
		errorTable = new Vector();
		odd = true;

		String css = "<style type=\"text/css\">"
				+ "body { font-family: Helvetica, Verdana, Arial, sans-serif; font-weight: normal; font-size: 10pt;}"
				+ "tbody { font-family: Helvetica, Verdana, Arial, sans-serif; font-weight: normal; font-size: 10pt;}"
				+ "#reportInfo {text-align: center;display: block;padding-bottom: 1em;}"
				+ "@media screen { h1 { font-size: 120%; text-align: center; font-weight: bolder; padding: 0em; margin-bottom: 0.1em;}}"
				+ "a:link { text-decoration: none; } a:hover { text-decoration: underline; } a:active { text-decoration: underline; }"
				+ "caption { padding: 0.5em; text-align: center; font-weight: normal; font-size: 12pt; margin-bottom: 0.25em; }"
				+ " table { border cellpadding:10; width: 100%;}"
				+ "th {font-family: Helvetica, Verdana, Arial, sans-serif;font-size: 10pt;font-weight: bold;vertical-align: bottom;text-align: center;border-bottom: 1px solid #000;}"
				+ " td {font-family: Helvetica, Verdana, Arial, sans-serif;font-weight: normal;font-size: 10pt;vertical-align: top;padding: 0.1em;border-bottom: 1px solid #ddd;}"
				+ "@media print {body {font-family: Times, \"Times New Roman\", serif;font-weight: normal;font-size: 9pt;}"
				+ "h1 {font-size: 16pt;font-weight: bolder;border-bottom: 2px solid #000;padding: 0em;margin-bottom: 0.1em;}"
				+ "a:link {color: #000;text-decoration: underline;font-weight: normal;}"
				+ "caption {font-family: Times, \"Times New Roman\", serif;font-size: 9pt;}"
				+ "table, caption, th { page-break-before: avoid; }table.report {padding-top: 0em;margin-top: 0.1em;}"
				+ "caption, tr, td {page-break-inside: avoid;}"
				+ " tr, td { page-break-before: auto;}"
				+ " td { font-family: Times, \"Times New Roman\", serif; font-weight: normal;font-size: 9pt;}"
				+ " th { font-family: Times, \"Times New Roman\", serif; font-size: 9pt;}"
				+ ".noPrint { display: none; }" + " }</style>";

		pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw
				.print("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">");
		pw.print("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		pw
				.print("<head><title>WebSphere Application Server Security Configuration Check Report</title>"
						+ css + "</head>\n<body>");
		pw
				.print("<h1>WebSphere Application Server Security Configuration Check Report</h1><br><div align=\"center\" id=\"reportInfo\">"
						+ "Generated on hostname:"
						+ hostname
						+ "<br/>"
						+ "WebSphere Application Server installation: "
						+ wasHome
						+ " ( version "
						+ wasVersion
						+ " , level "
						+ buildLevel
						+ ", build date "
						+ buildDate
						+ "). Report generated on "
						+ currentDate
						+ ", "
						+ currentTime
						+ ", using </br>IBM Security Configuration Scanner for WebSphere Application Server, tool version "
						+ toolVersion + "</div>");

		/* Now print the HTML Table Header */

		pw.print("<table border=\"5\" cellpadding=\"0\" cellspacing=\"0\" class=\"report\"><thead>");
		return;

	}

	public void reportErrors() {

		// Does nothing when no rows were deferred, so the error section appears only when there is
		// something to list.
		if (errorTable.size() > 0) {
			setErrorChk("Errors encountered during checks for: " + pathName);

			for (int i = 0; i < errorTable.size(); i++) {
				Hashtable param = (Hashtable) errorTable.get(i);
				// Replayed rows now carry errorMsg "OK", so writeOutput prints them instead of
				// queuing them again.
				writeOutput(param);
			}
			// Clearing the queue keeps a second reportErrors call from printing the same rows.
			errorTable.clear();
		}

	}

	/**
	 * Writes the closing table tags, two reference links and the end of the page, then closes the
	 * writers. Nothing can be written after this call.
	 */
	public void endOutput() {

		pw.print("</tbody></table>");
		pw.print("<br><b>Useful Links and Reference Material</b></br>");
		beginHyperText("http://www-106.ibm.com/developerworks/websphere/techjournal/0406_botzum/0406_botzum.html");
		endHyperText("<br> WebSphere Application Server V5 Advanced Security and System Hardening </br>");

		beginHyperText("http://www-306.ibm.com/software/webservers/appserv/was/support/");
		endHyperText("<br>IBM Support site for WebSphere Application Server</br>");

		pw.print("</body></html>");

		try {
			pw.close();
			output.close();
		} catch (IOException e) {
			System.out.println("Could not close log file" + e);
		}

		System.out
				.println("The tool has completed running, refer to the output report "
						+ outputFile + " for detailed results" + "\n");
	}

	/** 
     * Prints the Html Table header for security section
     */
	public void setSecChk(String path) {
		pathName = path;
		pw
				.print("<tr bgcolor=999999><td colspan= 5><b>Security Configuration Possible Improvement Check Status for: "
						+ pathName + "</b></td></tr>");
		pw
				.print("<tr bgcolor=cccccc><td colspan= 5>This section of the report shows the status of some of the more important "
						+ "WebSphere Application Server Security configuration items of your installation. The status of each check "
						+ "is either <b>OK</b> or <b>Improvements Possible</b>. If the status is <b>Improvements Possible</b> "
						+ "look at the <b>Area of Concern</b> to understand what was detected by the check and why it could be a "
						+ "potential problem. Look at the <b>Corrective Action</b> column to see how you might address the issue. "
						+ "The <b>InfoCenter Task Reference</b> column points to the exact link in InfoCenter that can be followed "
						+ "in order to perform the <b>Corrective Action</b>" + "</td></tr>");

		pw
				.print("<tr bgcolor=e5e5e5><th>Configuration Item checked</th><th>Status</th>"
						+ "<th>Area of Concern</th>"
						+ "<th>Preventive Measure or Corrective Action</th>"
						+ "<th class=\"noPrint\">InfoCenter Task Reference</th>");
		pw.print("</tr></thead><tbody>");

	}

	/**
	 * Prints the Html Table header for extended section
	 */
	public void setExtSecChk(String path) {
		// Stored so reportErrors can name the same path in its error section header.
		pathName = path;
		pw.print("</tbody>\n<thead>\n<tr>\n");
		pw
				.print("<tr bgcolor=999999><td colspan= 5><b>Extended Security "
						+ "Configuration Advisory Check Status for: "
						+ pathName + "</b></td></tr>");

		pw
				.print("<tr bgcolor=cccccc><td colspan= 5>The WebSphere Application Server security configuration items identified in this section are more advisory in nature "
						+ "and may not require any action. Examine your environment to see if these "
						+ "could be relevant security concerns. The <b>Possible Action</b> column can be used as a reference to "
						+ "address them if they are identified as relevant security concerns"
						+ "</td></tr>");
		pw
				.print("<tr bgcolor=e5e5e5><th>Configuration Item checked</th><th colspan=2>Findings</th>"
						+ "<th>Possible Action</th>"
						+ "<th class=\"noPrint\">InfoCenter Task Reference</th>");
		pw.print("</tr></thead><tbody>");

	}

	/**
	 * Prints the Html Table header for error section
	 */
	public void setErrorChk(String path) {
		// The text passed in becomes the header itself; reportErrors passes a full sentence rather
		// than a bare path.
		pathName = path;
		pw.print("</tbody>\n<thead>\n<tr>\n");
		pw
				.print("<tr bgcolor=999999><td colspan= 5><b>"
						+ pathName
						+ "</b></td></tr>");
		pw
				.print("<tr bgcolor=cccccc><td colspan= 5>This section of the report shows all the errors that were encountered by the tool during the checks "
						+ "and could not complete. This section does not report on the status of the check or state any possible action "
						+ "since the checks could not complete. An error is encountered because the tool is unable to perform the check for some reason "
						+ "and may not necessarily mean that something is wrong with that security configuration."
						+ "</td></tr>");

		pw
				.print("<tr bgcolor=e5e5e5><th>Configuration Item checked</th><th colspan=2>Findings</th>"
						+ "<th>Possible Action</th>"
						+ "<th class=\"noPrint\">InfoCenter Task Reference</th>");
		pw.print("</tr></thead><tbody>");
	}

	/** 
     * Prints a line of output to the HTML Table for Security
     * 
     * @param param a Hashtable containing the parameters
     */
	public void writeOutput(Hashtable param) {

		String status = (String) param.get("status");
		String configItem = (String) param.get("configItem");
		String risk = (String) param.get("risk");
		String action = (String) param.get("action");
		String info = (String) param.get("info");
		String highPriority = (String) param.get("High Priority");
		String errorMsg = (String) param.get("errorMsg");
		String riskLinkBegin = (String) param.get("riskLinkBegin");
		String riskLinkEnd = (String) param.get("riskLinkEnd");

		if ((errorMsg != null) && (errorMsg.length() != 0)
				&& (errorMsg.equals("OK") == false)) {
			param.put("status", "Unknown");
			param.put("risk", errorMsg);
			param.put("action", "Undetermined");
			param.put("errorMsg", "OK");
			this.errorTable.add(param);
			return;
		}

		print("<tr>");

		// configItem must not be null. highPriority must not be null unless the item repeats the
		// previous row's item.
		if (configItem.equals(configName)) {

			print("<td>" + "</td>");
		}

		else if (highPriority.equals("High Priority"))
			this.printTable("<b>" + configItem + "</b>"
					+ "<i> (High Priority)</i>");
		else if (highPriority.equals("Medium Priority"))
			this.printTable("<b>" + configItem + "</b>"
					+ "<i> (Medium Priority)</i>");
		else if (highPriority.equals("Low Priority"))
			this.printTable("<b>" + configItem + "</b>"
					+ "<i> (Low Priority)</i>");
		else
			this.printTable("<b>" + configItem + "</b>");

		// Only the statuses "OK" and "Improvements Possible" get a status cell of their own. Any
		// other value, such as "Extended" or "Unknown", or an empty status makes the risk text
		// span both columns.
		if ((status == null) || (status.length() == 0))
			this.printFindings(risk);
		else if (status.equals("OK") == false
				&& status.equals("Improvements Possible") == false)
			this.printFindings(risk);
		else {
			this.printTable(status);
			this.printTable(risk);
		}
		this.printTable(action);

		String versionLabel = null;
		// For versions other than 5.0, 5.1 or 6.0, versionLabel stays null and the link text ends in
		// "null".
		if (wasVersion.startsWith("5.0"))
			versionLabel = "v5.0.x";
		else if (wasVersion.startsWith("5.1"))
			versionLabel = "v5.1.x";
		else if (wasVersion.startsWith("6.0"))
			versionLabel = "v6.0.x";
		// The last cell is a link to the "info" URL and is hidden when printed. beginHyperText
		// opens the cell, and the closing tags printed after the delimiter close it.
		this.beginHyperText(info);
		this.endHyperText(configItem + " : WebSphere Application Server "
				+ versionLabel);

		this.addDelimiter();

		// Remembered after the row is printed, so only the following row is compared with it.
		configName = configItem;
		print("</td></tr>");

	}

	/**
	 * Joins the space-separated tokens back together, dropping every space: "Mar 3, 2010" becomes
	 * "Mar3,2010".
	 */
	private String removeSpaces(String s) {

		StringTokenizer st = new StringTokenizer(s, " ", false);
		String t = "";
		while (st.hasMoreTokens()) {
			t += st.nextToken();
		}
		return t;
	}

	/** 
    * Prints an HTML Table entry
    */
	public void printTable(String param) {

		pw.print("<TD>" + param + "</TD>");

	}

	public void printTableRisk(String param) {

		pw.print("<TD width=\"100\">" + param + "</TD>");

	}

	public void printFindings(String param) {

		pw.print("<TD colspan=2>" + param + "</TD>");

	}

	public void print1stCol(String param) {

		pw.print("<TD bgcolor=999999>" + param + "</TD>");

	}

	public void print(String text) {
		pw.print(text);
	}

	/**
	 * Opens a cell and an anchor; the caller closes the anchor through endHyperText and closes the
	 * cell itself.
	 */
	public void beginHyperText(String link) {
		pw.print("<td class=\"noPrint\">" + "<a href=" + link + ">");
	}

	public void endHyperText(String text) {
		pw.print(text + "</a>");
	}

	/**
	 * Puts two line breaks after the link text before writeOutput closes the cell and the row.
	 */
	public void addDelimiter() {
		this.pw.print("</br></br>");

	}

}
