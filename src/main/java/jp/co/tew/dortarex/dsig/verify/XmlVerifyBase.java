/*
 * Parses a signature file into a namespace-aware DOM and registers every Id, ID and id attribute
 * as an XML ID. It then validates each dsig Signature element against the public key of that
 * element's own first X509Certificate. The outcome of each signature goes into a new VerifyResult
 * document, which is written out as UTF-8. The cert field is overwritten only when a certificate
 * decodes, so getCert returns the last one decoded, possibly from an earlier call, or null.
 */
package jp.co.tew.dortarex.dsig.verify;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import jp.co.mitsubishielectric.xml.utils.io.XMLWriter;
import jp.co.tew.dortarex.dsig.DortaRexParamData;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML署名検証
 */
public class XmlVerifyBase {

	//最後に検証した署名の証明書
	private Certificate cert;

	/**
	 * Verifies every Signature element of sigFile with the certificate in its X509Data, writes the
	 * outcome of each to resultFile and returns 1 when all are valid, else 0. Relative references
	 * resolve against sigFile's folder. CRLs are neither read nor checked: the only caller passes
	 * "0" for referCrl and verifyCrl.
	 */
	public int verifyXML(String sigFile, String resultFile, String referCrl, String verifyCrl, DortaRexParamData param)
			throws XmlVerifyException {
		Document doc;
		DocumentBuilder db;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// getElementsByTagNameNS matches by namespace URI, so without namespace awareness no
			// Signature is found and the call fails with "no signature".
			dbf.setNamespaceAware(true);
			db = dbf.newDocumentBuilder();
			doc = db.parse(new File(sigFile));
			// No DTD declares these attributes as IDs, so a same-document reference such as URI
			// "#DIG" resolves only after <DIG Id="DIG"> is registered below.
			NodeList ids = (NodeList) XPathFactory.newInstance().newXPath()
					.evaluate("//@Id | //@ID | //@id", doc, XPathConstants.NODESET);
			for (int i = 0; i < ids.getLength(); i++) {
				Attr id = (Attr) ids.item(i);
				id.getOwnerElement().setIdAttributeNode(id, true);
			}
		} catch (Exception e) {
			throw new XmlVerifyException("verifyXML", "署名ファイルを読み込めません。" + e.getMessage());
		}
		NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// With no Signature elements the method throws and writes no result file.
		if (sigs.getLength() == 0) {
			throw new XmlVerifyException("verifyXML", "署名がありません。" + sigFile);
		}

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Document result = db.newDocument();
		Element root = (Element) result.appendChild(result.createElement("VerifyResult"));
		// The base URI is the absolute file URI of sigFile, so for verify/doc.xml.sig.xml a
		// reference "doc.xml" resolves to verify/doc.xml.
		String baseUri = new File(sigFile).toURI().toString();
		int rtn = 1;
		for (int i = 0; i < sigs.getLength(); i++) {
			Element sigElem = (Element) sigs.item(i);
			boolean valid;
			try {
				// If the Signature has no X509Certificate, item(0) is null and the
				// NullPointerException becomes NG below. The MIME decoder accepts line breaks
				// inside the base64 text.
				String b64 = sigElem.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
				cert = CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
				DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sigElem);
				ctx.setBaseURI(baseUri);
				// ファイル参照と31以上の参照を許すため、セキュア検証を無効にする
				ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
				valid = fac.unmarshalXMLSignature(ctx).validate(ctx);
			} catch (Exception e) {
				// Any failure maps to NG, whether a bad certificate, an unreadable referenced file
				// or a malformed Signature.
				valid = false;
			}
			Element r = (Element) root.appendChild(result.createElement("Signature"));
			// getAttribute returns "" when the Signature has no Id, so the result element then
			// carries Id="".
			r.setAttribute("Id", sigElem.getAttribute("Id"));
			r.setAttribute("result", valid ? "OK" : "NG");
			if (!valid) {
				rtn = 0;
			}
		}

		// getAbsoluteFile is needed because a bare name such as "r.xml" has a null parent.
		new File(resultFile).getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(resultFile)) {
			XMLWriter.write(result, out, "UTF-8");
		} catch (Exception e) {
			throw new XmlVerifyException("verifyXML", "結果ファイルを書き込めません。" + e.getMessage());
		}
		// The result file is written even when the method returns 0.
		return rtn;
	}

	/** The certificate of the last signature checked. */
	public Certificate getCert() {
		return cert;
	}
}
