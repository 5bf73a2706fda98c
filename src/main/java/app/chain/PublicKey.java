package app.chain;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import java.util.Arrays;
import encoding.Base58Check;

/**
 * Encodes and decodes EOSIO public keys, both as PUB format strings (e.g., PUB_K1_...) and as ABIs.
 * Supports secp256k1 and secp256r1 elliptic curve keys with key type prefix.
 */
public class PublicKey implements AbiDecoder.Decodable, AbiEncoder.Encodable {
    private final KeyType keyType;
    private final byte[] keyData;
    /**
     * The PUB string is built lazily from final fields, and racing threads compute equal strings.
     */
    private String cachedString = null;

    /**
     * Constructs a PublicKey from the specified type and key data.
     * Key data must be a 33-byte public key for K1 and R1 (prefix 0x02, 0x03 or 0x04).
     * <p>
     * WA keys may be of variable length and are laid out as:
     * <ul>
     * <li>33 bytes for the compressed public key in SEC1 format</li>
     * <li>1 flag byte</li>
     * <li>varuint32 length-prefixed data</li>
     * </ul>
     *
     * @param keyType The type of key (K1, R1, WA)
     * @param keyData The raw public key data to store
     * @throws PublicKeyException If key type is null or key data is invalid
     */
    public PublicKey(KeyType keyType, byte[] keyData) {
        if (keyType == null) {
            throw new PublicKeyException("Invalid key type: null");
        }
        // For WA only null and the first byte are checked, not the length. An empty array throws
        // ArrayIndexOutOfBoundsException here instead of PublicKeyException.
        if (keyData == null || ((keyType == KeyType.K1 || keyType == KeyType.R1) && (keyData.length != 33)) ||
                keyData[0] != 0x02 && keyData[0] != 0x03 && keyData[0] != 0x04) {
            throw new PublicKeyException("Invalid public key data: expected 33 bytes with prefix 0x02, 0x03, or 0x04 for K1/R1");
        }
        this.keyType = keyType;
        this.keyData = Arrays.copyOf(keyData, keyData.length);
    }

    @Override
    public void encode(AbiEncoder encoder) throws AbiException {
        // The variant index byte comes first, then the raw key bytes. PublicKeyDecoder reads them
        // in this order.
        encoder.encodeByte(this.keyType.getIndex()); // key type variant index
        encoder.encodeFixedBytes(keyData);
    }

    public static class PublicKeyDecoder implements AbiDecoder.DecoderFactory {
        @Override
        public PublicKey create(AbiDecoder decoder)
                throws AbiException {
            byte keyTypeIndex = decoder.decodeByte();
            KeyType keyType = KeyType.fromByte(keyTypeIndex);
            if (keyType == null) {
                throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_DECODABLE, "Invalid key type index: " + keyTypeIndex);
            }
            if (keyType == KeyType.WA) {
                // The WA length is found by skipping the 33-byte key, the flag and the
                // varint-prefixed data, then rewinding to read the block whole. For example, a
                // varint of 5 gives 33+1+1+5 = 40 bytes.
                int start = decoder.getPosition();
                decoder.skip(33);
                decoder.skip(1);
                decoder.skip((int)decoder.decodeVarint());
                int length = decoder.getPosition() - start;
                decoder.setPosition(start);
                byte[] keyData = decoder.decodeBytes(length);
                return new PublicKey(keyType, keyData);
            }
            // K1 and R1 keys are always 33 bytes.
            byte[] keyData = decoder.decodeBytes(33);
            return new PublicKey(keyType, keyData);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PublicKey other = (PublicKey) obj;
        // Both type and bytes must match, so equal bytes under K1 and R1 differ.
        return keyType == other.keyType && Arrays.equals(keyData, other.keyData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyData) ^ keyType.hashCode();
    }

    @Override
    public String toString() {
        if (null == this.cachedString) {
            try {
                String encoded = Base58Check.encodeCheckRipemd(keyData, keyType.getLabel());
                cachedString = "PUB_" + keyType.getLabel() + "_" + encoded;
            } catch (Base58Check.Base58Exception e) {
                throw new PublicKeyException("Failed to encode public key to PUB format", e);
            }
        }
        return cachedString;
    }

    public static class PublicKeyException extends RuntimeException {
        public PublicKeyException(String msg) {
            super(msg);
        }

        public PublicKeyException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
