/*
 * Tests the CORBA namespace check over naming-authz.xml. Role 1 is always bound to Everyone, and
 * the subjects of roles 2, 3 and 4 vary by case. Subjects as wide as Everyone or all authenticated
 * users in those roles lead to Improvements Possible, and when both appear the text names
 * Everyone.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorbaNSCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture(tmp.getRoot(), "6.0.2.0");
	}

	/**
	 * Each subject id is the given name with Ext_ and the role number appended, so "Server"
	 * becomes ServerExt_3 when it is passed as create.
	 */
	private void roles(String write, String create, String delete) throws Exception {
		f.cell("naming-authz.xml", "<a>"
				+ Fixture.authorization("SecurityRoleExt_1", "<specialSubjects xmi:id=\"EveryoneExt_1\"/>")
				+ Fixture.authorization("SecurityRoleExt_2", "<specialSubjects xmi:id=\"" + write + "Ext_2\"/>")
				+ Fixture.authorization("SecurityRoleExt_3", "<specialSubjects xmi:id=\"" + create + "Ext_3\"/>")
				+ Fixture.authorization("SecurityRoleExt_4", "<specialSubjects xmi:id=\"" + delete + "Ext_4\"/>") + "</a>");
	}

	@Test
	public void reportsNamespaceModifiableByAllAuthenticatedUsers() throws Exception {
		// Two of the three roles go to all authenticated users and the delete role to the server,
		// which gives Improvements Possible.
		roles("AllAuthenticatedUsers", "AllAuthenticatedUsers", "Server");
		assertEquals(1, f.run(new CorbaNSChecker(), "true"));
		assertEquals("Improvements Possible", f.last().get("status"));
		assertTrue(f.risk().startsWith("The CORBA Namespace can be modified by All Authenticated users"));
	}

	@Test
	public void reportsEveryoneWhenItIsTheWiderGrant() throws Exception {
		roles("Everyone", "AllAuthenticatedUsers", "AllAuthenticatedUsers");
		f.run(new CorbaNSChecker(), "true");
		assertTrue(f.risk().startsWith("The CORBA Namespace can be modified by Everyone"));
	}

	@Test
	public void rolesLimitedToUsersAndServerAreConfigured() throws Exception {
		// Only user and server subjects in roles 2 to 4 give OK with the exact configured text,
		// even though role 1 still holds Everyone.
		roles("User", "Server", "User");
		f.run(new CorbaNSChecker(), "true");
		assertEquals("OK", f.last().get("status"));
		assertEquals("CORBA Naming roles are configured", f.risk());
	}
}
