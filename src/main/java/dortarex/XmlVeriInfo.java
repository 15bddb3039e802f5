/*
 * Copies an X.509 certificate's issuer and subject names into a two-element array and logs them
 * with its validity period. The issuer entry gets an "ERR:" prefix when the current time is after
 * notAfter or before notBefore. Any exception is printed and leaves unset entries null.
 */
package dortarex;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

public class XmlVeriInfo {

  /**
   * main処理
   * @param args 起動引数
   **/
  public static void main(String[] args) {

    //External Verify呼び出し
    XmlVeriInfo xmlVeriInfo = new XmlVeriInfo();
    // With a null certificate the cast gives null, getIssuerDN throws, and the catch returns
    // {null, null}.
    xmlVeriInfo.XmlVeri(null);

  }

  /**
   * External Verify処理
   * @param cert 検証対象の証明書
   * @return String[] 結果
   */
  public String[] XmlVeri(Certificate cert){
    
    String[] certInfo = new String[2]; 
    
    DebugPrint("XmlVeri Start");
    
    try{
    
            X509Certificate c = (X509Certificate)cert;

            //署名用証明書
            certInfo[0] = c.getIssuerDN().getName();//CA名
            certInfo[1] = c.getSubjectDN().getName();//所有者情報
            
            DebugPrint("[検証結果] 検証成功");
            DebugPrint("[検証対象の証明書情報]");
            DebugPrint(" 証明書発行機関名称：" + certInfo[0]);
            DebugPrint(" 所有者識別名称：" + certInfo[1]);
            DebugPrint(" 有効期間開始日時：" + c.getNotBefore());
            DebugPrint(" 有効期間終了日時：" + c.getNotAfter());
            
            Date nowdate = new Date();
            // Example: a certificate whose notAfter has already passed returns issuer "ERR:"
            // followed by the CA name.
            if(nowdate.after(c.getNotAfter())) {
                certInfo[0] = "ERR:" + certInfo[0];
            }
            if(nowdate.before(c.getNotBefore())) {
                certInfo[0] = "ERR:" + certInfo[0];
            }
            
    }catch(Exception em){
            em.printStackTrace();
            DebugPrint(em.getMessage());
    }
    return certInfo;

  }   

  /**
   * デバッグプリント
   */
  private static  void DebugPrint(Object msg) {
    
    DortaRexApp.DebugPrint(msg);
    
  }
}
