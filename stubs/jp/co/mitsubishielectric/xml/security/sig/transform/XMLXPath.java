/*
 * Stand-in for the XML-signature toolkit (see README): the XPath element of an XPath filter
 * transform.
 */
package jp.co.mitsubishielectric.xml.security.sig.transform;

import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLXPath {

	private final Element element;

	public XMLXPath(Element element) {
		this.element = element;
	}

	/** Its text is the expression; the namespace declarations set on it are in scope for it. */
	public Element getElement() {
		return element;
	}

	public XPathFilterParameterSpec getParameterSpec() {
		Map<String, String> namespaces = new HashMap<String, String>();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if ("xmlns".equals(attr.getPrefix())) {
				namespaces.put(attr.getLocalName(), attr.getNodeValue());
			}
		}
		return new XPathFilterParameterSpec(element.getTextContent(), namespaces);
	}
}
