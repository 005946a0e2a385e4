/*
 * Runs SamplesChecker over an installedApps folder that holds two sample EARs and one other EAR.
 * It then reruns the same checker after the samples are deleted.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamplesCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsInstalledSamplesAndForgetsThemForTheNextProfile() throws Exception {
		Fixture f = new Fixture(tmp.getRoot(), "6.0.2.0");
		File samples = new File(f.profile, "installedApps/c");
		new File(samples, "DefaultApplication.ear").mkdirs();
		new File(samples, "petstore.ear").mkdirs();
		// MyApp.ear is absent from the expected action, so only the sample names are listed.
		new File(samples, "MyApp.ear").mkdirs();
		SamplesChecker checker = new SamplesChecker();
		assertEquals(1, f.run(checker, "true"));
		assertEquals("Improvements Possible", f.last().get("status"));
		// Names are joined with a trailing space after each one.
		assertEquals("Uninstall Sample Application(s): DefaultApplication.ear petstore.ear ", f.last().get("action"));

		new File(samples, "DefaultApplication.ear").delete();
		new File(samples, "petstore.ear").delete();
		// The reused checker must not keep the earlier list: with only MyApp.ear left, the status
		// is OK.
		f.run(checker, "true");
		assertEquals("OK", f.last().get("status"));
		assertEquals("No action required", f.last().get("action"));
	}
}
