package com.vallerio.bt_bulb.utils;

/**
 * Connection settings.
 */
public final class ConnectionConfig {
    private ConnectionConfig() {
    }

    public static final class Limits {
        /** Lamps that may be connected at the same time. */
        private static final int MAX_CONNECTIONS = 4;

        private Limits() {
        }

        public static int getMaxConnections() {
            return MAX_CONNECTIONS;
        }
    }
}
