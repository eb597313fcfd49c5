/*
 * Serves the POS-facing HTTP API on NanoHTTPD, routing each request by method and path to the
 * Fiscalizer or to the environmentParameters supplier. serve is the single entry point, and
 * exceptions thrown below it become JSON error bodies: LpfrException gives a 400 with its error
 * codes, and anything else gives a 500. Request bodies are read by body, which relies on the
 * Content-Length header.
 */
package com.quarimex.lpfr.http

import com.quarimex.lpfr.Fiscalizer
import com.quarimex.lpfr.LpfrException
import com.quarimex.lpfr.invoice.InvoiceJson
import com.quarimex.lpfr.invoice.JournalLanguage
import fi.iki.elonen.NanoHTTPD
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * The local HTTP service the POS talks to.
 */
class LpfrServer(
    private val fiscalizer: Fiscalizer,
    private val environmentParameters: () -> JSONObject,
    host: String = "",
    port: Int = DEFAULT_PORT,
) : NanoHTTPD(host, port) {

    override fun serve(session: IHTTPSession): Response {
        // Trailing slashes are dropped and case is folded, so /API/v3/Status/ matches the status
        // route.
        val path = session.uri.trimEnd('/').lowercase()
        return try {
            when {
                session.method == Method.GET && path == "/api/v3/attention" ->
                    text(Response.Status.OK, "")

                session.method == Method.GET && path == "/api/v3/status" ->
                    json(Response.Status.OK, fiscalizer.status().toString())

                session.method == Method.GET && path == "/api/v3/environment-parameters" ->
                    json(Response.Status.OK, environmentParameters().toString())

                // JSONObject.quote turns the PIN result into a JSON string literal.
                session.method == Method.POST && path == "/api/v3/pin" ->
                    json(Response.Status.OK, JSONObject.quote(fiscalizer.verifyPin(body(session))))

                session.method == Method.POST && path == "/api/v3/invoices" ->
                    createInvoice(session)

                // Last signed invoice for the id at the end of the path.
                session.method == Method.GET && path.startsWith("/api/v3/invoices/") ->
                    json(Response.Status.OK, fiscalizer.lastSigned(session.uri.substringAfterLast('/'))?.toString() ?: "null")

                else ->
                    json(Response.Status.NOT_FOUND, InvoiceJson.errorJson(listOf(), "Not found").toString())
            }
        } catch (e: LpfrException) {
            json(Response.Status.BAD_REQUEST, InvoiceJson.errorJson(e.errors).toString())
        } catch (e: Exception) {
            json(Response.Status.INTERNAL_ERROR, InvoiceJson.errorJson(listOf(), e.message ?: "Internal error").toString())
        }
    }

    private fun createInvoice(session: IHTTPSession): Response {
        // NanoHTTPD keys headers by lowercase name, hence the lowercase lookups.
        val requestId = session.headers["requestid"]
        val body = try {
            JSONObject(body(session))
        } catch (e: JSONException) {
            // Unparseable JSON is reported as error code 2806, which serve turns into a 400.
            throw LpfrException("2806")
        }
        val acceptLanguage = session.headers["accept-language"]
        // A non-blank Accept-Language that pick can't resolve ends the request with a 406 before
        // anything is fiscalized, while a missing or blank one is passed on as it is.
        if (!acceptLanguage.isNullOrBlank() && JournalLanguage.pick(acceptLanguage, JournalLanguage.EN) == null) {
            return text(Response.Status.NOT_ACCEPTABLE, "")
        }
        // The RequestId header is echoed only when the request carried one.
        return json(
            Response.Status.OK,
            fiscalizer.fiscalize(body, acceptLanguage, requestId).toString(),
        ).also { response -> requestId?.let { response.addHeader("RequestId", it) } }
    }

    private fun body(session: IHTTPSession): String {
        // A missing, non-numeric or negative Content-Length reads as 0, which gives an empty body.
        val length = (session.headers["content-length"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val out = ByteArrayOutputStream(minOf(length, READ_CHUNK))
        val chunk = ByteArray(READ_CHUNK)
        var read = 0
        // Reads in chunks of at most READ_CHUNK and never past the declared length, so 20000 bytes
        // arrive as 8192, 8192 and 3616, and reading stops early if the stream ends.
        while (read < length) {
            val n = session.inputStream.read(chunk, 0, minOf(chunk.size, length - read))
            if (n < 0) break
            out.write(chunk, 0, n)
            read += n
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun json(status: Response.Status, body: String) =
        newFixedLengthResponse(status, "application/json; charset=utf-8", body)

    private fun text(status: Response.Status, body: String) =
        newFixedLengthResponse(status, "text/plain; charset=utf-8", body)

    companion object {
        const val DEFAULT_PORT = 8888
        private const val READ_CHUNK = 8192
    }
}
