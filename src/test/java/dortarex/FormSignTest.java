/*
 * Checks the signatures that type 33 inserts into an application form and that type 43 adds to a
 * registration file. The files are parsed namespace-aware, and each Reference is compared as one
 * flat string of its URI and transform algorithms. A form listing more than 2000 DocumentResource
 * entries must be refused with 10 and left byte-for-byte unchanged.
 */
package dortarex;

import static dortarex.TestSupport.PIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Type 33, an application form signed in place, and type 43, a registration file. */
class FormSignTest {

	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	/**
	 * The key is made once in setUp and shared by every test.
	 */
	static String key;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.install();
		key = TestSupport.p12("FormSigner");
	}

	static Document parse(Path file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(file.toFile());
	}

	/** Each reference of sig as its URI followed by its transforms' algorithms. */
	static String[] references(Element sig) {
		// Results follow document order, and the Transform lookup runs inside each Reference. For
		// example, "form.tif" with no transforms stays "form.tif", while a reference with two
		// transforms becomes "URI alg1 alg2".
		NodeList refs = sig.getElementsByTagNameNS(DSIG, "Reference");
		String[] out = new String[refs.getLength()];
		for (int i = 0; i < out.length; i++) {
			Element ref = (Element) refs.item(i);
			out[i] = ref.getAttribute("URI");
			NodeList trs = ref.getElementsByTagNameNS(DSIG, "Transform");
			for (int j = 0; j < trs.getLength(); j++) {
				out[i] += " " + ((Element) trs.item(j)).getAttribute("Algorithm");
			}
		}
		return out;
	}

	@Test
	void signsFormTwiceInsideSignatureInfo() throws Exception {
		Document doc = parse(TestSupport.signedForm("form", key));
		NodeList sigs = doc.getElementsByTagNameNS(DSIG, "Signature");
		// There are two signatures because signedForm runs type 33 twice, and the second one must
		// get Id "Signature1".
		assertEquals(2, sigs.getLength());
		for (int i = 0; i < 2; i++) {
			Element sig = (Element) sigs.item(i);
			assertEquals("署名情報", sig.getParentNode().getNodeName());
			assertEquals(i == 0 ? "Signature" : "Signature1", sig.getAttribute("Id"));
			// The attachment XML is canonicalized, the TIFF is digested raw, and the form itself
			// is XPath-filtered, enveloped and then canonicalized.
			assertArrayEquals(new String[] { "form.att.xml " + C14N, "form.tif",
					"#xpointer(/) http://www.w3.org/TR/1999/REC-xpath-19991116 " + DSIG + "enveloped-signature " + C14N },
					references(sig));
		}
		Element xpath = (Element) doc.getElementsByTagNameNS(DSIG, "XPath").item(0);
		// The dsig prefix must be declared on the XPath element itself, because XMLXPath collects
		// only the xmlns attributes set on that element.
		assertEquals(DSIG, xpath.getAttribute("xmlns:dsig"));
		assertEquals("not (ancestor-or-self::申請番号) and not (ancestor-or-self::初回申請番号) and not (ancestor-or-self::到達時刻)"
				+ " and not (ancestor-or-self::署名情報)", xpath.getTextContent());
	}

	@Test
	void signsRegistrationFileDigElement() throws Exception {
		Path reg = Path.of("reg.xml");
		Files.writeString(reg, "<?xml version=\"1.0\"?><登記識別情報><DIG Id=\"DIG\">12AB</DIG><備考/></登記識別情報>");
		// The output path goes unused because type 43 signs reg.xml in place.
		assertEquals(0, DortaRexApp.DortaRex(PIN, 43, "reg.xml", key, "unused"));
		// The signature is expected as the last child of the root, after 備考.
		Element sig = (Element) parse(reg).getDocumentElement().getLastChild();
		assertEquals("Signature", sig.getAttribute("Id"));
		assertArrayEquals(new String[] { "#DIG " + C14N }, references(sig));
		assertNotNull(XmlInfoApp.XmlInfo("reg.xml"), "the #DIG reference verifies");
	}

	@Test
	void refusesFormWithMoreThan2000Files() throws Exception {
		Path form = Path.of("big.xml");
		// 2001 entries is one past the 2000 limit.
		String body = "<DocumentResource about=\"a.tif\"/>".repeat(2001);
		Files.writeString(form, "<?xml version=\"1.0\"?><申請書>" + body + "<署名情報/></申請書>");
		byte[] before = Files.readAllBytes(form);
		assertEquals(10, DortaRexApp.DortaRex(PIN, 33, "big.xml", key, "unused"));
		// The byte comparison shows that nothing was written before the refusal.
		assertArrayEquals(before, Files.readAllBytes(form));
	}
}
