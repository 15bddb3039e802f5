/*
 * Stand-in for the XML-signature toolkit (see README): holds a reference
 * that XMLSignatureFactory makes and takes.
 */
package jp.co.mitsubishielectric.xml.security.sig;

public class XMLReference {

	private final javax.xml.crypto.dsig.Reference value;

	public XMLReference(javax.xml.crypto.dsig.Reference value) {
		this.value = value;
	}

	public javax.xml.crypto.dsig.Reference getReference() {
		return value;
	}
}
