package la.tplus.mobile;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Gives BiometricActivity the cipher that a fingerprint match is bound to. Its AES key is kept in
 * the AndroidKeyStore and can only be used after the user has authenticated.
 */
public class FingerprintAuthenticator {

    private static final String keyName = "tplus_fingerprint_key";
    private static FingerprintAuthenticator instance;
    private Cipher cipher;

    public static synchronized FingerprintAuthenticator getInstance() {
        if (instance == null) instance = new FingerprintAuthenticator();
        return instance;
    }

    /**
     * Makes a fresh cipher for encryption with the stored key, creating the key when missing.
     * False when the key cannot be used, for example after a new fingerprint was enrolled.
     */
    public boolean cipherInit() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(keyName)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
                keyGenerator.generateKey();
            }
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(keyName, null));
            return true;
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Cipher getCipher() {
        return cipher;
    }
}
