package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN library's service. The OpenVPN daemon and the VPN device behind it are
 * not to be had here: it records which profile runs, and stops it.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private final IBinder binder = new LocalBinder();
    private volatile VpnProfile running;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            running = profile;
            ProfileManager.setConnectedVpnProfile(this, profile);
        }
        return START_NOT_STICKY;
    }

    /** The running connection's management, or null when no profile runs. */
    public OpenVPNManagement getManagement() {
        return running == null ? null : replaceConnection -> {
            running = null;
            stopSelf();
            return true;
        };
    }
}
