/*
 * Hashes text to lowercase hex, with sha1 and sha256 as shortcuts that fix the algorithm passed to
 * hash.
 */
package com.brarilia.connect

import java.security.MessageDigest

fun sha1(text: String, salt: String = "") : String {
    return hash(text, salt, "SHA-1")
}

fun sha256(text: String, salt: String = "") : String {
    return hash(text, salt, "SHA-256")
}

fun hash(text: String, salt: String = "", algorithm: String = "SHA-256"): String {
    // Any failure, such as an unknown algorithm name, returns an empty string instead of throwing.
    return try {
        val digest = MessageDigest.getInstance(algorithm)
        // The salt is prepended, so text "abc" with salt "x" hashes "xabc".
        digest.update((salt + text).toByteArray())
        bytesToHex(digest.digest())
    } catch (e: Exception) {
        ""
    }
}

private val HEX_ARRAY = "0123456789abcdef".toCharArray()
private fun bytesToHex(data: ByteArray?): String {
    if (data == null) return ""
    val hexChars = CharArray(data.size * 2)
    var i = 0
    var j = 0
    while (i < data.size) {
        // Masking turns a signed byte into 0..255, so byte -1 becomes 255 and writes "ff".
        val v: Int = data[i].toInt() and 0xFF
        hexChars[j++] = HEX_ARRAY[v ushr 4]
        hexChars[j++] = HEX_ARRAY[v and 0x0F]
        i++
    }
    return String(hexChars)
}
