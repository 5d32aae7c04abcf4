/*
 * Checks BulbCommander in two transports: with a Wi-Fi address it writes byte frames to a
 * WifiBulbStub socket, and without one it sends the same bytes as hex to the stub server's PUT
 * /bulbs. The frame helper builds the expected bytes (payload followed by a one-byte sum), and
 * timer builds Timer values that BleBulbConnectionTest also uses. The test class subscribes to
 * EventBus around each test so that BulbEvents posted by on/off commands land in bulbEvents.
 */
package com.vallerio.bt_bulb.device;

import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Mode;
import com.vallerio.bt_bulb.database.data.Mood;
import com.vallerio.bt_bulb.database.data.Timer;
import com.vallerio.bt_bulb.device.command.BulbCommander;
import com.vallerio.bt_bulb.events.BulbEvent;
import com.vallerio.bt_bulb.events.rx_bus.WifiBulbConnectionRxEvent;
import com.vallerio.bt_bulb.utils.RxBus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import rx.Subscription;
import stubs.StubServer;
import stubs.WifiBulbStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BulbCommanderTest extends AppTestCase {
    /**
     * Filled by onBulbEvent only between register and unregister, so its contents belong to the
     * current test alone.
     */
    public final List<BulbEvent> bulbEvents = new ArrayList<>();

    @Subscribe
    public void onBulbEvent(BulbEvent event) {
        bulbEvents.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /** The frame as the lamp must receive it: the payload, then the low byte of its sum. */
    static byte[] frame(int... payload) {
        // One extra byte is appended for the checksum; an empty payload gives a single zero byte.
        byte[] frame = new byte[payload.length + 1];
        for (int i = 0; i < payload.length; i++) {
            frame[i] = (byte) payload[i];
            // The sum is accumulated in a byte, so it wraps and keeps only the low 8 bits: for
            // 0x51, 0x25, 0x10, 0xFF, 0xF0 the total is 0x275 and the checksum byte is 0x75.
            frame[payload.length] += (byte) payload[i];
        }
        return frame;
    }

    static Timer timer(int hour, int minute, boolean on, int weekdays) {
        Timer timer = new Timer();
        timer.hour = hour;
        timer.minute = minute;
        timer.turnOn = on;
        timer.weekdays = weekdays;
        return timer;
    }

    @Test
    public void wifiCommandsReachTheLampByteForByte() throws Exception {
        WifiBulbStub lamp = new WifiBulbStub();
        Bulb bulb = new Bulb("AA:00:00:00:00:01");
        // Setting a Wi-Fi address is what makes the commander talk to the stub socket; the second
        // test leaves it unset to take the server path.
        bulb.wifiAddress = lamp.address();
        BulbCommander commander = new BulbCommander(bulb);
        List<WifiBulbConnectionRxEvent> links = new ArrayList<>();
        Subscription s = RxBus.observe(WifiBulbConnectionRxEvent.class).subscribe(links::add);
        commander.connect(false, null);
        waitUntil(() -> !links.isEmpty());
        assertTrue(links.get(0).isConnected);

        // turnOn both sends the first frame and posts a BulbEvent for this bulb, which is checked
        // through bulbEvents.
        commander.turnOn();
        waitUntil(() -> lamp.frames.size() == 1);
        assertTrue(bulb.info.isOn);
        assertEquals(bulb, bulbEvents.get(0).bulb);

        commander.setMood(new Mood("Sunset", new byte[]{0x25, 0x10}));
        waitUntil(() -> lamp.frames.size() == 2);
        // The mood bytes 0x25, 0x10 are copied into the frame in order, between the leading 0x51
        // and the trailing 0xFF, 0xF0.
        assertArrayEquals(frame(0x51, 0x25, 0x10, 0xFF, 0xF0), lamp.frames.get(1));

        Mode mode = new Mode();
        mode.colors.add(new Mode.ModeColor(0xFF0000));
        mode.colors.add(new Mode.ModeColor(0x0000FF));
        mode.speed = 50;
        mode.effect = 0x26;
        commander.setMode(mode);
        waitUntil(() -> lamp.frames.size() == 3);
        // The red and blue colours appear in list order as RGB byte triples (FF 00 00, then 00 00
        // FF); the remaining bytes are pinned exactly as shown.
        assertArrayEquals(frame(0x51, 0xFF, 0, 0, 0, 0, 0, 0xFF, 0, 16, 0x26, 0xFF, 0xF0), lamp.frames.get(2));

        commander.setTimers(Arrays.asList(timer(7, 30, true, 0x1F), timer(23, 5, false, 0)));
        waitUntil(() -> lamp.frames.size() == 4);
        // The timers payload is 87 bytes: a header byte, six 14-byte slots at indices 1 to 84,
        // index 85 left at zero, and a final byte at 86; frame adds the checksum, giving 88 bytes.
        int[] timers = new int[87];
        timers[0] = 0x21;
        int[] first = {0xF0, 0, 0, 0, 7, 30, 0, 0x1F, 0, 0, 0, 0, 0, 0xF0};
        int[] second = {0xF0, 0, 0, 0, 23, 5, 0, 0, 0, 0, 0, 0, 0, 0x0F};
        System.arraycopy(first, 0, timers, 1, 14);
        System.arraycopy(second, 0, timers, 15, 14);
        // Slots 2 to 5 hold no timer; each gets 0x0F at its first and last position and zeros in
        // between.
        for (int slot = 2; slot < 6; slot++) timers[1 + slot * 14] = timers[14 + slot * 14] = 0x0F;
        timers[86] = 0xF0;
        assertArrayEquals(frame(timers), lamp.frames.get(3));

        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 20, 21, 20, 4);
        commander.setClock(time);
        waitUntil(() -> lamp.frames.size() == 5);
        // The year 2026 appears as 0x14 (20) followed by 26, and Calendar.DECEMBER (11) is sent as
        // 12, followed by day 20 and 21:20:04.
        assertArrayEquals(frame(0x10, 0x14, 26, 12, 20, 21, 20, 4, 7, 0, 0xF0), lamp.frames.get(4));

        commander.turnOff();
        // turnOff is checked without waiting, so the bulb's on flag and its BulbEvent are updated
        // in the calling thread; by now exactly two BulbEvents have been received.
        assertFalse(bulb.info.isOn);
        assertEquals(2, bulbEvents.size());
        s.unsubscribe();
        commander.disconnect();
        lamp.close();
    }

    @Test
    public void withoutWifiCommandsGoToTheController() {
        Bulb bulb = new Bulb("AA:00:00:00:00:02");
        bulb.info.isOn = true;
        BulbCommander commander = new BulbCommander(bulb);
        commander.setMood(new Mood("Sunset", new byte[]{0x25}));
        waitUntil(() -> server.count("PUT", "/bulbs") == 1);
        StubServer.Request sent = server.last("PUT", "/bulbs");
        // The hex string is the one-byte-mood frame 51 25 FF F0 plus its checksum 0x65, the low
        // byte of 0x51 + 0x25 + 0xFF + 0xF0 = 0x265.
        assertEquals("5125fff065", sent.json.getAsJsonObject().get("data").getAsString());
        assertEquals(bulb.address, sent.json.getAsJsonObject().get("bulb").getAsString());

        List<byte[]> info = new ArrayList<>();
        // On this path requestInfo emits a single byte array holding one zero byte.
        commander.requestInfo().subscribe(bytes -> info.add((byte[]) bytes));
        waitUntil(() -> !info.isEmpty());
        assertArrayEquals(new byte[]{0}, info.get(0));
    }
}
