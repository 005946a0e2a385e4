/*
 * Checks the status the admin-ID check gives for role SecurityRoleExt_1 of admin-authz.xml, with a
 * second role always bound to one user. The result is OK when a user or group is bound to that
 * role, and Improvements Possible when only the server special subject is bound.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminIdCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsWhetherAdministrativeIdsAreBound() throws Exception {
		Fixture f = new Fixture(tmp.getRoot(), "6.0.2.0");
		String server = "<specialSubjects xmi:id=\"ServerExt_1\"/>";
		// The three cases trace as: server plus a group gives OK, the server alone gives
		// Improvements Possible, and a user with no server subject gives OK.
		String[] subjects = { server + "<groups name=\"admins\"/>", server, "<users name=\"admin\"/>" };
		String[] status = { "OK", "Improvements Possible", "OK" };
		for (int i = 0; i < subjects.length; i++) {
			f.cell("admin-authz.xml", "<a>" + Fixture.authorization("SecurityRoleExt_1", subjects[i])
					+ Fixture.authorization("SecurityRoleExt_2", "<users name=\"op\"/>") + "</a>");
			assertEquals(1, f.run(new AdminIdChecker(), "true"));
			assertEquals(status[i], f.last().get("status"));
		}
	}
}
