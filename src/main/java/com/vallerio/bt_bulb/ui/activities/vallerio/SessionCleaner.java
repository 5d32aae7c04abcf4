package com.vallerio.bt_bulb.ui.activities.vallerio;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Timer;
import com.vallerio.bt_bulb.device.BulbConnection;
import com.vallerio.bt_bulb.device.ble.BleBulbConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

/**
 * The app's live lamp connections, one map shared by every screen: the static methods here and
 * the lamps list's Controllers are two faces of it. It also sends a command to every lamp of a
 * screen and keeps whether the music tab is on.
 */
public class SessionCleaner {
    private static final Map<Bulb, BulbConnection> connections = new LinkedHashMap<>();
    private static boolean musicMode;

    public static synchronized BulbConnection getConnection(Bulb bulb) {
        return connections.get(bulb);
    }

    public static synchronized void putConnection(Bulb bulb, BulbConnection connection) {
        connections.put(bulb, connection);
    }

    /** Drops the lamp's connection and disconnects it. */
    public static void disconnect(Bulb bulb) {
        BulbConnection connection;
        synchronized (SessionCleaner.class) {
            connection = connections.remove(bulb);
        }
        if (connection != null) connection.disconnect();
    }

    /** Drops the connection, whichever lamp it belongs to, and closes it. */
    public static void closeConnection(BulbConnection connection) {
        synchronized (SessionCleaner.class) {
            connections.values().removeIf(c -> c == connection);
        }
        connection.close();
    }

    public static synchronized Collection<BulbConnection> getConnections() {
        return new ArrayList<>(connections.values());
    }

    public static synchronized int getConnectionCount() {
        return connections.size();
    }

    /** Closes every connection and forgets them. */
    public static void clear() {
        for (BulbConnection connection : getConnections()) {
            connection.close();
        }
        synchronized (SessionCleaner.class) {
            connections.clear();
        }
    }

    public static void setMusicMode(boolean music) {
        musicMode = music;
    }


    /** Marks the given lamps on, as each connection marks its own, and turns them on. */
    public static Observable<byte[]> turnOn(List<Bulb> bulbs) {
        for (Bulb bulb : bulbs) bulb.info.isOn = true;
        return send(bulbs, BulbConnection::turnOn);
    }

    public static Observable<byte[]> turnOff(List<Bulb> bulbs) {
        for (Bulb bulb : bulbs) bulb.info.isOn = false;
        return send(bulbs, BulbConnection::turnOff);
    }

    /** Asks each lamp for its timers; they arrive as timers events. */
    public static Observable<byte[]> readTimers(List<Bulb> bulbs) {
        return send(bulbs, c -> c instanceof BleBulbConnection ? ((BleBulbConnection) c).readTimers() : Observable.empty());
    }

    public static Observable<byte[]> writeTimers(List<Timer> timers, List<Bulb> bulbs) {
        return send(bulbs, c -> c.setTimers(timers));
    }

    /** Runs the command on the connection of each lamp that has one. */
    public static Observable<byte[]> send(List<Bulb> bulbs, Func1<BulbConnection, Observable<byte[]>> command) {
        List<Observable<byte[]>> sent = new ArrayList<>();
        for (Bulb bulb : bulbs) {
            BulbConnection connection = getConnection(bulb);
            if (connection != null) sent.add(command.call(connection));
        }
        return Observable.merge(sent);
    }

    /** The lamps list's face of the map. */
    public static class Controllers {
        public BulbConnection getController(Bulb bulb) {
            return getConnection(bulb);
        }

        public void putController(Bulb bulb, BulbConnection connection) {
            putConnection(bulb, connection);
        }

        /** Forgets the lamp's connection without disconnecting it. */
        public void removeController(Bulb bulb) {
            synchronized (SessionCleaner.class) {
                connections.remove(bulb);
            }
        }

        public boolean isEmpty() {
            return getConnectionCount() == 0;
        }

        public int size() {
            return getConnectionCount();
        }

        public void disconnectAll() {
            for (BulbConnection connection : getConnections()) {
                connection.disconnect();
            }
        }

        public void clear() {
            synchronized (SessionCleaner.class) {
                connections.clear();
            }
        }
    }
}
