package com.jaltetix.m00.oscard.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 以 Android Keystore 中的 AES 金鑰加解密。One key serves every value. Each encryption draws a
 * fresh IV, which is kept under its ivName in the "keyStoreHelper" SharedPreferences, so an ivName
 * belongs to one stored value and always holds the IV of its latest encryption. deleteKey drops
 * the key and those IVs; the next use creates a new key, and values written before no longer
 * decrypt.
 */
public class KeyStoreHelper {
    private static final String TAG = "KeyStoreHelper";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "aesKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_LENGTH = 128;
    private static final String IV_PREFERENCE = "keyStoreHelper";

    private static KeyStoreHelper instance;
    private Context context;

    private KeyStoreHelper() {
    }

    /**
     * Keeps the application context of the latest caller, so the IVs are read from the running
     * app's preferences.
     */
    public static synchronized KeyStoreHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KeyStoreHelper();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Encrypts the text under ivName and returns the result as Base64 text. Throws
     * IllegalStateException when the key store cannot encrypt.
     */
    public String encryptAES(String plainText, String ivName) {
        byte[] encrypted = encryptAES(plainText.getBytes(StandardCharsets.UTF_8), ivName);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Decrypts Base64 text written by encryptAES(String, String) with the same ivName. "" gives
     * "", and so does a value that no longer decrypts (for example after deleteKey); the failure
     * is logged.
     */
    public String decryptAES(String encryptedText, String ivName) {
        if (encryptedText == null || encryptedText.isEmpty()) {
            return "";
        }
        try {
            byte[] decrypted = decryptAES(Base64.decode(encryptedText, Base64.NO_WRAP), ivName);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    /**
     * Encrypts the bytes and stores the new IV under ivName. Throws IllegalStateException when the
     * key store cannot encrypt.
     */
    public synchronized byte[] encryptAES(byte[] plainBytes, String ivName) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] encrypted = cipher.doFinal(plainBytes);
            // commit, not apply: the IV is on disk before the caller stores the encrypted value.
            getIvPreferences().edit()
                    .putString(ivName, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .commit();
            return encrypted;
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed for " + ivName, e);
        }
    }

    /**
     * Decrypts bytes written by encryptAES(byte[], String) with the same ivName. Throws
     * IllegalStateException when no IV is stored or the bytes do not decrypt with the current
     * key.
     */
    public synchronized byte[] decryptAES(byte[] encryptedBytes, String ivName) {
        String iv = getIvPreferences().getString(ivName, null);
        if (iv == null) {
            throw new IllegalStateException("No IV stored for " + ivName);
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH, Base64.decode(iv, Base64.NO_WRAP)));
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed for " + ivName, e);
        }
    }

    /**
     * 刪除金鑰及所有 IV。Failures are only logged.
     */
    public synchronized void deleteKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        getIvPreferences().edit().clear().commit();
    }

    private SharedPreferences getIvPreferences() {
        return context.getSharedPreferences(IV_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * The AES key under KEY_ALIAS, created on first use (256 bits, GCM, no padding).
     */
    private SecretKey getKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = keyGenerator.generateKey();
        }
        return key;
    }
}
