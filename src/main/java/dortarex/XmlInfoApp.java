/*
 * Verifies a signed XML file and returns the signing certificate's issuer and subject names.
 * XmlInfo resolves the input path, then loads dsigConfig.properties from under the INSTALLPATH
 * directory into a static DortaRexParamData, turning absent keys into empty strings and then
 * applying defaults. It passes the file, a fixed result-file path and both CRL flags to
 * XmlVerifyBase.verifyXML. Only a return code of 1 or more leads to XmlVeriInfo.XmlVeri on the
 * certificate from getCert. Each failure path prints a debug message and returns null. The static
 * fields are overwritten on every call and are shared by all callers.
 */
package dortarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Properties;

import jp.co.tew.dortarex.dsig.DortaRexParamData;
import jp.co.tew.dortarex.dsig.verify.XmlVerifyBase;
import jp.co.tew.dortarex.dsig.verify.XmlVerifyException;

/**
 * XML署名情報取得用アプリクラス
 * 
 */
public class XmlInfoApp {
  
  //XML署名パラメータ
  private static DortaRexParamData signParamData;
  
  //戻り値
  private static int rtncd = 0;
  //プロパティファイル
  private static String propFile = "";
  //結果ファイル
  private static String xmlResultFile = "";
  //ログ情報
  private static String errMethod = "";
  private static String errMsg = "";

  /**
   * XML署名検査
   * @param inputFile 入力ファイル
   * @return String[] 結果
   */
  public static String[] XmlInfo(String inputFile){

    // ret stays null until verification succeeds, so every early return below hands back null.
    String[] ret = null;
    String inSigFile = "";
    
    DebugPrint("XML署名検証 開始 <" + inputFile + ">");
    try{

      String installDir=System.getenv("INSTALLPATH");
      // Without INSTALLPATH neither the property file nor the result file path can be built, so it
      // stops before touching any file.
      if(installDir == null){
        DebugPrint("XML署名インストール先環境変数 INSTALLPATH がありません。");
        return ret;
      }
      
      // 入力ファイルチェック
      File file = new File(inputFile + ".sig.xml");
      // Example: for inputFile "a.xml" it tries "a.xml.sig.xml" first and falls back to "a.xml";
      // the fallback's existence is not checked here.
      if (!file.exists()) {
          file = new File( inputFile );
      }
      inSigFile = file.getPath();

      // 設定情報取得
      signParamData = new DortaRexParamData();

      // プロパティーファイルパス(ファイル名も含む)
      propFile = new File(installDir, "dortarex\\xmleSigner\\lib\\dsigConfig.properties").getPath();

      // 検査結果ファイルパス(ファイル名も含む)
      xmlResultFile = new File(installDir, "dortarex\\xmleSigner\\result\\result.xml").getPath();
      
      //設定ファイル読込(Javaプロパティ設定ファイルを使用)
      InputStream inputStream = new FileInputStream(propFile);
      Properties properties = new Properties();
      // A missing or unreadable property file throws here and ends in the catch below, returning
      // null.
      properties.load(inputStream);
      inputStream.close();

      //署名用パラメータセット
      //WriteLog（署名・検査ログ出力設定） 
      signParamData.setStrWritelog(properties.getProperty("WriteLog"));
      // Each absent key is replaced by "" so the default checks further down can call equals
      // without a null check.
      if (signParamData.getStrWritelog() == null)
          signParamData.setStrWritelog("");

      //LogPath（ログパス）　
      signParamData.setStrLogPath(properties.getProperty("LogPath"));
      if (signParamData.getStrLogPath() == null)
          signParamData.setStrLogPath("");

      //CharCode（文字コード）
      signParamData.setStrCharCode(properties.getProperty("CharCode"));
      if (signParamData.getStrCharCode() == null)
          signParamData.setStrCharCode("");

      //P12Properties（アクセスするIntermediate-Addin P12ファイル定義）  
      signParamData.setStrP12Properties(properties.getProperty("P12Properties"));
      if (signParamData.getStrP12Properties() == null)
          signParamData.setStrP12Properties("");

      //ProxyUrl（プロキシURL）　
      signParamData.setStrProxyUrl(properties.getProperty("ProxyUrl"));
      if (signParamData.getStrProxyUrl() == null)
          signParamData.setStrProxyUrl("");

      //ProxyPortNo（プロキシポート番号）　
      signParamData.setStrProxyPortNo(properties.getProperty("ProxyPortNo"));
      if (signParamData.getStrProxyPortNo() == null)
          signParamData.setStrProxyPortNo("");

      //DownloadTimeout（LDAPタイムアウト）
      String tmout = properties.getProperty("DownloadTimeout");
      // A missing DownloadTimeout becomes "0", which the default step below turns into 3000; a
      // non-numeric value makes parseInt throw, which the catch below turns into a null result.
      if(tmout == null){
          tmout = "0";
      }
      signParamData.setDownloadTimeout(Integer.parseInt(tmout));
      
      //CrlCachePath（CRLのキャッシュファイルが格納されているディレクトリへのパス）
      signParamData.setStrCrlCachePath(properties.getProperty("CrlCachePath"));
      if (signParamData.getStrCrlCachePath() == null)
          signParamData.setStrCrlCachePath("");

      //SSLKeyStore（SSLKeyStore） 
      signParamData.setStrSSLKeyStore(properties.getProperty("SSLKeyStore"));
      if (signParamData.getStrSSLKeyStore() == null)
          signParamData.setStrSSLKeyStore("");

      //KeyStorePassword（KeyStore用パスワード） 
      signParamData.setStrKeyStorePassword(properties.getProperty("KeyStorePassword"));
      if (signParamData.getStrKeyStorePassword() == null)
          signParamData.setStrKeyStorePassword("");

      //EeSubCaCertStore（検証用CA(Sub)証明書ストア）  
      signParamData.setStrEeSubCaCertStore(properties.getProperty("EeSubCaCertStore"));
      if (signParamData.getStrEeSubCaCertStore() == null)
          signParamData.setStrEeSubCaCertStore("");

      //EeTrustedCaCertStore（e-JLIS Trusted CA証明書ストア）  
      signParamData.setStrEeTrustedCaCertStore(properties.getProperty("EeTrustedCaCertStore"));
      if (signParamData.getStrEeTrustedCaCertStore() == null)
          signParamData.setStrEeTrustedCaCertStore("");

      //AllCertificateInclude（添付前署名用証明書Keyinfo出力設定） 
      signParamData.setStrAllCertificateInclude(properties.getProperty("AllCertificateInclude"));
      if (signParamData.getStrAllCertificateInclude() == null)
          signParamData.setStrAllCertificateInclude("");

      //PKCS#7署名値またはID
      signParamData.setStrkeyInfoReference(properties.getProperty("StrkeyInfoReference"));
      if (signParamData.getStrkeyInfoReference() == null)
          signParamData.setStrkeyInfoReference("");

      // Any non-empty WriteLog value, e.g. "true", is normalised to "1"; an empty value stays "".
      if (!signParamData.getStrWritelog().equals("")) {
          signParamData.setStrWritelog("1");
      }
      // A timeout of 0, whether absent or configured as 0, becomes 3000.
      if(signParamData.getDownloadTimeout() == 0){
          signParamData.setDownloadTimeout(3000);
      }
      // An empty keystore password is replaced by a fixed default value.
      if (signParamData.getStrKeyStorePassword().equals("")) {
          signParamData.setStrKeyStorePassword("changeit");
      }
      // Empty AllCertificateInclude and StrkeyInfoReference both default to "0".
      if (signParamData.getStrAllCertificateInclude().equals("")) {
          signParamData.setStrAllCertificateInclude("0");
      }
      if (signParamData.getStrkeyInfoReference().equals("")) {
          signParamData.setStrkeyInfoReference("0");
      }
      
    }catch(Exception ex){
        // The catch covers every Exception from the setup block, so configuration problems never
        // reach verification.
        DebugPrint("プロパティファイルから設定情報が取得できません。");
        return ret;
    }

    
    try {

      //XML文書(署名)
      String referCrl = "0";//"0":参照しない, 1:参照する
      // Both flags are fixed at "0", so CRLs are neither referred to nor checked, whatever
      // CrlCachePath says.
      String verifyCrl = "0";//"0":検証しない, 1:検証する

      XmlVerifyBase xmlVerifyBase = new XmlVerifyBase();
      
      //XML検証
      rtncd = xmlVerifyBase.verifyXML(inSigFile,xmlResultFile,referCrl,verifyCrl,signParamData);
      
      //結果チェック
      if(rtncd < 1){
        // Codes below 1, e.g. 0 or negatives, count as failed verification and return null.
        return ret;
      }else{
        //証明書取得
        XmlVeriInfo xmlVeriInfo = new XmlVeriInfo();
        // getCert is read from the same instance after verifyXML has run, so the certificate
        // belongs to this verification.
        Certificate cert = xmlVerifyBase.getCert();
        // ret becomes {issuer, subject}, with the issuer prefixed "ERR:" when the certificate is
        // outside its validity period.
        ret = xmlVeriInfo.XmlVeri(cert);
      }

      return ret;

    }catch(XmlVerifyException ex){
      // Only XmlVerifyException is caught here; its two log parts are kept in the static fields,
      // printed, and null is returned, while other runtime exceptions reach the caller.
      errMethod = ex.getLog1();
      errMsg = ex.getLog2();
      DebugPrint(errMethod+":"+errMsg);
      return ret;
    }
    
  } 


  /**
   * デバッグプリント
   */
  private static  void DebugPrint(Object msg) {
    
    DortaRexApp.DebugPrint(msg);
    
  }
}
