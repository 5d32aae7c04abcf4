package com.vallerio.bt_bulb.web;

/**
 * The one setting for the clients' base URLs: when the system property bt_bulb.server is set
 * (for example http://127.0.0.1:8080), it replaces each URL's scheme and host and keeps its path.
 * Without it the URLs stay as written.
 */
public final class ServerSetting {
    public static final String PROPERTY = "bt_bulb.server";

    private ServerSetting() {
    }

    static String baseUrl(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return path < 0 ? server : server + url.substring(path);
    }
}
