/*
 * Runs openconnect connections as an Android VpnService. onStartCommand looks up the profile named
 * by the UUID extra in ProfileManager and connects on a new thread using ConnectActivityExpo's
 * static credentials. The result sets the state and stores any failure message. Each registered
 * VPNConnector gets every state change as a callback posted to the main thread. startActiveDialog
 * shows and clears the stored failure.
 */
package com.bellarix.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bellarix.activities.ConnectActivityExpo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import openconnect.OpenconnectEngine;

/**
 * The openconnect VPN service: connects a profile with ConnectActivityExpo.AuthKey and AuthPass on a
 * thread of its own and tells its VPNConnectors of each change.
 */
public class OpenVpnService extends VpnService {
    /**
     * ConnectActivityExpo compares against these values to pick its status text.
     */
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 3;
    public static final int DISCONNECTED = 6;

    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write, so setState can iterate on the connection thread while VPNConnectors add or
     * remove themselves on the main thread.
     */
    private final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OpenconnectEngine engine = new OpenconnectEngine();
    /**
     * Volatile because the connection thread writes it and the main thread reads it.
     */
    private volatile int connectionState = DISCONNECTED;
    private String pendingMessage;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds from the system, which carry SERVICE_INTERFACE, get VpnService's own binder; the
        // app's binds through VPNConnector get the LocalBinder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra or an unknown UUID gives null, and then nothing is started.
        final VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            setState(CONNECTING);
            new Thread(() -> {
                String failure = engine.connect(profile.host, profile.port, ConnectActivityExpo.AuthKey, ConnectActivityExpo.AuthPass);
                // Synchronized with startActiveDialog, so each message is taken only once.
                synchronized (this) {
                    pendingMessage = failure;
                }
                // A null result from connect means success.
                setState(failure == null ? CONNECTED : DISCONNECTED);
            }).start();
        }
        return START_NOT_STICKY;
    }

    void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    /**
     * Callbacks run later on the main thread and read the state through the service, so two quick
     * changes can deliver the latest state twice.
     */
    private void setState(int state) {
        connectionState = state;
        for (VPNConnector connector : connectors) {
            mainHandler.post(() -> connector.onUpdate(this));
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void stopVPN() {
        engine.disconnect();
        setState(DISCONNECTED);
    }

    /** Shows the message the connection is waiting on, such as why it failed, once. */
    public void startActiveDialog(Activity activity) {
        // Takes the message and clears it in one step, so a second call shows nothing.
        String message;
        synchronized (this) {
            message = pendingMessage;
            pendingMessage = null;
        }
        if (message != null) {
            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
