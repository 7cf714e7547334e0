/*
 * Typed accessors over the private SharedPreferences file "bellarix"; each read supplies a default
 * for an absent key. Writes use apply, so the stored value changes at once while the disk write
 * happens asynchronously. The connection state is stored as the enum constant's name. Several
 * values, such as the maximum failed attempts, keep-alive time and deactivation values, are only
 * written here.
 */
package com.bellarix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellarix.activities.ConnectActivityExpo;

/**
 * The app's settings and connection state, kept in SharedPreferences.
 */
public class PrefManagerExpo {
    private final SharedPreferences pref;

    public PrefManagerExpo(Context context) {
        pref = context.getSharedPreferences("bellarix", Context.MODE_PRIVATE);
    }

    public ConnectActivityExpo.VPN_CONNECTION_STATE getConnectionState() {
        // Defaults to NOT_CONNECTED. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return ConnectActivityExpo.VPN_CONNECTION_STATE.valueOf(
                pref.getString("connectionState", ConnectActivityExpo.VPN_CONNECTION_STATE.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivityExpo.VPN_CONNECTION_STATE state) {
        pref.edit().putString("connectionState", state.name()).apply();
    }

    /**
     * Returns "" when no server has been stored.
     */
    public String getConnectionWithServer() {
        return pref.getString("connectionWithServer", "");
    }

    public void setConnectionWithServer(String name) {
        pref.edit().putString("connectionWithServer", name).apply();
    }

    /** "0" for the local tunnel with OpenVPN, "1" for openconnect. */
    public String getVpnMode() {
        // Defaults to "0" when no mode has been stored.
        return pref.getString("vpnMode", "0");
    }

    public void setVpnMode(String mode) {
        pref.edit().putString("vpnMode", mode).apply();
    }

    public boolean isValidityExpired() {
        return pref.getBoolean("validityExpired", false);
    }

    public void setIsValidityExpired(boolean expired) {
        pref.edit().putBoolean("validityExpired", expired).apply();
    }

    public boolean isPasswordInvalid() {
        return pref.getBoolean("passwordInvalid", false);
    }

    public void setMaxFailedAttempt(int attempts) {
        pref.edit().putInt("maxFailedAttempt", attempts).apply();
    }

    public void setKeepAliveTime(int seconds) {
        pref.edit().putInt("keepAliveTime", seconds).apply();
    }

    /** The provisioning server's domain names, each followed by ';'. */
    public String getDomainNames() {
        // Returns "" when nothing is stored, which makes ConnectActivityExpo fall back to
        // FALLBACK_DOMAIN.
        return pref.getString("domainNames", "");
    }

    public void setDomainNames(String domainNames) {
        pref.edit().putString("domainNames", domainNames).apply();
    }

    public void setDeactivationTimeStamp(long millis) {
        pref.edit().putLong("deactivationTimeStamp", millis).apply();
    }

    public void setDeactivationDate(String date) {
        pref.edit().putString("deactivationDate", date).apply();
    }

    /** The signed-in user's mobile number and password, sent with each provisioning request. */
    public String getMobileNumber() {
        // Returns "" when no number is stored; that empty value is still sent.
        return pref.getString("mobileNumber", "");
    }

    public void setMobileNumber(String mobileNumber) {
        pref.edit().putString("mobileNumber", mobileNumber).apply();
    }

    public String getPassword() {
        return pref.getString("password", "");
    }

    public void setPassword(String password) {
        pref.edit().putString("password", password).apply();
    }
}
