/*
 * Gets an AES key from the Android keystore, creating it the first time an alias is used, and
 * decrypts Base64 AES-GCM payloads with it. The constructor does the keystore work once;
 * decryptString can then be called repeatedly with the same key.
 */
package com.lornebex.android.Utilities;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts text that was encrypted with an AES key kept in the AndroidKeyStore under an alias.
 * The text is Base64 of the 12-byte GCM IV followed by the ciphertext.
 */
public class KeyStoreWrapper {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final int IV_LENGTH = 12;
    private final SecretKey key;

    public KeyStoreWrapper(Context context, String alias) throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The AndroidKeyStore must be loaded, with no stream, before any lookup.
        keyStore.load(null);
        // A key is generated only for an unknown alias. It stays inside the keystore and is
        // limited to GCM without padding, which matches the cipher that decryptString asks for.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // Keys in this keystore are fetched without a password, hence the null.
        key = (SecretKey) keyStore.getKey(alias, null);
    }

    public String decryptString(String data) throws GeneralSecurityException {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 decoded bytes are the IV, and the tag is 128 bits. A payload shorter than
        // the IV plus the 16 tag bytes, or one with any altered byte, makes decryption throw
        // instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(bytes, IV_LENGTH)));
        byte[] plain = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
