/*
 * Checks LDAPLinkChecker's status for an LDAP registry whose sslEnabled is true, false or absent,
 * and its risk text when the active registry is the local OS one.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDAPLinkCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsWhetherTheLdapRegistryUsesSsl() throws Exception {
		Fixture f = new Fixture(tmp.getRoot(), "6.0.2.0");
		// These are parallel arrays: ssl[i] is the attribute added to the LDAP registry element
		// and status[i] is the status expected for it. A missing attribute is judged the same as
		// "false".
		String[] ssl = { " sslEnabled=\"true\"", " sslEnabled=\"false\"", "" };
		String[] status = { "OK", "Improvements Possible", "Improvements Possible" };
		for (int i = 0; i < ssl.length; i++) {
			f.cell("security.xml", Fixture.security("activeUserRegistry=\"LDAPUserRegistry_1\"",
					"<userRegistries xmi:type=\"security:LocalOSUserRegistry\"/>"
					+ "<userRegistries xmi:type=\"security:LDAPUserRegistry\"" + ssl[i] + "/>"));
			assertEquals(1, f.run(new LDAPLinkChecker(), "true"));
			assertEquals(status[i], f.last().get("status"));
		}
		// With a non-LDAP active registry the risk names that fact instead of judging SSL.
		f.cell("security.xml", Fixture.security("activeUserRegistry=\"LocalOSUserRegistry_1\"", ""));
		f.run(new LDAPLinkChecker(), "true");
		assertEquals("User registry being used is not LDAP", f.risk());
	}
}
