/*
 * Runs the packaged jar in a separate JVM from a working folder that holds copies of wsst.jar,
 * wsst.properties and tool.version. It then checks the console text and the HTML report it writes.
 * Installations come from a copy of the shipped sample installation under wsst.stubs or are built
 * with Fixture. Settings are added by appending lines to the copied wsst.properties before run
 * starts the process. Cases cover a full scan, missing settings, an unsupported version, a version
 * 5 layout, several profiles, and a check that throws.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The packaged wsst.jar started as its users start it, in its own JVM, from a folder of its own. */
public class ControllerIT {
	static final File TARGET = new File(System.getProperty("wsst.target"));
	static final File STUBS = new File(System.getProperty("wsst.stubs"));
	/**
	 * Listed in the order the console numbers the checks, from 1 to 11, which the full-scan test
	 * relies on.
	 */
	static final String[] CHECKS = { "Global Security", "Certificate Checker", "CORBA Namespace security",
			"SSL usage between LDAP and WebSphere Application Server", "Authentication Mechanism",
			"Encryption for Distributed Replication Service", "Sample Applications", "Administrative User IDs",
			"Administrative Roles", "WebContainer HTTPS Checker", "Java2 Security" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File work;

	@Before
	public void setUp() throws Exception {
		work = tmp.newFolder("work");
		// Fresh copies for each test, so a test that deletes or appends to one of these files does
		// not affect the next.
		for (String name : new String[] { "wsst.jar", "wsst.properties", "tool.version" }) {
			Files.copy(new File(TARGET, name).toPath(), new File(work, name).toPath());
		}
	}

	private void setting(String line) throws IOException {
		// The leading newline keeps the new setting off the last line of the existing file.
		// ISO-8859-1 is the encoding properties files are read in.
		Files.write(new File(work, "wsst.properties").toPath(), ("\n" + line + "\n").getBytes(StandardCharsets.ISO_8859_1),
				StandardOpenOption.APPEND);
	}

	private String run(File installation) throws Exception {
		// The classpath adds target/classes after the jar, and java.security.properties points the
		// JVM at the security file kept with the sample installation.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.security.properties=" + new File(STUBS, "java.security"), "-Dwas.install.root=" + installation,
				"-cp", "wsst.jar" + File.pathSeparator + new File(TARGET, "classes"), "com.ibm.wsst.Controller")
				.directory(work).redirectErrorStream(true).start();
		// Standard input is closed at once, so any prompt in the tool reads end of stream instead
		// of waiting forever.
		process.getOutputStream().close();
		// All output is read before waitFor, so the child never blocks on a full pipe. Standard
		// error is merged in, so exceptions also show up in this text.
		String console = new String(readAll(process), StandardCharsets.UTF_8);
		assertEquals(console, 0, process.waitFor());
		return console;
	}

	private static byte[] readAll(Process process) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private String report(String name) throws IOException {
		return new String(Files.readAllBytes(new File(work, name).toPath()), StandardCharsets.UTF_8);
	}

	/** A copy of the stand-in installation, its paths made absolute. */
	private File copyOfStandIn() throws IOException {
		Path from = new File(STUBS, "was").toPath();
		Path to = tmp.newFolder("was").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (!Files.isDirectory(file)) {
					// The relative path goes through toString before resolve, so the copy works
					// even if the two paths come from different file systems.
					Path copy = to.resolve(from.relativize(file).toString());
					Files.createDirectories(copy.getParent());
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		for (String name : new String[] { "properties/profileRegistry.xml", "profiles/default/properties/sas.client.props" }) {
			Path file = to.resolve(name);
			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			// These two files name the installation by the relative path ../stubs/was. That path
			// is replaced with the absolute path of the copy so the scan works from any working
			// folder.
			Files.write(file, text.replace("../stubs/was", to.toString()).getBytes(StandardCharsets.UTF_8));
		}
		return to.toFile();
	}

	@Test
	public void scansTheProfileAndWritesTheReport() throws Exception {
		File was = copyOfStandIn();
		Fixture ihs = new Fixture(tmp.newFolder("ihs"), "6.0.2.0");
		// The plugin has only an http transport, which later shows up as the "Only HTTP transport
		// is defined" finding.
		File plugin = ihs.write("plugins/config/plugin-cfg.xml", "<Config><Transport Protocol=\"http\"/></Config>");
		setting("outputFile=scan");
		// httpd.conf points at the plugin outside the profile, so the HTTPS check reads it through
		// this setting.
		setting("httpd.conf=" + ihs.write("conf/httpd.conf", "WebSpherePluginConfig " + plugin + "\n"));
		String console = run(was);

		assertTrue(console, console.contains("tool version 1.0"));
		assertTrue(console, console.contains("Scanning " + was + "/profiles/default"));
		for (int i = 0; i < CHECKS.length; i++) {
			assertTrue(CHECKS[i], console.contains("\n" + (i + 1) + ": " + CHECKS[i] + "\n"));
		}
		// Splitting on the phrase and subtracting one counts its occurrences, which must be one
		// for each of the 11 checks.
		assertEquals(console, CHECKS.length, console.split(" No warnings or errors were found\\.").length - 1);
		assertTrue(console, console.contains("Only HTTP transport is defined"));
		assertFalse(console, console.contains("Exception"));
		String report = report("scan.html");
		for (String item : CHECKS) {
			assertTrue(item, report.toLowerCase().contains("<b>" + item.toLowerCase()));
		}
		// The double slash comes from ${USER_INSTALL_ROOT} being replaced by the profile path,
		// followed by the /etc from the repertoire.
		assertTrue(report.contains("DefaultSSLSettings, key file: " + was + "/profiles/default//etc/DummyServerKeyFile.jks, alias: default is a default certificate"));
		assertTrue(report.contains("In application DefaultApplication.ear, the permission \"All Permissions\""));
	}

	@Test
	public void withoutSettingsTheScanDoesNotStart() throws Exception {
		new File(work, "wsst.properties").delete();
		// Without wsst.properties the tool still exits with 0, which run asserts, and prints only
		// the refusal.
		assertTrue(run(work).contains("Cannot proceed with security checks"));
	}

	@Test
	public void refusesAnUnsupportedVersionAndPrintsNoToolVersionWithoutItsFile() throws Exception {
		new File(work, "tool.version").delete();
		setting("outputFile=seven.html");
		Fixture f = new Fixture(tmp.newFolder(), "7.0.0.0");
		String console = run(f.root);
		assertTrue(console, console.contains("for WebSphere Application Server\n"));
		assertFalse(console, console.contains(", tool version"));
		assertTrue(console, console.contains("Unsupported Version"));
		assertTrue(new File(work, "seven.html").isFile());
	}

	@Test
	public void version5ScansTheInstallationItself() throws Exception {
		Fixture f = new Fixture(tmp.newFolder(), "5.1.1.0");
		// In this layout the cell configuration sits under the installation root, not under a
		// profile.
		f.write("config/cells/c/security.xml", Fixture.security("enabled=\"false\"", ""));
		new File(f.root, "bin/wsinstance/etcdefaults").mkdirs();
		String console = run(f.root);
		assertTrue(console, console.contains("Scanning " + f.root + " for"));
		assertTrue(console, console.contains("Global Security is disabled"));
		assertTrue(console, console.contains("11: Java2 Security"));
		assertFalse(console, console.contains("threw an exception"));
		// The copied settings leave the report name at its default, which becomes a generated name
		// containing _report_.
		String[] reports = work.list((dir, name) -> name.matches(".+_report_.+\\.html"));
		assertEquals(1, reports.length);
		assertTrue(report(reports[0]).contains("v5.1.x</a>"));
	}

	@Test
	public void eachProfileGetsItsOwnFindings() throws Exception {
		Fixture f = new Fixture(tmp.newFolder(), "6.0.2.0");
		// Both profiles are registered. The second one is a bare folder that gets only the files
		// written below.
		f.registry(f.profile, new File(f.root, "second"));
		String policy = "grant {\n permission java.security.AllPermission;\n};\n";
		// Java2 security is enforced in the first profile and not in the second, while both hold
		// an application that grants AllPermission.
		f.cell("security.xml", Fixture.security("enabled=\"true\" enforceJava2Security=\"true\"", ""));
		f.write("profile/installedApps/c/DefaultApplication.ear/META-INF/was.policy", policy);
		f.write("second/config/cells/c/security.xml", Fixture.security("enabled=\"true\" enforceJava2Security=\"false\"", ""));
		f.write("second/installedApps/c/MyApp.ear/META-INF/was.policy", policy);
		setting("outputFile=two");
		String console = run(f.root);
		// The text before the first "Scanning " is the preamble, so three parts mean exactly two
		// profiles were scanned.
		String[] profiles = console.split("Scanning ");
		assertEquals(3, profiles.length);
		assertTrue(profiles[1], profiles[1].contains("Sample Applications are installed"));
		assertTrue(profiles[1], profiles[1].contains("In application DefaultApplication.ear"));
		assertTrue(profiles[2], profiles[2].contains("Sample Applications are not installed"));
		assertFalse(profiles[2], profiles[2].contains("All Permissions"));
		assertEquals(2, report("two.html").split("Extended Security Configuration Advisory Check Status").length - 1);
	}

	@Test
	public void aCheckThatThrowsPrintsItsSeverityBeforeTheStackTrace() throws Exception {
		Fixture f = new Fixture(tmp.newFolder(), "6.0.2.0");
		// Deleting the template's etc folder makes the certificate check throw a
		// NullPointerException while the other checks still run.
		new File(f.root, "template/documents/etc").delete();
		String console = run(f.root);
		int severity = console.indexOf("The check: \"Certificate Checker\" threw an exception.  Details follow.\n"
				+ "Exception encountered, sev 3. Stack trace follows: \njava.lang.NullPointerException");
		assertTrue(console, severity >= 0);
		// The stack frame of CertChecker must come after the severity line, so the severity is
		// printed before the trace.
		assertTrue(console, console.indexOf("\tat com.ibm.wsst.CertChecker", severity) > severity);
		assertTrue(console, console.contains("11: Java2 Security\n"));
		assertTrue(console, console.contains(" At least one error was found."));
	}
}
