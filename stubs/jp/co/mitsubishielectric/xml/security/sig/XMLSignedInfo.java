/*
 * Stand-in for the XML-signature toolkit (see README): holds a SignedInfo
 * that XMLSignatureFactory makes and takes.
 */
package jp.co.mitsubishielectric.xml.security.sig;

public class XMLSignedInfo {

	private final javax.xml.crypto.dsig.SignedInfo value;

	public XMLSignedInfo(javax.xml.crypto.dsig.SignedInfo value) {
		this.value = value;
	}

	public javax.xml.crypto.dsig.SignedInfo getSignedInfo() {
		return value;
	}
}
