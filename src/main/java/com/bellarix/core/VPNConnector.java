package com.bellarix.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to OpenVpnService and calls onUpdate on the main thread once bound and on each change of
 * the connection.
 */
public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context context;
    private final ServiceConnection connection;

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((OpenVpnService.LocalBinder) binder).getService();
                service.addConnector(VPNConnector.this);
                onUpdate(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /** Stops the updates and releases the binding. */
    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
        }
        context.unbindService(connection);
    }

    public abstract void onUpdate(OpenVpnService service);
}
