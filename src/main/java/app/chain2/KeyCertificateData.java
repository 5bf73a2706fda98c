/*
 * Holds the chain config, account permission and encrypted key that make up an anchor certificate,
 * and converts them to and from ABI bytes. encode writes the chain id, then the account, then the
 * key. The factory reads them in that order and looks the chain id up in ChainConfig, failing when
 * no config matches. Failures in either direction are rethrown as AbiException with the original
 * cause.
 */
package app.chain2;

import java.util.Objects;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import app.chain.ChainId;
import app.chain.PermissionLevel;
import encoding.Hex;

public class KeyCertificateData implements AbiDecoder.Decodable, AbiEncoder.Encodable {
    private final ChainConfig network;
    private final PermissionLevel account;
    private final EncryptedPrivateKey key;

    /**
     * Each null argument throws NullPointerException with a message naming it.
     */
    public KeyCertificateData(ChainConfig network, PermissionLevel account, EncryptedPrivateKey key) {
        this.network = Objects.requireNonNull(network, "Network cannot be null");
        this.account = Objects.requireNonNull(account, "Account cannot be null");
        this.key = Objects.requireNonNull(key, "Key cannot be null");
    }

    @Override
    public void encode(AbiEncoder encoder) throws AbiException {
        // Only the network's chain id is written, so decoding must find the full config again by
        // that id. The field order here is the order the factory reads.
        try {
            encoder.encode(network.getChainId());
            encoder.encode(account);
            encoder.encode(key);
        } catch (Exception e) {
            throw new AbiException(
                    AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
                    "Failed to encode KeyCertificateData: " + e.getMessage(),
                    e
            );
        }
    }

    public PermissionLevel getAccount() {
        return this.account;
    }

    public EncryptedPrivateKey getKey() {
        return this.key;
    }

    public ChainConfig getNetwork() {
        return this.network;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyCertificateData that = (KeyCertificateData) o;
        // Compares the whole ChainConfig, not only its chain id.
        return Objects.equals(network, that.network) &&
                Objects.equals(account, that.account) &&
                Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(network, account, key);
    }

    public static class KeyCertificateDataFactory implements AbiDecoder.DecoderFactory {
        @Override
        public KeyCertificateData create(AbiDecoder decoder) throws AbiException {
            // Wraps every exception, including the unsupported-network error thrown inside this
            // try, as TYPE_NOT_CONFORMING_TO_ABI_DECODABLE with the original as cause.
            try {
                ChainId networkId = decoder.decode(ChainId.class);

                ChainConfig network = ChainConfig.findByChainId(networkId);
                if (network == null) {
                    throw new AbiException(
                            AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_DECODABLE,
                            "Unsupported Network: " + Hex.toHex(networkId.getBytes())
                    );
                }

                PermissionLevel account = decoder.decode(PermissionLevel.class);
                EncryptedPrivateKey key = decoder.decode(EncryptedPrivateKey.class);

                return new KeyCertificateData(network, account, key);
            } catch (Exception e) {
                throw new AbiException(
                        AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_DECODABLE,
                        "Failed to decode KeyCertificateData: " + e.getMessage(),
                        e
                );
            }
        }
    }
}
