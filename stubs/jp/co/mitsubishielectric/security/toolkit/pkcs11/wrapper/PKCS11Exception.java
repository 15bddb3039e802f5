/*
 * Stand-in for the XML-signature toolkit's PKCS#11 error (see README): an IOException that carries
 * the PKCS#11 CKR code. The JDK's own PKCS#11 provider reports token failures with its own
 * exceptions, so the stand-in never throws this one itself.
 */
package jp.co.mitsubishielectric.security.toolkit.pkcs11.wrapper;

import java.io.IOException;

public class PKCS11Exception extends IOException {

	private final long errorCode;

	public PKCS11Exception(long errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
