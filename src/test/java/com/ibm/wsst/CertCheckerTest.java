/*
 * Tests the certificate check against real key stores. Some are copied from the installation's
 * shipped default store, and others are made with the JDK's keytool, with validity windows set
 * relative to today. Each test builds its profile files with the Fixture and reads the rows the
 * check writes. Cases cover a default certificate, expiry reporting through sas.client.props, and
 * the error code 3 for stores that cannot be opened or read.
 */
package com.ibm.wsst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture(tmp.getRoot(), "6.0.2.0");
	}

	/**
	 * Takes the aliases as triples of alias, keytool start offset and validity in days. An array
	 * whose length is not a multiple of three throws an ArrayIndexOutOfBoundsException at the last
	 * group. For example "expired", "-400d", "30" makes a certificate that started 400 days ago
	 * and lapsed about 370 days ago.
	 */
	private File keyStore(String name, String... aliasStartDays) throws Exception {
		File store = new File(f.profile, "etc/" + name);
		store.getParentFile().mkdirs();
		for (int i = 0; i < aliasStartDays.length; i += 3) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit",
					"-keyalg", "EC", "-alias", aliasStartDays[i], "-dname", "CN=" + aliasStartDays[i],
					"-startdate", aliasStartDays[i + 1], "-validity", aliasStartDays[i + 2]).inheritIO().start();
			// Waits for keytool to exit with 0 before the next alias goes into the same store
			// file, so a failed generation stops the test here, not in the check.
			assertEquals(0, keytool.waitFor());
		}
		return store;
	}

	/**
	 * Builds an SSL repertoire element whose setting names the key file, its password and its
	 * format, which is the shape the check reads from security.xml.
	 */
	private static String repertoire(String alias, String file, String password, String format) {
		return "<repertoire alias=\"" + alias + "\"><setting keyFileName=\"" + file + "\" keyFilePassword=\""
				+ password + "\" keyFileFormat=\"" + format + "\"/></repertoire>";
	}

	@Test
	public void reportsTheDefaultCertificateOfTheProfileTemplate() throws Exception {
		// the stand-in installation's default key store, password WebAS
		File shipped = new File(System.getProperty("wsst.stubs"), "was/profileTemplates/default/documents/etc/DummyServerKeyFile.jks");
		// The same store is placed in the profile template and in the profile's etc folder, which
		// is where ${USER_INSTALL_ROOT}/etc in the repertoire points.
		Files.copy(shipped.toPath(), new File(f.root, "template/documents/etc/DummyServerKeyFile.jks").toPath());
		new File(f.profile, "etc").mkdirs();
		Files.copy(shipped.toPath(), new File(f.profile, "etc/DummyServerKeyFile.jks").toPath());
		f.cell("security.xml", Fixture.security("", repertoire("DefaultSSLSettings",
				"${USER_INSTALL_ROOT}/etc/DummyServerKeyFile.jks", "{xor}CDo9Hgw=", "JKS")));
		assertEquals(1, f.run(new CertChecker(), "true"));
		assertEquals(1, f.rows.size());
		assertEquals("Improvements Possible", f.last().get("status"));
		assertTrue(f.risk(), f.risk().contains("is a default certificate from IBM and should not be used. The certificate will expire on"));
	}

	@Test
	public void reportsExpiredExpiringAndGoodCertificatesFromSasClientProps() throws Exception {
		// The expiring alias started a day ago with 30 days of validity, so it ends in about 29
		// days, which is under the 90-day warning. The good alias has 3650 days.
		File store = keyStore("client.jks", "expired", "-400d", "30", "expiring", "-1d", "30", "good", "-1d", "3650");
		// The slashes of the store path are written escaped with backslashes, as a properties file
		// may hold them.
		f.write("profile/properties/sas.client.props", "com.ibm.ssl.keyStoreType=JKS\ncom.ibm.ssl.keyStore="
				+ store.getPath().replace("/", "\\/") + "\ncom.ibm.ssl.keyStorePassword=changeit\n");
		assertEquals(1, f.run(new CertChecker(), "true"));
		assertEquals(3, f.rows.size());
		// The order of the rows is not assumed, so each row is matched by the alias named in its
		// risk text.
		for (int i = 0; i < 3; i++) {
			String risk = (String) f.rows.get(i).get("risk");
			if (risk.contains("alias: expired")) {
				assertTrue(risk, risk.contains(" has expired, it expired on "));
			} else if (risk.contains("alias: expiring")) {
				assertTrue(risk, risk.endsWith("Warning: Certificate expires in less than 90 days!"));
			} else {
				assertEquals("OK", f.rows.get(i).get("status"));
				assertTrue(risk, risk.startsWith("Certificate  for SSLConfig: Client Authentication setting in sas.client.props file, key file: " + store.getPath() + ", alias: good will expire on"));
			}
		}
	}

	@Test
	public void keyStoresThatCannotBeCheckedAreErrors() throws Exception {
		File good = keyStore("good.jks", "good", "-1d", "3650");
		f.cell("security.xml", Fixture.security("", repertoire("Missing", "/no/such/key.jks", "changeit", "JKS")
				+ repertoire("Good", good.getPath(), "changeit", "JKS")));
		// A missing store followed by a readable one still returns 3, so one failing repertoire
		// decides the result of the whole run.
		assertEquals(3, f.run(new CertChecker(), "true"));
		assertTrue(f.errorMsg().endsWith("unable to open SSL Key file /no/such/key.jks"));

		f.cell("security.xml", Fixture.security("", repertoire("Hardware", good.getPath(), "changeit", "PKCS11")));
		assertEquals(3, f.run(new CertChecker(), "true"));
		assertTrue(f.errorMsg().endsWith("unsupported keystore format PKCS11"));

		// The password given is not the one the store was created with, so opening the store fails
		// and the check returns 3.
		f.cell("security.xml", Fixture.security("", repertoire("WrongPassword", good.getPath(), "{xor}CDo9Hgw=", "JKS")));
		assertEquals(3, f.run(new CertChecker(), "true"));
	}
}
