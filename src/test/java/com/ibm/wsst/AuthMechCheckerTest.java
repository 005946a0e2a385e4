/*
 * Runs the authentication-mechanism check on two versions of security.xml. An active mechanism of
 * LTPA_1 gives OK, and SWAM_1 gives Improvements Possible with its own risk text.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthMechCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsLtpaOrSwam() throws Exception {
		Fixture f = new Fixture(tmp.getRoot(), "6.0.2.0");
		f.cell("security.xml", Fixture.security("activeAuthMechanism=\"LTPA_1\"", ""));
		assertEquals(1, f.run(new AuthMechChecker(), "true"));
		assertEquals("OK", f.last().get("status"));
		assertTrue(f.risk().startsWith("LTPA Authentication mechanism is enabled"));

		// Overwriting security.xml in the same fixture is enough for the second case, because run
		// drops the rows of the earlier call.
		f.cell("security.xml", Fixture.security("activeAuthMechanism=\"SWAM_1\"", ""));
		f.run(new AuthMechChecker(), "true");
		assertEquals("Improvements Possible", f.last().get("status"));
		assertTrue(f.risk().startsWith("LTPA Authentication is not enabled. SWAM"));
	}
}
