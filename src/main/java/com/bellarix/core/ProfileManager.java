package com.bellarix.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the openconnect profiles, so the permission activity and the service find them by UUID.
 */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    /** Makes a profile of "host:port"; without a port, 443. */
    public static VpnProfile create(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        VpnProfile profile = colon < 0 ? new VpnProfile(hostPort, 443)
                : new VpnProfile(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }
}
