/*
 * Wraps exactly 20 bytes as an ABI value. Checksum160Decoder reads 20 raw bytes into the private
 * constructor, which checks the length and stores a copy, and encode writes a copy back as fixed
 * bytes with no length prefix. The bytes are copied on the way in and on each getBytes call, so
 * callers never hold the stored array. Equality and hashing compare content, and toString renders
 * the bytes as hex.
 */
package app.chain;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import java.util.Arrays;
import encoding.Hex;

/**
 * A 160-bit (20-byte) checksum used in EOSIO.
 */
public class Checksum160 implements AbiDecoder.Decodable, AbiEncoder.Encodable  {
    private final byte[] bytes;
    
    public static class Checksum160Decoder implements AbiDecoder.DecoderFactory {
        @Override
        public Checksum160 create(AbiDecoder decoder) throws AbiException {
            return new Checksum160(decoder.decodeBytes(20));
        }
    }

    @Override
    public void encode(AbiEncoder encoder) throws AbiException {
        try {
            encoder.encodeFixedBytes(getBytes());
        } catch (Exception e) {
            // Any failure from the encoder is rewrapped as an AbiException of the encodable error
            // type, keeping the cause.
            throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
                "Failed to encode Checksum160", e);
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
        Checksum160 other = (Checksum160) obj;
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
    
    private Checksum160(byte[] value) {
        if (value == null || value.length != 20) {
            throw new IllegalArgumentException(
                "Checksum160 must be 20 bytes, got " + (value == null ? 0 : value.length));
        }
        this.bytes = value.clone();
    }
}
