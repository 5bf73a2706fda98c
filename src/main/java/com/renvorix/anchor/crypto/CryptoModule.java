/*
 * Exposes key-handling operations to React Native JavaScript: decrypting an Anchor certificate or
 * an encrypted private key with a list of words, creating a new encrypted certificate together
 * with its words, and generating, validating and deriving keys from BIP39 mnemonics. Every bridge
 * method hands its work to the native modules queue thread and settles the given Promise from
 * there, so the JavaScript call returns at once. Results come back as maps of strings. Failures
 * reject with an error code: the methods that catch EncryptedKeyException use its error type name,
 * and every other failure gets a fixed code per method.
 */
package com.renvorix.anchor.crypto;

import androidx.annotation.NonNull;

import app.chain.ChainId;
import app.chain.PermissionLevel;
import app.chain.PrivateKey;

import app.chain2.AnchorCert;
import app.chain2.ChainConfig;
import app.chain2.EncryptedKeyException;
import app.chain2.EncryptedPrivateKey;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import encoding.WordList;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import wallet.mnemonic.Bip39Keys;

@SuppressWarnings("unused")
public class CryptoModule extends ReactContextBaseJavaModule {

    /**
     * Returned by getName, so this is the name JavaScript uses to look the module up; changing it
     * breaks every JavaScript caller.
     */
    private static final String TAG = "CryptoModule";

    static {
        // Register BouncyCastle as an additional security provider
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The module has no state of its own; every method reads only its arguments and the Promise it
     * settles.
     */
    public CryptoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void decryptKeyCert(String certString, ReadableArray words, Promise promise) {
        // The work runs on the native modules queue rather than the calling thread, and the
        // Promise is resolved or rejected from inside the lambda, never after it is scheduled.
        getReactApplicationContext().runOnNativeModulesQueueThread(() -> {
            try {
                // Copies the bridge array into a plain String[] in the same order, because the
                // certificate API takes an array of words and their position matters.
                String[] encryptionWords = new String[words.size()];

                for (int i = 0; i < words.size(); ++i) {
                    encryptionWords[i] = words.getString(i);
                }

                final var cert = new AnchorCert(certString);
                // Only the private key needs the words; the account and chain id are read from the
                // certificate itself, not from the caller.
                var privateKey = cert.toPrivateKey(encryptionWords);
                var account = cert.getAccount();
                var chainId = cert.getChainId();

                WritableMap result = Arguments.createMap();
                result.putString("privateKey", privateKey.toString());
                result.putString("account", account.toString());
                result.putString("chainId", chainId.toString());

                promise.resolve(result);
            } catch (EncryptedKeyException e) {
                // The code is the name of the enum constant returned by getErrorType, so
                // JavaScript can tell the error kinds apart without parsing messages.
                promise.reject(e.getErrorType().name(), e);
            } catch (Exception e) {
                // Any other exception, from parsing the certificate or from the bridge, maps to
                // the single code DECRYPTION_FAILED.
                promise.reject("DECRYPTION_FAILED", e);
            }
        });
    }

    @ReactMethod
    public void decryptSecKey(String encryptedKey, String chainId, String account, String permission, ReadableArray words, Promise promise) {
        getReactApplicationContext().runOnNativeModulesQueueThread(() -> {
            try {
                String[] encryptionWords = new String[words.size()];

                for (int i = 0; i < words.size(); ++i) {
                    encryptionWords[i] = words.getString(i);
                }

                // Unlike decryptKeyCert, the words go through WordList.decode before decrypt. The
                // chain id and actor come from the arguments rather than from the key; they pass
                // through ChainId and PermissionLevel only so their text form is echoed back.
                final var privateKey = EncryptedPrivateKey.parse(encryptedKey).decrypt(WordList.decode(encryptionWords));
                var _chainId = ChainId.fromHex(chainId);
                var _actor = new PermissionLevel(account, permission);

                WritableMap result = Arguments.createMap();
                result.putString("privateKey", privateKey.toString());
                result.putString("account", _actor.toString());
                result.putString("chainId", _chainId.toString());

                promise.resolve(result);
            } catch (EncryptedKeyException e) {
                promise.reject(e.getErrorType().name(), e);
            } catch (Exception e) {
                promise.reject("DECRYPTION_FAILED", e);
            }
        });
    }

    @ReactMethod
    public void deriveMnemonicKey(String mnemonic, int index, Promise promise) {
        getReactApplicationContext().runOnNativeModulesQueueThread(() -> {
            try {
                // The index picks which key is derived from the same mnemonic, so the same
                // mnemonic and index always give the same key pair.
                final var keys = Bip39Keys.fromMnemonic(mnemonic, index);
                WritableMap result = Arguments.createMap();
                result.putString("privateKey", keys.getPrivateKey().toString());
                result.putString("publicKey", keys.getPublicKey().toString());
                promise.resolve(result);
            } catch (Bip39Keys.MnemonicException e) {
                // Both catch branches use the same code; this one also passes the exception
                // message as the rejection message.
                promise.reject("MNEMONIC_DERIVATION_FAILED", e.getMessage(), e);
            } catch (Exception e) {
                promise.reject("MNEMONIC_DERIVATION_FAILED", e);
            }
        });
    }

    @ReactMethod
    public void generateKeyCert(String privateKey, String account, String permission, String chainId, Promise promise) {
        getReactApplicationContext().runOnNativeModulesQueueThread(() -> {
            try {
                var _chainId = ChainId.fromHex(chainId);
                // The chain config is looked up from the parsed id, so generating a certificate
                // depends on ChainConfig knowing that chain.
                var _config = ChainConfig.findByChainId(_chainId);
                var _actor = new PermissionLevel(account, permission);
                var _privateKey = PrivateKey.fromString(privateKey);

                // The result holds both the certificate and the words that encrypt its key;
                // decryptKeyCert later needs exactly these words, in this order, to recover the
                // key.
                var certWords = AnchorCert.create(_config, _actor, _privateKey, null, EncryptedPrivateKey.SecurityLevel.DEFAULT);

                WritableMap result = Arguments.createMap();
                result.putString("cert", certWords.anchorCert.toString());

                // The words are pushed in iteration order so JavaScript receives them in the order
                // decryption expects.
                WritableArray wordsArray = Arguments.createArray();
                for (String word : certWords.words) {
                    wordsArray.pushString(word);
                }

                result.putArray("encryptionWords", wordsArray);
                promise.resolve(result);
            } catch (EncryptedKeyException e) {
                promise.reject(e.getErrorType().name(), e);
            } catch (Exception e) {
                promise.reject("GENERATE_FAILED", e);
            }
        });
    }

    @ReactMethod
    public void generateMnemonic(Promise promise) {
        getReactApplicationContext().runOnNativeModulesQueueThread(() -> {
            try {
                // The mnemonic is resolved as the library returns it, with no extra formatting.
                promise.resolve(Bip39Keys.generateMnemonic());
            } catch (Exception e) {
                promise.reject("MNEMONIC_GENERATION_FAILED", e);
            }
        });
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void validateMnemonic(String mnemonic, Promise promise) {
        getReactApplicationContext().runOnNativeModulesQueueThread(() -> {
            try {
                // An invalid mnemonic resolves false; only an exception thrown by the check itself
                // rejects.
                promise.resolve(Bip39Keys.isValidMnemonic(mnemonic));
            } catch (Exception e) {
                promise.reject("MNEMONIC_VALIDATION_FAILED", e);
            }
        });
    }
}
