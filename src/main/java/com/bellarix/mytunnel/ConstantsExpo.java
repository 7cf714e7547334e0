package com.bellarix.mytunnel;

public class ConstantsExpo {
    /** The name of the OpenVPN profile that each mode "0" connection saves. */
    public static final String VPN_PROFILE_NAME = "BellarixVPN";
    /** The provisioning server's port on each of the domain names. */
    public static final int PROVISIONING_PORT = 7433;
    /** Tried when no domain names are stored yet. */
    public static final String FALLBACK_DOMAIN = "app.tunnel-service.example";
}
