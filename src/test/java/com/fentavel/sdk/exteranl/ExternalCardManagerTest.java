package com.fentavel.sdk.exteranl;

import static org.junit.Assert.assertEquals;

import com.fentavel.base.SimulatedCard;
import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.listener.OnSearchCardListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalCardManagerTest {
    private final SmartPosJni device = SmartPosJni.getInstance();
    private final ExternalCardManager manager = ExternalCardManager.getInstance(device);
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void reset() {
        device.insertIccCard(0, null);
        device.refuseHandshake(false);
    }

    private OnSearchCardListener listener(String name) {
        return new OnSearchCardListener() {
            public void onCardInfo(CardReaderTypeEnum type, byte[] data) { events.add(name + " " + type); }
            public void onError(int code) { events.add(name + " error " + code); }
        };
    }

    @Test
    public void aSecondSearchWaitsForTheFirst() throws Exception {
        manager.card = null;
        manager.closeICCard((byte) 0);
        manager.searchCard((byte) 0, 10_000, listener("first"));
        Thread second = new Thread(() -> {
            manager.searchCard((byte) 0, 10_000, listener("second"));
            events.add("second started");
        });
        second.start();
        Thread.sleep(300);
        assertEquals(List.of(), events);
        device.insertIccCard(0, SimulatedCard.fromFiles());
        for (int i = 0; i < 100 && events.size() < 3; i++) Thread.sleep(50);
        assertEquals("first IC_CARD", events.get(0));
        assertEquals(Set.of("second started", "second IC_CARD"), Set.copyOf(events.subList(1, 3)));
    }

    private final List<String> steps = new ArrayList<>();
    private final Sys.UpdateListener recorder = new Sys.UpdateListener() {
        public void onError(int code, String step) { steps.add("error " + code + " " + step); }
        public void onProgressChange(int sent, int total) { steps.add(sent + "/" + total); }
        public void onSuccess() { steps.add("success"); }
    };

    private List<String> update(InputStream image) {
        steps.clear();
        manager.updateFirmware(image, recorder);
        return List.copyOf(steps);
    }

    @Test
    public void firmwareGoesInKilobyteChunksAndEachRefusedStepIsReported() {
        device.sdkSysPowerOn();
        assertEquals(List.of("1024/2500", "2048/2500", "2500/2500", "success"), update(new ByteArrayInputStream(new byte[2500])));
        assertEquals(List.of("error -1 File does not exist"), update(new ByteArrayInputStream(new byte[0])));
        InputStream breaksAfterOneKilobyte = new InputStream() {
            private int left = 1024;
            public int read() throws IOException {
                if (left-- == 0) throw new IOException("read failed");
                return 0;
            }
            public int available() { return 2500; }
        };
        assertEquals(List.of("1024/2500", "error -1 read failed"), update(breaksAfterOneKilobyte));
        steps.clear();
        manager.updateFirmware(new File("target/no-such-image.bin"), recorder);
        assertEquals(List.of("error -1 File does not exist"), steps);
        device.refuseHandshake(true);
        assertEquals(List.of("error " + SmartPosJni.ERR_NO_DEVICE + " ShakeHand"), update(new ByteArrayInputStream(new byte[10])));
    }
}
