/*
 * Drives HtmlView through a whole profile: the header, a standard section, an extended section,
 * the error summary and the end of output. It then reads the written report back. Standard rows
 * show status, risk and action, extended rows put their risk across two columns, and rows that
 * carry errorMsg appear again after reportErrors under an errors heading for the profile.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

public class HtmlViewTest {

	/**
	 * Every row has the same High Priority and action values. The info link is the item name
	 * appended to a fixed base URL, and errorMsg is set only when one is given.
	 */
	private static Hashtable row(String item, String status, String risk, String errorMsg) {
		Hashtable row = new Hashtable();
		row.put("configItem", item);
		row.put("High Priority", "High Priority");
		row.put("status", status);
		row.put("risk", risk);
		row.put("action", "act");
		row.put("info", "http://info.example/" + item);
		if (errorMsg != null) {
			row.put("errorMsg", errorMsg);
		}
		return row;
	}

	@Test
	public void writesSectionsRowsAndErrorsOfAProfile() throws Exception {
		// the working folder is target/, whose wsst.properties names the report "default"
		HtmlView view = new HtmlView();
		Hashtable header = new Hashtable();
		header.put(ConfigCheckerUtil.WASHome, "/opt/was");
		header.put(ConfigCheckerUtil.WASVersion, "6.0.2.0");
		header.put(ConfigCheckerUtil.WASLevel, "t0001");
		header.put(ConfigCheckerUtil.WASBuildDate, "2026-12-01");
		header.put(ConfigCheckerUtil.tVersion, "1.0");
		view.setOutput(header);
		view.setSecChk("/opt/was/profiles/p");
		view.writeOutput(row("Global Security", "OK", "enabled", null));
		view.writeOutput(row("Samples", "Undetermined", "unknown", "Cannot find it"));
		view.setExtSecChk("/opt/was/profiles/p");
		view.writeOutput(row("Java2 Security", "Extended", "disabled", null));
		view.reportErrors();
		view.endOutput();

		// outputFile holds the path of the report written, whose name ends in a time with two
		// digits for each part.
		File report = new File(view.outputFile);
		assertTrue(report.getName(), report.getName().matches(".+_report_.+_\\d\\d_\\d\\d_\\d\\d\\.html"));
		String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		// Deleted after reading so that repeated runs do not leave reports in the working folder.
		report.delete();
		assertTrue(html.contains("installation: /opt/was ( version 6.0.2.0 , level t0001, build date 2026-12-01)"));
		assertTrue(html.contains("tool version 1.0</div>"));
		assertTrue(html.contains("<b>Global Security</b><i> (High Priority)</i></TD><TD>OK</TD><TD>enabled</TD><TD>act</TD>"
				+ "<td class=\"noPrint\"><a href=http://info.example/Global Security>Global Security : WebSphere Application Server v6.0.x</a>"));
		assertTrue(html.contains("<b>Java2 Security</b><i> (High Priority)</i></TD><TD colspan=2>disabled</TD>"));
		int errors = html.indexOf("Errors encountered during checks for: /opt/was/profiles/p");
		assertTrue(errors > html.indexOf("Java2 Security"));
		// The Samples row sits below the errors heading and shows the error message in place of
		// the risk, followed by its status.
		assertTrue(html.indexOf("<b>Samples</b><i> (High Priority)</i></TD><TD colspan=2>Cannot find it</TD><TD>Undetermined</TD>") > errors);
	}
}
