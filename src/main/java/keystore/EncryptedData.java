/*
 * Holds three strings, data, iv and tag, all set together by the constructor.
 */
package keystore;

public class EncryptedData {
  public String data;
  public String iv;
  public String tag;

  public EncryptedData(String data, String iv, String tag) {
    this.data = data;
    this.iv = iv;
    this.tag = tag;
  }
}
