/*
 * Stand-in for the XML-signature toolkit (see README): names the JCA provider that computes the
 * signature value. "DEFAULT" leaves the choice to the JDK; any other name is a registered provider,
 * such as a PKCS#11 token's.
 */
package jp.co.mitsubishielectric.xml.security;

import java.security.Provider;
import java.security.Security;

public class JCAMapper {

	private final String providerName;

	private JCAMapper(String providerName) {
		this.providerName = providerName;
	}

	public static JCAMapper getInstance(String providerName) {
		return new JCAMapper(providerName);
	}

	/** The provider to sign with, or null for the JDK's default choice. */
	public Provider getProvider() {
		return "DEFAULT".equals(providerName) ? null : Security.getProvider(providerName);
	}
}
