/*
 * Drives BleBulbConnection against BleBulbStub lamps and checks the RxBus events it publishes for
 * connection, state and timers. It also checks how SessionCleaner keeps connections: a
 * SessionCleaner.Controllers instance and the static SessionCleaner methods see the same entries,
 * and turnOn, turnOff, closeConnection and clear act on them. Events are collected into per-type
 * lists subscribed before each test. Each step calls waitUntil until the expected event or stub
 * write has arrived before it asserts.
 */
package com.vallerio.bt_bulb.device;

import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Timer;
import com.vallerio.bt_bulb.device.ble.BleBulbConnection;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbConnectionRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbStateChangeRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbTimersRxEvent;
import com.vallerio.bt_bulb.ui.activities.vallerio.SessionCleaner;
import com.vallerio.bt_bulb.utils.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.subscriptions.CompositeSubscription;
import stubs.BleBulbStub;

import static com.vallerio.bt_bulb.device.BulbCommanderTest.timer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BleBulbConnectionTest extends AppTestCase {
    /**
     * Each list receives every event of its type published while the test runs, in arrival order,
     * so index 0 is the first such event.
     */
    private final List<BluetoothBulbConnectionRxEvent> links = new ArrayList<>();
    private final List<BluetoothBulbStateChangeRxEvent> states = new ArrayList<>();
    private final List<BluetoothBulbTimersRxEvent> timers = new ArrayList<>();
    /**
     * Holds the three RxBus subscriptions so stopListening can drop them together and later tests
     * do not keep feeding these lists.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Before
    public void listen() {
        // Bluetooth is made ready before anything subscribes, so the connections created in the
        // tests can proceed.
        bluetoothReady();
        subscriptions.add(RxBus.observe(BluetoothBulbConnectionRxEvent.class).subscribe(links::add));
        subscriptions.add(RxBus.observe(BluetoothBulbStateChangeRxEvent.class).subscribe(states::add));
        subscriptions.add(RxBus.observe(BluetoothBulbTimersRxEvent.class).subscribe(timers::add));
    }

    @After
    public void stopListening() {
        subscriptions.unsubscribe();
    }

    /**
     * Connects without the first-argument option and with a null second argument, then blocks
     * until at least one connection event has arrived; callers read links.get(0) for the outcome,
     * whether success or failure.
     */
    private BleBulbConnection connect(BleBulbStub lamp) {
        BleBulbConnection connection = new BleBulbConnection(new Bulb(lamp.mac));
        connection.connect(false, null);
        waitUntil(() -> !links.isEmpty());
        return connection;
    }

    @Test
    public void connectsReadsStateAndKeepsTimers() {
        BleBulbStub lamp = new BleBulbStub("AA:BB:CC:DD:EE:01");
        lamp.on = false;
        lamp.color = 0x20A0FF;
        BleBulbConnection connection = connect(lamp);
        assertTrue(links.get(0).isConnected);
        assertTrue(connection.isConnected());

        // requestState reports only through a BluetoothBulbStateChangeRxEvent, so the test waits
        // on the states list rather than on the return value.
        connection.requestState();
        waitUntil(() -> !states.isEmpty());
        assertFalse(states.get(0).bulbInfo.isOn);
        assertEquals(0x20A0FF, states.get(0).bulbInfo.color);

        // timer(...) is the helper from BulbCommanderTest; the two entries differ in hour, minute,
        // on/off and weekday mask, so a swapped or dropped timer would fail the final comparison.
        List<Timer> written = Arrays.asList(timer(6, 45, true, 0x7F), timer(22, 0, false, 0x60));
        connection.setTimers(written);
        // The stub must have recorded two writes before the read-back, otherwise readTimers could
        // race the writes.
        waitUntil(() -> lamp.writes.size() == 2);
        connection.readTimers();
        waitUntil(() -> !timers.isEmpty());
        // List.equals compares element by element, so this relies on Timer equality and on the
        // timers coming back in the order they were written.
        assertEquals(written, timers.get(0).timers);
    }

    @Test
    public void aFailedConnectionIsReportedAsException() {
        BleBulbStub lamp = new BleBulbStub("AA:BB:CC:DD:EE:02");
        // With FAIL the stub refuses the link, and connect still returns once the first connection
        // event arrives because links is not empty.
        lamp.behaviour = BleBulbStub.Behaviour.FAIL;
        BleBulbConnection connection = connect(lamp);
        assertFalse(links.get(0).isConnected);
        assertTrue(links.get(0).isException);
        assertFalse(connection.isConnected());
    }

    @Test
    public void sessionCleanerSharesOneMapAndCommandsEveryLamp() {
        BleBulbStub first = new BleBulbStub("AA:BB:CC:DD:EE:03");
        BleBulbStub second = new BleBulbStub("AA:BB:CC:DD:EE:04");
        Bulb one = new Bulb(first.mac);
        Bulb two = new Bulb(second.mac);
        SessionCleaner.Controllers controllers = new SessionCleaner.Controllers();
        BleBulbConnection a = new BleBulbConnection(one);
        BleBulbConnection b = new BleBulbConnection(two);
        // One bulb is registered through the Controllers instance and the other through the static
        // method; the two cross-lookups below pass only if both routes write to the same map.
        controllers.putController(one, a);
        SessionCleaner.putConnection(two, b);
        // A fresh Bulb with the same MAC finds connection a, so lookup goes by the bulb's address
        // and not by object identity.
        assertSame(a, SessionCleaner.getConnection(new Bulb(first.mac)));
        assertSame(b, controllers.getController(two));
        // The count is 2 only if the map held no other connections at the start of the test.
        assertEquals(2, SessionCleaner.getConnectionCount());

        a.connect(false, null);
        b.connect(false, null);
        waitUntil(() -> links.size() == 2);
        List<Bulb> bulbs = Arrays.asList(one, two);
        // turnOn returns an observable that must be subscribed before anything is sent; each lamp
        // then records exactly one write.
        SessionCleaner.turnOn(bulbs).subscribe();
        waitUntil(() -> first.writes.size() == 1 && second.writes.size() == 1);
        // The on/off state is checked on the Bulb objects that were handed to turnOn and turnOff.
        assertTrue(one.info.isOn && two.info.isOn);
        SessionCleaner.turnOff(bulbs).subscribe();
        waitUntil(() -> first.writes.size() == 2 && second.writes.size() == 2);
        assertFalse(one.info.isOn || two.info.isOn);

        // closeConnection both removes a from the shared map and disconnects it, while b stays
        // registered until clear().
        SessionCleaner.closeConnection(a);
        assertNull(controllers.getController(one));
        assertFalse(a.isConnected());
        SessionCleaner.clear();
        assertTrue(controllers.isEmpty());
        assertFalse(b.isConnected());
    }
}
