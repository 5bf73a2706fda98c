/*
 * Reads values in order from one byte array through a single cursor that only moves forward unless
 * setPosition or skip moves it. decode(Class) picks a branch by the requested type: primitives,
 * length-prefixed bytes and UTF-8 strings, arrays (a varint count, then each element through a
 * recursive call), and Decodable types. Decodable types go through a static factory map, and each
 * factory reads from this same decoder. Every read goes through decodeByte or decodeBytes, which
 * throw PREMATURE_END_OF_DATA rather than read past the end.
 */
package abi;

import encoding.Hex;

import app.chain.Checksum160;
import app.chain.Checksum256;
import app.chain.Checksum512;
import app.chain.ChainId;
import app.chain.Name;
import app.chain.PermissionLevel;
import app.chain.PublicKey;
import app.chain2.EncryptedPrivateKey;
import app.chain2.KeyCertificateData;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AbiDecoder {

  private final byte[] data;
  private int cursor;

  public interface Decodable {
  }

  public interface DecoderFactory {
    Decodable create(AbiDecoder decoder) throws AbiException;
  }

  /**
   * Shared by every decoder and filled once at class load. Lookup is by exact class, so a subclass
   * of a registered type finds no factory.
   */
  private static final Map<Class<?>, DecoderFactory> decoderFactories = new HashMap<>();

  static {
    // Register the decoder factories
    decoderFactories.put(Name.class, new Name.NameDecoder());
    decoderFactories.put(PublicKey.class, new PublicKey.PublicKeyDecoder());
    decoderFactories.put(Checksum160.class, new Checksum160.Checksum160Decoder());
    decoderFactories.put(Checksum256.class, new Checksum256.Checksum256Decoder());
    decoderFactories.put(Checksum512.class, new Checksum512.Checksum512Decoder());
    decoderFactories.put(PermissionLevel.class, new PermissionLevel.PermissionLevelDecoder());

    // Register ChainId
    decoderFactories.put(ChainId.class, new ChainId.ChainIdDecoder());

    // Register the key serialization and encrypted key factories
    decoderFactories.put(KeyCertificateData.class, new KeyCertificateData.KeyCertificateDataFactory());
    decoderFactories.put(EncryptedPrivateKey.class, new EncryptedPrivateKey.EncryptedKeyFactory());
  }

  // Constructor
  public AbiDecoder(byte[] data) {
    // A null input becomes an empty array, so the first read throws PREMATURE_END_OF_DATA rather
    // than NullPointerException.
    this.data = data != null ? data : new byte[0];
    this.cursor = 0;
  }

  // Decode a Boolean
  private boolean decodeBool() throws AbiException {
    byte value = decodeByte();
    // Only 0 and 1 are accepted, so a byte of 2 is rejected. The mask makes a negative byte such
    // as 0xFF print as 255 in the message.
    if (value != 0 && value != 1) {
      throw new AbiException(AbiException.ErrorType.BOOL_OUT_OF_RANGE, "Bool out of range: " + (value & 0xFF));
    }
    return value == 1;
  }

  // Decode a Double
  private double decodeDouble() throws AbiException {
    byte[] data = decodeBytes(8);
    // Little-endian, so the bytes 00 00 00 00 00 00 F0 3F give 1.0. The flip below resets the
    // position to 0 so the get reads the bytes just put.
    ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(data);
    ((Buffer) buffer).flip();
    return buffer.getDouble();
  }

  // Decode a Float
  private float decodeFloat() throws AbiException {
    byte[] data = decodeBytes(4);
    ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(data);
    ((Buffer) buffer).flip();
    return buffer.getFloat();
  }

  // Decode a String
  private String decodeString() throws AbiException {
    // A null length makes decodeBytes read a varint length prefix first.
    byte[] bytes = decodeBytes(null);
    try {
      // The decoder reports malformed bytes, where new String would replace them.
      return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    } catch (Exception e) {
      throw new AbiException(AbiException.ErrorType.INVALID_UTF8, "Invalid UTF-8: " + Hex.toHex(bytes), e);
    }
  }

  // Skip bytes in the data
  public void skip(int length) throws AbiException {
    // Throws without moving the cursor when fewer than length bytes remain.
    if (cursor + length > data.length) {
      throw new AbiException(AbiException.ErrorType.PREMATURE_END_OF_DATA,
          "Cannot advance " + length + " bytes, premature end at cursor: " + cursor);
    }
    cursor += length;
  }

  @SuppressWarnings("unchecked")
  public <T> T decode(Class<T> type) throws AbiException {
    try {
      // The byte[] check comes before the general array branch, so a byte array is read as one
      // block by decodeBytes instead of byte by byte.
      if (type == Boolean.class || type == boolean.class) {
        return (T) (Boolean) decodeBool();
      } else if (type == Byte.class || type == byte.class) {
        return (T) (Byte) decodeByte();
      } else if (type == Long.class || type == long.class) {
        // Long is read as a zigzag varint. There is no branch for int or short, so those types
        // fall through to the final else.
        return (T) (Long) decodeSignedVarint();
      } else if (type == Float.class || type == float.class) {
        return (T) (Float) decodeFloat();
      } else if (type == Double.class || type == double.class) {
        return (T) (Double) decodeDouble();
      } else if (type == byte[].class) {
        return (T) decodeBytes(null);
      } else if (type == String.class) {
        return (T) decodeString();
      } else if (type.isArray()) {
        Class<?> componentType = type.getComponentType();
        long count = decodeVarint();
        // A count larger than the bytes left is rejected before any allocation, which also keeps
        // the int cast in range; a count of 5 with 3 bytes left throws.
        if (count < 0 || count > data.length - cursor) {
          throw new AbiException(AbiException.ErrorType.PREMATURE_END_OF_DATA,
              "Array length " + count + " exceeds available data: " + (data.length - cursor));
        }
        int length = (int) count;
        Object array = Array.newInstance(componentType, length);
        for (int i = 0; i < length; i++) {
          // The recursive call handles nested arrays and Decodable elements, and Array.set unboxes
          // into a primitive component type such as long.
          Array.set(array, i, decode(componentType));
        }
        return (T) array;
      } else if (Decodable.class.isAssignableFrom(type)) {
        // Use registered decoder factory
        DecoderFactory factory = decoderFactories.get(type);
        if (factory == null) {
          throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_DECODABLE,
              "No decoder factory registered for " + type.getName());
        }
        // The factory reads through this decoder, so it advances the shared cursor.
        return (T) factory.create(this);
      } else {
        throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_DECODABLE,
            "Type not conforming to ABIDecodable: " + type.getName());
      }
    } catch (AbiException e) {
      // AbiExceptions, including those thrown by factories, pass through unchanged. Any other
      // exception is wrapped with the type name.
      throw e;
    } catch (Exception e) {
      throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_DECODABLE,
          "Failed to decode " + type.getName() + ": " + e.getMessage(), e);
    }
  }

  // Decode raw bytes with specified or variable length
  public byte[] decodeBytes(Integer length) throws AbiException {
    // A given length is used as is. Otherwise a varint prefix of 0x03 means the next 3 bytes are
    // copied.
    long requested = length != null ? length : decodeVarint();
    if (requested < 0 || requested > data.length - cursor) {
      throw new AbiException(AbiException.ErrorType.PREMATURE_END_OF_DATA,
          "Premature end of data: need " + requested + ", available " + (data.length - cursor));
    }
    int len = (int) requested;
    if (cursor + len > data.length) {
      throw new AbiException(AbiException.ErrorType.PREMATURE_END_OF_DATA,
          "Premature end of data: need " + len + ", available " + (data.length - cursor));
    }
    byte[] result = new byte[len];
    System.arraycopy(data, cursor, result, 0, len);
    // The cursor moves only after the copy, so a failed read leaves it where it was.
    cursor += len;
    return result;
  }

  // Decode a signed 64-bit varint (zigzag)
  public long decodeSignedVarint() throws AbiException {
    long value = decodeVarint();
    // Undoes zigzag: 2 gives 1, 1 gives ~0 = -1, and 3 gives ~1 = -2.
    return (value & 1) != 0 ? ~(value >> 1) : value >> 1;
  }

  // Decode an unsigned 64-bit varint
  public long decodeVarint() throws AbiException {
    long result = 0;
    int shift = 0;
    while (true) {
      byte i = decodeByte();
      // Seven bits per byte, lowest group first, with the high bit marking that more bytes follow:
      // 0xAC 0x02 gives 44 + (2 << 7) = 300.
      result |= ((long) (i & 0x7F) << shift);
      shift += 7;
      // Checked after adding the bits, so nine bytes (63 bits) pass, but a tenth byte raises shift
      // to 70 and throws even if it is the last one.
      if (shift >= 64) {
        throw new AbiException(AbiException.ErrorType.UINT_OUT_OF_RANGE, "UInt64 out of range: " + result);
      }
      if ((i & 0x80) == 0)
        break;
    }
    return result;
  }

  // Getter for current position
  public int getPosition() {
    return cursor;
  }

  // Decode a single byte
  public byte decodeByte() throws AbiException {
    // The single bounds check for every byte-level read.
    if (cursor >= data.length) {
      throw new AbiException(AbiException.ErrorType.PREMATURE_END_OF_DATA, "Premature end at cursor: " + cursor);
    }
    return data[cursor++];
  }

  // Setter for position
  public void setPosition(int position) throws AbiException {
    // A position equal to data.length is allowed; it marks the end, and the next read throws.
    if (position < 0 || position > data.length) {
      throw new AbiException(AbiException.ErrorType.PREMATURE_END_OF_DATA, "Invalid position: " + position);
    }
    this.cursor = position;
  }
}
