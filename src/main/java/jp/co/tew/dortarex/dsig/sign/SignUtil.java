package jp.co.tew.dortarex.dsig.sign;

import java.math.BigInteger;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import jp.co.mitsubishielectric.xml.security.sig.keyinfo.XMLKeyInfo;

/**
 * 署名用ユーティリティ
 */
public class SignUtil {

	/**
	 * Adds one X509Data to ki holding what is given: the subject name, the SKI, the issuer and
	 * serial number (both needed), the certificates and the CRLs; null is left out.
	 */
	public static void addX509DataToKeyInfo(XMLKeyInfo ki, String subject, byte[] ski, String issuer, BigInteger serial,
			ArrayList<Certificate> certs, ArrayList<CRL> crls) {
		List<Object> items = new ArrayList<Object>();
		if (subject != null) {
			items.add(subject);
		}
		if (ski != null) {
			items.add(ski);
		}
		if (issuer != null && serial != null) {
			items.add(KeyInfoFactory.getInstance("DOM").newX509IssuerSerial(issuer, serial));
		}
		if (certs != null) {
			items.addAll(certs);
		}
		if (crls != null) {
			items.addAll(crls);
		}
		ki.addX509Data(items);
	}
}
