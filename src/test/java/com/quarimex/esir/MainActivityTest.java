/*
 * Robolectric tests of the app's Capacitor bridge and its activities. HostRunner opens
 * MainActivity and answer passes a JSON bridge message through it and returns the reply;
 * stopServices after each test ends what the Lpfr plugin started. One test checks the plugin list
 * and the bridge's error texts. Another starts the Lpfr plugin in sandbox mode and polls its HTTP
 * API on port 8888. The third checks that the second MainActivity is declared and opens.
 */
package com.quarimex.esir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import com.fentavel.base.UsbCardReader;
import com.getcapacitor.HostRunner;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReader.ShadowCcidConnection.class)
public class MainActivityTest {
    private final HostRunner host = new HostRunner();

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void theBridgeLoadsTheThreePluginsAndReportsUnknownCalls() throws Exception {
        MainActivity activity = host.open().get();
        // Copying keySet into a list makes the order part of the check, not only the three names.
        assertEquals(Arrays.asList("SmartCard", "Printer", "Lpfr"), new ArrayList<>(activity.getPlugins().keySet()));
        String certificate = host.answer(activity, "{\"plugin\":\"SmartCard\",\"method\":\"getCertificateInfo\"}");
        assertTrue(certificate, !certificate.contains("not initialized"));
        assertEquals("Plugin Nope does not exist",
                new JSONObject(host.answer(activity, "{\"plugin\":\"Nope\",\"method\":\"start\"}")).getString("error"));
        assertEquals("Method stop not implemented in plugin Lpfr",
                new JSONObject(host.answer(activity, "{\"plugin\":\"Lpfr\",\"method\":\"stop\"}")).getString("error"));
    }

    @Test
    public void lpfrStartSeedsTheSandboxAndServesTheApi() throws Exception {
        MainActivity activity = host.open().get();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lpfr");
        dir.mkdirs();
        // A pre-written environment.json with a marker body shows below that start keeps an
        // existing environment file. config.json, by contrast, ends up equal to the bundled
        // sandbox asset.
        Files.write(new File(dir, "environment.json").toPath(), "{\"kept\":true}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"result\":{}}", host.answer(activity, "{\"plugin\":\"Lpfr\",\"method\":\"start\",\"options\":{\"sandbox\":true}}"));
        String environment = null;
        // The server may not be listening yet, so the loop pumps the host and retries up to 200
        // times with 50 ms pauses, about ten seconds. A null from get counts as not ready.
        for (int i = 0; i < 200 && environment == null; i++) {
            host.pump();
            environment = get("/api/v3/environment-parameters");
            if (environment == null) Thread.sleep(50);
        }
        assertEquals("{\"kept\":true}", environment);
        assertEquals("", get("/api/v3/attention"));
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/lpfr-sandbox/config.json").toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(dir, "config.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theSecondActivityIsDeclaredAndOpens() throws Exception {
        Activity other = Robolectric.buildActivity(com.syvanix.esir.MainActivity.class).setup().get();
        // getActivityInfo throws NameNotFoundException when the component is not in the manifest,
        // so reaching the next line proves the declaration.
        other.getPackageManager().getActivityInfo(new ComponentName(other, com.syvanix.esir.MainActivity.class), 0);
        assertTrue(other.getWindow().getDecorView().isAttachedToWindow());
    }

    private static String get(String path) {
        try {
            // A refused connection, any other exception or a non-200 answer all map to null. The
            // 200 ms connect timeout keeps each poll short.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8888" + path).openConnection();
            c.setConnectTimeout(200);
            return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
