/*
 * Checks the rules the crypto code relies on, using plain JUnit without Android. It covers Base58
 * with and without checksums, hex and URL-safe Base64, account-name limits, ABI encoding of
 * scalars, keys and KeyCertificateData, and the string forms of private and public keys. It also
 * covers password-encrypted keys and their error kinds, AnchorCert words and certificates, and how
 * word-list indexes are packed into bytes. Inputs come from bytes, and every encryption uses
 * CHEAP, the security level read from byte 0x00.
 */
package encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import app.chain.KeyType;
import app.chain.Name;
import app.chain.PermissionLevel;
import app.chain.PrivateKey;
import app.chain.PublicKey;
import app.chain2.AnchorCert;
import app.chain2.ChainConfig;
import app.chain2.EncryptedKeyException;
import app.chain2.EncryptedPrivateKey;
import app.chain2.KeyCertificateData;
import app.chain2.MnemonicException;

import java.util.Arrays;

import org.junit.Test;

/**
 * The encoding, key and certificate rules CryptoModule's jobs rest on.
 */
public class CryptoRulesTest {
  private static final EncryptedPrivateKey.SecurityLevel CHEAP = EncryptedPrivateKey.SecurityLevel.fromByte((byte) 0x00);

  /**
   * Returns length bytes counting up from first, wrapping as the byte cast does. For example,
   * bytes(0, 3) is {0, 1, 2} and bytes(5, 32) runs from 5 to 36.
   */
  private static byte[] bytes(int first, int length) {
    byte[] data = new byte[length];
    for (int i = 0; i < length; i++) {
      data[i] = (byte) (first + i);
    }
    return data;
  }

  @Test
  public void base58Check() throws Exception {
    byte[] payload = bytes(0, 20);
    // The checksum covers the K1 suffix as well as the payload, so decoding with R1 below fails as
    // a checksum error.
    String encoded = Base58Check.encodeCheckRipemd(payload, "K1");
    assertTrue("a leading zero byte is a leading 1", encoded.startsWith("1"));
    assertArrayEquals(payload, Base58Check.decodeCheckRipemd(encoded, 20, "K1"));
    // Each leading 1 stands for one zero byte, so 112 decodes to two zero bytes followed by 1.
    assertArrayEquals(new byte[] {0, 0, 1}, Base58Check.decode("112", null));

    Base58Check.Base58Exception mismatch = assertThrows(Base58Check.Base58Exception.class,
        () -> Base58Check.decodeCheckRipemd(encoded, 20, "R1"));
    assertEquals(Base58Check.Base58Exception.ErrorCode.E_CHECKSUM, mismatch.getErrorType());
    // O, 0 and l are outside the Base58 alphabet, so this fails as invalid input rather than as a
    // checksum error.
    assertEquals(Base58Check.Base58Exception.ErrorCode.E_INVALID,
        assertThrows(Base58Check.Base58Exception.class, () -> Base58Check.decode("1O0l", null)).getErrorType());
    // Nine encoded bytes are refused when the expected length is 8.
    assertThrows(Base58Check.Base58Exception.class, () -> Base58Check.decode(Base58Check.encode(bytes(1, 9)), 8));
    // Text encoded without a checksum is refused by decodeCheck.
    assertThrows(Base58Check.Base58Exception.class, () -> Base58Check.decodeCheck(Base58Check.encode(bytes(1, 3)), null));
  }

  @Test
  public void hexAndBase64Url() {
    // Hex output is lowercase, while input accepts either case. An odd length, non-hex digits and
    // a sign are each rejected.
    assertEquals("00ff10", Hex.toHex(new byte[] {0, -1, 16}));
    assertArrayEquals(new byte[] {0, -1, 16}, Hex.fromHex("00FF10"));
    assertThrows(IllegalArgumentException.class, () -> Hex.fromHex("abc"));
    assertThrows(IllegalArgumentException.class, () -> Hex.fromHex("zz"));
    assertThrows(IllegalArgumentException.class, () -> Hex.fromHex("-f"));

    // Output is URL-safe Base64 without padding, so the single byte 0xFF becomes _w.
    assertEquals("_w", Hex.encodeBase64Url(new byte[] {-1}));
    // The decoder accepts both alphabets, reading - as + and _ as /.
    assertArrayEquals(Hex.decodeBase64Url("-_-_"), Hex.decodeBase64Url("+/+/"));
    assertArrayEquals(bytes(7, 5), Hex.decodeBase64Url(Hex.encodeBase64Url(bytes(7, 5))));
    // Five characters can never be a complete Base64 length, and an = inside the text is refused.
    assertThrows(IllegalArgumentException.class, () -> Hex.decodeBase64Url("abcde"));
    assertThrows(IllegalArgumentException.class, () -> Hex.decodeBase64Url("ab=c"));
  }

  @Test
  public void nameLimits() {
    // Names allow a to z, 1 to 5 and dots. Trailing dots are dropped, so ab.. prints as ab.
    // Capitals and 6 are refused.
    assertEquals("alice", new Name("alice").toString());
    assertEquals("ab", new Name("ab..").toString());
    // A 13th character may only be a to j. z is refused there, and a 14th character is too long.
    assertEquals("a1234512345aj", new Name("a1234512345aj").toString());
    assertThrows(IllegalArgumentException.class, () -> new Name("a1234512345az"));
    assertThrows(IllegalArgumentException.class, () -> new Name("a1234512345abc"));
    assertThrows(IllegalArgumentException.class, () -> new Name("Alice"));
    assertThrows(IllegalArgumentException.class, () -> new Name("alice6"));
  }

  @Test
  public void keyCertificateDataAbiRoundTripAndPrematureEnd() throws Exception {
    KeyCertificateData data = new KeyCertificateData(ChainConfig.TELOS, new PermissionLevel("alice", "active"),
        new EncryptedPrivateKey(KeyType.K1, (byte) 0x24, bytes(1, 4), bytes(5, 32)));
    byte[] encoded = AbiEncoder.encodeValue(data);
    // The encoding has a fixed length of 32 + 16 + 1 + 37 = 86 bytes, so input one byte short must
    // fail as a premature end rather than decode as a shorter value.
    assertEquals(32 + 16 + 1 + 37, encoded.length);
    assertEquals(data, new AbiDecoder(encoded).decode(KeyCertificateData.class));

    AbiException truncated = assertThrows(AbiException.class,
        () -> new AbiDecoder(Arrays.copyOf(encoded, encoded.length - 1)).decode(KeyCertificateData.class));
    assertTrue(truncated.getMessage(), truncated.getMessage().contains("Premature end"));
  }

  @Test
  public void abiScalarsRoundTripAndNullElementsAreRefused() throws Exception {
    AbiEncoder encoder = new AbiEncoder();
    // Mixed values written one after another read back in the same order when each is decoded with
    // its own class. The decoder keeps its position between calls.
    encoder.encode(2L);
    encoder.encode(-5L);
    encoder.encode(1.5d);
    encoder.encode(-0.25f);
    encoder.encode("end");
    AbiDecoder decoder = new AbiDecoder(encoder.toByteArray());
    assertEquals(Long.valueOf(2), decoder.decode(Long.class));
    assertEquals(Long.valueOf(-5), decoder.decode(Long.class));
    assertEquals(Double.valueOf(1.5), decoder.decode(Double.class));
    assertEquals(Float.valueOf(-0.25f), decoder.decode(Float.class));
    assertEquals("end", decoder.decode(String.class));
    // An array with a null element is refused rather than encoded.
    assertThrows(AbiException.class, () -> AbiEncoder.encodeValue(new String[] {"a", null, "b"}));
  }

  @Test
  public void keyStringForms() throws Exception {
    // A published WIF and its key.
    byte[] key = Hex.fromHex("0c28fca386c7a227600b2fe50b7cae11ec86d3bf1fbe471be89827e19d72aa1d");
    PrivateKey fromWif = PrivateKey.fromString("5HqlKDQ3eQqjKJhwTyI0CJuo9PuYohUmb3qU2rmiKQumzUDbxHY");
    assertArrayEquals(key, fromWif.getKeyData());
    // toString gives the PVT_K1_ form, which parses back to the same 32 bytes.
    assertArrayEquals(key, PrivateKey.fromString(fromWif.toString()).getKeyData());

    // A key whose first byte is zero keeps its 32 bytes through the PVT form.
    PrivateKey leadingZero = new PrivateKey(KeyType.K1, bytes(0, 32));
    assertArrayEquals(bytes(0, 32), PrivateKey.fromString(leadingZero.toString()).getKeyData());

    PublicKey publicKey = fromWif.getPublicKey();
    String pub = publicKey.toString();
    assertTrue(pub.startsWith("PUB_K1_"));
    // The text after the seven-character PUB_K1_ prefix is Base58 of 33 bytes with a K1 checksum,
    // and it rebuilds an equal key.
    assertEquals(publicKey, new PublicKey(KeyType.K1, Base58Check.decodeCheckRipemd(pub.substring(7), 33, "K1")));
    assertEquals(publicKey, new AbiDecoder(AbiEncoder.encodeValue(publicKey)).decode(PublicKey.class));

    // An unknown key type such as X1 is refused.
    assertThrows(PrivateKey.PrivateKeyException.class, () -> PrivateKey.fromString("PVT_X1_abc"));
    // A refused key string stays out of the error message.
    String pvt = fromWif.toString();
    // A leading space and a lowercase type each make parsing fail. The test checks that the
    // message never contains the Base58 text that follows PVT_K1_.
    for (String refused : new String[] {" " + pvt, pvt.replace("PVT_K1_", "PVT_k1_")}) {
      String message = assertThrows(PrivateKey.PrivateKeyException.class, () -> PrivateKey.fromString(refused)).getMessage();
      assertFalse(message, message.contains(pvt.substring(7)));
    }
    // Overwrites the character at index 20 with 1, and the changed text must be refused.
    String corrupt = fromWif.toString().substring(0, 20) + "1" + fromWif.toString().substring(21);
    assertThrows(PrivateKey.PrivateKeyException.class, () -> PrivateKey.fromString(corrupt));
  }

  @Test
  public void encryptedPrivateKey() throws Exception {
    PrivateKey key = new PrivateKey(KeyType.K1, bytes(1, 32));
    // Six words of 11 bits each make 66 bits, which pack into the 9-byte password that the
    // word-list test also checks.
    byte[] password = WordList.decode(new String[] {"zoo", "zone", "zero", "youth", "young", "you"});
    // The SEC_K1_ string form parses back and, with the right password, decrypts to the same key
    // bytes.
    String sec = EncryptedPrivateKey.create(key, password, CHEAP).toString();
    EncryptedPrivateKey parsed = EncryptedPrivateKey.parse(sec);
    assertArrayEquals(key.getKeyData(), parsed.decrypt(password).getKeyData());

    byte[] wrong = password.clone();
    // Flipping the low bit of one password byte must give INVALID_PASSWORD rather than a wrong
    // key.
    wrong[0] ^= 1;
    assertEquals(EncryptedKeyException.KeyErrorType.INVALID_PASSWORD,
        assertThrows(EncryptedKeyException.class, () -> parsed.decrypt(wrong)).getErrorType());

    // Each malformed input maps to its own error kind: a PVT prefix or a bare SEC_K1 fails
    // parsing, R1 is an unsupported type, an extra character breaks the format, and a changed last
    // character breaks the checksum.
    assertParseError(EncryptedKeyException.KeyErrorType.PARSING_FAILED, "PVT_K1_abc");
    assertParseError(EncryptedKeyException.KeyErrorType.PARSING_FAILED, "SEC_K1");
    assertParseError(EncryptedKeyException.KeyErrorType.UNSUPPORTED_KEY_TYPE, sec.replace("SEC_K1_", "SEC_R1_"));
    assertParseError(EncryptedKeyException.KeyErrorType.INVALID_FORMAT, sec + "0");
    // The last character becomes 2, or 3 if it was already 2, so the text always differs from the
    // original.
    assertParseError(EncryptedKeyException.KeyErrorType.INVALID_CHECKSUM, sec.substring(0, sec.length() - 1)
        + (sec.endsWith("2") ? "3" : "2"));

    // One step above HIGH's memory cost is refused before scrypt runs.
    EncryptedPrivateKey tooCostly = new EncryptedPrivateKey(KeyType.K1, (byte) 0x84, bytes(1, 4), bytes(5, 32));
    EncryptedKeyException refused = assertThrows(EncryptedKeyException.class, () -> tooCostly.decrypt(password));
    // The message names the security level as the reason for the refusal.
    assertTrue(refused.getMessage().startsWith("Unsupported security level"));
  }

  /**
   * Parses text and asserts the error kind of the EncryptedKeyException that parse must throw.
   */
  private static void assertParseError(EncryptedKeyException.KeyErrorType expected, String text) {
    assertEquals(expected, assertThrows(EncryptedKeyException.class, () -> EncryptedPrivateKey.parse(text)).getErrorType());
  }

  @Test
  public void anchorCert() throws Exception {
    PrivateKey key = new PrivateKey(KeyType.K1, bytes(3, 32));
    PermissionLevel account = new PermissionLevel("alice", "active");
    AnchorCert.AnchorCertWords first = AnchorCert.create(ChainConfig.EOS, account, key, null, CHEAP);
    AnchorCert.AnchorCertWords second = AnchorCert.create(ChainConfig.EOS, account, key, null, CHEAP);
    // Two creations with the same inputs and no words supplied give equal word lists, so the words
    // are not random.
    assertArrayEquals(first.words, second.words);
    // The six words are distinct, and every one is in the word list.
    assertEquals(6, Arrays.stream(first.words).distinct().filter(WordList::isValidWord).count());
    assertEquals(first.anchorCert, new AnchorCert(first.anchorCert.toString()));

    // substring(11) drops the 11 characters of anchorcert:, so the text swaps that prefix for
    // anchor:, which is refused.
    assertThrows(MnemonicException.class, () -> new AnchorCert("anchor:" + first.anchorCert.toString().substring(11)));
    assertThrows(MnemonicException.class, () -> new AnchorCert("anchorcert:a"));
    // A word outside the list is refused as an EncryptedKeyException, not a MnemonicException.
    assertThrows(EncryptedKeyException.class,
        () -> AnchorCert.create(ChainConfig.EOS, account, key, new String[] {"zoo", "zoo", "zoo", "zoo", "zoo", "notaword"}, CHEAP));
  }

  @Test
  public void wordListPacksElevenBitIndexes() {
    // "abandon" is 0, "ability" 1, "zoo" 2047.
    assertArrayEquals(new byte[] {0, 0, 0x04}, WordList.decode(new String[] {"abandon", "ability"}));
    // 2047 is eleven 1 bits. With five padding zeros they become 0xFF and 0xE0.
    assertArrayEquals(new byte[] {-1, (byte) 0xE0}, WordList.decode(new String[] {"zoo"}));
    assertEquals(9, WordList.decode(new String[] {"zoo", "zoo", "zoo", "zoo", "zoo", "zoo"}).length);
    // Word lookup is case-sensitive, so Zoo is refused.
    assertThrows(IllegalArgumentException.class, () -> WordList.decode(new String[] {"zoo", "Zoo"}));
  }
}
