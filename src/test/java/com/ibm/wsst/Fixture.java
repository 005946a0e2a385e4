/*
 * Builds a temporary installation under root: a WAS.product with the requested version, a profile
 * registry, a template etc folder and one profile with cell c. It also acts as the View that the
 * checkers write to. Tests write configuration files through write and cell, then call run, which
 * clears the earlier rows and builds a fresh ConfigCheckerUtil pointed at root. Global properties
 * and System.in are reset on every util call.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Test helper: a temporary installation with one profile (config/cells/c), set up as Controller
 * sets it up, and a view that keeps every row it is given.
 */
class Fixture implements View {
	/**
	 * Keeps copies of the rows, in the order they were written. Only the rows of the latest run
	 * are kept.
	 */
	final List<Hashtable> rows = new ArrayList<Hashtable>();
	final File root;
	final File profile;
	/**
	 * Null unless a test sets it, and passed to the utility only when set.
	 */
	String httpdConf;

	Fixture(File root, String version) throws IOException {
		this.root = root;
		profile = new File(root, "profile");
		// Written in the constructor so that ConfigCheckerUtil.initialize finds a server product.
		// The constructor overwrites any earlier file at this path.
		write("properties/version/WAS.product", "<product><version>" + version
				+ "</version><build-info date=\"2026-12-01\" level=\"t0001\"/></product>");
		registry(profile);
		new File(root, "template/documents/etc").mkdirs();
		new File(profile, "config/cells/c").mkdirs();
	}

	static String security(String attributes, String body) {
		return "<security:Security " + attributes + ">" + body + "</security:Security>";
	}

	static String authorization(String role, String subjects) {
		return "<authorizations role=\"" + role + "\">" + subjects + "</authorizations>";
	}

	/**
	 * Paths are relative to root. Parent folders are created, and any existing file is replaced.
	 */
	File write(String path, String text) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	File registry(File... profiles) throws IOException {
		String text = "<profiles>";
		for (int i = 0; i < profiles.length; i++) {
			// Each entry also names root/template as its template. Names and paths go into the
			// attributes without escaping.
			text += "<profile name=\"" + profiles[i].getName() + "\" path=\"" + profiles[i] + "\" template=\""
					+ new File(root, "template") + "\"/>";
		}
		return write("properties/profileRegistry.xml", text + "</profiles>");
	}

	File cell(String name, String text) throws IOException {
		return write("profile/config/cells/c/" + name, text);
	}

	ConfigCheckerUtil util(String globalEnabled) {
		// The property and an empty standard input leave initialize no root but this one. Any
		// result other than 1 fails the test at this point.
		System.setProperty("was.install.root", root.getPath());
		System.setIn(new ByteArrayInputStream(new byte[0]));
		ConfigCheckerUtil util = new ConfigCheckerUtil();
		assertEquals(1, util.initialize());
		if (httpdConf != null) {
			util.setHttpdConf(httpdConf);
		}
		util.setInfoLocation("http://info.example");
		util.setGlobalEnabled(globalEnabled);
		return util;
	}

	/** Runs the checker over the profile, keeping only this run's rows. */
	int run(ConfigChecker checker, String globalEnabled) {
		// Clearing first lets last, risk and errorMsg refer only to the checker just run.
		rows.clear();
		return checker.doCheck(this, profile.getPath(), util(globalEnabled));
	}

	Hashtable last() {
		// Throws IndexOutOfBoundsException when the run wrote no rows.
		return rows.get(rows.size() - 1);
	}

	String risk() {
		return (String) last().get("risk");
	}

	String errorMsg() {
		return (String) last().get("errorMsg");
	}

	public void writeOutput(Hashtable data) {
		// Copied so that a checker reusing and changing its table does not change the rows already
		// kept.
		rows.add(new Hashtable(data));
	}

	public void setOutput(Hashtable data) {
	}

	public void setSecChk(String secChk) {
	}

	public void setExtSecChk(String extSecChk) {
	}

	public void reportErrors() {
	}

	public void endOutput() {
	}
}
