/*
 * Wraps exactly 64 bytes as an ABI value. Checksum512Decoder reads 64 raw bytes into the private
 * constructor, which checks the length and stores a copy, and encode writes a copy back as fixed
 * bytes with no length prefix. The decoder is the only code here that creates instances. Equality
 * and hashing compare content, and toString renders the bytes as hex.
 */
package app.chain;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import java.util.Arrays;
import encoding.Hex;

/**
 * A 512-bit (64-byte) checksum used in EOSIO.
 */
public class Checksum512 implements AbiDecoder.Decodable, AbiEncoder.Encodable  {
    private final byte[] bytes;
    
    public static class Checksum512Decoder implements AbiDecoder.DecoderFactory {
        @Override
        public Checksum512 create(AbiDecoder decoder) throws AbiException {
            return new Checksum512(decoder.decodeBytes(64));
        }
    }

    @Override
    public void encode(AbiEncoder encoder) throws AbiException {
        try {
            encoder.encodeFixedBytes(getBytes());
        } catch (Exception e) {
            throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
                "Failed to encode Checksum512", e);
        }
    }
    
    public byte[] getBytes() {
        return bytes.clone();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Checksum512 other = (Checksum512) obj;
        return Arrays.equals(bytes, other.bytes);
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
    
    @Override
    public String toString() {
        return Hex.toHex(bytes);
    }
    
    private Checksum512(byte[] value) {
        // A null array fails this check and is reported as length 0; any other length, such as 32,
        // throws IllegalArgumentException.
        if (value == null || value.length != 64) {
            throw new IllegalArgumentException(
                "Checksum512 must be 64 bytes, got " + (value == null ? 0 : value.length));
        }
        this.bytes = value.clone();
    }
}
