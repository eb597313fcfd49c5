package com.quarimex.lpfr.invoice

import java.io.ByteArrayOutputStream

/**
 * Minimal GIF89a encoder for the fiscal QR codes: one-bit indexed (white/black), LZW-compressed
 * image data.
 */
object Gif {

    fun encode(width: Int, height: Int, black: (x: Int, y: Int) -> Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        // logical screen descriptor: global color table of 2 entries
        out.u16(width)
        out.u16(height)
        out.write(0b1000_0000)          // global color table present, 1 bit per pixel, not sorted
        out.write(0)                    // background index 0
        out.write(0)                    // pixel aspect ratio
        // global color table: 0 = white, 1 = black
        out.write(byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0, 0, 0))
        // image descriptor
        out.write(0x2C); out.u16(0); out.u16(0); out.u16(width); out.u16(height); out.write(0)
        // image data
        out.write(2) // LZW minimum code size
        // GIF needs a minimum code size of at least 2, even for two colours. Pixel i is (i %
        // width, i / width), and width and height must be positive.
        val data = lzw(2, width * height) { if (black(it % width, it / width)) 1 else 0 }
        var pos = 0
        while (pos < data.size) {
            // Each sub-block holds at most 255 bytes after its length byte; a zero length would
            // end the data, so none is written before the terminator.
            val block = minOf(255, data.size - pos)
            out.write(block)
            out.write(data, pos, block)
            pos += block
        }
        out.write(0) // block terminator
        out.write(0x3B) // trailer
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.u16(v: Int) { write(v and 0xFF); write((v shr 8) and 0xFF) }

    /** Variable-width LZW; once the table holds 4096 codes a clear code resets it, keeping codes within 12 bits. */
    private fun lzw(minCodeSize: Int, count: Int, pixel: (Int) -> Int): ByteArray {
        // With minCodeSize 2: clear is 4, end is 5, the first new code is 6, and codes start 3
        // bits wide.
        val clear = 1 shl minCodeSize
        val end = clear + 1
        var nextCode = clear + 2
        var codeSize = minCodeSize + 1
        val out = ByteArrayOutputStream()
        var bitBuffer = 0L
        var bits = 0
        fun emit(code: Int) {
            bitBuffer = bitBuffer or (code.toLong() shl bits)
            bits += codeSize
            while (bits >= 8) {
                out.write((bitBuffer and 0xFF).toInt())
                bitBuffer = bitBuffer ushr 8
                bits -= 8
            }
        }
        val table = HashMap<Long, Int>()
        emit(clear)
        var prefix = pixel(0)
        for (i in 1 until count) {
            val k = pixel(i)
            val key = (prefix.toLong() shl 8) or k.toLong()
            val cached = table[key]
            if (cached != null) {
                prefix = cached
            } else {
                emit(prefix)
                // Width grows one code later than the table size: with codeSize 3 it becomes 4
                // only once nextCode reaches 9.
                if (nextCode < 4096) {
                    table[key] = nextCode++
                    if (nextCode > (1 shl codeSize) && codeSize < 12) codeSize++
                } else {
                    // Clear is sent at the full 12-bit width, so it must go out before codeSize is
                    // reset.
                    emit(clear)
                    table.clear()
                    nextCode = clear + 2
                    codeSize = minCodeSize + 1
                }
                prefix = k
            }
        }
        emit(prefix)
        emit(end)
        if (bits > 0) out.write((bitBuffer and 0xFF).toInt())
        return out.toByteArray()
    }
}
