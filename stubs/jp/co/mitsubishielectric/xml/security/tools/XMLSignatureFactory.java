/*
 * Stand-in for the XML-signature toolkit (see README): makes the parts of a signature for one
 * XMLSigContext, handing on to the JDK's javax.xml.crypto.dsig factory "DOM".
 */
package jp.co.mitsubishielectric.xml.security.tools;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import jp.co.mitsubishielectric.xml.security.sig.XMLObject;
import jp.co.mitsubishielectric.xml.security.sig.XMLReference;
import jp.co.mitsubishielectric.xml.security.sig.XMLSignature;
import jp.co.mitsubishielectric.xml.security.sig.XMLSignedInfo;
import jp.co.mitsubishielectric.xml.security.sig.keyinfo.XMLKeyInfo;
import jp.co.mitsubishielectric.xml.security.sig.transform.XMLTransform;
import jp.co.mitsubishielectric.xml.security.sig.transform.XMLXPath;

public class XMLSignatureFactory {

	private final XMLSigContext ctxt;
	private final javax.xml.crypto.dsig.XMLSignatureFactory fac;

	private XMLSignatureFactory(XMLSigContext ctxt, javax.xml.crypto.dsig.XMLSignatureFactory fac) {
		this.ctxt = ctxt;
		this.fac = fac;
	}

	/** provider: the JCA provider of the "DOM" mechanism; "" takes the default. */
	public static XMLSignatureFactory getInstance(XMLSigContext ctxt, String provider) throws GeneralSecurityException {
		return new XMLSignatureFactory(ctxt, provider.isEmpty()
				? javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM")
				: javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM", provider));
	}

	public XMLTransform newXMLTransform(String alg) throws GeneralSecurityException {
		return new XMLTransform(fac.newTransform(alg, (TransformParameterSpec) null));
	}

	public XMLTransform newXMLTransform(String alg, XMLXPath xpath) throws GeneralSecurityException {
		return new XMLTransform(fac.newTransform(alg, xpath.getParameterSpec()));
	}

	public XMLReference newXMLReference(String uri, String digestAlg) throws GeneralSecurityException {
		return newXMLReference(uri, digestAlg, new XMLTransform[0]);
	}

	public XMLReference newXMLReference(String uri, String digestAlg, XMLTransform[] transforms) throws GeneralSecurityException {
		List<Transform> list = new ArrayList<Transform>();
		for (XMLTransform t : transforms) {
			list.add(t.getTransform());
		}
		return new XMLReference(fac.newReference(uri, fac.newDigestMethod(digestAlg, null), list, null, null));
	}

	public XMLSignedInfo newXMLSignedInfo(String sigAlg, String c14nAlg, XMLReference[] refs) throws GeneralSecurityException {
		return newXMLSignedInfo(sigAlg, c14nAlg, refs, null);
	}

	public XMLSignedInfo newXMLSignedInfo(String sigAlg, String c14nAlg, XMLReference[] refs, String id) throws GeneralSecurityException {
		List<Reference> list = new ArrayList<Reference>();
		for (XMLReference r : refs) {
			list.add(r.getReference());
		}
		return new XMLSignedInfo(fac.newSignedInfo(fac.newCanonicalizationMethod(c14nAlg, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(sigAlg, null), list, id));
	}

	/** A KeyInfo with one X509Data holding the chain; the signature's elements get no prefix. */
	public XMLKeyInfo newXMLKeyInfo(Certificate[] chain) {
		XMLKeyInfo ki = new XMLKeyInfo(ctxt.doc, new HashMap<String, String>());
		ki.addX509Data(Arrays.asList(chain));
		return ki;
	}

	public XMLXPath newXMLXPath(String expr) {
		XMLXPath xpath = new XMLXPath(ctxt.doc.createElementNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "XPath"));
		xpath.getElement().setTextContent(expr);
		return xpath;
	}

	public XMLSignature newXMLSignature(XMLSignedInfo si, XMLKeyInfo ki, XMLObject[] objects) {
		return new XMLSignature(fac, si, ki, objects, ctxt.parent);
	}
}
