package jp.co.tew.dortarex.pkcs11;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AuthProvider;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import javax.security.auth.login.LoginException;

/**
 * PKCS11プロバイダ管理: registers the JDK's SunPKCS11 provider configured by a settings file
 * (name = …, library = …), under the name "SunPKCS11-" + that file's name.
 */
public class PKCS11ProviderManager {

	private String p11PropPath;
	private Provider provider;

	public void setP11PropPath(String path) {
		p11PropPath = path;
	}

	/**
	 * Logs out and removes the provider that the settings file registers, if one is registered: a
	 * token left logged in would take any PIN at the next login.
	 */
	public void removePKCS11Provider() throws IOException, LoginException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(p11PropPath)) {
			props.load(in);
		}
		Provider old = Security.getProvider("SunPKCS11-" + props.getProperty("name"));
		if (old != null) {
			((AuthProvider) old).logout();
			Security.removeProvider(old.getName());
		}
	}

	public Provider addPKCS11Provider() {
		provider = Security.getProvider("SunPKCS11").configure(p11PropPath);
		Security.addProvider(provider);
		return provider;
	}

	public String getProviderName() {
		return provider.getName();
	}
}
