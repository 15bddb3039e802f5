/*
 * Stand-in for the XML-signature toolkit (see README): holds an Object element
 * that XMLSignatureFactory makes and takes.
 */
package jp.co.mitsubishielectric.xml.security.sig;

public class XMLObject {

	private final javax.xml.crypto.dsig.XMLObject value;

	public XMLObject(javax.xml.crypto.dsig.XMLObject value) {
		this.value = value;
	}

	public javax.xml.crypto.dsig.XMLObject getXMLObject() {
		return value;
	}
}
