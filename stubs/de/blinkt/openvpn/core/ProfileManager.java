/*
 * Keeps profiles in a map loaded once from SharedPreferences, each saved as its name, a newline,
 * then its config text, which is parsed again on load; the library's own store writes each profile
 * object whole, so here fields set outside the config text do not survive a restart.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN library's profile store: keeps the profiles in SharedPreferences, as
 * their name and config, so they outlast a restart.
 */
public class ProfileManager {
    private static final String PREFS = "openvpn_profiles";
    private static final String CONNECTED = "connectedProfile";
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            SharedPreferences prefs = prefs(context);
            for (String uuid : prefs.getStringSet("profiles", new HashSet<>())) {
                String saved = prefs.getString(uuid, "");
                try {
                    ConfigParser parser = new ConfigParser();
                    parser.parseConfig(new StringReader(saved.substring(saved.indexOf('\n') + 1)));
                    VpnProfile profile = parser.convertProfile();
                    profile.mName = saved.substring(0, saved.indexOf('\n'));
                    profile.mUuid = UUID.fromString(uuid);
                    instance.profiles.put(uuid, profile);
                } catch (Exception e) {
                    // a saved profile that does not parse any more is left out
                }
            }
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(profile.getUUID().toString(), profile.mName + "\n" + profile.mConfig).apply();
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet("profiles", new HashSet<>(profiles.keySet())).apply();
    }

    /** The newest profile of that name, or null. */
    public VpnProfile getProfileByName(String name) {
        VpnProfile found = null;
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                found = profile;
            }
        }
        return found;
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(CONNECTED, profile.getUUID().toString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(CONNECTED).apply();
    }
}
