/*
 * Loads tax rate groups, a verification URL and a time server from a JSON file when constructed,
 * falling back to defaults if the file or a key is missing. Each update call merges the new values
 * with the current ones and rewrites the whole file through AuditStore.writeAtomically. The fields
 * are set only after that write returns.
 */
package com.quarimex.lpfr

import com.quarimex.lpfr.audit.AuditStore
import com.quarimex.lpfr.invoice.InvoiceJson
import com.quarimex.lpfr.tax.TaxRateGroup
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal class DeviceConfig(private val file: File) {
    var taxRateGroups: List<TaxRateGroup> = emptyList(); private set
    var verificationUrl: String? = null; private set
    var timeServer: String = "0.pool.ntp.org"; private set

    init {
        if (file.exists()) {
            val o = JSONObject(file.readText())
            val arr = o.optJSONArray("taxRateGroups") ?: JSONArray()
            taxRateGroups = (0 until arr.length()).map { InvoiceJson.parseTaxRateGroup(arr.getJSONObject(it)) }
            // A missing key or an empty string both become null, so only a non-empty value is
            // kept.
            verificationUrl = o.optString("verificationUrl").ifEmpty { null }
            timeServer = o.optString("timeServer").ifEmpty { "0.pool.ntp.org" }
        }
    }

    /**
     * Serializes concurrent updates so file contents and fields change together; omitted (null)
     * arguments keep the values current once the lock is held.
     */
    @Synchronized
    fun update(
        taxRateGroups: List<TaxRateGroup>? = null,
        verificationUrl: String? = null,
        timeServer: String? = null
    ) {
        val taxRateGroups = taxRateGroups ?: this.taxRateGroups
        val verificationUrl = verificationUrl ?: this.verificationUrl
        val timeServer = timeServer ?: this.timeServer
        // In org.json, putting a null value drops the key. A null verificationUrl is therefore not
        // written, and reloading the file turns it back into null.
        val o = JSONObject().put("taxRateGroups", JSONArray(taxRateGroups.map(InvoiceJson::taxRateGroupJson)))
            .put("verificationUrl", verificationUrl).put("timeServer", timeServer)
        file.parentFile?.mkdirs()
        AuditStore.writeAtomically(file, o.toString())
        // These assignments run only if the write did not throw, so a failed write leaves the
        // fields matching the last file that was written.
        this.taxRateGroups = taxRateGroups; this.verificationUrl = verificationUrl; this.timeServer = timeServer
    }
}
