/*
 * Calls CryptoModule as JavaScript does and checks mnemonic generation and validation, key
 * derivation at an index, key certificate round trips and the opening of a word-encrypted key.
 * Expected values are built independently with the app.chain, app.chain2 and encoding classes, and
 * each answer is read from the settled Promise as a value or an error code.
 */
package com.renvorix.anchor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.chain.KeyType;
import app.chain.PrivateKey;
import app.chain2.EncryptedPrivateKey;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import encoding.WordList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CryptoModule's jobs, called as JavaScript calls them through the module MainApplication registers.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoModuleTest {
  /**
   * The chain id passed to generateKeyCert and decryptSecKey, expected back unchanged.
   */
  private static final String EOS = "aca376f206b8fc25a6ed44dbdc66547c36c6c33e3a119ffbeaef943642f0e906";
  /**
   * A twelve-word mnemonic that validateMnemonic accepts; the derivation tests use it so that
   * their results repeat.
   */
  private static final String VECTOR = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

  private static Promise call(String method, Object... args) {
    return AppDriver.call("CryptoModule", method, args);
  }

  private static String privateKey() {
    // Bytes 1 to 32 give a fixed key, so each call returns the same string and results can be
    // compared.
    byte[] key = new byte[32];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) (i + 1);
    }
    return new PrivateKey(KeyType.K1, key).toString();
  }

  @Test
  public void generatedMnemonicIsTwelveValidWords() {
    String mnemonic = (String) call("generateMnemonic").getValue();
    assertEquals(12, mnemonic.split(" ").length);
    assertEquals(true, call("validateMnemonic", mnemonic).getValue());
  }

  @Test
  public void validateMnemonicRefusesChecksumWordAndCount() {
    assertEquals(true, call("validateMnemonic", VECTOR).getValue());
    // Swapping the last word for another list word makes the checksum fail.
    assertEquals(false, call("validateMnemonic", VECTOR.replace("about", "abandon")).getValue());
    // "aboutt" is not a word in the list.
    assertEquals(false, call("validateMnemonic", VECTOR.replace("about", "aboutt")).getValue());
    // substring(8) drops "abandon " and leaves 11 words.
    assertEquals(false, call("validateMnemonic", VECTOR.substring(8)).getValue());
  }

  @Test
  public void deriveMnemonicKeyGivesTheKeyPairAtTheIndex() {
    ReadableMap first = (ReadableMap) call("deriveMnemonicKey", VECTOR, 0).getValue();
    ReadableMap second = (ReadableMap) call("deriveMnemonicKey", VECTOR, 1).getValue();
    assertTrue(first.getString("privateKey").startsWith("PVT_K1_"));
    // The returned public key is the one PrivateKey derives from the returned private key.
    assertEquals(PrivateKey.fromString(first.getString("privateKey")).getPublicKey().toString(), first.getString("publicKey"));
    assertTrue(first.getString("publicKey").startsWith("PUB_K1_"));
    assertNotEquals(first.getString("privateKey"), second.getString("privateKey"));
    // Deriving at the same index again gives the same key.
    assertEquals(first.getString("privateKey"),
        ((ReadableMap) call("deriveMnemonicKey", VECTOR, 0).getValue()).getString("privateKey"));

    // An empty mnemonic is refused with MNEMONIC_DERIVATION_FAILED rather than with an exception.
    assertEquals("MNEMONIC_DERIVATION_FAILED", call("deriveMnemonicKey", "", 0).getCode());
  }

  @Test
  public void keyCertRoundTripsThroughItsSixWords() throws Exception {
    // The arguments are the key, the account name, the permission and the chain id.
    ReadableMap generated = (ReadableMap) call("generateKeyCert", privateKey(), "alice", "active", EOS).getValue();
    String cert = generated.getString("cert");
    ReadableArray words = generated.getArray("encryptionWords");
    assertTrue(cert.startsWith("anchorcert:"));
    assertEquals(6, words.size());

    JSONArray wordsJson = new JSONArray();
    for (int i = 0; i < words.size(); i++) {
      wordsJson.put(words.getString(i));
    }
    ReadableMap decrypted = (ReadableMap) call("decryptKeyCert", cert, wordsJson).getValue();
    assertEquals(privateKey(), decrypted.getString("privateKey"));
    // The account name and permission come back joined as "alice@active".
    assertEquals("alice@active", decrypted.getString("account"));
    assertEquals(EOS, decrypted.getString("chainId"));

    // The six words of another key are a wrong password.
    String other = words.getString(0).equals("zoo") ? "abandon" : "zoo";
    // The first word is changed to one it cannot equal: "zoo" unless it already is "zoo", and then
    // "abandon".
    wordsJson.put(0, other);
    assertEquals("INVALID_PASSWORD", call("decryptKeyCert", cert, wordsJson).getCode());
    // A cert whose body can't be read fails with DECRYPTION_FAILED, which is kept apart from a
    // wrong password.
    assertEquals("DECRYPTION_FAILED", call("decryptKeyCert", "anchorcert:AAAA", wordsJson).getCode());
  }

  @Test
  public void generateKeyCertRejectsUnknownChainAndBadKey() {
    // A chain id with every 'a' changed to 'b' is refused.
    assertEquals("GENERATE_FAILED", call("generateKeyCert", privateKey(), "alice", "active", EOS.replace('a', 'b')).getCode());
    assertEquals("GENERATE_FAILED", call("generateKeyCert", "PVT_K1_notakey", "alice", "active", EOS).getCode());
  }

  @Test
  public void decryptSecKeyOpensAnEncryptedKey() throws Exception {
    String[] words = {"abandon", "ability", "able", "about", "above", "absent"};
    // WordList.decode turns the six words into the password bytes, and the LOW security level is
    // used.
    String encrypted = EncryptedPrivateKey.create(PrivateKey.fromString(privateKey()), WordList.decode(words),
        EncryptedPrivateKey.SecurityLevel.LOW).toString();
    assertTrue(encrypted.startsWith("SEC_K1_"));

    // decryptSecKey takes the words as a JSON array, together with the chain id, account name and
    // permission.
    ReadableMap decrypted = (ReadableMap) call("decryptSecKey", encrypted, EOS, "bob", "owner", new JSONArray(words)).getValue();
    assertEquals(privateKey(), decrypted.getString("privateKey"));
    assertEquals("bob@owner", decrypted.getString("account"));
    assertEquals(EOS, decrypted.getString("chainId"));
  }
}
