/*
 * Tests the HTTPS check, which reads plugin-cfg.xml from below the cell or through the
 * WebSpherePluginConfig line of the httpd.conf set on the utility. Its status stays Extended, and
 * the risk depends on which transport protocols the plugin lists. A httpd.conf that cannot be read
 * returns 2.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPSCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture(tmp.getRoot(), "6.0.2.0");
	}

	private static String plugin(String transports) {
		return "<Config><ServerCluster><Server>" + transports + "</Server></ServerCluster></Config>";
	}

	@Test
	public void reportsTheTransportsOfThePlugin() throws Exception {
		// The cases are http plus https, http alone, and no transports at all. Only the last case
		// also sets an error message.
		String[] transports = { "<Transport Protocol=\"http\"/><Transport Protocol=\"https\"/>",
				"<Transport Protocol=\"http\"/>", "" };
		String[] risks = { "HTTPS transports are defined", "Only HTTP transport is defined", "No transports are defined" };
		for (int i = 0; i < transports.length; i++) {
			f.cell("nodes/n/servers/webserver1/plugin-cfg.xml", plugin(transports[i]));
			assertEquals(1, f.run(new HTTPSChecker(), "true"));
			assertEquals("Extended", f.last().get("status"));
			assertTrue(f.risk(), f.risk().startsWith(risks[i]));
		}
		assertEquals("error: no Transports defined in plugin-cfg.xml file", f.errorMsg());
	}

	@Test
	public void followsTheHttpdConfSettingToThePlugin() throws Exception {
		File plugin = f.write("ihs/plugins/plugin-cfg.xml", plugin("<Transport Protocol=\"http\"/>"));
		// The plugin path appears once quoted and once bare, and both must lead to the same
		// plugin.
		String[] lines = { "WebSpherePluginConfig \"" + plugin + "\"", "WebSpherePluginConfig " + plugin };
		for (int i = 0; i < lines.length; i++) {
			f.httpdConf = f.write("ihs/httpd.conf", "Listen 80\n" + lines[i] + "\n").getPath();
			assertEquals(1, f.run(new HTTPSChecker(), "true"));
			assertTrue(f.risk(), f.risk().startsWith("Only HTTP transport is defined"));
			// No plugin exists under the cell here, so the finding must come from the httpd.conf
			// route, and no error message is set.
			assertEquals(null, f.errorMsg());
		}
	}

	@Test
	public void aMissingHttpdConfIsCodeTwo() throws Exception {
		f.cell("plugin-cfg.xml", plugin("<Transport Protocol=\"https\"/>"));
		f.httpdConf = new File(f.root, "missing/httpd.conf").getPath();
		// The cell holds a valid plugin, yet the httpd.conf setting that cannot be read still
		// makes the run return 2.
		assertEquals(2, f.run(new HTTPSChecker(), "true"));
		assertTrue(f.errorMsg().startsWith("Exception in attempting to parse file httpd.conf"));
	}
}
