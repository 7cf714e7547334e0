package com.bellarix.core;

/**
 * Told of every change of the openconnect connection.
 */
public interface UpdateStats {
    void updateUIStats(OpenVpnService service, VPNConnector connector);
}
