/*
 * Signs a file with a private key from a PKCS#12 file or a PKCS#11 device and writes an XML
 * signature; the return code reports the outcome. DortaRex first loads the key store, then takes
 * one of three signing paths chosen by the tens digit of its type argument: a detached signature
 * over one XML or TIF file, which is wrapped in a 図面署名 element, a signature over the files and
 * body of an application form, or a signature over the #DIG element of a registration file.
 * getXmlPath, walkThrough, recursiveWalk and getNodeInfo fill the static target list and signature
 * count that the form path reads, so they must run before its references are built. ChgPath,
 * DelFile and DebugPrint handle file copies, deletions and the log, and handleIOException turns I/O
 * and PKCS#11 failures into return codes.
 */
package dortarex;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.mitsubishielectric.security.toolkit.pkcs11.wrapper.PKCS11Exception;
import jp.co.mitsubishielectric.xml.security.JCAMapper;
import jp.co.mitsubishielectric.xml.security.sig.XMLObject;
import jp.co.mitsubishielectric.xml.security.sig.XMLReference;
import jp.co.mitsubishielectric.xml.security.sig.XMLSignature;
import jp.co.mitsubishielectric.xml.security.sig.XMLSignedInfo;
import jp.co.mitsubishielectric.xml.security.sig.keyinfo.XMLKeyInfo;
import jp.co.mitsubishielectric.xml.security.sig.transform.XMLTransform;
import jp.co.mitsubishielectric.xml.security.sig.transform.XMLXPath;
import jp.co.mitsubishielectric.xml.security.tools.XMLSigContext;
import jp.co.mitsubishielectric.xml.security.tools.XMLSignatureFactory;
import jp.co.mitsubishielectric.xml.utils.io.XMLWriter;
import jp.co.tew.dortarex.dsig.sign.SignUtil;
import jp.co.tew.dortarex.pkcs11.PKCS11ProviderManager;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * All members are static, so every call shares the target list, counters and last error message
 * below.
 */
public class DortaRexApp {

	//鍵リポジトリのエントリの別名
	private static final String alias = "NTR";

	/**
	 * Filled by getNodeInfo with the about attribute values of DocumentResource elements, in
	 * document order; the form-signing path allocates 2000 slots before parsing and clears the
	 * field afterwards.
	 */
	static private String[] targetName;	//申請書内の署名対象（DocumentResourceのabout属性）
	/**
	 * Count of entries written to targetName so far, and so the index of the next free slot.
	 */
	static private int targetNum;
	/**
	 * Number of Signature attributes already present in the form whose values start with
	 * "Signature"; it picks the Id for the new signature.
	 */
	static private int sigCount;

	//デフォルト署名要素ID
	private static final String sigIDstr = "Signature";

	/**
	 * Holds the message of the last PKCS#11 exception seen by handleIOException.
	 */
	private static String m_sErrMsg = "";

	/////////////////////////////////////////
	/////////XML署名 メインルーチン///////////
	/////////////////////////////////////////

		public static int DortaRex(String in_pin, int icertType, String in_filename, String pkcs12File, String out_filename){

		// DortaRex returns 0 on success, -1 for general, file or missing-environment failures, -2
		// for PIN errors reported through handleIOException, -3 for device or key-store failures,
		// 10 when a form lists more than 2000 targets, and -1 for an input type it does not
		// handle.
		int inputType;			//入力ファイルのタイプ
		int certType;			//証明書タイプ

		//オプション
		//KeyInfo引数
		boolean onlyEE = false;	//EE証明書のみ格納: TRUE
		// These KeyInfo filters are never set in this method, so addX509DataToKeyInfo always
		// receives null for subject, SKI, issuer, serial and CRLs.
		String sKISubjectOpt = null;	//Subject指定：null(未指定)
		byte[] bKISKIOpt = null;		//SKI指定：null(未指定)
		String sKIIssuerOpt = null;		//Issuer指定：null(未指定)
		BigInteger oKISerialOpt = null;		//シリアル番号指定：null(未指定)
		ArrayList<Certificate> vKICertsOpt = null;
		ArrayList<CRL> vKICRLsOpt = null;

		//証明書エントリ取得
		String strAlias = null;
		String keyAlias = null;

		//その他
		String inname = "";			//中間作業ファイル
		// Relative name, so the intermediate signature file is created in the process's working
		// directory and later deleted, unless copying it back over a form or registration file fails.
		String outFile = "worksig.xml";
		String filename;
		String ext;			//拡張子
		String idstr;			//切り出したファイル名
		String path;
		String wkbuf;

		KeyStore ks = null;
		Provider mprovider = null;
		PKCS11ProviderManager P11Pro = null;
		String installDir;
		String propFile = "";

		// Stays 0 through each stage; any stage that sets it nonzero makes the method return at
		// the next check.
		int ret = 0;

		//入力ファイルタイプ、証明書タイプ設定
		inputType = icertType/10;
		// For example icertType 13 gives inputType 1 (single file) and certType 3 (PKCS#12 file);
		// 32 gives a form signature with a card-reader device.
		certType = icertType%10;

		DebugPrint("XML署名開始[" + inputType + "][" + certType + "]");

		//インストール先環境変数を取得
		installDir = System.getenv("INSTALLPATH");
		// DebugPrint builds its log path from the same variable, so this message is written under
		// a path that begins with "null".
		if (installDir == null){
			DebugPrint("XML署名インストール先環境変数 INSTALLPATH がありません。");
			return -1;

		}


		//入力ファイル，出力ファイルがある場所を取得
		if(in_filename.lastIndexOf("\\") == -1){
			// Without a backslash the file is taken to be in the current directory.
			path = ".\\";
		} else {
			path = in_filename.substring(0, in_filename.lastIndexOf("\\"));
		}

		// For "C:\work\plan.xml" this gives path "C:\work", filename "plan.xml", idstr "plan" and
		// ext "xml"; a name without a dot makes substring throw here, outside any try, so the
		// exception reaches the caller.
		filename = in_filename.substring(in_filename.lastIndexOf("\\") + 1);
		idstr = filename.substring(0, filename.lastIndexOf("."));
		ext = filename.substring(filename.lastIndexOf(".") + 1);

		//暗証番号を文字配列に変換
		char[] iCPass = in_pin.toCharArray();

		//証明書デバイスの設定
		DebugPrint("認証書デバイスの設定");

		// Any failure while opening the store, including a wrong PIN, is reported as -3 here, not
		// through handleIOException.
		try{

			//認証書StoreをP12Fileから取得する場合
			if( certType == 3) {

				// The PIN doubles as the PKCS#12 password.
				FileInputStream fis = new
					FileInputStream(pkcs12File);
				ks = KeyStore.getInstance("PKCS12");
				// load the key entry from the input stream
				try{
					ks.load(fis, iCPass);
				}finally{
					fis.close();
				}
			}

			//カードリーダ用pkcs11.propertiesの設定
			else if( certType == 2) {

				//カードリーダ用pkcs11.propertiesの設定
				propFile = installDir + "\\xmlsign\\xmleSigner\\lib\\mpkcsj.properties";
				// Card-reader devices use mpkcsj.properties; the old provider is removed before a
				// new one is added so the properties file just set is the one loaded.
				P11Pro = new PKCS11ProviderManager();
				P11Pro.setP11PropPath(propFile);
				//PKCS11プロバイダを削除します
				P11Pro.removePKCS11Provider();
				//PKCS11プロバイダを追加します
				mprovider = P11Pro.addPKCS11Provider();
				//PKCS11キーストアを取得します
				ks = KeyStore.getInstance("PKCS11", mprovider);

				//PKCS11デバイスにログインします[ここでＰＩＮが発生。正しく入力されないとキーが取得できない]
				ks.load(null, iCPass);
			}else {
				//ICカード用pkcs11.propertiesの設定
				propFile = installDir + "\\xmlsign\\xmleSigner\\lib\\mpkcs.properties";
				// Any certType other than 2 or 3 is treated as an IC card and uses
				// mpkcs.properties.
				P11Pro = new PKCS11ProviderManager();
				P11Pro.setP11PropPath(propFile);
				//PKCS11プロバイダを削除します
				P11Pro.removePKCS11Provider();
				//PKCS11プロバイダを追加します
				mprovider = P11Pro.addPKCS11Provider();
				//PKCS11キーストアを取得します
				ks = KeyStore.getInstance("PKCS11", mprovider);

				//PKCS11デバイスにログインします[ここでＰＩＮが発生。正しく入力されないとキーが取得できない]
				ks.load(null, iCPass);
			}

		}


		catch (PKCS11Exception ex) {

			// Caught before the general Exception handler so PKCS#11 failures get their own log
			// line; both give -3.
			DebugPrint("認証書デバイスの設定に失敗しました。" + ex.getMessage());
			//PINエラーはここで発生
			ret = -3;
		}

		catch (Exception e) {

			DebugPrint("認証書デバイスの設定に失敗しました。" + e.getMessage());
			//アクセス権がなければ、ここで例外発生
			ret = -3;
		}

		//デバイス初期化失敗ならば終了
		if (ret != 0)
			return ret;


		//XML・TIFファイルへの署名
		if (inputType == 1 || inputType == 2){

			//Standard
			FileInputStream fin = null;
			FileOutputStream fout = null;
			boolean ownInput = false;

			//dortarex.log
			DebugPrint("XML署名 開始 <" + filename + ">");

			try
			{
				//作業ファイル名初期化
				ownInput = new File(in_filename).getCanonicalFile().equals(new File(filename).getCanonicalFile());
				inname = ownInput ? filename : ChgPath(in_filename, filename);
				// Copies the input under its bare file name into the working directory, and the
				// reference below points at that copy; an input already there is signed in place
				// and kept, since copying it onto itself would empty it.
				DebugPrint("署名対象ファイル準備：" + inname );

				File infile = new File(inname);


				// The extension check ignores case, so "XML" also selects the XML path; every
				// other extension is signed as a TIF file without a transform.
				if(ext.toLowerCase().equals("xml")){

					DebugPrint("XMLファイルへの署名開始");

					//格納先の指定
					DebugPrint("格納先の指定:署名XML");
					XMLSigContext ctxt = new XMLSigContext();

					//署名管理用ファクトリの生成
					DebugPrint("署名管理用ファクトリの生成");
					XMLSignatureFactory fac = XMLSignatureFactory.getInstance(ctxt, "");

					//署名対象の設定(変換アルゴリズムを含む)
					DebugPrint("署名対象:Root（変換アルゴリズムを含む）の設定");
					XMLTransform tr1 = fac.newXMLTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
					// Canonicalizes the referenced XML before hashing it with SHA-256.
					XMLReference ref = fac.newXMLReference(inname, "http://www.w3.org/2001/04/xmlenc#sha256", new XMLTransform[] {tr1});

					//署名情報の設定
					DebugPrint("署名情報(SignedInfo)の設定");
					// idstr, the file name without its extension, becomes the Id of SignedInfo.
					XMLSignedInfo si = fac.newXMLSignedInfo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", new XMLReference[] {ref}, idstr);

					//証明書チェインを取得
					DebugPrint("証明書Chainを取得");
					// Every alias is visited and the last key entry wins; if the store has no key
					// entry keyAlias stays null and the following calls fail into the catch
					// handlers.
					Enumeration<String> enumAlias = ks.aliases();

					while(enumAlias.hasMoreElements())
					{
						strAlias = enumAlias.nextElement();

						if(ks.isKeyEntry(strAlias)){
							keyAlias = strAlias;
						}
					}

					Certificate[] chain = ks.getCertificateChain(keyAlias);

					//鍵情報（KeyInfo）の設定
					DebugPrint("鍵情報（KeyInfo）を設定");

					XMLKeyInfo kiTemp = fac.newXMLKeyInfo(chain);
					// A second KeyInfo is built from the temporary one's document and namespaces
					// and is then filled by addX509DataToKeyInfo.
					XMLKeyInfo ki = new XMLKeyInfo(kiTemp.getDocument(), kiTemp.getNamespaces());

					// onlyEE is fixed at false, so the whole chain, not just chain[0], goes into
					// X509Data.
					vKICertsOpt = new ArrayList<Certificate>();

					//EE証明書のみ格納
					if(onlyEE == false){
						for(int i=0;i<chain.length;i++){
							vKICertsOpt.add(chain[i]);
						}
					}
					else{
						vKICertsOpt.add(chain[0]);
					}
					SignUtil.addX509DataToKeyInfo(ki, sKISubjectOpt, bKISKIOpt, sKIIssuerOpt, oKISerialOpt, vKICertsOpt, vKICRLsOpt);

					//XML署名操作クラスの作成【署名ID指定】
					DebugPrint("署名操作クラスの作成(署名ID指定)");
					XMLSignature sig = fac.newXMLSignature(si, ki, new XMLObject[0]);
					// Single-file signatures always use the fixed Id "Signature", which the
					// wrapping step below searches for.
					sig.setId(sigIDstr);

					//署名の実行
					DebugPrint("署名の実行");
					JCAMapper jmap;
					// PKCS#12 keys use the default mapping; device keys are bound to the provider
					// added above.
					if(P11Pro == null){
						jmap = JCAMapper.getInstance("DEFAULT");
					}else{
						jmap = JCAMapper.getInstance(P11Pro.getProviderName());
					}
					sig.sign((PrivateKey)ks.getKey(keyAlias, iCPass), jmap);
					// store is called only for a PKCS#11 store here; the finally block calls it
					// again for any loaded store and swallows failures.
					if(P11Pro != null){
						ks.store(null, iCPass);
					}

					DebugPrint("署名ファイルの出力");
					// The signature document is written in UTF-8 to worksig.xml, from which the
					// next stage builds the final output.
					fout =  new FileOutputStream(outFile);
					Document doc = sig.getDocument();
					XMLWriter.write(doc, fout, "UTF-8");
					fout.close();
					fout = null;
				}
				else //TIF形式のみ
				{

					DebugPrint("TIFファイルへの署名開始");

					//格納先の指定
					DebugPrint("格納先の指定:署名XML");
					XMLSigContext ctxt = new XMLSigContext();

					//署名管理用ファクトリの生成
					DebugPrint("署名管理用ファクトリの生成");
					XMLSignatureFactory fac = XMLSignatureFactory.getInstance(ctxt, "");

					//署名対象の設定(変換アルゴリズムを含まない)

					DebugPrint("署名対象:TIFファイルの設定");
					// TIF files are referenced and hashed as raw bytes, with no canonicalization
					// transform.
					XMLReference ref = fac.newXMLReference(inname, "http://www.w3.org/2001/04/xmlenc#sha256");

					//署名情報の設定
					DebugPrint("署名情報(SignedInfo)の設定");
					XMLSignedInfo si = fac.newXMLSignedInfo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", new XMLReference[] {ref}, idstr);

					//証明書チェインを取得
					DebugPrint("証明書Chainを取得");
					Enumeration<String> enumAlias = ks.aliases();

					while(enumAlias.hasMoreElements()){
						strAlias = enumAlias.nextElement();

						if(ks.isKeyEntry(strAlias)){
							keyAlias = strAlias;
						}
					}
					Certificate[] chain = ks.getCertificateChain(keyAlias);

					//鍵情報（KeyInfo）の設定
					DebugPrint("鍵情報（KeyInfo）を設定");

					XMLKeyInfo kiTemp = fac.newXMLKeyInfo(chain);
					XMLKeyInfo ki = new XMLKeyInfo(kiTemp.getDocument(), kiTemp.getNamespaces());
					vKICertsOpt = new ArrayList<Certificate>();

					//EE証明書のみ格納
					if(onlyEE == false){
						for(int i=0;i<chain.length;i++){
							vKICertsOpt.add(chain[i]);
						}
					}
					else{
						vKICertsOpt.add(chain[0]);
					}
					SignUtil.addX509DataToKeyInfo(ki, sKISubjectOpt, bKISKIOpt, sKIIssuerOpt, oKISerialOpt, vKICertsOpt, vKICRLsOpt);

					//XML署名操作クラスの作成【署名ID指定】
					DebugPrint("署名操作クラスの作成(署名ID指定)");
					XMLSignature sig = fac.newXMLSignature(si, ki, new XMLObject[0]);
					sig.setId(sigIDstr);

					//署名の実行
					DebugPrint("署名の実行");
					JCAMapper jmap;
					if(P11Pro == null){
						jmap = JCAMapper.getInstance("DEFAULT");
					}else{
						jmap = JCAMapper.getInstance(P11Pro.getProviderName());
					}
					sig.sign((PrivateKey)ks.getKey(keyAlias, iCPass), jmap);
					if(P11Pro != null){
						ks.store(null, iCPass);
					}

					DebugPrint("署名ファイルの出力");
					fout =  new FileOutputStream(outFile);
					Document doc = sig.getDocument();
					XMLWriter.write(doc, fout, "UTF-8");
					fout.close();
					fout = null;
				}

				// Deletes the working copy; the finally block deletes it again, which also covers
				// the failure paths.
				if(!ownInput) DelFile(inname);

			}

			//エラー
			catch(IOException e){
				DebugPrint("IOExceptionが発生しました " + e.getMessage());
				// PIN errors from getKey or sign arrive here as PKCS#11 exceptions and are mapped
				// to -2 or -3.
				ret = handleIOException(e);
			}
			catch(KeyStoreException e){
				DebugPrint("KeyStoreExceptionが発生しました " + e.getMessage());
				ret = -3;
			}
			catch(Exception e){
				DebugPrint("Exceptionが発生しました。 " + e.getMessage());
				ret = -1;
			}finally{
				// Cleanup runs whether or not signing succeeded; close and store errors are
				// ignored so they cannot replace ret.
				if(!ownInput) DelFile(inname);
				try{
					if(fout != null){
						fout.close();
					}
				}catch(Exception e) {}
				try{
					if(ks != null){
						ks.store(null, iCPass);
					}
				}catch(Exception e) {}
			}

			if(ret != 0)
				return ret;

			//署名追加用

			String outbuf = "";
			try{
				// The whole signature file is read and decoded as the UTF-8 it was written in.
				fin = new FileInputStream(outFile);
				byte[] readbuf = fin.readAllBytes();
				int n1,n2;
				wkbuf = new String(readbuf, "UTF-8");
				// For "<?xml ...?><Signature ...>...</Signature>" n1 is the index of "<Signature"
				// and n2 is the index just past "</Signature>", which is 12 characters long.
				n1 = wkbuf.indexOf("<Signature");
				n2 = wkbuf.lastIndexOf("</Signature>") + 12;
				outbuf = wkbuf.substring(0, n1);
				// The XML declaration is kept, the Signature element is wrapped in 図面署名 version
				// 1.00, and anything after </Signature> is dropped.
				outbuf += "<図面署名 version=\"1.00\">";
				outbuf += wkbuf.substring(n1, n2);
				outbuf += "</図面署名>";

			}catch(Exception e1){
				// A failed read or a missing Signature element removes the intermediate file and
				// returns -1.
				DelFile(outFile);
				e1.printStackTrace();
				ret = -1;
			}finally{
				if(fin != null){
					try{
						fin.close();
					}catch(Exception e){
						DebugPrint("署名追加でエラーが発生しました " + e.getMessage());
						ret = -1;
					}
				}
			}

			if(ret != 0)
				return ret;

			OutputStreamWriter fow = null;

			try{
				// The wrapped text goes to out_filename as UTF-8; worksig.xml is deleted in
				// finally whether or not the write succeeds.
				fout =  new FileOutputStream(out_filename);
				//UTF-8で出力
				fow = new OutputStreamWriter(fout, "UTF-8");
				fow.write(outbuf);
			}catch(Exception e1){
				DebugPrint("署名ファイル追加出力でエラーが発生しました " + e1.getMessage());
				ret = -1;
			}finally{
				DelFile(outFile);
				if(fow != null){
					try{
						fow.close();
					}catch(Exception e){
						DebugPrint("署名ファイル追加出力でエラーが発生しました " + e.getMessage());
						ret = -1;
					}
				}
				if(fout != null){
					try{
						fout.close();
					}catch(Exception e){
						DebugPrint("署名ファイル追加出力でエラーが発生しました " + e.getMessage());
						ret = -1;
					}
				}
			}

			//正常に終了
			DebugPrint("XML署名 正常に終了しました <" + filename + ">");
			return ret;
		}

		/////////////////////////////////
		/////// 申請書署名 //////////
		/////////////////////////////////

		else if(inputType == 3){

			//dortarex.log
			DebugPrint("申請書署名 開始 <" + filename + ">");

			FileOutputStream fout = null;

			String outbuf = "";
			// Resets the shared counters before getXmlPath fills them from this form.
			sigCount = 0;
			String sigStr = "";		//署名ＩＤ指定
			targetNum = 0;
			targetName = new String[2000];

			//署名対象取得
			getXmlPath(in_filename);

			DebugPrint("申請書内の対象要素数：" + targetNum);

			// The array has 2000 slots, so a larger count stops here with return code 10 before
			// any reference is built.
			if(targetNum > 2000){
				DebugPrint("申請書内の対象要素数が2000（上限）を超過しました：" + targetNum);
				return 10;
			}

			DebugPrint("申請書内の署名数：" + sigCount);
			// With no earlier signature the Id is "Signature"; with two earlier ones, for example
			// "Signature" and "Signature1", sigCount is 2 and the Id becomes "Signature2".
			if(sigCount == 0){
				sigStr = sigIDstr;
			}else{
				sigStr = sigIDstr + sigCount;
			}

			ret = 0;

			try{
				DebugPrint("格納先の指定:署名対象XML");

				File file = new File(in_filename);
				// The context is built from the form's own URL and the name 署名情報, the same element
				// name the XPath filter below leaves out of the body digest.
				XMLSigContext ctxt = new XMLSigContext(file.toURI().toURL().toString(), "署名情報", 0);

				//署名管理用ファクトリの生成
				DebugPrint("署名管理用ファクトリの生成");
				XMLSignatureFactory fac = XMLSignatureFactory.getInstance(ctxt, "");

				//署名対象の設定(XMLファイルのみ正規化変換を含む)
				XMLReference[] refs = new XMLReference[targetNum + 1];

				// One reference per listed file: names ending in ".xml", in any case, are
				// canonicalized and all others are hashed as raw bytes.
				for(int i = 0;i < targetNum;i++){
					XMLReference xReference;
					if(targetName[i].toLowerCase().endsWith(".xml")){
						XMLTransform xTransform = fac.newXMLTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
						xReference = fac.newXMLReference(targetName[i], "http://www.w3.org/2001/04/xmlenc#sha256", new XMLTransform[] {xTransform});
					}else{
						xReference = fac.newXMLReference(targetName[i], "http://www.w3.org/2001/04/xmlenc#sha256");
					}
					refs[i] = xReference;
					DebugPrint("申請書内文書署名 (" + (i + 1) + ")：" + targetName[i]);
				}

				DebugPrint("申請書内 XPath署名追加");

				// Selects every node that is not one of these four elements or inside one, so
				// those parts of the form can change without breaking the body digest.
				XMLXPath xp = fac.newXMLXPath("not (ancestor-or-self::申請番号) and not (ancestor-or-self::初回申請番号) and not (ancestor-or-self::到達時刻) and not (ancestor-or-self::署名情報)");
				// Declares the dsig prefix on the XPath element itself so the expression is
				// evaluated with that namespace in scope.
				xp.getElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dsig", "http://www.w3.org/2000/09/xmldsig#");
				XMLTransform tr1 = fac.newXMLTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xp);

				XMLTransform tr2 = fac.newXMLTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
				XMLTransform tr3 = fac.newXMLTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");

				// The XPath filter runs first, then the enveloped-signature transform, then
				// canonicalization, so the hash covers the filtered, canonical document.
				XMLReference ref = fac.newXMLReference("#xpointer(/)", "http://www.w3.org/2001/04/xmlenc#sha256", new XMLTransform[] {tr1, tr3, tr2});

				// The extra slot at the end of refs, sized targetNum + 1, holds the whole-document
				// reference.
				refs[targetNum] = ref;

				//署名情報の設定
				DebugPrint("署名情報(SignedInfo)の設定");
				// Unlike the other paths, this SignedInfo is given no Id.
				XMLSignedInfo si = fac.newXMLSignedInfo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", refs);

				//証明書チェインを取得
				DebugPrint("証明書Chainを取得");
				Enumeration<String> enumAlias = ks.aliases();

				while(enumAlias.hasMoreElements()){
					strAlias = enumAlias.nextElement();

					if(ks.isKeyEntry(strAlias)){
						keyAlias = strAlias;
					}
				}
				Certificate[] chain = ks.getCertificateChain(keyAlias);

				//鍵情報（KeyInfo）の設定
				DebugPrint("鍵情報（KeyInfo）を設定");
				XMLKeyInfo kiTemp = fac.newXMLKeyInfo(chain);
				XMLKeyInfo ki = new XMLKeyInfo(kiTemp.getDocument(), kiTemp.getNamespaces());
				vKICertsOpt = new ArrayList<Certificate>();

				//EE証明書のみ格納
				if(onlyEE == false){
					for(int i = 0;i < chain.length;i++){
						vKICertsOpt.add(chain[i]);
					}
				}
				else{
					vKICertsOpt.add(chain[0]);
				}
				SignUtil.addX509DataToKeyInfo(ki, sKISubjectOpt, bKISKIOpt, sKIIssuerOpt, oKISerialOpt, vKICertsOpt, vKICRLsOpt);

				//XML署名操作クラスの作成【署名ID指定】
				DebugPrint("署名操作クラスの作成(署名ID指定)");
				XMLSignature sig = fac.newXMLSignature(si, ki, new XMLObject[0]);
				sig.setId(sigStr);

				//署名の実行
				DebugPrint("署名の実行");
				JCAMapper jmap;
				if(P11Pro == null){
					jmap = JCAMapper.getInstance("DEFAULT");
				}else{
					jmap = JCAMapper.getInstance(P11Pro.getProviderName());
				}
				// Only this path passes the form's directory as a URL to sign, next to the key and
				// mapper.
				sig.sign((PrivateKey)ks.getKey(keyAlias, iCPass), new File(path).toURI().toURL(), jmap);
				if(P11Pro != null){
					ks.store(null, iCPass);
				}

				DebugPrint("署名ファイルの出力");
				fout =  new FileOutputStream(outFile);
				Document doc = sig.getDocument();
				XMLWriter.write(doc, fout, "UTF-8");
				fout.close();
				fout = null;

				// The input is deleted and the signed result copied back under its name, so
				// out_filename is not used by this path.
				DelFile(in_filename);

				// A failed copy throws, so worksig.xml is kept and an error returned.
				String chgFile = Files.copy(Paths.get(outFile), Paths.get(in_filename), StandardCopyOption.REPLACE_EXISTING).toString();
				DelFile(outFile);

				DebugPrint("XML署名 正常に終了しました <" + chgFile + ">");
			}

			//エラー
			catch(IOException e){
				DebugPrint("IOExceptionが発生しました " + e.getMessage());
				ret = handleIOException(e);
			}
			catch(KeyStoreException e){
				DebugPrint("KeyStoreExceptionが発生しました " + e.getMessage());
				ret = -3;
			}
			catch(Exception e){
				DebugPrint("申請書署名 異常終了しました(-1) " + e.getMessage());
				ret = -1;

			} finally{
				try{
				if(fout != null){
					fout.close();
					}
				if(ks != null){
					ks.store(null, iCPass);
				}

				} catch(Exception e) {}

			}
			// Clears the shared target state on every exit after parsing, success or failure.
			targetName = null;
			sigCount = 0;
			targetNum = 0;
			return ret;

			}

		/////////////////////////////////
		/////// 登記識別情報署名 //////////
		/////////////////////////////////
		else if(inputType == 4){

			//dortarex.log
			DebugPrint("登記識別情報署名 開始 <" + filename + ">");

			FileOutputStream fout = null;
			ret = 0;

			try{
				File file = new File(in_filename);
				DebugPrint("格納先の指定:root");
				// This context is built from the file URL alone, without a named container
				// element.
				XMLSigContext ctxt = new XMLSigContext(file.toURI().toURL().toString());

				//署名管理用ファクトリの生成
				DebugPrint("署名管理用ファクトリの生成");
				XMLSignatureFactory fac = XMLSignatureFactory.getInstance(ctxt, "");

					DebugPrint("署名対象:Root（変換アルゴリズムを含む）の設定");
                    XMLTransform tr1 = fac.newXMLTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
					// Signs only the element referenced as "#DIG", canonicalized, rather than the
					// whole document.
					XMLReference ref = fac.newXMLReference("#DIG", "http://www.w3.org/2001/04/xmlenc#sha256", new XMLTransform[] {tr1});

					//署名情報の設定
					DebugPrint("署名情報(SignedInfo)の設定");
					XMLSignedInfo si = fac.newXMLSignedInfo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", new XMLReference[] {ref}, idstr);

					//証明書チェインを取得
					DebugPrint("証明書Chainを取得");
					Enumeration<String> enumAlias = ks.aliases();

					while(enumAlias.hasMoreElements()){
						strAlias = enumAlias.nextElement();

						if(ks.isKeyEntry(strAlias)){
							keyAlias = strAlias;
						}
					}
					Certificate[] chain = ks.getCertificateChain(keyAlias);

					//鍵情報（KeyInfo）の設定
					DebugPrint("鍵情報（KeyInfo）を設定");

					XMLKeyInfo kiTemp = fac.newXMLKeyInfo(chain);
					XMLKeyInfo ki = new XMLKeyInfo(kiTemp.getDocument(), kiTemp.getNamespaces());
					vKICertsOpt = new ArrayList<Certificate>();

					//EE証明書のみ格納
					if(onlyEE == false){
						for(int i=0;i<chain.length;i++){
							vKICertsOpt.add(chain[i]);
						}
					}
					else{
						vKICertsOpt.add(chain[0]);
					}
					SignUtil.addX509DataToKeyInfo(ki, sKISubjectOpt, bKISKIOpt, sKIIssuerOpt, oKISerialOpt, vKICertsOpt, vKICRLsOpt);

					//XML署名操作クラスの作成【署名ID指定】
					DebugPrint("署名操作クラスの作成(署名ID指定)");
					XMLSignature sig = fac.newXMLSignature(si, ki, new XMLObject[0]);
					sig.setId(sigIDstr);

					//署名の実行
					DebugPrint("署名の実行");
					JCAMapper jmap;
					if(P11Pro == null){
						jmap = JCAMapper.getInstance("DEFAULT");
					}else{
						jmap = JCAMapper.getInstance(P11Pro.getProviderName());
					}
					sig.sign((PrivateKey)ks.getKey(keyAlias, iCPass), jmap);
					if(P11Pro != null){
						ks.store(null, iCPass);
					}

					DebugPrint("署名ファイルの出力");
					fout =  new FileOutputStream(outFile);
					Document doc = sig.getDocument();
					XMLWriter.write(doc, fout, "UTF-8");
					fout.close();
					fout = null;

					// As in the form path, the input is replaced by the signed result and
					// out_filename is left unused.
					DelFile(in_filename);

					String chgFile = Files.copy(Paths.get(outFile), Paths.get(in_filename), StandardCopyOption.REPLACE_EXISTING).toString();
					DelFile(outFile);

					DebugPrint("XML署名 正常に終了しました <" + chgFile + ">");

			}

			//エラー
			catch(IOException e){
				DebugPrint("IOExceptionが発生しました " + e.getMessage());
				ret = handleIOException(e);
			}
			catch(KeyStoreException e){
				DebugPrint("KeyStoreExceptionが発生しました " + e.getMessage());
				ret = -3;
			}
			catch(Exception e){
				DebugPrint("登記識別情報署名 異常終了しました(-1) " + e.getMessage());
				ret = -1;

			} finally{
				try{
				if(fout != null){
					fout.close();
					}
				if(ks != null){
					ks.store(null, iCPass);
				}

				} catch(Exception e) {}

			}
			return ret;

			}

		// Reached only when the tens digit of icertType is not 1 to 4.
		return -1;
	}

	//ファイルコピー
	public static String ChgPath(String in, String out){

		// Copies byte by byte and returns out whether or not the copy succeeded; errors are only
		// logged.
		try (FileInputStream fis = new FileInputStream(in);
			DataInputStream dis = new DataInputStream(fis);
			FileOutputStream fos = new FileOutputStream(out);
			DataOutputStream dos = new DataOutputStream(fos)) {

			int c;
			while((c = dis.read()) != -1) {
				dos.write(c);
			}

		} catch(FileNotFoundException e) {
		    DebugPrint(e);
		} catch(IOException e) {
		    DebugPrint(e);
		}
		return out;
	}

	/**
	 * File.delete reports failure through its return value, which is ignored, so a missing or
	 * locked file passes silently.
	 */
	public static void DelFile(String in){
		try {
			File df = new File(in);
			df.delete();

		} catch(Exception e) {
			DebugPrint(e);
	    }

	}

	/**
	 * Appends one line with o.toString() to dortarex.log under INSTALLPATH\xmlsign, using the
	 * platform default charset.
	 */
	public static void DebugPrint(Object o){

		//ログ出力
		String path = System.getenv("INSTALLPATH") + "\\xmlsign\\";
		File ofp = new File(path + "dortarex.log");
		// Past 25600 bytes the log is copied to dortarex.log.1, overwriting any earlier one, and
		// deleted so the next write starts a new file.
		if(ofp.length() > 1024 * 25){
			ChgPath(path + "dortarex.log", path + "dortarex.log.1");
			ofp.delete();
		}

		FileOutputStream fos = null;
		BufferedWriter fp = null;
		try{
			// Opened in append mode, so each call adds one line; any write error is ignored.
			fos = new FileOutputStream(path + "dortarex.log", true);
			fp = new BufferedWriter(new OutputStreamWriter(fos));
			fp.write(o.toString());
			fp.newLine();
			fp.flush();

			fp.close();
			fos.close();
		} catch (Exception e) {
		}

	}

	//XPATH署名対象取得
	private static String[] getXmlPath(String filename){
		DebugPrint("FILE:" + filename);
        try {
            targetNum = 0;
            // External general and parameter entities, external DTD loading and XInclude are
            // turned off before the form is parsed.
            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
            //外部エンティティ・外部DTDを読み込まない
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document objDoc;
            try (FileInputStream fis = new FileInputStream(filename)) {
                objDoc = db.parse(fis);
            }

            // The parse result is used only for the side effects of the walk on targetName,
            // targetNum and sigCount; the method always returns null.
            walkThrough(objDoc);

        } catch (Exception e){
			DebugPrint(e);
        }
		return null;
    }

    private static void walkThrough(Document doc){

        // The walk starts at the root element, so nodes outside it, such as comments before it,
        // are not visited.
        Node root = doc.getDocumentElement();

        recursiveWalk(root);

    }
    private static void recursiveWalk(Node node){

        // Whitespace-only text nodes are skipped together with their subtrees; every other node is
        // passed to getNodeInfo.
        if(node.getNodeType() == Node.TEXT_NODE) {
            if(node.getNodeValue().trim().length() == 0){
                return;
            }
        }
		getNodeInfo(node);

        // Depth-first, children in order, so targetName lists files in the order they appear in
        // the document.
        for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()){
            recursiveWalk(child);
        }

    }

	private static void getNodeInfo(Node node) {
        // Element names are matched exactly, with no namespace handling.
        if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("DocumentResource")) {
            NamedNodeMap np = node.getAttributes();
            for(int i = 0;i < np.getLength();i++){
				// The attribute name is compared in lower case, so "About" also matches, and each
				// match takes the next slot of targetName.
				if(np.item(i).getNodeName().toLowerCase().equals("about") && targetNum <= 2000){
					 targetName[targetNum++] = np.item(i).getNodeValue();
				 }
			}

        } else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("Signature")) {
            // Counts per attribute, not per element: a Signature element whose Id is "Signature1"
            // adds one.
            NamedNodeMap np = node.getAttributes();
            for(int i = 0;i < np.getLength();i++){
				if(np.item(i).getNodeValue().startsWith(sigIDstr)){
					sigCount++;
				}
			}

        }
	}

	//IOException例外を処理する
	//PKCS11例外以外は-1を返す
	private static int handleIOException(IOException e){

		// nErrorCode starts at 0 but every branch below assigns it, so the result is always -1, -2
		// or -3.
		String sLogMessage = null;
		int nErrorCode = 0;
		// PKCS11例外の場合
		if(e instanceof PKCS11Exception ){

			PKCS11Exception ee = (PKCS11Exception)e;

			// The PKCS#11 error code read here selects both the log text and the return code.
			long errCode = ee.getErrorCode();

			// エラーメッセージを取得します。
			m_sErrMsg = ee.getMessage();

			//PIN入力失敗
			if((errCode == 160L) ||
				(errCode == 161L) ||
				(errCode == 162L)||
				(errCode == 163L)){

				// Codes 160 to 163 are treated as an invalid PIN and return -2.
				sLogMessage = "PKCS11プロバイダのログインに失敗しました｡ICカードのPINが不正です。("
					+ Long.toString(errCode) + ") :" + m_sErrMsg;
				nErrorCode = -2;

			}else if(errCode == 164L){

					// Code 164 is treated as a locked PIN and also returns -2.
					sLogMessage = "PKCS11プロバイダのログインに失敗しました｡ICカードのPINがロックしています。("
							+ Long.toString(errCode) + ") :" + m_sErrMsg;
					nErrorCode = -2;
			}
			else if((errCode == 225L) ||
				(errCode == 6L)){

				// Codes 225 and 6 are treated as an unsupported card and return -3.
				sLogMessage = "PKCS11プロバイダのログインに失敗しました｡サポート外のICカードを利用しています。("
					+ Long.toString(errCode) + ") :" + m_sErrMsg;
				nErrorCode = -3;
			}
			else
			//ICカード異常
			if((errCode == 48L) ||
					(errCode == 224L) ||
					(errCode == 50L)){

				// Codes 48, 224 and 50 are treated as a card fault or bad insertion and return -3.
				sLogMessage = "ICカードが異常です。挿入状態を確認してください。("
						+ Long.toString(errCode) + ") :" + m_sErrMsg;
				nErrorCode = -3;
			}
			else {
				// Any other PKCS#11 code returns -3.
				sLogMessage = "PKCS11Exception(" + Long.toString(errCode) + ")が発生しました。:" + m_sErrMsg;
				nErrorCode = -3;
			}

		}
		else{

			// Ordinary I/O errors, such as missing or unwritable files, return -1.
			sLogMessage = "IOExceptionが発生しました:" + e.getMessage();
			nErrorCode = -1;
		}

		return nErrorCode;

	}

}
