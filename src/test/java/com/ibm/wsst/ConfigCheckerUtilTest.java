/*
 * Tests how ConfigCheckerUtil finds and describes an installation. The install root can come from
 * the was.install.root property or from a line read on standard input. The utility reads the
 * version, build level and build date from WAS.product, refuses folders that have no server
 * product file, and on OS/400 reads profiles from a separate registry. The tests change global
 * system properties and System.in, and the last two tests put os.name back afterwards.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigCheckerUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsVersionLevelAndBuildDateOfTheTypedInstallation() throws Exception {
		Fixture f = new Fixture(tmp.newFolder(), "6.0.2.0");
		f.write("properties/version/WAS.product", "<!DOCTYPE product PUBLIC \"productId\" \"product.dtd\">"
				+ "<product><version>&v;</version><build-info date=\"2026-12-01\" level=\"t0001\"/></product>");
		f.write("properties/version/dtd/product.dtd", "<!ENTITY v \"6.0.2.0\">");
		// typed relative to the working folder, which the DTD's path must not depend on
		String typed = Paths.get("").toAbsolutePath().relativize(f.root.toPath()).toString();
		// The default root points at a folder that does not exist, so initialize falls back to the
		// line typed on standard input.
		System.setProperty("was.install.root", "/no/default");
		System.setIn(new ByteArrayInputStream((typed + "\n").getBytes()));
		ConfigCheckerUtil util = new ConfigCheckerUtil();
		assertEquals(1, util.initialize());
		// The home is reported exactly as typed, still relative, not as an absolute path.
		assertEquals(typed, util.getWasHome());
		assertEquals("6.0.2.0", util.getWasVersion());
		assertEquals("t0001", util.getWasBuildLevel());
		assertEquals("2026-12-01", util.getWasBuildDate());
	}

	@Test
	public void refusesClientOnlyAndFoldersWithoutVersion() throws Exception {
		Fixture f = new Fixture(tmp.newFolder(), "6.0.2.0");
		new File(f.root, "properties/version/WAS.product").delete();
		f.write("properties/version/CLIENT.product", "<product/>");
		File noProduct = tmp.newFolder();
		new File(noProduct, "properties/version").mkdirs();
		// The three roots are an installation with only CLIENT.product, an empty folder, and a
		// folder with properties/version but no product file.
		String[] roots = { f.root.getPath(), tmp.newFolder().getPath(), noProduct.getPath() };
		String[] osNames = { System.getProperty("os.name"), "OS/400" };
		try {
			for (int o = 0; o < osNames.length; o++) {
				System.setProperty("os.name", osNames[o]);
				for (int i = 0; i < roots.length; i++) {
					System.setProperty("was.install.root", roots[i]);
					// Standard input is empty, so there is no typed root to fall back on and each
					// root must be refused with 3.
					System.setIn(new ByteArrayInputStream(new byte[0]));
					assertEquals(osNames[o] + " " + roots[i], 3, new ConfigCheckerUtil().initialize());
				}
			}
		} finally {
			System.setProperty("os.name", osNames[0]);
		}
	}

	@Test
	public void findsOs400ProfilesAndInstancesInTheirOwnFolders() throws Exception {
		Fixture f = new Fixture(tmp.newFolder(), "6.0.2.0");
		// The utility is made before os.name is switched, so initialize runs with the real OS
		// setting.
		ConfigCheckerUtil util = f.util("false");
		String osName = System.getProperty("os.name");
		try {
			System.setProperty("os.name", "OS/400");
			// The registry location is set to the folder that holds profileRegistry.xml, not to
			// the file itself.
			System.setProperty("was.profile.registry", f.write("userdata/profileRegistry.xml",
					"<profiles><profile name=\"a\" path=\"/a\"/><profile name=\"b\" path=\"/b\"/></profiles>").getParent());
			// The profiles come back as one flat list of name and path pairs, in registry order.
			assertEquals(Arrays.asList("a", "/a", "b", "/b"), util.getProfilePaths());
			// an installation outside /QIBM/ProdData has no instances under /QIBM/UserData
			assertEquals(0, util.getInstancePaths().size());
		} finally {
			System.setProperty("os.name", osName);
		}
	}
}
