/*
 * Drives the SmartCard plugin the way the web layer does: HostRunner sends a JSON message with
 * plugin, method and options to the activity, and the answer holds either "result" or "error". The
 * USB shadow puts the simulated reader and card in front of the plugin, and the card's certificate
 * is loaded from stubs/card/card.der so that answers can be checked against it. Tests unplug the
 * reader or swap in another card through UsbCardReader, and the httpRequest test runs a NanoHTTPD
 * server on a free loopback port.
 */
package com.quarimex.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentavel.base.SimulatedCard;
import com.fentavel.base.UsbCardReader;
import com.getcapacitor.HostRunner;
import com.quarimex.esir.MainActivity;
import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReader.ShadowCcidConnection.class)
public class SmartCardPluginTest {
    private final HostRunner host = new HostRunner();
    private MainActivity activity;
    private X509Certificate certificate;

    @Before
    public void open() throws Exception {
        activity = host.open().get();
        // These relative paths resolve against the working directory of the test run.
        byte[] der = Files.readAllBytes(new File("stubs/card/card.der").toPath());
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private JSONObject call(String method, String options) throws Exception {
        // options is inserted as raw JSON text and method without escaping, so callers must pass
        // valid JSON and a plain method name.
        return new JSONObject(host.answer(activity,
                "{\"plugin\":\"SmartCard\",\"method\":\"" + method + "\",\"options\":" + options + "}"));
    }

    @Test
    public void isConnectedFollowsTheReader() throws Exception {
        // The reader already counts as connected right after open(), even though nothing in this
        // class plugs it in.
        assertTrue(call("isConnected", "{}").getJSONObject("result").getBoolean("connected"));
        UsbCardReader.unplug(activity);
        // Unplugging yields connected false inside "result", not an error.
        assertEquals(false, call("isConnected", "{}").getJSONObject("result").getBoolean("connected"));
    }

    @Test
    public void certificateInfoIsReadFromTheCard() throws Exception {
        JSONObject info = call("getCertificateInfo", "{}").getJSONObject("result");
        assertArrayEquals(certificate.getEncoded(), Base64.getDecoder().decode(info.getString("certificateDer")));
        // serialNumber comes back as hexadecimal text, so it is parsed in base 16 before being
        // compared.
        assertEquals(certificate.getSerialNumber(), new BigInteger(info.getString("serialNumber"), 16));
        // notAfter uses Instant.toString, that is, ISO-8601 in UTC.
        assertEquals(certificate.getNotAfter().toInstant().toString(), info.getString("notAfter"));
        assertEquals("Prodavnica Primer 123456789", info.getString("commonName"));
        // The TIN is the number taken from the CN; the no-tin certificate's CN "Test card" has
        // none, so the call fails.
        assertEquals("123456789", info.getString("taxpayerTin"));
    }

    @Test
    public void certificateInfoIsRefusedWithoutACardOrATin() throws Exception {
        UsbCardReader.unplug(activity);
        assertEquals("No smart card detected. Insert card and retry.", call("getCertificateInfo", "{}").getString("error"));
        // The replacement card keeps the same key file but presents a certificate whose CN holds
        // no TIN.
        UsbCardReader.plugIn(activity, new SimulatedCard(Files.readAllBytes(new File("src/test/resources/no-tin.der").toPath()),
                SimulatedCard.readKey(new File("stubs/card/card.key")), null, "1234", null));
        assertEquals("Could not extract TIN from certificate CN: Test card", call("getCertificateInfo", "{}").getString("error"));
    }

    @Test
    public void signGivesASha256WithRsaSignatureOfTheData() throws Exception {
        // The data contains "č", so the verification confirms the plugin signs the UTF-8 bytes of
        // the string.
        String signature = call("sign", "{\"data\":\"račun 1\"}").getJSONObject("result").getString("signature");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update("račun 1".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));
        // A missing data option comes back as "error", not as an exception.
        assertEquals("data parameter is required", call("sign", "{}").getString("error"));
    }

    @Test
    public void httpRequestResolvesStatusAndBodyOfEveryAnswer() throws Exception {
        // Port 0 lets the system choose a free port, which getListeningPort reports below.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (session.getUri().equals("/missing")) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such page");
                }
                Map<String, String> files = new HashMap<>();
                try {
                    // NanoHTTPD stores a non-form request body under "postData"; a GET leaves the
                    // map empty, so the echo ends with an empty string.
                    session.parseBody(files);
                } catch (Exception e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
                }
                // The echo joins method, header and body; NanoHTTPD lowercases header names, which
                // is why the X-Test header sent below is read as "x-test".
                return newFixedLengthResponse(session.getMethod() + " " + session.getHeaders().get("x-test")
                        + " " + files.getOrDefault("postData", ""));
            }
        };
        // 5000 is the socket read timeout in milliseconds; true runs the server threads as
        // daemons.
        server.start(5000, true);
        try {
            String url = "http://127.0.0.1:" + server.getListeningPort();
            JSONObject get = call("httpRequest", "{\"url\":\"" + url + "/\"}").getJSONObject("result");
            assertEquals(200, get.getInt("status"));
            // No header gives "null" and no body gives an empty tail, hence "GET null ".
            assertEquals("GET null ", get.getString("body"));
            // The method is sent in lowercase and reaches the server as POST.
            JSONObject post = call("httpRequest", "{\"url\":\"" + url + "/\",\"method\":\"post\","
                    + "\"headers\":{\"X-Test\":\"yes\",\"Content-Type\":\"application/json\"},\"body\":\"{\\\"a\\\":1}\"}").getJSONObject("result");
            assertEquals("POST yes {\"a\":1}", post.getString("body"));
            JSONObject missing = call("httpRequest", "{\"url\":\"" + url + "/missing\"}").getJSONObject("result");
            // A 404 still resolves as a result with its status and body, not as an error.
            assertEquals(404, missing.getInt("status"));
            assertEquals("no such page", missing.getString("body"));
            assertEquals("url is required", call("httpRequest", "{}").getString("error"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
