// Stand-in for the Capacitor host and its JavaScript side (not the real runtime): under Robolectric it opens
// com.quarimex.esir.MainActivity, then reads one plugin call a line on stdin, e.g.
//   {"plugin":"Printer","method":"print","options":{"text":"..."}}
// and prints one JSON line with what the call resolved ({"result":...}) or rejected ({"error":...}).
// It does Android's part: starts the services the app asks for, keeps the main looper and SystemClock moving
// with real time, gives the device an ANDROID_ID and plugs in the USB card reader (UsbCardReader). It ends when stdin closes.
// Run: mvn -q test-compile exec:java (see the README).
package com.getcapacitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.fentavel.base.SimulatedCard;
import com.fentavel.base.UsbCardReader;
import com.quarimex.esir.MainActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReader.ShadowCcidConnection.class)
public class HostRunner {
    private static final String END = "\u0000end";
    private static final long CALL_TIMEOUT_MS = 60_000;

    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private long lastPump = System.nanoTime();

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(HostRunner.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        ActivityController<MainActivity> activity = open();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // stdin closed
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("{\"ready\":true}");
        System.out.flush();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            pump();
            if (line == null || line.trim().isEmpty()) continue;
            if (line.equals(END)) break;
            System.out.println(answer(activity.get(), line));
            System.out.flush();
        }
        stopServices();
        activity.pause().stop().destroy();
    }

    public void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
    }

    /** Android's part before the app starts: a device id and the USB card reader; then MainActivity. */
    public ActivityController<MainActivity> open() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        UsbCardReader.plugIn(activity.get(), SimulatedCard.fromFiles());
        return activity;
    }

    /** Hands one call line to the bridge and waits, pumping, for its answer. */
    public String answer(BridgeActivity bridge, String line) {
        JSONObject out = new JSONObject();
        try {
            JSONObject request = new JSONObject(line);
            JSONObject options = request.optJSONObject("options");
            PluginCall call = bridge.call(request.getString("plugin"), request.getString("method"),
                    new JSObject(options == null ? "{}" : options.toString()));
            long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
            while (!call.isDone() && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                pump();
            }
            if (!call.isDone()) throw new Exception("No answer in " + CALL_TIMEOUT_MS / 1000 + " s");
            out.put("result", call.await(0));
        } catch (Exception e) {
            try {
                out.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // a String always goes in
            }
        }
        pump();
        return out.toString();
    }

    /** Moves SystemClock on by the real time since the last pump, runs the main looper and starts asked-for services. */
    public void pump() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastPump));
        lastPump = now;
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            startService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            System.err.println("No service " + name);
        }
    }
}
