/*
 * Hashes a string's bytes with SHA-1 and returns the digest as lowercase hex text.
 */
package io.m100.anfr.openbarres.ext

import java.security.MessageDigest

val String.toSHA1: String
    get() = hashString(this, "SHA-1")

private fun hashString(str: String, type: String): String {
    val bytes = MessageDigest
            .getInstance(type)
            .digest(str.toByteArray())
    var result = ""
    val length = bytes.size
    for (i in 0 until length) {
        // %02x gives two digits per byte, so 20 digest bytes give 40 characters.
        result += String.format("%02x", bytes[i])
    }
    return result
}
