package com.quarimex.smartcard

import android.content.Context
import android.hardware.usb.UsbManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

@CapacitorPlugin(name = "SmartCard")
class SmartCardPlugin : Plugin() {

    /**
     * This stays null until `load` runs, and each method treats null as an uninitialised reader.
     */
    private var smartCardReader: SmartCardReader? = null

    /**
     * Gives the card reader the USB service and context it is built from.
     */
    override fun load() {
        val usbManager = this.context.getSystemService(Context.USB_SERVICE) as UsbManager
        smartCardReader = SmartCardReader(usbManager, this.context)
    }

    @PluginMethod
    fun isConnected(call: PluginCall) {
        val ret = JSObject()
        // A missing reader reports false instead of failing.
        ret.put("connected", smartCardReader?.isCardPresent() ?: false)
        call.resolve(ret)
    }

    /**
     * Reads the X.509 certificate from the smart card and returns its parsed fields.
     */
    @PluginMethod
    fun getCertificateInfo(call: PluginCall) {
        try {
            val reader = smartCardReader ?: throw Exception("Smart card reader not initialized")
            if (!reader.isCardPresent()) throw Exception("No smart card detected. Insert card and retry.")

            // `CertificateParser.parse` throws when the subject CN holds no run of 9 to 13 digits,
            // and the catch below turns that into a rejection.
            val derBytes = reader.readCertificate()
            val parsed = CertificateParser.parse(derBytes)

            val ret = JSObject()
            // The raw DER bytes are returned alongside the parsed fields, encoded as standard
            // Base64 with padding.
            ret.put("certificateDer", Base64.getEncoder().encodeToString(derBytes))
            ret.put("serialNumber", parsed.serialNumber)
            ret.put("notAfter", parsed.notAfter)
            ret.put("commonName", parsed.commonName)
            ret.put("taxpayerTin", parsed.taxpayerTin)
            call.resolve(ret)
        } catch (e: Exception) {
            call.reject(e.message ?: "getCertificateInfo failed", e)
        }
    }

    /**
     * Performs an HTTP request natively on a background thread and resolves
     * with the response status and body.
     */
    @PluginMethod
    fun httpRequest(call: PluginCall) {
        // Each request gets a new thread, so the blocking network I/O stays off the plugin call
        // thread, and the call is settled from that thread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = call.getString("url") ?: throw Exception("url is required")
                val method = (call.getString("method") ?: "GET").uppercase()
                val headers = call.getObject("headers") ?: JSObject()
                val body = call.getString("body")

                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.doInput = true
                conn.useCaches = false

                // Each header value is read as a string before it is set on the connection.
                val keys = headers.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    conn.setRequestProperty(k, headers.getString(k))
                }

                // `doOutput` has to be set before `outputStream` is opened, and a body is only
                // written when one is given.
                if (body != null) {
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                }

                val status = conn.responseCode
                // Non-2xx responses are resolved, not rejected, and their body is read from the
                // error stream. When that stream is null, the body is empty.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).readText() }.orEmpty()

                val ret = JSObject()
                ret.put("status", status)
                ret.put("body", text)
                call.resolve(ret)
            } catch (e: Exception) {
                call.reject(e.message ?: "httpRequest failed", e)
            } finally {
                // Runs after the call has been resolved or rejected, and releases the connection
                // on every path.
                conn?.disconnect()
            }
        }.start()
    }

    @PluginMethod
    fun sign(call: PluginCall) {
        try {
            val dataStr = call.getString("data") ?: throw Exception("data parameter is required")
            val reader = smartCardReader ?: throw Exception("Smart card reader not initialized")
            if (!reader.isCardPresent()) throw Exception("No smart card detected. Insert card and retry.")

            // Hash the data with SHA-256 and sign the digest on the card
            val digest = MessageDigest.getInstance("SHA-256")
            // The card receives the 32-byte SHA-256 digest of the UTF-8 bytes and never the data
            // itself.
            val dataBytes = dataStr.toByteArray(Charsets.UTF_8)
            val hash = digest.digest(dataBytes)

            val signature = reader.sign(hash)
            val sigBase64 = Base64.getEncoder().encodeToString(signature)

            val ret = JSObject()
            ret.put("signature", sigBase64)
            call.resolve(ret)
        } catch (e: Exception) {
            call.reject(e.message ?: "sign failed", e)
        }
    }

}
