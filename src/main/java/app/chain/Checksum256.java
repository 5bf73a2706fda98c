/*
 * Holds exactly 32 bytes and is the class that ChainId extends. Instances come from the public
 * constructor, from Checksum256Decoder reading 32 raw bytes, from fromHex, or from hash, which
 * stores a SHA-256 digest; every path goes through the constructor's length check and copy. encode
 * writes the bytes as fixed bytes. equals compares the exact class, so a ChainId and a Checksum256
 * with the same bytes are not equal.
 */
package app.chain;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;
import encoding.Hex;

/**
 * A 256-bit (32-byte) checksum used in EOSIO.
 */
public class Checksum256 implements AbiDecoder.Decodable, AbiEncoder.Encodable  {
    private final byte[] bytes;
    
    public static class Checksum256Decoder implements AbiDecoder.DecoderFactory {
        @Override
        public Checksum256 create(AbiDecoder decoder) throws AbiException {
            return new Checksum256(decoder.decodeBytes(32));
        }
    }
                
    /**
     * Creates a checksum256 from a hex string.
     */
    public static Checksum256 fromHex(String hexString) {
        Objects.requireNonNull(hexString, "Hex string cannot be null");
        try {
            byte[] bytes = Hex.fromHex(hexString);
            // Hex that decodes to any length but 32, such as 31 bytes, yields null rather than an
            // exception; malformed hex that Hex.fromHex rejects with IllegalArgumentException is
            // caught below and also becomes null.
            if (bytes.length != 32) 
                return null; // Invalid length for Checksum256
            return new Checksum256(bytes);
        } catch (IllegalArgumentException __) {
            return null;
        }
    }
    
    /**
     * Creates a checksum256 from a SHA-256 hash of the given data.
     */
    public static Checksum256 hash(byte[] data) {
        Objects.requireNonNull(data, "Data cannot be null");
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            return new Checksum256(hash);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    @Override
    public void encode(AbiEncoder encoder) throws AbiException {
        try {
            encoder.encodeFixedBytes(getBytes());
        } catch (Exception e) {
            throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
                "Failed to encode Checksum256", e);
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
        Checksum256 other = (Checksum256) obj;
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
    
    public Checksum256(byte[] value) {
        if (value == null || value.length != 32) {
            throw new IllegalArgumentException(
                "Checksum256 must be 32 bytes, got " + (value == null ? 0 : value.length));
        }
        this.bytes = value.clone();
    }
}
