package com.quarimex.lpfr.audit

import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Durable store of audit packages. Each package is written atomically (temp file + rename)
 * as [invoiceNumber].json.
 */
internal class AuditStore(private val dir: File) {
    init { dir.mkdirs() }

    fun save(invoiceNumber: String, pkg: JSONObject) =
        writeAtomically(File(dir, "$invoiceNumber.json"), pkg.toString())

    /** Pending packages ordered by the numeric suffix after the last '-'; names without one sort last. */
    fun pending(): List<File> = (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
        .sortedBy { it.name.removeSuffix(".json").substringAfterLast('-').toLongOrNull() ?: Long.MAX_VALUE }

    fun delete(file: File) = file.delete()

    companion object {
        /** temp file + fsync + rename. */
        fun writeAtomically(target: File, text: String) {
            // Temp file sits in the target's directory so the rename stays within one filesystem.
            val tmp = File(target.parentFile, ".${target.name}.tmp")
            FileOutputStream(tmp).use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
                // Flushes bytes to disk before the rename, so the target is never swapped for
                // unflushed content.
                out.fd.sync()
            }
            // renameTo reports failure by returning false; the temp file is left in place then.
            if (!tmp.renameTo(target)) throw IOException("Cannot rename $tmp to $target")
        }
    }
}
