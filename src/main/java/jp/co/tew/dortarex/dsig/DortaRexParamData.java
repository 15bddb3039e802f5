/*
 * Holds fourteen settings as plain fields, each with one getter and one setter. No setter checks,
 * converts or defaults its argument, so each value reads back exactly as stored. A field that is
 * never set stays null, or 0 for the one int field. Nothing synchronizes the fields, so share a
 * filled instance only after all its setters have run.
 */
package jp.co.tew.dortarex.dsig;

/**
 * XML署名パラメータ: the settings that XmlInfoApp reads from dsigConfig.properties.
 */
public class DortaRexParamData {

	/**
	 * Text, not a boolean: this class interprets none of its values, so any flag spelling is
	 * passed through as given.
	 */
	private String strWritelog;
	private String strLogPath;
	private String strCharCode;
	private String strP12Properties;
	private String strProxyUrl;
	/**
	 * The port is a String, so a value that is not a number is not caught here.
	 */
	private String strProxyPortNo;
	/**
	 * This is the only numeric field, and it is 0 until setDownloadTimeout is called.
	 */
	private int downloadTimeout;
	private String strCrlCachePath;
	private String strSSLKeyStore;
	private String strKeyStorePassword;
	private String strEeSubCaCertStore;
	private String strEeTrustedCaCertStore;
	/**
	 * No default is applied, so getStrAllCertificateInclude returns null when the setting was
	 * never set.
	 */
	private String strAllCertificateInclude;
	/**
	 * The accessors keep this lower-case k, so code that looks a property up by name must use
	 * StrkeyInfoReference.
	 */
	private String strkeyInfoReference;

	public String getStrWritelog() {
		return strWritelog;
	}

	public void setStrWritelog(String strWritelog) {
		this.strWritelog = strWritelog;
	}

	public String getStrLogPath() {
		return strLogPath;
	}

	public void setStrLogPath(String strLogPath) {
		this.strLogPath = strLogPath;
	}

	public String getStrCharCode() {
		return strCharCode;
	}

	public void setStrCharCode(String strCharCode) {
		this.strCharCode = strCharCode;
	}

	public String getStrP12Properties() {
		return strP12Properties;
	}

	public void setStrP12Properties(String strP12Properties) {
		this.strP12Properties = strP12Properties;
	}

	public String getStrProxyUrl() {
		return strProxyUrl;
	}

	public void setStrProxyUrl(String strProxyUrl) {
		this.strProxyUrl = strProxyUrl;
	}

	public String getStrProxyPortNo() {
		return strProxyPortNo;
	}

	public void setStrProxyPortNo(String strProxyPortNo) {
		this.strProxyPortNo = strProxyPortNo;
	}

	public int getDownloadTimeout() {
		return downloadTimeout;
	}

	/**
	 * There is no range check, so 0 and negative values are stored as given.
	 */
	public void setDownloadTimeout(int downloadTimeout) {
		this.downloadTimeout = downloadTimeout;
	}

	public String getStrCrlCachePath() {
		return strCrlCachePath;
	}

	public void setStrCrlCachePath(String strCrlCachePath) {
		this.strCrlCachePath = strCrlCachePath;
	}

	public String getStrSSLKeyStore() {
		return strSSLKeyStore;
	}

	public void setStrSSLKeyStore(String strSSLKeyStore) {
		this.strSSLKeyStore = strSSLKeyStore;
	}

	public String getStrKeyStorePassword() {
		return strKeyStorePassword;
	}

	public void setStrKeyStorePassword(String strKeyStorePassword) {
		this.strKeyStorePassword = strKeyStorePassword;
	}

	public String getStrEeSubCaCertStore() {
		return strEeSubCaCertStore;
	}

	public void setStrEeSubCaCertStore(String strEeSubCaCertStore) {
		this.strEeSubCaCertStore = strEeSubCaCertStore;
	}

	public String getStrEeTrustedCaCertStore() {
		return strEeTrustedCaCertStore;
	}

	public void setStrEeTrustedCaCertStore(String strEeTrustedCaCertStore) {
		this.strEeTrustedCaCertStore = strEeTrustedCaCertStore;
	}

	public String getStrAllCertificateInclude() {
		return strAllCertificateInclude;
	}

	public void setStrAllCertificateInclude(String strAllCertificateInclude) {
		this.strAllCertificateInclude = strAllCertificateInclude;
	}

	public String getStrkeyInfoReference() {
		return strkeyInfoReference;
	}

	public void setStrkeyInfoReference(String strkeyInfoReference) {
		this.strkeyInfoReference = strkeyInfoReference;
	}
}
