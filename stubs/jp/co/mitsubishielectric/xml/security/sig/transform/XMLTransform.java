/*
 * Stand-in for the XML-signature toolkit (see README): holds a transform
 * that XMLSignatureFactory makes and takes.
 */
package jp.co.mitsubishielectric.xml.security.sig.transform;

public class XMLTransform {

	private final javax.xml.crypto.dsig.Transform value;

	public XMLTransform(javax.xml.crypto.dsig.Transform value) {
		this.value = value;
	}

	public javax.xml.crypto.dsig.Transform getTransform() {
		return value;
	}
}
