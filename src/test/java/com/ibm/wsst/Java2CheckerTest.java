/*
 * Tests Java2Checker against a temporary profile built by Fixture. Each test writes a security.xml
 * with an enforceJava2Security value, and some add policy files. It then runs the checker and
 * checks the return value and the rows it recorded. The third test reuses one checker across runs.
 * It shows that grants found in an earlier run are not reported once Java2 security is off or the
 * Security element is gone.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Java2CheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Fixture f;
	/**
	 * Policy text that grants AllPermission to the application's own codeBase. The checker quotes
	 * that codeBase back as "file:${application}" in its risk text.
	 */
	static final String ALL = "grant codeBase \"file:${application}\" {\n  permission java.security.AllPermission;\n};\n";

	@Before
	public void setUp() throws Exception {
		f = new Fixture(tmp.getRoot(), "6.0.2.0");
	}

	private void enforce(String java2) throws Exception {
		f.cell("security.xml", Fixture.security("enforceJava2Security=\"" + java2 + "\"", ""));
	}

	@Test
	public void reportsJava2SecurityEnabledOrDisabled() throws Exception {
		enforce("false");
		assertEquals(1, f.run(new Java2Checker(), "true"));
		assertTrue(f.risk().startsWith("Java2 Security is disabled"));
		enforce("true");
		f.run(new Java2Checker(), "true");
		assertTrue(f.risk().startsWith("Java2 Security is enabled"));
	}

	@Test
	public void reportsAllPermissionGrantsOfAppsAndProperties() throws Exception {
		enforce("true");
		f.write("profile/installedApps/c/app.ear/META-INF/was.policy", ALL);
		f.write("profile/properties/server.policy", "grant {\n  permission java.security.AllPermission;\n};\n");
		assertEquals(1, f.run(new Java2Checker(), "true"));
		// Three rows. Index 1 holds the app.ear grant and the last row holds the server.policy
		// grant, which has no codeBase and so is reported as "all".
		assertEquals(3, f.rows.size());
		assertTrue(((String) f.rows.get(1).get("risk")).startsWith("In application app.ear, the permission \"All Permissions\" is granted to codeBase, \"file:${application}\""));
		assertTrue(f.risk().startsWith("In application properties, the permission \"All Permissions\" is granted to codeBase, all"));
	}

	@Test
	public void aSecondProfileWithJava2OffReportsNoGrants() throws Exception {
		enforce("true");
		f.write("profile/installedApps/c/app.ear/META-INF/was.policy", ALL);
		Java2Checker checker = new Java2Checker();
		f.run(checker, "true");
		assertEquals(2, f.rows.size());
		enforce("false");
		f.run(checker, "true");
		// With enforcement off only the disabled row is left, although the was.policy grant is
		// still on disk.
		assertEquals(1, f.rows.size());
		assertTrue(f.risk().startsWith("Java2 Security is disabled"));
		enforce("true");
		f.run(checker, "true");
		// A security.xml with no Security element also leaves a single row, even right after a run
		// that recorded grants.
		f.cell("security.xml", "<xmi:XMI/>");
		f.run(checker, "true");
		assertEquals(1, f.rows.size());
	}

	@Test
	public void anApplicationWithoutMetaInfIsAnError() throws Exception {
		enforce("true");
		f.write("profile/installedApps/c/app.ear/app.war", "");
		// An EAR folder that holds only a file and no META-INF makes run return 3 instead of 1.
		assertEquals(3, f.run(new Java2Checker(), "true"));
	}
}
