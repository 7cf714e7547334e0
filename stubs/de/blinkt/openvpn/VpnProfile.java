package de.blinkt.openvpn;

import java.util.UUID;

/**
 * Stand-in for the OpenVPN library's profile (no registry serves the library): the settings that
 * ConfigParser reads from a client config, and the config itself.
 */
public class VpnProfile {
    public String mName;
    public UUID mUuid = UUID.randomUUID();
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public String mConfig;

    public UUID getUUID() {
        return mUuid;
    }
}
