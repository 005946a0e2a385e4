/*
 * Runs every checker through the paths they share: global security off, a missing configuration
 * file, an unparsable file, a profile folder that does not exist, and a profile with no cells
 * folder. The return codes asserted are 1 for a finding or a reported problem, 2 for a file that
 * cannot be parsed, and 3 when there are no cells.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The paths every checker shares in its own code: global security off, file missing, file broken. */
public class ConfigFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture(tmp.getRoot(), "6.0.2.0");
	}

	/** Every checker that reads files under config/cells. */
	static ConfigChecker[] fileCheckers() {
		// Creates fresh instances on each call, so no checker state carries over from one test to
		// another.
		return new ConfigChecker[] { new SecConfigChecker(), new CertChecker(), new CorbaNSChecker(),
				new LDAPLinkChecker(), new AuthMechChecker(), new DRSChecker(), new HTTPSChecker(),
				new AdminIdChecker(), new AdminRoleChecker(), new Java2Checker() };
	}

	@Test
	public void checkersThatNeedGlobalSecuritySayItIsOff() throws Exception {
		// The LDAP registry and LTPA are configured here, so the "Global Security is not enabled"
		// text can come only from the false global flag passed to run.
		f.cell("security.xml", Fixture.security("activeUserRegistry=\"LDAPUserRegistry_1\" activeAuthMechanism=\"LTPA_1\"", ""));
		String roles = "<a>" + Fixture.authorization("SecurityRoleExt_1", "<specialSubjects xmi:id=\"ServerExt_1\"/>") + "</a>";
		f.cell("naming-authz.xml", roles);
		f.cell("admin-authz.xml", roles);
		ConfigChecker[] checkers = { new CorbaNSChecker(), new LDAPLinkChecker(), new AuthMechChecker(),
				new AdminIdChecker(), new AdminRoleChecker(), new Java2Checker() };
		for (int i = 0; i < checkers.length; i++) {
			assertEquals(1, f.run(checkers[i], "false"));
			assertTrue(checkers[i].checkName(), f.risk().startsWith("Global Security is not enabled"));
		}
	}

	@Test
	public void checkersReportTheirMissingFile() {
		// Each pair names a checker and the file it must name in its "Cannot find" error message.
		Object[][] cases = { { new SecConfigChecker(), "security.xml" }, { new CorbaNSChecker(), "naming-authz.xml" },
				{ new LDAPLinkChecker(), "security.xml" }, { new AuthMechChecker(), "security.xml" },
				{ new DRSChecker(), "multibroker.xml" }, { new HTTPSChecker(), "plugin-cfg.xml" },
				{ new AdminIdChecker(), "admin-authz.xml" }, { new AdminRoleChecker(), "admin-authz.xml" } };
		for (int i = 0; i < cases.length; i++) {
			assertEquals(1, f.run((ConfigChecker) cases[i][0], "true"));
			assertTrue(f.errorMsg(), f.errorMsg().startsWith("Cannot find " + cases[i][1]));
		}
	}

	@Test
	public void aProfilePathThatIsNoFolderIsReadAsAnEmptyProfile() {
		String missing = new File(f.root, "no/profile").getPath();
		ConfigChecker[] checkers = fileCheckers();
		for (int i = 0; i < checkers.length; i++) {
			// doCheck is called directly with a path that does not exist. Every file checker still
			// returns 1 instead of failing.
			assertEquals(checkers[i].checkName(), 1, checkers[i].doCheck(f, missing, f.util("true")));
		}
		// The samples check is asserted apart from the others, because it also gives an OK status
		// for a profile with no applications.
		assertEquals(1, new SamplesChecker().doCheck(f, missing, f.util("true")));
		assertEquals("OK", f.last().get("status"));
	}

	@Test
	public void checkersReportTheirUnparsableFileWithCodeTwo() throws Exception {
		// The plugin file goes under nodes/n because a cell-level copy alone would not exercise
		// the search below the cell.
		String[] files = { "security.xml", "naming-authz.xml", "admin-authz.xml", "multibroker.xml",
				"nodes/n/plugin-cfg.xml" };
		for (int i = 0; i < files.length; i++) {
			f.cell(files[i], "<broken");
		}
		ConfigChecker[] checkers = fileCheckers();
		for (int i = 0; i < checkers.length; i++) {
			assertEquals(checkers[i].checkName(), 2, f.run(checkers[i], "true"));
		}
	}

	@Test
	public void aProfileWithoutCellsIsAnError() {
		// The cell folder is deleted first, because File.delete removes only empty folders and
		// cells would otherwise stay.
		new File(f.profile, "config/cells/c").delete();
		new File(f.profile, "config/cells").delete();
		ConfigChecker[] checkers = fileCheckers();
		for (int i = 0; i < checkers.length; i++) {
			assertEquals(checkers[i].checkName(), 3, f.run(checkers[i], "true"));
		}
	}
}
