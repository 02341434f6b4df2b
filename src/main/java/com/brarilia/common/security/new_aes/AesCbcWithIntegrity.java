/*
 * Encrypts and decrypts bytes with a pair of keys: an AES key for secrecy and a separate HMAC key
 * for integrity. generateKey or keys builds a SecretKeys; encrypt draws a fresh IV, enciphers,
 * then MACs the IV and cipher text into a CipherTextIvMac, and decrypt recomputes that MAC before
 * deciphering. CipherTextIvMac carries the three parts between calls and converts them to bytes or
 * a colon-separated Base64 string and back, with the IV first, the MAC second and the cipher text
 * last in both forms. One shared SecureRandom supplies both the keys and the IVs.
 */
package com.brarilia.common.security.new_aes;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS5 padding and a random IV, then HMAC-SHA256 over IV and cipher text
 * (encrypt-then-MAC). Decryption checks the MAC first and refuses a changed cipher text, IV or
 * MAC.
 */
public class AesCbcWithIntegrity {
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CIPHER = "AES";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * 32 bytes gives the 256-bit AES key that generateKey asks for (32 * 8).
     */
    private static final int AES_KEY_LENGTH_BYTES = 32;
    private static final int HMAC_KEY_LENGTH_BYTES = 32;
    private static final int IV_LENGTH_BYTES = 16;
    /**
     * Matches the 32-byte output of HmacSHA256 and is used only to split the byte form.
     */
    private static final int MAC_LENGTH_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Two new random keys: one for AES, one for the HMAC.
     */
    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(CIPHER);
        keyGenerator.init(AES_KEY_LENGTH_BYTES * 8, RANDOM);
        byte[] integrityKey = new byte[HMAC_KEY_LENGTH_BYTES];
        RANDOM.nextBytes(integrityKey);
        return new SecretKeys(keyGenerator.generateKey().getEncoded(), integrityKey);
    }

    /**
     * The keys from the bytes of {@link SecretKeys#toByteArray()}.
     */
    public static SecretKeys keys(byte[] keys) throws InvalidKeyException {
        // Exactly 64 bytes are needed: bytes 0 to 31 become the AES key and bytes 32 to 63 the
        // HMAC key, the order toByteArray writes.
        if (keys == null || keys.length != AES_KEY_LENGTH_BYTES + HMAC_KEY_LENGTH_BYTES) {
            throw new InvalidKeyException("Keys must be " + (AES_KEY_LENGTH_BYTES + HMAC_KEY_LENGTH_BYTES) + " bytes");
        }
        return new SecretKeys(Arrays.copyOfRange(keys, 0, AES_KEY_LENGTH_BYTES),
                Arrays.copyOfRange(keys, AES_KEY_LENGTH_BYTES, keys.length));
    }

    public static CipherTextIvMac encrypt(byte[] plaintext, SecretKeys secretKeys) throws GeneralSecurityException {
        // A fresh IV on each call makes the same plaintext encrypt to a different cipher text each
        // time under one key.
        byte[] iv = new byte[IV_LENGTH_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plaintext);
        // The MAC covers the IV as well as the cipher text, so decrypt also rejects a changed IV.
        return new CipherTextIvMac(cipherText, iv, generateMac(iv, cipherText, secretKeys.integrityKey));
    }

    public static byte[] decrypt(CipherTextIvMac civ, SecretKeys secretKeys) throws GeneralSecurityException {
        // The MAC is checked before any deciphering, so a changed input never reaches the padding
        // step; wrong keys also fail here, because their MAC differs.
        byte[] computedMac = generateMac(civ.iv, civ.cipherText, secretKeys.integrityKey);
        // MessageDigest.isEqual compares the two whole arrays rather than stopping at the first
        // byte that differs.
        if (!MessageDigest.isEqual(computedMac, civ.mac)) {
            throw new GeneralSecurityException("MAC does not match: the cipher text was changed or the keys differ");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(civ.iv));
        return cipher.doFinal(civ.cipherText);
    }

    public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        return new String(decrypt(civ, secretKeys), "UTF-8");
    }

    private static byte[] generateMac(byte[] iv, byte[] cipherText, SecretKeySpec integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(integrityKey);
        // The IV is fed before the cipher text; encrypt and decrypt both call this method, so
        // their byte order always matches.
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    /**
     * The AES key and the HMAC key.
     */
    public static class SecretKeys {
        private final SecretKeySpec confidentialityKey;
        private final SecretKeySpec integrityKey;

        SecretKeys(byte[] confidentialityKey, byte[] integrityKey) {
            this.confidentialityKey = new SecretKeySpec(confidentialityKey, CIPHER);
            this.integrityKey = new SecretKeySpec(integrityKey, HMAC_ALGORITHM);
        }

        /**
         * The AES key followed by the HMAC key.
         */
        public byte[] toByteArray() {
            // 32 AES bytes followed by 32 HMAC bytes, which makes the 64 bytes that keys()
            // expects.
            return concat(confidentialityKey.getEncoded(), integrityKey.getEncoded());
        }
    }

    /**
     * Cipher text with its IV and MAC. As bytes: IV, MAC, cipher text; as a string: the three in
     * Base64, "iv:mac:cipherText".
     */
    public static class CipherTextIvMac {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        public CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /**
         * @throws IllegalArgumentException when the bytes are too short to hold IV and MAC
         */
        public CipherTextIvMac(byte[] ivMacCipherText) {
            // At least 48 bytes are needed, 16 for the IV and 32 for the MAC; exactly 48 leaves an
            // empty cipher text.
            if (ivMacCipherText.length < IV_LENGTH_BYTES + MAC_LENGTH_BYTES) {
                throw new IllegalArgumentException("Cannot parse iv, mac and cipher text");
            }
            iv = Arrays.copyOfRange(ivMacCipherText, 0, IV_LENGTH_BYTES);
            mac = Arrays.copyOfRange(ivMacCipherText, IV_LENGTH_BYTES, IV_LENGTH_BYTES + MAC_LENGTH_BYTES);
            cipherText = Arrays.copyOfRange(ivMacCipherText, IV_LENGTH_BYTES + MAC_LENGTH_BYTES, ivMacCipherText.length);
        }

        /**
         * @throws IllegalArgumentException when the string is not "iv:mac:cipherText" in Base64
         */
        public CipherTextIvMac(String base64IvMacCipherText) {
            // The Base64 alphabet has no colon, so a well-formed string splits into exactly three
            // parts. split drops trailing empty strings, so "a:b:" yields two parts and is
            // refused.
            String[] parts = base64IvMacCipherText.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:cipherText");
            }
            // Base64.decode throws IllegalArgumentException on malformed input, which fits the
            // exception documented above.
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        public byte[] toByteArray() {
            return concat(concat(iv, mac), cipherText);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // copyOf allocates the combined length and keeps first; arraycopy then fills the tail. For
        // example, a 16-byte IV and a 32-byte MAC give 48 bytes, with the MAC starting at index
        // 16.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
