/*
 * Holds a fixed set of preset blockchain network configs, each pairing a chain id with a short
 * identifier, a display name, optional website, unicove and buy links, and a list of API endpoint
 * strings. The private constructor rejects null for the three identity values and parses the link
 * strings into URL objects, leaving null for a missing or malformed one. values() lists the
 * presets in a fixed order, and findByChainId scans that list for matching chain id bytes.
 * Equality and hashing use the chain id and identifier, while sorting and toString use the
 * identifier alone.
 */
package app.chain2;

import app.chain.ChainId;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Config for a blockchain network. Stores basic data about the chain.
 */
public class ChainConfig
    implements Comparable
{
    /**
     * The mainnet for EOS.
     */
    public static final ChainConfig EOS = new ChainConfig(
        ChainId.fromHex("aca376f206b8fc25a6ed44dbdc66547c36c6c33e3a119ffbeaef943642f0e906"),
        "eos",
        "Vaulta",
        "https://eos.renvorix.com",
        "https://unicove.com",
        "https://eos.account.unicove.com/buy",
        Arrays.asList(
            "https://api.main.alohaeos.com",
            "https://api.eosn.io"
        )
    );

    /**
     * The mainnet for FIO.
     */
    public static final ChainConfig FIO = new ChainConfig(
        ChainId.fromHex("21dcae42c0182200e93f954a074011f9048a7624c6fe81d3c9541a614a88bd1c"),
        "fio",
        "FIO",
        "https://fio.renvorix.com",
        null,
        null,
        Arrays.asList(
            "http://api.fio.eosdetroit.io"
        )
    );

    /**
     * The testnet for FIO.
     */
    public static final ChainConfig FIO_TESTNET = new ChainConfig(
        ChainId.fromHex("b20901380af44ef59c5918439a1f9a41d83669020319a80574b804a5f95cbd7e"),
        "fioTestnet",
        "FIO (Testnet)",
        "https://fiotestnet.renvorix.com",
        null,
        null,
        Collections.emptyList()
    );

    /**
     * The jungle testnet.
     */
    public static final ChainConfig JUNGLE = new ChainConfig(
        ChainId.fromHex("e70aaab8997e1dfce58fbfac80cbbb8fecec7b99cf982a9444273cbc64c41473"),
        "jungle",
        "Jungle 2 (Testnet)",
        "https://jungle.renvorix.com",
        null,
        null,
        Arrays.asList(
            "https://api.jungle.alohaeos.com"
        )
    );

    /**
     * The jungle3 testnet.
     */
    public static final ChainConfig JUNGLE3 = new ChainConfig(
        ChainId.fromHex("2a02a0053e5a8cf73a56ba0fda11e4d92e0238a4a2aa74fccf46d5a910746840"),
        "jungle3",
        "Jungle 3 (Testnet)",
        "https://jungle3.renvorix.com",
        null,
        null,
        Arrays.asList(
            "https://jungle3.eossweden.org"
        )
    );

    /**
     * The jungle4 testnet.
     */
    public static final ChainConfig JUNGLE4 = new ChainConfig(
        ChainId.fromHex("73e4385a2708e6d7048834fbc1079f2fabb17b3c125b146af438971e90716c4d"),
        "jungle4",
        "Jungle 4 (Testnet)",
        "https://jungle4.renvorix.com",
        "https://unicove.com/en/jungle4",
        "https://dev.account-creation-portal.pages.dev/buy",
        Arrays.asList(
            "https://jungle4.eossweden.org"
        )
    );

    /**
     * The mainnet for Lynx.
     */
    public static final ChainConfig LYNX = new ChainConfig(
        ChainId.fromHex("b62febe5aadff3d5399090b9565cb420387d3c66f2ccd7c7ac1f532c4f50f573"),
        "lynx",
        "Lynx",
        "https://lynx.renvorix.com",
        null,
        null,
        Arrays.asList(
            "https://api.lynxsweden.org"
        )
    );

    /**
     * The testnet for Lynx.
     */
    public static final ChainConfig LYNX_TESTNET = new ChainConfig(
        ChainId.fromHex("f11d5128e07177823924a07df63bf59fbd07e52c44bc77d16acc1c6e9d22d37b"),
        "lynxTestnet",
        "Lynx (Testnet)",
        "https://lynxtestnet.renvorix.com",
        null,
        null,
        Arrays.asList(
            "https://tst.lynxsweden.org"
        )
    );

    /**
     * The mainnet for Telos.
     */
    public static final ChainConfig TELOS = new ChainConfig(
        ChainId.fromHex("4667b205c6838ef70ff7988f6e8257e8be0e1284a2f59699054a018f743b1d11"),
        "telos",
        "Telos",
        "https://telos.renvorix.com",
        "https://telos.unicove.com",
        null,
        Arrays.asList(
            "https://mainnet.telos.net"
        )
    );

    /**
     * The testnet for Telos.
     */
    public static final ChainConfig TELOS_TESTNET = new ChainConfig(
        ChainId.fromHex("1eaa0824707c8c16bd25145493bf062aecddfeb56c0e319f3e68b03f513d98e5"),
        "telosTestnet",
        "Telos (Testnet)",
        "https://telostestnet.renvorix.com",
        "https://telostestnet.unicove.com",
        null,
        Arrays.asList(
            "https://testnet.telos.net"
        )
    );

    private final ChainId chainId;
    private final String identifier;
    private final String displayName;
    /**
     * The three link fields hold null when the source string was null or could not be parsed as a
     * URL, so callers must check before using them.
     */
    private final URL websiteUrl;
    private final URL unicoveUrl;
    private final URL buyUrl;
    /**
     * Never null: a null argument becomes an empty list, and otherwise a read-only view over the
     * given list is kept, so the list cannot be changed through this object.
     */
    private final List<String> apiUrls;

    /**
     * The identity values fail fast with a NullPointerException carrying the given message, while
     * link strings are accepted leniently through parseUrl.
     */
    private ChainConfig(ChainId chainId, String identifier, String displayName, String websiteUrl, String unicoveUrl, String buyUrl, List<String> apiUrls)
    {
        Objects.requireNonNull(chainId, "ChainId must not be null");
        this.chainId = chainId;

        Objects.requireNonNull(identifier, "Identifier must not be null");
        this.identifier = identifier;

        Objects.requireNonNull(displayName, "Display name must not be null");
        this.displayName = displayName;

        this.websiteUrl = parseUrl(websiteUrl);
        this.unicoveUrl = parseUrl(unicoveUrl);
        this.buyUrl = parseUrl(buyUrl);
        this.apiUrls = apiUrls != null ? Collections.unmodifiableList(apiUrls) : Collections.emptyList();
    }

    /**
     * Try to find a chain config by it's chain id.
     *
     * @param chainId The chain id.
     * @return A matching chain config, or null if none was found.
     */
    public static ChainConfig findByChainId(ChainId chainId)
    {
        // Reading the bytes first means a null chainId throws NullPointerException here. Matching
        // uses Arrays.equals on the raw bytes rather than ChainId.equals, so two ids match
        // whenever their byte content is the same.
        byte[] chainIdBytes = chainId.getBytes();

        // Scans the presets in values() order and returns the first match. For an id that is not
        // among the ten presets, the loop ends and null is returned.
        for( ChainConfig chainConfig : ChainConfig.values() )
        {
            if( Arrays.equals(chainIdBytes, chainConfig.getChainId().getBytes()) )
            {
                return chainConfig;
            }
        }

        return null;
    }

    /**
     * Get all pre-configured chain configs
     *
     * @return A list of all pre-configured chain configs.
     */
    public static List<ChainConfig> values()
    {
        // A new fixed-size list is built on each call, so callers cannot add or remove entries.
        // The listed order fixes the order in which findByChainId tries the presets.
        return Arrays.asList(
            EOS,
            FIO,
            FIO_TESTNET,
            JUNGLE,
            JUNGLE3,
            JUNGLE4,
            LYNX,
            LYNX_TESTNET,
            TELOS,
            TELOS_TESTNET
        );
    }

    private static URL parseUrl(String url)
    {
        // Several presets pass null for their optional links, so null maps straight to null
        // without an attempt to parse it.
        if( url == null )
            return null;

        try
        {
            return new URL(url);
        }
        catch( MalformedURLException exception )
        {
            // A malformed string is swallowed and stored as null rather than aborting construction
            // of the static presets.
            return null;
        }
    }

    /**
     * Raw Comparable: the cast throws ClassCastException when other is not a ChainConfig, and
     * ordering is delegated to compareIdentifiers.
     */
    @Override
    public int compareTo(Object other)
    {
        return this.compareIdentifiers((ChainConfig)other);
    }

    /**
     * Compare chain configs by their identifier.
     *
     * @param other The chain config to compare against.
     * @return A negative integer, zero, or a positive integer as this identifier is less than, equal to, or greater than the given identifier.
     */
    public int compareIdentifiers(ChainConfig other)
    {
        // Uses lexicographic, case-sensitive String order, where a prefix sorts first. So "fio"
        // comes before "fioTestnet", and "jungle3" comes before "jungle4" because '3' is less than
        // '4'. A null other throws NullPointerException.
        return this.identifier.compareTo(other.identifier);
    }

    @Override
    public boolean equals(Object o)
    {
        if( this == o )
            return true;

        // Comparing getClass() rather than using instanceof means only objects of exactly the same
        // runtime class can be equal.
        if( o == null || getClass() != o.getClass() )
            return false;

        ChainConfig other = (ChainConfig)o;
        // Display name, links and API URLs are ignored. Two configs are equal when both their
        // chain ids, compared through ChainId's own equals, and their identifiers match.
        return (
            Objects.equals(this.chainId, other.chainId)
            && Objects.equals(this.identifier, other.identifier)
        );
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the two fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(this.chainId, this.identifier);
    }

    public ChainId getChainId()
    {
        return this.chainId;
    }

    @Override
    public String toString()
    {
        // Returns the short identifier such as "eos", not the display name, so string output and
        // sorting use the same key.
        return this.identifier;
    }

}
