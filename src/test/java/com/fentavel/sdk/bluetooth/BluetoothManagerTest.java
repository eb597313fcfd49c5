package com.fentavel.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import com.fentavel.base.BluetoothReader;
import com.fentavel.sdk.bluetooth.emv.CardDetectedEnum;
import com.fentavel.sdk.bluetooth.emv.EmvStatusEnum;
import com.fentavel.sdk.bluetooth.emv.OnBluetoothEmvListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothReader.ShadowReaderSocket.class, BluetoothReader.ShadowReaderDevice.class})
public class BluetoothManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothManager manager = BluetoothManager.getInstance();
    private final List<String> events = new ArrayList<>();
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    private final BluetoothListener listener = new BluetoothListener() {
        public void foundDevice(BluetoothDevice d) { events.add("found " + d.getAddress() + " " + BluetoothManager.Rssi); }
        public void discoveryFinished() { events.add("finished"); }
        public void startedConnect(BluetoothDevice d) { events.add("startedConnect " + d.getAddress()); }
        public void connected(BluetoothDevice d) { events.add("connected " + d.getAddress()); }
        public void disConnect() { events.add("disConnect"); }
    };

    private final OnBluetoothEmvListener emv = new OnBluetoothEmvListener() {
        private void add(String event) { events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : "")); }
        public void onCardDetect(CardDetectedEnum c) { add(c.name()); }
        public void onEmvStatus(EmvStatusEnum s) { add(s.name()); }
        public void onKeyCancel() { add("cancel"); }
        public void onKeyEnter() { add("enter"); }
        public void onEnterPasswordTimeout() { add("password timeout"); }
        public void onEmvTimeout() { add("emv timeout"); }
    };

    @After
    public void close() {
        manager.close();
        manager.setBluetoothListener(null);
    }

    @Test
    public void initNeedsAContextAndAListener() {
        manager.setBluetoothListener(null);
        assertThrows(RuntimeException.class, () -> manager.setContext(app).init());
    }

    @Test
    public void discoveryReportsTheDevicesFound() {
        manager.setContext(app).setBluetoothListener(listener).init().discovery();
        assertTrue(manager.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("found 00:11:22:33:44:55 -40", "finished"), events);
    }

    @Test
    public void connectBondsAnUnbondedReaderAndReportsTheBondWithoutADiscovery() {
        shadowOf(device).setCreatedBond(true);
        manager.setContext(app).setBluetoothListener(listener).init();
        assertTrue(manager.connect(device));
        assertTrue(events.isEmpty());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("startedConnect 00:11:22:33:44:55"), events);
    }

    @Test
    public void aConnectedReaderExchangesApdusAndReportsEmvEventsOnTheMainThread() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        manager.setContext(app).setBluetoothListener(listener).init();
        manager.setEmvListener(emv);
        assertTrue(manager.connect(device));
        assertTrue(manager.startConnect(device));
        assertEquals(List.of("startedConnect 00:11:22:33:44:55", "connected 00:11:22:33:44:55"), events);
        events.clear();

        assertEquals("010302029000", manager.icExchangeAPDU("00A4040010A000000748464A492D546178436F7265"));
        assertEquals("6a82", manager.rfExchangeAPDU("00A4040002A000"));
        manager.setRetryCount(0);
        Future<String> unanswered = Executors.newSingleThreadExecutor().submit(() -> manager.sendFrameAndWait("1234"));
        assertNull(unanswered.get(10, TimeUnit.SECONDS));
        manager.setRetryCount(2);

        for (String code : new String[]{"49", "55", "43", "5501"}) BluetoothReader.connected().send(code);
        for (int i = 0; i < 100 && events.size() < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("INSERTED on main", "PBOC_ERR on main", "cancel on main", "PBOC_ERR on main"), events);
        BluetoothReader.connected().dropLink();
        assertFalse(manager.send("0154"));

        events.clear();
        manager.disconnect();
        manager.disconnect();
        assertEquals(List.of("disConnect"), events);
        assertEquals(null, manager.icExchangeAPDU("00A4040002A000"));

        events.clear();
        assertTrue(manager.startConnect(device));
        assertEquals(List.of("connected 00:11:22:33:44:55"), events);
        assertEquals("010302029000", manager.icExchangeAPDU("00A4040010A000000748464A492D546178436F7265"));
    }
}
