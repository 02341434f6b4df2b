/*
 * Hashes a string with SHA-512, SHA-256 or SHA-1 through MessageDigest and returns the digest as
 * lowercase hex, two characters per byte. The input is encoded with Kotlin's default UTF-8 before
 * hashing.
 */
package com.brarilia.oauth2.utils

import java.security.MessageDigest

internal object HashUtility {

    private val TAG = "HashUtility"

    fun sha512(input: String) = hashString("SHA-512", input)

    fun sha256(input: String) = hashString("SHA-256", input)

    fun sha1(input: String) = hashString("SHA-1", input)


    private fun hashString(type: String, input: String) =
        MessageDigest
            .getInstance(type)
            .digest(
                input.toByteArray()
            )
            .run {
                // Each byte becomes its high nibble then its low nibble. The 0x0f mask strips sign
                // extension. For example, byte -1 gives 15 and 15, which is "ff". The builder is
                // sized to the exact output, 40 characters for SHA-1's 20 bytes.
                foldIndexed(StringBuilder(size * 2)) { _, stringBuilder, byte ->
                    byte.toInt()
                        .let {
                            stringBuilder
                                .append("0123456789abcdef"[(it shr 4) and 0x0f])
                                .append("0123456789abcdef"[it and 0x0f])
                        }
                }
            }
            .toString()
}
