/*
 * Checks SecConfigChecker's row and getStatus value for a security.xml with global security
 * enabled, with no Security element, and with it disabled.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecConfigCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsGlobalSecurityEnabledOrDisabled() throws Exception {
		Fixture f = new Fixture(tmp.getRoot(), "6.0.2.0");
		f.cell("security.xml", Fixture.security("enabled=\"true\"", ""));
		SecConfigChecker checker = new SecConfigChecker();
		assertEquals(1, f.run(checker, "false"));
		assertEquals("OK", f.last().get("status"));
		assertEquals("true", checker.getStatus());

		// the same checker on a security.xml without a Security element
		f.cell("security.xml", "<xmi:XMI/>");
		f.run(checker, "false");
		// The reused checker drops back to "false" instead of keeping the "true" from its first
		// run.
		assertEquals("false", checker.getStatus());

		f.cell("security.xml", Fixture.security("enabled=\"false\"", ""));
		// A fresh checker, so the "false" status comes from the disabled attribute alone.
		checker = new SecConfigChecker();
		f.run(checker, "false");
		assertEquals("Improvements Possible", f.last().get("status"));
		assertEquals("Enable Global Security", f.last().get("action"));
		assertEquals("false", checker.getStatus());
	}
}
