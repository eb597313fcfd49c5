/*
 * Integration tests of the LPFR HTTP server over real HTTP. start builds a Fiscalizer from the
 * sandbox config and environment assets, a ZcsCardChannel secure element in SAM1, and file-backed
 * DeviceConfig, AuditStore and SdcClock, then serves it on a free local port. The tests check
 * status codes, PIN handling, invoice signing and counters, request validation, replay by
 * RequestId and the encrypted audit package. Every server is stopped and the temp directory
 * removed after each test.
 */
package com.quarimex.lpfr.http

import com.fentavel.base.SimulatedCard
import com.fentavel.sdk.card.CardSlotNoEnum
import com.quarimex.lpfr.DeviceConfig
import com.quarimex.lpfr.Fiscalizer
import com.quarimex.lpfr.Identity
import com.quarimex.lpfr.audit.AuditStore
import com.quarimex.lpfr.card.SecureElement
import com.quarimex.lpfr.card.ZcsCardChannel
import com.quarimex.lpfr.time.SdcClock
import com.quarimex.lpfr.time.Sntp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LpfrServerTest {
    /**
     * One temp directory per test instance holds the config, clock, environment, audit and
     * last-invoice files; stop() deletes it.
     */
    private val dir: File = Files.createTempDirectory("lpfr").toFile()
    private val servers = mutableListOf<LpfrServer>()

    /** The parts joined as LpfrService joins them; [config] and [synced] leave out the config or the time. */
    private fun start(config: Boolean = true, synced: Boolean = true): LpfrServer {
        if (config) File("src/main/assets/lpfr-sandbox/config.json").copyTo(File(dir, "config.json"), overwrite = true)
        else File(dir, "config.json").delete()
        // A test may call start twice in one directory, so any clock file left by the first call
        // is removed here.
        if (!synced) File(dir, "clock.json").delete()
        File("src/main/assets/lpfr-sandbox/environment.json").copyTo(File(dir, "environment.json"), overwrite = true)
        ZcsCardChannel.initSdk()
        // The query lambda answers every SNTP request with the local wall clock and the elapsed
        // reading, so syncing against localhost needs no network.
        val clock = SdcClock(File(dir, "clock.json"), { System.nanoTime() / 1_000_000 },
            query = { _, elapsed -> Sntp.Sample(System.currentTimeMillis(), elapsed()) })
        if (synced) clock.sync("localhost")
        val fiscalizer = Fiscalizer(SecureElement(ZcsCardChannel(CardSlotNoEnum.SDK_ICC_SAM1)),
            DeviceConfig(File(dir, "config.json")), AuditStore(File(dir, "audit")), File(dir, "last-invoice.json"),
            Identity(mrc = "00-0000-TEST", softwareVersion = "1.0.0"), clock)
        val environment = File(dir, "environment.json")
        // Port 0 lets the system pick a free port, which is read back as listeningPort. The lambda
        // reads environment.json each time it is called.
        return LpfrServer(fiscalizer, { JSONObject(environment.readText()) }, "127.0.0.1", 0)
            .also { it.start(5000, false); servers += it }
    }

    @After
    fun stop() {
        servers.forEach { it.stop() }
        dir.deleteRecursively()
    }

    private fun LpfrServer.http(method: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$listeningPort$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        headers.forEach(c::setRequestProperty)
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws from getInputStream on error codes, so error bodies come from
        // errorStream. That stream may be null, which becomes an empty body.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.readBytes()?.toString(Charsets.UTF_8) ?: "")
    }

    /**
     * Reads the gsc array of the status answer as a list of strings; this path has a trailing
     * slash, while other calls use the plain path.
     */
    private fun LpfrServer.gsc() = JSONObject(http("GET", "/api/v3/status/").second).getJSONArray("gsc").let { a -> List(a.length()) { a.getString(it) } }

    /**
     * 120 + 2 × 30 = 180, which matches the single cash payment. Each item carries one tax label.
     */
    private val sale = """{"invoiceType":"Normal","transactionType":"Sale","cashier":"Ana",
        "payment":[{"amount":180,"paymentType":"Cash"}],
        "items":[{"name":"Hleb","quantity":1,"unitPrice":120,"totalAmount":120,"labels":["Ђ"]},
                 {"name":"Mleko","quantity":2,"unitPrice":30,"totalAmount":60,"labels":["Е"]}]}"""

    @Test
    fun attentionAndEnvironmentParametersAnswer() {
        val s = start()
        assertEquals(200 to "", s.http("GET", "/api/v3/attention"))
        val (code, body) = s.http("GET", "/api/v3/environment-parameters")
        assertEquals(200, code)
        assertEquals("Sandbox", JSONObject(body).getString("environmentName"))
        assertEquals(404, s.http("GET", "/api/v3/nothing").first)
    }

    @Test
    fun statusAsksForThePinUntilItIsVerified() {
        val s = start()
        // Until a PIN is accepted, gsc holds 1500.
        assertEquals(listOf("1500"), s.gsc())
        val status = JSONObject(s.http("GET", "/api/v3/status").second)
        assertEquals("AB12CD34", status.getString("uid"))
        assertEquals("3.2.2", status.getString("secureElementVersion"))
        assertEquals("https://api.sandbox.invalid/", status.getString("taxCoreApi"))
        assertEquals(1, status.getJSONObject("currentTaxRates").getInt("groupId"))
        // A PIN with a letter gets 2806, and a wrong PIN gets 2100 and leaves 1500 in place. A PIN
        // sent as a JSON string gets 0100, which replaces 1500.
        assertEquals(200 to "\"2806\"", s.http("POST", "/api/v3/pin", "12a4"))
        assertEquals("\"2100\"", s.http("POST", "/api/v3/pin", "9999").second)
        assertEquals(listOf("1500"), s.gsc())
        assertEquals("\"0100\"", s.http("POST", "/api/v3/pin", "\"1234\"").second)
        assertEquals(listOf("0100"), s.gsc())
    }

    @Test
    fun statusReportsAMissingConfigAndAnUnknownTime() {
        // Without config.json, gsc adds 2400 to 1500. Without a synced clock, mssc holds 8001 and
        // gsc still includes 2400.
        assertEquals(listOf("1500", "2400"), start(config = false).gsc())
        val noTime = JSONObject(start(synced = false).http("GET", "/api/v3/status").second)
        assertEquals("[\"8001\"]", noTime.getJSONArray("mssc").toString())
        assertTrue(noTime.getJSONArray("gsc").toString().contains("2400"))
    }

    @Test
    fun aNormalSaleIsSignedCountedAndRendered() {
        val s = start()
        s.http("POST", "/api/v3/pin", "1234")
        val (code, body) = s.http("POST", "/api/v3/invoices", sale, mapOf("Accept-Language" to "en-US"))
        assertEquals(body, 200, code)
        val r = JSONObject(body)
        val total = r.getLong("totalCounter")
        val typeCount = r.getLong("transactionTypeCounter")
        // The invoice number here is AB12CD34 twice followed by the total counter. The counter
        // text is the type counter, a slash, the total counter and ПП.
        assertEquals("AB12CD34-AB12CD34-$total", r.getString("invoiceNumber"))
        assertEquals("$typeCount/${total}ПП", r.getString("invoiceCounter"))
        assertEquals(0, java.math.BigDecimal(180).compareTo(java.math.BigDecimal(r.getString("totalAmount"))))
        val taxes = r.getJSONArray("taxItems")
        // Tax is listed per label with up to four decimals: 20 on the 120 item and 5.4545 on the
        // 60 of milk.
        assertEquals(listOf("Ђ" to "20", "Е" to "5.4545"),
            List(taxes.length()) { taxes.getJSONObject(it).let { t -> t.getString("label") to t.getString("amount") } })
        val journal = r.getString("journal").split("\r\n")
        assertEquals("============ FISCAL INVOICE ============", journal.first())
        assertTrue(journal.any { it.startsWith("SDC Invoice No:") && it.endsWith("AB12CD34-AB12CD34-$total") })
        // the verification URL carries the signed payload
        val token = URLDecoder.decode(r.getString("verificationUrl").removePrefix("https://verify.sandbox.invalid/v/?vl="), "UTF-8")
        // The decoded token is little-endian: byte 0 is 3, the total counter sits at offset 17 and
        // the type counter at 21. The amount sits at 25 in units of 1/10000, so 180 becomes
        // 1,800,000.
        val payload = ByteBuffer.wrap(Base64.getDecoder().decode(token)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(3, payload.get(0).toInt())
        assertEquals(total.toInt(), payload.getInt(17))
        assertEquals(typeCount.toInt(), payload.getInt(21))
        assertEquals(1_800_000L, payload.getLong(25))
        val gif = Base64.getDecoder().decode(r.getString("verificationQRCode"))
        assertEquals("GIF89a", String(gif, 0, 6, Charsets.US_ASCII))
        // the next sale counts on
        val next = JSONObject(s.http("POST", "/api/v3/invoices", sale, mapOf("Accept-Language" to "sr-Cyrl-RS, en-US")).second)
        assertEquals(total + 1, next.getLong("totalCounter"))
        assertEquals(typeCount + 1, next.getLong("transactionTypeCounter"))
        assertTrue(next.getString("journal").startsWith("============ ФИСКАЛНИ РАЧУН ============"))
    }

    @Test
    fun invalidRequestsAndUnsupportedLanguagesAreRefusedBeforeTheCard() {
        val s = start()
        // Before a PIN is verified, a valid sale is refused with 1500 in modelState.
        assertEquals("1500", JSONObject(s.http("POST", "/api/v3/invoices", sale).second)
            .getJSONArray("modelState").getJSONObject(0).getJSONArray("errors").getString(0))
        s.http("POST", "/api/v3/pin", "1234")
        // An empty payment list and an unknown label Q fail separately, each under its own
        // property path.
        val (code, body) = s.http("POST", "/api/v3/invoices", """{"invoiceType":"Normal","transactionType":"Sale","payment":[],
            "items":[{"name":"X","quantity":1,"unitPrice":1,"totalAmount":1,"labels":["Q"]}]}""")
        assertEquals(400, code)
        val errors = JSONObject(body).getJSONArray("modelState")
        assertEquals(mapOf("payment" to "[\"2807\"]", "items[0].labels[0]" to "[\"2310\"]"),
            List(errors.length()) { errors.getJSONObject(it) }.associate { it.getString("property") to it.getJSONArray("errors").toString() })
        // An unsupported language gives 406, and a body that is not JSON gives 400 with 2806.
        assertEquals(406, s.http("POST", "/api/v3/invoices", sale, mapOf("Accept-Language" to "de-DE")).first)
        assertEquals(400 to "2806", s.http("POST", "/api/v3/invoices", "not json").let { (c, b) ->
            c to JSONObject(b).getJSONArray("modelState").getJSONObject(0).getJSONArray("errors").getString(0) })
    }

    @Test
    fun aRepeatedRequestIdGetsTheSameResponseAndCanBeFetched() {
        val s = start()
        s.http("POST", "/api/v3/pin", "1234")
        // A second POST with the same RequestId returns the identical body. GET /invoices/{id}
        // returns it as well, and an unknown id returns the JSON literal null.
        val first = s.http("POST", "/api/v3/invoices", sale, mapOf("RequestId" to "req-1")).second
        val again = s.http("POST", "/api/v3/invoices", sale, mapOf("RequestId" to "req-1")).second
        assertEquals(first, again)
        assertEquals(JSONObject(first).toString(), JSONObject(s.http("GET", "/api/v3/invoices/req-1").second).toString())
        assertEquals("null", s.http("GET", "/api/v3/invoices/other").second)
    }

    @Test
    fun eachSignedInvoiceLeavesAnAuditPackageForTaxCore() {
        val s = start()
        s.http("POST", "/api/v3/pin", "1234")
        val number = JSONObject(s.http("POST", "/api/v3/invoices", sale).second).getString("invoiceNumber")
        // The package is stored under audit/ by invoice number. Key and IV are each RSA-encrypted
        // for the key in stubs/card/taxcore.key, and the payload is AES-CBC-encrypted JSON holding
        // the request and the result.
        val pkg = JSONObject(File(dir, "audit/$number.json").readText())
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        rsa.init(Cipher.DECRYPT_MODE, SimulatedCard.readKey(File("stubs/card/taxcore.key")))
        val key = rsa.doFinal(Base64.getDecoder().decode(pkg.getString("key")))
        val iv = rsa.doFinal(Base64.getDecoder().decode(pkg.getString("iv")))
        val aes = Cipher.getInstance("AES/CBC/PKCS5Padding")
        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val audit = JSONObject(String(aes.doFinal(Base64.getDecoder().decode(pkg.getString("payload"))), Charsets.UTF_8))
        assertEquals(number, audit.getJSONObject("result").getString("invoiceNumber"))
        // The stored request keeps invoiceType as a number, 0 for the Normal type that sale sends.
        assertEquals(0, audit.getJSONObject("request").getInt("invoiceType"))
        assertTrue(audit.getJSONObject("result").getString("journal").isNotEmpty())
    }
}
