package app.chain;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import java.util.Objects;
import encoding.CryptoLogger;

/**
 * Represents a blockchain identifier used in transaction replay protection.
 * ChainId is a 256-bit (32-byte) hash that uniquely identifies a blockchain network.
 * 
 * <p>
 * A transaction signed for one chain (e.g., mainnet) cannot be valid on another
 * chain (e.g., testnet).
 */
public class ChainId extends Checksum256 {

    /**
     * Creates a ChainId from a hex string.
     * This is a convenience method for converting hex strings to ChainId objects.
     * 
     * @param hexString A 64-character hex string representing a 256-bit chain identifier
     * @return A ChainId instance, or null if the string is not a valid 32-byte hex value
     * @throws NullPointerException if hexString is null
     */
    public static ChainId fromHex(String hexString) {
        // A null argument fails here with this message; Checksum256.fromHex would reject it too.
        Objects.requireNonNull(hexString, "Hex string cannot be null");
        Checksum256 c256 = Checksum256.fromHex(hexString);
        // fromHex returns null both for non-hex text and for hex that is not exactly 32 bytes. The
        // failure is logged and null is returned rather than thrown.
        if (c256 == null) {
            CryptoLogger.warn("ChainId", "Invalid ChainId hex string: " + hexString);
            return null; // Return null if conversion fails
        }
        // equals compares getClass, so this ChainId never equals a plain Checksum256 holding the
        // same bytes.
        return new ChainId(c256.getBytes());
    }

    public static class ChainIdDecoder implements AbiDecoder.DecoderFactory {
        @Override
        public ChainId create(AbiDecoder decoder) throws AbiException {
            try {
                // Exactly 32 bytes are read. Any failure, including a short buffer or a rejected
                // length, is rethrown as AbiException with the cause kept.
                byte[] bytes = decoder.decodeBytes(32);
                return new ChainId(bytes);
            } catch (Exception e) {
                throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_DECODABLE,
                        "Failed to decode ChainId: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void encode(AbiEncoder encoder) throws AbiException {
        try {
            encoder.encodeFixedBytes(getBytes());
        } catch (Exception e) {
            throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
                    "Failed to encode ChainId", e);
        }
    }

    /**
     * Private, so instances come only from fromHex and ChainIdDecoder. The 32-byte length check
     * runs in Checksum256.
     */
    private ChainId(byte[] rawBytes) {
        super(rawBytes);
    }
}
