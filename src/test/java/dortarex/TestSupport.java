package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

/** Keys made with keytool, the INSTALLPATH layout and input files, in the tests' working directory. */
class TestSupport {

	static final String PIN = "pin1234";
	static final String BASEDIR = System.getProperty("basedir");

	/** Runs a command and returns what it printed. */
	static String run(ProcessBuilder pb) throws Exception {
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static void runOk(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}

	/** Lays out INSTALLPATH with the installer's stand-in. */
	static void install() throws Exception {
		runOk("sh", BASEDIR + "/stubs/install.sh", System.getenv("INSTALLPATH"));
	}

	/** A PKCS#12 file CN.p12 (password PIN) with a new RSA key and a certificate for CN=cn. */
	static String p12(String cn, String... validity) throws Exception {
		String file = cn + ".p12";
		Files.deleteIfExists(Path.of(file));
		String[] cmd = { "keytool", "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=" + cn, "-storetype", "PKCS12", "-keystore", file, "-storepass", PIN };
		String[] all = new String[cmd.length + validity.length];
		System.arraycopy(cmd, 0, all, 0, cmd.length);
		System.arraycopy(validity, 0, all, cmd.length, validity.length);
		runOk(all);
		return file;
	}

	/**
	 * An application form NAME.xml with two attachments (NAME.att.xml, NAME.tif), signed twice by
	 * type 33 with the key of p12.
	 */
	static Path signedForm(String name, String p12) throws Exception {
		Files.writeString(Path.of(name + ".att.xml"), "<?xml version=\"1.0\"?><a>添付</a>");
		Files.write(Path.of(name + ".tif"), new byte[] { 'I', 'I', 42, 0, 7 });
		Path form = Path.of(name + ".xml");
		Files.writeString(form, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><申請書><申請番号>1</申請番号><本文>申請</本文>"
				+ "<DocumentResource about=\"" + name + ".att.xml\"/><DocumentResource about=\"" + name + ".tif\"/>"
				+ "<署名情報/></申請書>");
		assertEquals(0, DortaRexApp.DortaRex(PIN, 33, form.toString(), p12, "unused"));
		assertEquals(0, DortaRexApp.DortaRex(PIN, 33, form.toString(), p12, "unused"));
		return form;
	}
}
