package app.chain;

/**
 * Enumeration of EOSIO key types.
 * Defines the supported signature algorithms for EOSIO keys.
 * <br><br>
 * The {@code index} corresponds to the discriminant in the variant type as defined in the
 * EOSIO type system:
 * <ul>
 *   <li>0 - K1: secp256k1 elliptic curve</li>
 *   <li>1 - R1: secp256r1/nistp256 elliptic curve</li>
 *   <li>2 - WA: WebAuthn</li>
 * </ul>
 */
public enum KeyType {
    /** secp256k1 elliptic curve */
    K1("K1", 0),
    /** secp256r1/nistp256 elliptic curve */
    R1("R1", 1),
    /** Web Authentication key type */
    WA("WA", 2);

    private final String label;
    private final int index;

    /**
     * Constructs a key type with the specified identifier label.
     * @param label The string label used in private and public key string representations (e.g. "R1" in "PVT_R1")
     * @param index The variant index used in EOSIO ABI serialization
     */
    KeyType(String label, int index) {
        this.label = label;
        // The index must stay within 0 to 127 so the byte cast in getIndex keeps its value.
        this.index = index;
    }

    /**
     * Retrieves the key type corresponding to the specified index.
     *
     * @param index The variant index in range 0 to 2
     * @return The corresponding key type, or null if the index doesn't match any key type
     */
    public static KeyType fromByte(byte index) {
        // A linear scan over the three constants. An unknown index returns null, and callers must
        // check for it, as PublicKeyDecoder does.
        for (KeyType keyType : KeyType.values()) {
            if (keyType.getIndex() == index) {
                return keyType;
            }
        }
        return null;
    }

    /**
     * Returns the byte value corresponding to the type index of the key type as defined in the EOSIO ABI spec
     * @return  Byte index
     */
    public byte getIndex() {
        // Indexes 0 to 2 fit in a byte unchanged.
        return (byte) index;
    }

    /**
     * Returns the label used in PVT/PUB encoding
     * @return The label as a string
     */
    public String getLabel() {
        // Each label equals its constant name, so KeyType.valueOf(label) round-trips; PrivateKey
        // parsing relies on this.
        return label;
    }
}
