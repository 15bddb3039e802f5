package jp.co.tew.dortarex.dsig.verify;

/**
 * XML署名検証例外
 */
public class XmlVerifyException extends Exception {

	private final String log1;
	private final String log2;

	/**
	 * @param log1 where the verification failed
	 * @param log2 what failed
	 */
	public XmlVerifyException(String log1, String log2) {
		super(log2);
		this.log1 = log1;
		this.log2 = log2;
	}

	public String getLog1() {
		return log1;
	}

	public String getLog2() {
		return log2;
	}
}
