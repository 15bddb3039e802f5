/*
 * Stand-in for the XML-signature toolkit (see README): a signature to be computed and appended to
 * its context's node, by the JDK's javax.xml.crypto.dsig. Its references may name local files,
 * which the JDK's secure validation refuses, so that is turned off.
 */
package jp.co.mitsubishielectric.xml.security.sig;

import java.io.File;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import jp.co.mitsubishielectric.xml.security.JCAMapper;
import jp.co.mitsubishielectric.xml.security.sig.keyinfo.XMLKeyInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLSignature {

	private final XMLSignatureFactory fac;
	private final XMLSignedInfo si;
	private final XMLKeyInfo ki;
	private final XMLObject[] objects;
	private final Node parent;
	private String id;

	public XMLSignature(XMLSignatureFactory fac, XMLSignedInfo si, XMLKeyInfo ki, XMLObject[] objects, Node parent) {
		this.fac = fac;
		this.si = si;
		this.ki = ki;
		this.objects = objects;
		this.parent = parent;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** Relative reference URIs resolve against the working directory. */
	public void sign(PrivateKey key, JCAMapper jmap) throws Exception {
		sign(key, new File("").getAbsoluteFile().toURI().toURL(), jmap);
	}

	/** Relative reference URIs resolve against base. */
	public void sign(PrivateKey key, URL base, JCAMapper jmap) throws Exception {
		List<javax.xml.crypto.dsig.XMLObject> objs = new ArrayList<javax.xml.crypto.dsig.XMLObject>();
		for (XMLObject o : objects) {
			objs.add(o.getXMLObject());
		}
		DOMSignContext dsc = new DOMSignContext(key, parent);
		dsc.setBaseURI(base.toString());
		dsc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		ki.getNamespaces().forEach(dsc::putNamespacePrefix);
		Provider provider = jmap.getProvider();
		if (provider != null) {
			dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
		}
		fac.newXMLSignature(si.getSignedInfo(), ki.getKeyInfo(), objs, id, null).sign(dsc);
	}

	/** The document that holds the signature. */
	public Document getDocument() {
		return parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
	}
}
