package com.bellarix.mytunnel;

import android.content.Intent;

import com.bellarix.core.GrantPermissionsActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Finds the OpenVPN profile named by the shortcut extra, asks for the VPN permission and starts
 * OpenVPNService with it.
 */
public class LaunchVPNExpo extends GrantPermissionsActivity {
    public static final String EXTRA_KEY = "com.expo.example.shortcutProfileUUID";

    @Override
    protected void startVpn() {
        VpnProfile profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (profile != null) {
            startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE)
                    .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString()));
        }
    }
}
