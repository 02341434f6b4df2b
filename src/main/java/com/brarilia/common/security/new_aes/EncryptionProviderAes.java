package com.brarilia.common.security.new_aes;

import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.database.Settings;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * This class is responsible for data encrypting and decrypting using AES
 */
public class EncryptionProviderAes {
    /**
     * Tag for the log messages written by this class.
     */
    private static final String TAG = "EncryptionProvider";

    /**
     * Single shared instance, created lazily by getInstance. Keys are loaded on the first encrypt
     * or decrypt call, not at construction.
     */
    private static EncryptionProviderAes INSTANCE;

    /**
     * Null until initKeys runs. Each path that needs keys checks this field first.
     */
    volatile AesCbcWithIntegrity.SecretKeys keys = null;

    public static final String CHAR_SET = "UTF-8";

    /**
     * Object constructor
     */
    private EncryptionProviderAes() {
    }

    /**
     * Initialize keys required for encoding
     */
    private synchronized void initKeys() {
        // A stored key longer than 3 bytes is reused. Otherwise a new key is generated and written
        // over the stored value. Synchronized and done once, so concurrent first calls share one
        // key.
        if (keys != null) {
            return;
        }
        try {
            byte[] bytes = Settings.readKey();
            if (bytes != null && bytes.length > 3) {
                keys = AesCbcWithIntegrity.keys(bytes);
            } else {
                keys = AesCbcWithIntegrity.generateKey();
                Settings.writeKey(keys.toByteArray());
            }
        } catch (java.security.GeneralSecurityException e) {
            // This exception is unchecked, so it escapes the encrypt and decrypt methods instead
            // of becoming a null result.
            throw new IllegalStateException("No keys available", e);
        }
    }

    /**
     * Get instance of EncryptionProvider.
     *
     * @return EncryptionProvider instance
     */
    public static synchronized EncryptionProviderAes getInstance() {
        if (INSTANCE == null) {
            Log.d(TAG, "init");
            INSTANCE = new EncryptionProviderAes();
        }
        return INSTANCE;
    }

    /**
     * Encrypt specified string value and return cipher in byte array.
     *
     * @param value String containing data to encrypt
     * @return byte array containing encrypted value.
     */
    public byte[] encrypt(String value) {
        // Null is encrypted as the empty string, so null and "" both decrypt to the same empty
        // value.
        if (value == null) {
            value = "";
        }
        byte[] result =null;
        try {
            byte[] val = value.getBytes(CHAR_SET);
            result = encrypt(val);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        }
        // Null only when UTF-8 encoding fails; otherwise this is whatever encrypt(byte[]) returns.
        return result;
    }

    /**
     * Encrypt specified byte array and return result byte array.
     *
     * @param val byte array containing data to encrypt
     * @return byte array containing encrypted value.
     */
    public byte[] encrypt(byte[] val) {
        if (keys == null) {
            initKeys();
        }

        if (val == null) {
            // "".getBytes() is a zero-length array whatever the default charset.
            val = "".getBytes();
        }
        byte[] result = null;
        try {
            AesCbcWithIntegrity.CipherTextIvMac cipher = getCipherTextIvMac(val);
            result = cipher.toByteArray();
        } catch (java.security.GeneralSecurityException e) {
            // Encryption failures are logged and give a null result rather than throwing.
            Log.e(TAG, "Can not encrypt", e);
        }
        return result;
    }

    /**
     * Encrypt specified String and return result string.
     *
     * @param value String to encrypt.
     * @return encrypted string.
     */
    public String encryptToString(String value) {
        if (value == null) {
            value = "";
        }
        String result = null;
        try {
            byte[] val = value.getBytes(CHAR_SET);
            result = encryptToString(val);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Can not encrypt", e);
        }
        return result;
    }

    /**
     * Encrypt  specified byte array and return encrypted string.
     *
     * @param val byte array containing data to encrypt.
     * @return encrypted string.
     */
    public String encryptToString(byte[] val) {
        // Keys are loaded inside getCipherTextIvMac, so this path needs no check of its own.
        if (val == null) {
            val = "".getBytes();
        }
        String result = null;
        try {
            AesCbcWithIntegrity.CipherTextIvMac cipher = getCipherTextIvMac(val);
            result = cipher.toString();
        } catch (java.security.GeneralSecurityException e) {
            Log.e(TAG, "Can not encrypt", e);
        }

        return result;
    }

    /**
     * Encrypt passed data using initialized keys and return a result.
     * Initialize keys if needed.
     *
     * @param val byte array data to encrypt
     * @return CipherTextIvMac instance containing result
     * @throws GeneralSecurityException
     */
    private AesCbcWithIntegrity.CipherTextIvMac getCipherTextIvMac(byte[] val) throws GeneralSecurityException {
        if (keys == null) {
            initKeys();
        }

        if (val == null) {
            val = ("").getBytes();
        }

        return AesCbcWithIntegrity.encrypt(val, keys);
    }

    /**
     * Decrypt  specified data  and return decrypted string.
     *
     * @param val string data to decrypt
     * @return decrypted string
     */
    public String decrypt(String val) {
        String result = null;

        // Null or empty input returns null, the same as a failed decryption, so callers cannot
        // tell the two apart.
        if (TextUtils.isEmpty(val)) {
            return null;
        }

        if (keys == null) {
            initKeys();
        }

        AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(val);
        try {
            result = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
        } catch (UnsupportedEncodingException | java.security.GeneralSecurityException e) {
            // Decryption failures are logged and give null rather than throwing.
            Log.e(TAG, "Can not decrypt", e);
        }
        return result;
    }

    /**
     * Decrypt  specified data  and return decrypted string.
     *
     * @param val byte array data to decrypt
     * @return decrypted string
     */
    public String decrypt(byte[] val) {
        String result = null;

        // Arrays shorter than 7 bytes, and null, return null before any parsing or key loading.
        if (val == null || val.length < 7) {
            return null;
        }

        if (keys == null) {
            initKeys();
        }

        AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(val);
        try {
            result = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
        } catch (UnsupportedEncodingException | java.security.GeneralSecurityException e) {
            Log.e(TAG, "Can not decrypt", e);
        }
        return result;
    }
}
