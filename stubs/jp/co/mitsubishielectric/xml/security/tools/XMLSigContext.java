/*
 * Stand-in for the XML-signature toolkit (see README): the document that a signature goes into and
 * the node it is appended to. Id, ID and id attributes are registered as XML IDs, so that a
 * reference such as "#DIG" finds its element.
 */
package jp.co.mitsubishielectric.xml.security.tools;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSigContext {

	final Document doc;
	final Node parent;

	/** A signature standing alone: a new document whose root it is. */
	public XMLSigContext() throws Exception {
		doc = newDocumentBuilderFactory().newDocumentBuilder().newDocument();
		parent = doc;
	}

	/** The document at url; the signature is appended to its root element. */
	public XMLSigContext(String url) throws Exception {
		this(url, null, 0);
	}

	/** The document at url; the signature is appended to the index-th element called name. */
	public XMLSigContext(String url, String name, int index) throws Exception {
		doc = newDocumentBuilderFactory().newDocumentBuilder().parse(url);
		NodeList ids = (NodeList) XPathFactory.newInstance().newXPath()
				.evaluate("//@Id | //@ID | //@id", doc, XPathConstants.NODESET);
		for (int i = 0; i < ids.getLength(); i++) {
			Attr id = (Attr) ids.item(i);
			id.getOwnerElement().setIdAttributeNode(id, true);
		}
		parent = name == null ? doc.getDocumentElement() : doc.getElementsByTagName(name).item(index);
	}

	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf;
	}
}
