/*
 * Signs data, then checks what XmlInfoApp.XmlInfo returns: two subject names for an intact
 * detached signature, and null once the data changes or when the file has no signature. A signed
 * form stays valid while only its XPath-excluded 申請番号 changes. XmlVeriInfo.XmlVeri must mark a
 * certificate with ERR: when it is expired or not yet valid.
 */
package dortarex;

import static dortarex.TestSupport.PIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Command 2: XmlInfoApp.XmlInfo verifies a signed file and returns its signer. */
class XmlInfoAppTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.install();
	}

	@Test
	void returnsSignerOfDetachedSignature() throws Exception {
		String key = TestSupport.p12("Detached");
		Files.createDirectories(Path.of("verify"));
		Path data = Path.of("verify/doc.xml");
		Files.writeString(Path.of("in\\doc.xml"), "<?xml version=\"1.0\"?><doc>本文</doc>");
		// The data is copied beside verify/doc.xml.sig.xml so that the signature's relative
		// reference resolves there.
		Files.copy(Path.of("in\\doc.xml"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertEquals(0, DortaRexApp.DortaRex(PIN, 13, "in\\doc.xml", key, "verify/doc.xml.sig.xml"));

		assertArrayEquals(new String[] { "CN=Detached", "CN=Detached" }, XmlInfoApp.XmlInfo("verify/doc.xml"));
		Files.writeString(data, "<?xml version=\"1.0\"?><doc>改ざん</doc>");
		// Changed content no longer matches the digest, so null is returned.
		assertNull(XmlInfoApp.XmlInfo("verify/doc.xml"));
		assertNull(XmlInfoApp.XmlInfo("in\\doc.xml"), "a file without a signature");
	}

	@Test
	void formStaysValidWhenOnlyItsNumberChanges() throws Exception {
		Path form = TestSupport.signedForm("vform", TestSupport.p12("FormSigner2"));
		assertNotNull(XmlInfoApp.XmlInfo("vform.xml"));
		Files.writeString(form, Files.readString(form).replace("<申請番号>1<", "<申請番号>2<"));
		assertNotNull(XmlInfoApp.XmlInfo("vform.xml"));
		// 本文 is not excluded by the XPath filter, so this edit breaks the signature.
		Files.writeString(form, Files.readString(form).replace("<本文>申請<", "<本文>取下<"));
		assertNull(XmlInfoApp.XmlInfo("vform.xml"));
	}

	@Test
	void marksCertificateOutsideItsValidity() throws Exception {
		// "-2y" with 30 days of validity ended long ago, and "+1y" has not started yet, so both
		// fall outside the validity period.
		for (String start : new String[] { "-2y", "+1y" }) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(TestSupport.p12("Period", "-startdate", start, "-validity", "30"))) {
				ks.load(in, PIN.toCharArray());
			}
			Certificate cert = ks.getCertificate("signer");
			assertArrayEquals(new String[] { "ERR:CN=Period", "CN=Period" }, new XmlVeriInfo().XmlVeri(cert), start);
		}
	}
}
