/*
 * Stand-in for the XML-signature toolkit (see README): a KeyInfo under construction, for the
 * document that the signature goes into, built on the JDK's javax.xml.crypto.dsig.keyinfo.
 */
package jp.co.mitsubishielectric.xml.security.sig.keyinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.w3c.dom.Document;

public class XMLKeyInfo {

	private static final KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");

	private final Document doc;
	private final Map<String, String> namespaces;
	private final List<XMLStructure> content = new ArrayList<XMLStructure>();

	public XMLKeyInfo(Document doc, Map<String, String> namespaces) {
		this.doc = doc;
		this.namespaces = namespaces;
	}

	public Document getDocument() {
		return doc;
	}

	/** Namespace URI to prefix for the signature's elements; empty: dsig without a prefix. */
	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	/**
	 * Adds one X509Data holding the items given: certificates, CRLs, subject names (String), SKIs
	 * (byte[]) and X509IssuerSerial.
	 */
	public void addX509Data(List<?> items) {
		content.add(kif.newX509Data(items));
	}

	public KeyInfo getKeyInfo() {
		return kif.newKeyInfo(content);
	}
}
