/*
 * Produces lowercase hexadecimal digests of strings with MD5, SHA-1, SHA-256 or SHA-512,
 * optionally with a salt appended to the input, and builds random hex salts. Every public hashing
 * method ends in getHashWithSalt, either directly or through getHash with a null salt, so the
 * concatenation and hex formatting rules are shared by all of them. A value from getRandomSalt can
 * be passed back as the salt argument, and the class keeps no state between calls.
 */
package com.brarilia.common.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Class that provides common utility calls for hashing
 */
public class HashUtility {

    /**
     * Number of seed bytes drawn by getRandomSalt; 16 bytes become a 32-character hex string.
     */
    private static final int KEY_LENGTH = 16 /* 128 bits */;

    private static final String MD5 = "MD5";
    private static final String SHA1 = "SHA-1";
    private static final String SHA256 = "SHA-256";

    private static final String TAG = "HashUtility";


    public static String getSHA256HashWithSalt(String password, String salt) {
        return getHashWithSalt(password, salt, HashUtility.SHA256);
    }

    /**
     * Appends the salt to the end of the input, digests the result and returns it as hex with two
     * characters per byte, so SHA-256 (32 bytes) gives 64 characters. If the platform lacks the
     * algorithm, the error is logged and null is returned.
     */
    @SuppressWarnings("ConstantConditions")
    private static String getHashWithSalt(String password, String salt, String algorithm) {
        MessageDigest digest;
        String hash = null;
        try {
            // A null or empty salt leaves the input unchanged, so the unsalted overloads give the
            // same result as passing "".
            if (!(salt == null || salt.equals(""))) {
                password += salt;
            }
            digest = MessageDigest.getInstance(algorithm);
            digest.reset();
            digest.update(password.getBytes());
            byte[] rawHash = digest.digest();

            StringBuilder hexString = new StringBuilder(rawHash.length << 1 /* x2 */);
            for (int i = 0; i < rawHash.length; i++) {
                // High nibble first, then low nibble; forDigit with radix 16 yields lowercase
                // digits, so byte 0xA5 becomes "a5".
                hexString.append(Character.forDigit((rawHash[i] & 0xF0) >> 4, 16));
                hexString.append(Character.forDigit((rawHash[i] & 0x0F), 16));
            }
            hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "unknown algorithm " + algorithm, e);
        }

        return hash;
    }

    private static String getHash(String password, String algorithm) {
        return getHashWithSalt(password, null, algorithm);
    }

    public static String md5(String password) {
        return getHash(password, MD5);
    }

    public static String md5(String password, String salt) {
        return getHashWithSalt(password, salt, MD5);
    }

    public static String sha1(String password) {
        return getHash(password, SHA1);
    }

    public static String sha1(String password, String salt) {
        return getHashWithSalt(password, salt, SHA1);
    }

    public static String sha256(String password) {
        return getHash(password, SHA256);
    }

    public static String sha512(String password) {
        return getHash(password, "SHA-512");
    }

    public static String sha256(String password, String salt) {
        return getHashWithSalt(password, salt, SHA256);
    }

    public static String getRandomSalt() {
        // Hex-encodes fresh seed bytes from SecureRandom, giving a 32-character salt.
        return bytesToHex(SecureRandom.getSeed(KEY_LENGTH));
    }

    private static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }

        int len = data.length;
        String str = "";
        for (int i = 0; i < len; i++) {
            // Values below 16 get a leading zero so that each byte stays two characters, for
            // example 0x0F becomes "0f" rather than "f".
            if ((data[i] & 0xFF) < 16)
                str = str + "0" + Integer.toHexString(data[i] & 0xFF);
            else str = str + Integer.toHexString(data[i] & 0xFF);
        }
        return str;
    }
}
