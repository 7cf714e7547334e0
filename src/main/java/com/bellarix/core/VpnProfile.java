package com.bellarix.core;

import java.util.UUID;

/**
 * An openconnect profile: the server's host and port.
 */
public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    public final String host;
    public final int port;

    VpnProfile(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public UUID getUUID() {
        return uuid;
    }
}
