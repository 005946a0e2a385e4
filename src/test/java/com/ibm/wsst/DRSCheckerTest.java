/*
 * Runs the replication-encryption check on multibroker.xml. A replication domain with DES,
 * TRIPLE_DES or NONE encryption each gives its own risk text. A file with only a MultiBrokerDomain
 * gives OK, saying replication is not being used.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DRSCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsReplicationEncryption() throws Exception {
		Fixture f = new Fixture(tmp.getRoot(), "6.0.2.0");
		String[] types = { "DES", "TRIPLE_DES", "NONE" };
		String[] risks = { "DES Encryption is enabled", "TRIPLE_DES Encryption is enabled", "Encryption is disabled" };
		for (int i = 0; i < types.length; i++) {
			// The same multibroker.xml is overwritten on each pass, and each pass must return 1.
			f.cell("multibroker.xml", "<multibroker:DataReplicationDomain xmi:id=\"D_1\">"
					+ "<defaultDataReplicationSettings encryptionType=\"" + types[i] + "\"/></multibroker:DataReplicationDomain>");
			assertEquals(1, f.run(new DRSChecker(), "true"));
			assertTrue(f.risk(), f.risk().startsWith(risks[i]));
		}
		// There is no DataReplicationDomain element here, which is what leads to the "is not being
		// used" text.
		f.cell("multibroker.xml", "<multibroker:MultiBrokerDomain/>");
		f.run(new DRSChecker(), "true");
		assertEquals("OK", f.last().get("status"));
		assertTrue(f.risk().contains("is not being used"));
	}
}
