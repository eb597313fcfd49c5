package com.quarimex.lpfr.card

/** Big-endian status word of the last two bytes of a response. */
fun ByteArray.sw(): Int {
    if (size < 2) throw CardException("Response shorter than a status word: ${toHex()}")
    // Each byte is masked because Kotlin's Byte is signed. For example, 90 00 gives 0x9000, not a
    // negative value.
    return ((this[size - 2].toInt() and 0xFF) shl 8) or (this[size - 1].toInt() and 0xFF)
}

/** Response body, i.e. everything but the trailing SW. */
fun ByteArray.data(): ByteArray = copyOfRange(0, size - 2)

/** Uppercase hex, for logs and diagnostics. */
fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }
