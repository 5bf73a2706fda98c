package abi;

import encoding.CryptoLogger;
import encoding.Hex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;

/**
 * Writes into an in-memory buffer. Nothing is flushed elsewhere, so toByteArray holds everything
 * written so far.
 */
public class AbiEncoder {

  private final ByteArrayOutputStream buffer;
  private final DataOutputStream output;

  public interface Encodable {
    void encode(AbiEncoder encoder) throws AbiException;
  }

  public AbiEncoder() {
    this.buffer = new ByteArrayOutputStream();
    this.output = new DataOutputStream(buffer);
  }

  /**
   * A checked AbiException from encode escapes here undeclared.
   */
  public static byte[] encodeValue(Object value) {
    AbiEncoder encoder = new AbiEncoder();
    encoder.encode(value);
    return encoder.toByteArray();
  }

  // Encode a Boolean
  private void encodeBool(boolean value) throws AbiException {
    try {
      output.writeByte(value ? 1 : 0);
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode boolean", e);
    }
  }

  // Encode raw bytes with length prefix
  private void encodeBytes(byte[] value) throws AbiException {
    try {
      // Unsigned varint length first, then the raw bytes.
      encodeVarUint(value.length);
      output.write(value);
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode data", e);
    }
  }

  /**
   * Per encoder, so nested encode calls on this instance count and other encoders don't.
   */
  private int depth = 0;

  // Encode a Double
  private void encodeDouble(double value) throws AbiException {
    try {
      // Little-endian, as AbiDecoder reads it; DataOutputStream alone writes big-endian.
      output.writeLong(Long.reverseBytes(Double.doubleToLongBits(value)));
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode double", e);
    }
  }

  // Encode a Float
  private void encodeFloat(float value) throws AbiException {
    try {
      // Little-endian, as AbiDecoder reads it; DataOutputStream alone writes big-endian.
      output.writeInt(Integer.reverseBytes(Float.floatToIntBits(value)));
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode float", e);
    }
  }

  // Encode a String
  private void encodeString(String value) throws AbiException {
    try {
      // The charset-name overload declares UnsupportedEncodingException, an IOException, which is
      // why the catch is needed.
      byte[] utf8Bytes = value.getBytes("UTF-8");
      encodeBytes(utf8Bytes);
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode string", e);
    }
  }

  // Encode a single byte
  public void encodeByte(byte value) throws AbiException {
    try {
      output.writeByte(value);
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode byte", e);
    }
  }

  // Encode fixed-length bytes without length prefix
  public void encodeFixedBytes(byte[] value) throws AbiException {
    try {
      output.write(value);
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode fixed-length bytes", e);
    }
  }

  // Encode an unsigned 32-bit integer as a varint
  public void encodeVarUint(int value) throws AbiException {
    try {
      // The int is read as unsigned, so -1 encodes as 4294967295 in five bytes.
      long v = value & 0xFFFFFFFFL; // Ensure unsigned
      BigInteger n = BigInteger.valueOf(v);
      while (true) {
        BigInteger i = n.and(BigInteger.valueOf(0x7F));
        n = n.shiftRight(7);
        if (n.compareTo(BigInteger.ZERO) > 0) {
          output.writeByte((i.intValue() | 0x80));
        } else {
          output.writeByte(i.intValue());
          break;
        }
      }
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode varuint", e);
    }
  }

  // Encode an unsigned 64-bit integer as a varint
  private void encodeVarint64(long value) throws AbiException {
    try {
      // The long is read as unsigned, as encodeVarUint reads its int.
      BigInteger n = new BigInteger(Long.toUnsignedString(value));
      while (true) {
        BigInteger i = n.and(BigInteger.valueOf(0x7F));
        n = n.shiftRight(7);
        if (n.compareTo(BigInteger.ZERO) > 0) {
          output.writeByte((i.intValue() | 0x80));
        } else {
          output.writeByte(i.intValue());
          break;
        }
      }
    } catch (IOException e) {
      throw new AbiException(AbiException.ErrorType.IO_ERROR, "Failed to encode varuint64", e);
    }
  }

  // Encode any supported value; checked exceptions propagate undeclared
  public void encode(Object value) {
    try {
      // Up to 101 nested encode calls are allowed. The decrement here is needed because this throw
      // sits outside the try whose finally decrements.
      depth++;
      if (depth > 101) {
        depth--;
        throw new AbiException(AbiException.ErrorType.IO_ERROR, "Recursion depth exceeded: " + 100);
      }
      try {
        // Null writes no bytes; an array refuses it, as its count would include it.
        if (value == null) {
          CryptoLogger.debug("ABIEncoder", "Encoding null");
          return;
        }
        if (value instanceof Boolean) {
          encodeBool((Boolean) value);
        } else if (value instanceof Byte) {
          encodeByte((Byte) value);
        } else if (value instanceof Long) {
          // Zigzag, as AbiDecoder.decodeSignedVarint reads it: 1 gives 2 and -1 gives 1.
          encodeVarint64(((Long) value << 1) ^ ((Long) value >> 63));
        } else if (value instanceof Float) {
          encodeFloat((Float) value);
        } else if (value instanceof Double) {
          encodeDouble((Double) value);
        } else if (value instanceof byte[]) {
          encodeBytes((byte[]) value);
        } else if (value instanceof String) {
          encodeString((String) value);
        } else if (value.getClass().isArray()) {
          // Count first, then each element; every element must be non-null and have exactly the
          // class of the first one.
          int length = Array.getLength(value);
          encodeVarUint(length);
          Class<?> elementType = null;
          for (int i = 0; i < length; i++) {
            Object element = Array.get(value, i);
            if (element == null) {
              throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
                  "Array element at index " + i + " is null");
            } else {
              if (elementType == null) {
                elementType = element.getClass();
              } else if (!elementType.equals(element.getClass())) {
                throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
                    "Array elements must have consistent types, found " + element.getClass().getName() +
                        " at index " + i + ", expected " + elementType.getName());
              }
            }
            encode(element);
          }
        } else if (value instanceof Encodable) {
          CryptoLogger.debug("ABIEncoder", "Calling encode on ABIEncodable: " + value.getClass().getSimpleName());
          ((Encodable) value).encode(this);
        } else {
          throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
              "Type not conforming to ABIEncodable: " + value.getClass().getName());
        }
        // Runs after every value, including nested ones, and copies the whole buffer each time.
        CryptoLogger.debug("ABIEncoder", "Current encoded bytes: " + Hex.toHex(buffer.toByteArray()));
      } catch (AbiException e) {
        throw e;
      } catch (Exception e) {
        throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
            "Failed to encode " + (value != null ? value.getClass().getName() : "null") + ": " + e.getMessage(), e);
      } finally {
        depth--;
      }
    } catch (Throwable t) {
      // Lets the checked AbiException leave encode without a throws clause. Callers must therefore
      // catch Exception, because a catch of AbiException alone will not compile.
      throw sneakyThrow(t);
    }
  }

  // Get the encoded byte array
  public byte[] toByteArray() {
    return buffer.toByteArray();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
