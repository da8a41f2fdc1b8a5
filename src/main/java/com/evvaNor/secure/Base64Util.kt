/*
 * Converts bytes to and from standard Base64 text with '=' padding, turning three bytes into four
 * characters when encoding and four characters into up to three bytes when decoding.
 */
package com.evvaNor.secure

private val BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray()

fun base64Encode(input: ByteArray): String {
    // Output length rounds up to whole 4-char groups: 4 bytes give ((4+2)/3)*4 = 8 chars.
    val sb = StringBuilder(((input.size + 2) / 3) * 4)
    var i = 0
    while (i < input.size) {
        val b0 = input[i].toInt() and 0xFF
        // -1 marks a byte past the end, which selects padding below.
        val b1 = if (i + 1 < input.size) input[i + 1].toInt() and 0xFF else -1
        val b2 = if (i + 2 < input.size) input[i + 2].toInt() and 0xFF else -1

        val i0 = b0 ushr 2
        val i1 = ((b0 and 0x3) shl 4) or (if (b1 >= 0) b1 ushr 4 else 0)
        val i2 = if (b1 >= 0) (((b1 and 0xF) shl 2) or (if (b2 >= 0) b2 ushr 6 else 0)) else 0
        val i3 = if (b2 >= 0) (b2 and 0x3F) else 0

        sb.append(BASE64_ALPHABET[i0])
        // For a trailing group of one byte, e.g. 0xFF, this emits '/', 'w', then two '='.
        if (b1 >= 0) sb.append(BASE64_ALPHABET[i1]) else sb.append(BASE64_ALPHABET[(b0 and 0x3) shl 4])
        if (b1 >= 0) {
            if (b2 >= 0) sb.append(BASE64_ALPHABET[i2]) else sb.append(BASE64_ALPHABET[(b1 and 0xF) shl 2])
        } else sb.append('=')
        if (b2 >= 0) sb.append(BASE64_ALPHABET[i3]) else sb.append('=')
        i += 3
    }
    return sb.toString()
}

fun base64Decode(input: String): ByteArray {
    // Characters outside the alphabet and '=' (such as line breaks) are dropped before grouping.
    val filtered = input.filter { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }
    val out = mutableListOf<Byte>()
    var i = 0
    while (i < filtered.length) {
        val n0 = filtered[i++]
        val n1 = if (i < filtered.length) filtered[i++] else '='
        val n2 = if (i < filtered.length) filtered[i++] else '='
        val n3 = if (i < filtered.length) filtered[i++] else '='

        fun value(c: Char): Int = when (c) {
            in 'A'..'Z' -> c - 'A'
            in 'a'..'z' -> c - 'a' + 26
            in '0'..'9' -> c - '0' + 52
            '+' -> 62
            '/' -> 63
            else -> 0
        }

        val v0 = value(n0)
        val v1 = value(n1)
        // Padding positions get -1 and produce no output byte below.
        val v2 = if (n2 != '=') value(n2) else -1
        val v3 = if (n3 != '=') value(n3) else -1

        val b0 = ((v0 shl 2) or (v1 ushr 4)) and 0xFF
        out.add(b0.toByte())
        // A group ending in '==' therefore yields one byte, and one '=' yields two.
        if (n2 != '=') {
            val b1 = (((v1 and 0xF) shl 4) or (v2 ushr 2)) and 0xFF
            out.add(b1.toByte())
        }
        if (n3 != '=') {
            val b2 = (((v2 and 0x3) shl 6) or v3) and 0xFF
            out.add(b2.toByte())
        }
    }
    return out.toByteArray()
}
