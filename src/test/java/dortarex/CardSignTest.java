/*
 * Before the tests, a new PKCS#12 key and both PINs are passed to a token setup script, and the
 * .p12 file is deleted. Types 12 and 11 must each return 0 and yield a signature that XmlInfo
 * accepts. A wrong card PIN must return -3.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Types 12 and 11: the key is held only on a SoftHSM2 token, the stand-in for the card. */
class CardSignTest {

	static final String CARD_PIN = "4321";

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.install();
		TestSupport.runOk("sh", TestSupport.BASEDIR + "/stubs/softhsm-token.sh", TestSupport.p12("CardHolder"), TestSupport.PIN, CARD_PIN);
		Files.delete(Path.of("CardHolder.p12"));
		Files.writeString(Path.of("in\\card.xml"), "<?xml version=\"1.0\"?><card>カード</card>");
		Files.createDirectories(Path.of("card"));
		// The data sits beside card/card.xml.sig.xml, so the signature's relative reference can
		// resolve when XmlInfo reads it.
		Files.writeString(Path.of("card/card.xml"), Files.readString(Path.of("in\\card.xml")));
	}

	@Test
	void signsWithCardReaderAndIcCard() throws Exception {
		for (int type : new int[] { 12, 11 }) {
			// Deleting the output first means each type's check sees only its own run.
			Files.deleteIfExists(Path.of("card/card.xml.sig.xml"));
			assertEquals(0, DortaRexApp.DortaRex(CARD_PIN, type, "in\\card.xml", "none", "card/card.xml.sig.xml"), "type " + type);
			assertNotNull(XmlInfoApp.XmlInfo("card/card.xml"), "type " + type);
		}
		assertEquals(-3, DortaRexApp.DortaRex("0000", 11, "in\\card.xml", "none", "card/card.xml.sig.xml"), "wrong PIN");
	}
}
