package com.quarimex.lpfr.cert

/** Minimal DER reader for the certificate Subject and its string extensions. */
object Der {

    class Tlv(val tag: Int, val value: ByteArray, val end: Int)

    fun read(b: ByteArray, at: Int = 0): Tlv {
        var i = at
        val tag = b[i++].toInt() and 0xFF
        var len = b[i++].toInt() and 0xFF
        if (len and 0x80 != 0) {
            val octs = len and 0x7F
            len = 0
            repeat(octs) { len = len shl 8 or (b[i++].toInt() and 0xFF) }
        }
        val end = i + len
        return Tlv(tag, b.copyOfRange(i, end), end)
    }

    private fun children(b: ByteArray): List<Tlv> = buildList {
        var i = 0
        while (i < b.size) read(b, i).also { add(it); i = it.end }
    }

    /** Maps each Subject attribute's dotted OID to its string value ("" if it isn't a known string type). */
    fun subject(name: ByteArray): Map<String, String> = buildMap {
        for (rdn in children(read(name).value)) for (attr in children(rdn.value)) {
            val (oid, value) = children(attr.value)
            put(oid(oid.value), text(value) ?: "")
        }
    }

    /** Decodes [der] as a single DER string TLV, or returns null if it isn't exactly one. */
    fun stringOrNull(der: ByteArray): String? {
        if (der.size < 2) return null
        val t = runCatching { read(der) }.getOrNull() ?: return null
        return if (t.end == der.size) text(t) else null
    }

    private fun text(t: Tlv): String? = when (t.tag) {
        0x0C -> String(t.value, Charsets.UTF_8)           // UTF8String
        0x16, 0x13 -> String(t.value, Charsets.US_ASCII) // IA5String, PrintableString
        0x1E -> String(t.value, Charsets.UTF_16BE)        // BMPString
        0x14 -> String(t.value, Charsets.ISO_8859_1)      // TeletexString
        else -> null
    }

    private fun oid(b: ByteArray): String {
        val parts = mutableListOf((b[0].toInt() and 0xFF) / 40, (b[0].toInt() and 0xFF) % 40)
        var acc = 0L
        for (x in b.drop(1)) {
            acc = acc shl 7 or (x.toLong() and 0x7F)
            if (x.toInt() and 0x80 == 0) { parts += acc.toInt(); acc = 0L }
        }
        return parts.joinToString(".")
    }
}
