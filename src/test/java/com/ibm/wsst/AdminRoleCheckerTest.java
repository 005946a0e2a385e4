/*
 * Checks the administrative-roles check, whose status stays Extended while its risk text depends
 * on whether all four roles have a subject. Roles 1 to 3 are bound the same way in every case, and
 * only role 4 varies.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminRoleCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsWhetherAllFourRolesAreBound() throws Exception {
		Fixture f = new Fixture(tmp.getRoot(), "6.0.2.0");
		String bound = Fixture.authorization("SecurityRoleExt_1", "<specialSubjects xmi:id=\"ServerExt_1\"/>")
				+ Fixture.authorization("SecurityRoleExt_2", "<users name=\"op\"/>")
				+ Fixture.authorization("SecurityRoleExt_3", "<groups name=\"monitors\"/>");
		String[] last = { Fixture.authorization("SecurityRoleExt_4", "<users name=\"cfg\"/>"),
				Fixture.authorization("SecurityRoleExt_4", "") };
		String[] risks = { "Multiple Administrative Roles are configured", "Multiple Administrative Roles are not configured" };
		for (int i = 0; i < last.length; i++) {
			// Each pass rewrites the same admin-authz.xml, and run clears the rows, so the row
			// checked comes only from this pass's file.
			f.cell("admin-authz.xml", "<a>" + bound + last[i] + "</a>");
			assertEquals(1, f.run(new AdminRoleChecker(), "true"));
			assertEquals("Extended", f.last().get("status"));
			assertTrue(f.risk().startsWith(risks[i]));
		}
	}
}
