/*
 * Runs DortaRexApp.DortaRex with types 13 and 23 on input from the in folder and checks the exact
 * serialized output. It also confirms that working copies are removed and that a Japanese file
 * name survives a MS932 default charset. The remaining tests check the negative return codes and
 * the log rollover.
 */
package dortarex;

import static dortarex.TestSupport.PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Types 13 and 23: a detached signature over one file, wrapped in 図面署名. */
class SignTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.install();
		Files.writeString(Path.of("in\\plan.xml"), "<?xml version=\"1.0\"?><plan>図面</plan>");
		Files.write(Path.of("in\\scan.tif"), new byte[] { 'I', 'I', 42, 0, 1 });
	}

	@Test
	void signsXmlAndTifFile() throws Exception {
		String key = TestSupport.p12("Signer");
		assertEquals(0, DortaRexApp.DortaRex(PIN, 13, "in\\plan.xml", key, "plan.xml.sig.xml"));
		assertEquals(0, DortaRexApp.DortaRex(PIN, 23, "in\\scan.tif", key, "scan.tif.sig.xml"));

		String xml = Files.readString(Path.of("plan.xml.sig.xml"));
		assertTrue(xml.startsWith("<?xml "), xml);
		// The SignedInfo Id is the input name without its extension, so plan.xml gives "plan".
		assertTrue(xml.contains("?><図面署名 version=\"1.00\"><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Signature\">"
				+ "<SignedInfo Id=\"plan\">"), xml);
		assertTrue(xml.contains("<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
				+ "<Reference URI=\"plan.xml\"><Transforms><Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
				+ "</Transforms><DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"), xml);
		assertTrue(xml.contains("<KeyInfo><X509Data><X509Certificate>"), xml);
		assertTrue(xml.endsWith("</Signature></図面署名>"), xml);
		String tif = Files.readString(Path.of("scan.tif.sig.xml"));
		// The TIFF reference has no Transforms element, so DigestMethod follows Reference
		// directly.
		assertTrue(tif.contains("<SignedInfo Id=\"scan\">") && tif.contains("<Reference URI=\"scan.tif\"><DigestMethod "), tif);

		// the working copies and worksig.xml are gone, the input stays
		for (String gone : new String[] { "plan.xml", "scan.tif", "worksig.xml" }) {
			assertFalse(Files.exists(Path.of(gone)), gone);
		}
		assertTrue(Files.exists(Path.of("in\\plan.xml")));

		// an input already in the working directory is signed in place and kept
		Files.writeString(Path.of("here.xml"), "<here/>");
		assertEquals(0, DortaRexApp.DortaRex(PIN, 13, "here.xml", key, "here.xml.sig.xml"));
		assertEquals("<here/>", Files.readString(Path.of("here.xml")));
	}

	@Test
	void keepsJapaneseNameUnderWindowsCharset() throws Exception {
		Files.writeString(Path.of("in\\図面.xml"), "<plan/>");
		// A child JVM is needed because file.encoding is fixed at startup, and the child prints
		// its return as "rtn:N".
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=MS932", "-cp", System.getProperty("java.class.path"), "dortarex.DortaRexAppTest", "1", PIN,
				"13", "in\\図面.xml", TestSupport.p12("Signer3"), "zumen.sig.xml");
		assertEquals("rtn:0", TestSupport.run(pb).trim());
		assertTrue(Files.readString(Path.of("zumen.sig.xml")).contains("<Reference URI=\"図面.xml\">"));
	}

	@Test
	void returnsErrorCodes() throws Exception {
		String key = TestSupport.p12("Signer2");
		assertEquals(-3, DortaRexApp.DortaRex("wrong", 13, "in\\plan.xml", key, "e.xml"), "wrong PIN");
		assertEquals(-3, DortaRexApp.DortaRex(PIN, 13, "in\\plan.xml", "missing.p12", "e.xml"), "no PKCS#12 file");
		assertEquals(-1, DortaRexApp.DortaRex(PIN, 53, "in\\plan.xml", key, "e.xml"), "tens digit 5");

		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "dortarex.DortaRexAppTest", "1", PIN, "13", "in\\plan.xml", key, "e.xml");
		// Without INSTALLPATH the child must return -1 before it writes e.xml.
		pb.environment().remove("INSTALLPATH");
		assertEquals("rtn:-1", TestSupport.run(pb).trim());
		assertFalse(Files.exists(Path.of("e.xml")));
	}

	@Test
	void logRollsOverPast25KB() throws Exception {
		String path = System.getenv("INSTALLPATH") + "\\xmlsign\\dortarex.log";
		Files.deleteIfExists(Path.of(path));
		String line = "x".repeat(1000);
		for (int i = 0; i < 26; i++) {
			// Each call adds 1000 x's plus a newline, which is 1001 bytes.
			DortaRexApp.DebugPrint(line);
		}
		DortaRexApp.DebugPrint("last");
		// After 25 lines the log holds 25025 bytes, still under 25×1024 = 25600, so the 26th line
		// is appended, making 26026 bytes. The next write, "last", finds the log over the limit
		// and moves all of it to .1.
		assertEquals(26 * 1001, Files.size(Path.of(path + ".1")));
		assertEquals("last\n", Files.readString(Path.of(path)));
	}
}
