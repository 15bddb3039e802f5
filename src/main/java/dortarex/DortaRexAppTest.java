/*
 * Command-line driver chosen by the first argument: "1" runs DortaRexApp.DortaRex with the next
 * five arguments, the third parsed as an int, and prints its return code; "2" prints the two
 * strings from XmlInfoApp.XmlInfo, or null.
 */
package dortarex;

/**
 * XML署名用アプリクラス
 * 
 */
public class DortaRexAppTest {

  public static void main(String[] args) {
  
    if(args[0].equals("1")){
    
      /* XML署名 */
      int rtn = DortaRexApp.DortaRex( args[1], Integer.parseInt(args[2]), args[3], args[4], args[5] );
      System.out.println("rtn:"+rtn);
      
    }else if(args[0].equals("2")){
  
      /* XML署名検証 */
      String[] ret = XmlInfoApp.XmlInfo(args[1]);
      if(ret==null){
        System.out.println("ret:null");
      }else{
        System.out.println("ret[0]:"+ret[0]);
        System.out.println("ret[1]:"+ret[1]);
      }
      
    }
  }
}
