package app.chain;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import java.util.Objects;

/**
 * Represents a permission level in the EOSIO blockchain.
 * A permission level consists of an actor name and a permission name.
 */
public class PermissionLevel implements AbiDecoder.Decodable, AbiEncoder.Encodable {
    private final Name actor;
    private final Name permission;

    /**
     * Constructs a new PermissionLevel with the specified actor and permission names.
     *
     * @param actor      The account name of the actor
     * @param permission The name of the permission (e.g., "active", "owner")
     */
    public PermissionLevel(String actor, String permission) {
        // Null is rejected with NullPointerException before Name would reject it as an invalid
        // length.
        Objects.requireNonNull(actor, "Actor name cannot be null");
        Objects.requireNonNull(permission, "Permission name cannot be null");
        // An invalid name string throws IllegalArgumentException from Name.
        this.actor = new Name(actor);
        this.permission = new Name(permission);
    }

    @Override
    public void encode(AbiEncoder encoder) {
        // Actor comes before permission. PermissionLevelDecoder reads in the same order, so
        // swapping these breaks round-trips.
        encoder.encode(actor);
        encoder.encode(permission);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PermissionLevel that = (PermissionLevel) o;
        return Objects.equals(actor, that.actor) && Objects.equals(permission, that.permission);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actor, permission);
    }

    @Override
    public String toString() {
        // Formats as actor@permission, for example "alice@active".
        return String.format("%s@%s", actor, permission);
    }

    public PermissionLevel(Name actor, Name permission) {
        Objects.requireNonNull(actor, "Actor cannot be null");
        Objects.requireNonNull(permission, "Permission cannot be null");
        // Names are stored as given, without copying.
        this.actor = actor;
        this.permission = permission;
    }

    public static class PermissionLevelDecoder implements AbiDecoder.DecoderFactory {
        @Override
        public PermissionLevel create(AbiDecoder decoder) throws AbiException {
            try {
                Name actor = decoder.decode(Name.class);
                Name perm = decoder.decode(Name.class);
                return new PermissionLevel(actor, perm);
            } catch (Exception e) {
                throw new AbiException(AbiException.ErrorType.TYPE_NOT_CONFORMING_TO_ABI_DECODABLE,
                    "Failed to decode PermissionLevel: " + e.getMessage(), e);
            }
        }
    }
}
