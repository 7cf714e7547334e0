/*
 * Hosts the server list fragment on the start screen and passes the refresh and quick-connect
 * buttons on to it. Quick connect goes ahead only when neither the validity-expired flag nor the
 * password-invalid flag is set in preferences. sendProvisiningRequest runs a socket exchange on a
 * background thread, trying each stored domain in turn, and hands the outcome back to the fragment
 * on the main thread. As an UpdateStats it turns the openconnect service's state into the status
 * line; on CONNECTED it also stores the state in preferences and tells the fragment.
 * OpenVpnService reads the static AuthKey and AuthPass when it connects, so they must be set
 * before the service starts.
 */
package com.bellarix.activities;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bellarix.core.OpenVpnService;
import com.bellarix.core.UpdateStats;
import com.bellarix.core.VPNConnector;
import com.bellarix.myfrags.ServerListFragmentExpo;
import com.bellarix.mytunnel.ConfigurationConstantsExpo;
import com.bellarix.mytunnel.ConstantsExpo;
import com.bellarix.provs.InformationExpo;
import com.bellarix.provs.PacktUtilExpo;
import com.bellarix.utils.PrefManagerExpo;
import com.briberix.bellarix.R;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The start: the server list, a refresh action, quick connect and a status line.
 */
public class ConnectActivityExpo extends AppCompatActivity implements UpdateStats {
    /**
     * PrefManagerExpo stores these constants by name and reads them back with valueOf, so renaming
     * a constant makes a previously stored value unreadable.
     */
    public enum VPN_CONNECTION_STATE {NOT_CONNECTED, CONNECTING, CONNECTED}

    public static int networkStatus;
    /** The openconnect user name and password of the server being connected. */
    public static String AuthKey;
    public static String AuthPass;

    /**
     * disConencted sets its alpha back to 1.
     */
    public View actionRefresh;
    private TextView statusText;
    private ServerListFragmentExpo fragment;
    private PrefManagerExpo prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        prefManager = new PrefManagerExpo(this);
        statusText = findViewById(R.id.status_text);
        actionRefresh = findViewById(R.id.action_refresh);
        // The lambda reads fragment at click time, so it sees the fragment assigned further down:
        // clicks cannot arrive before onCreate returns.
        actionRefresh.setOnClickListener(v -> fragment.onRefreshOnClickButoon());
        findViewById(R.id.quick_connect).setOnClickListener(v -> {
            // Expiry is checked first, so when both flags are set only the expiry message is
            // shown.
            if (prefManager.isValidityExpired()) {
                Toast.makeText(this, "Your validity expired", Toast.LENGTH_LONG).show();
            } else if (prefManager.isPasswordInvalid()) {
                Toast.makeText(this, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
            } else {
                fragment.startQuickConnection();
            }
        });
        // After a rotation or a process death the fragment manager has restored the list already.
        fragment = (ServerListFragmentExpo) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = new ServerListFragmentExpo(this);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * Sends a provisioning request to the first of the stored domain names that answers, off the
     * main thread, and redraws the list with the reply.
     */
    public void sendProvisiningRequest() {
        // Read on the calling thread before the worker thread starts; the lambda captures the
        // final value.
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(() -> {
            String domains = prefManager.getDomainNames();
            int status = -1;
            boolean answered = false;
            // An empty stored string falls back to FALLBACK_DOMAIN. split drops trailing empty
            // strings, so "a.com;b.com;" yields just "a.com" and "b.com".
            for (String domain : (domains.isEmpty() ? ConstantsExpo.FALLBACK_DOMAIN : domains).split(";")) {
                try (Socket socket = new Socket()) {
                    // A 5 s connect timeout lets an unreachable domain fail quickly and move on to
                    // the next; the 10 s read timeout bounds the wait for the reply.
                    socket.connect(new InetSocketAddress(domain, ConstantsExpo.PROVISIONING_PORT), 5000);
                    socket.setSoTimeout(10000);
                    OutputStream out = socket.getOutputStream();
                    out.write(InformationExpo.createProvInfo(this, ConfigurationConstantsExpo.MessageType.PROV,
                            prefManager.getMobileNumber(), prefManager.getPassword(), deviceId));
                    out.flush();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Reads the 4-byte header, grows the array to the total length in bytes 2–3
                    // while keeping the header, then reads the rest. For example, a header length
                    // of 0x0030 gives a 48-byte array and 44 more bytes read. A length below 4
                    // makes the second readFully throw before answered is set, so the next domain
                    // is tried.
                    byte[] reply = new byte[4];
                    in.readFully(reply);
                    reply = Arrays.copyOf(reply, PacktUtilExpo.twoByteToInt(reply, 2));
                    in.readFully(reply, 4, reply.length - 4);
                    // answered is set before parsing, so if receiveProvInfo throws, the catch
                    // stops the loop instead of asking another domain, and status stays -1.
                    answered = true;
                    status = InformationExpo.receiveProvInfo(this, reply);
                    break;
                } catch (Exception e) {
                    if (answered) {
                        break;
                    }
                }
            }
            // There are three outcomes: no domain answered, a non-zero status, or null for success
            // (status 0).
            final String failure = !answered ? "Provisioning server unreachable"
                    : status != 0 ? "Provisioning failed, error " + status : null;
            runOnUiThread(() -> {
                if (failure != null) {
                    Toast.makeText(this, failure, Toast.LENGTH_LONG).show();
                }
                // Called in every case, success or failure, so the fragment always gets the
                // response callback.
                fragment.gotProvisiongResponse();
            });
        }).start();
    }

    public void connecting(String serverName, int progress) {
        statusText.setText("Connecting to " + serverName);
    }

    /**
     * Restores the refresh button to full opacity and shows the disconnected text.
     */
    public void disConencted(boolean showMessage) {
        actionRefresh.setAlpha(1);
        statusText.setText("Disconnected");
    }

    /**
     * Delegates to disConencted.
     */
    public void disconenctConnection(boolean showMessage) {
        disConencted(showMessage);
    }

    @Override
    public void updateUIStats(OpenVpnService service, VPNConnector connector) {
        int state = service.getConnectionState();
        // CONNECTED maps to "Connected" and DISCONNECTED to "Disconnected"; any other value, such
        // as CONNECTING (1), shows "Connecting".
        statusText.setText(state == OpenVpnService.CONNECTED ? "Connected"
                : state == OpenVpnService.DISCONNECTED ? "Disconnected" : "Connecting");
        // Only the CONNECTED state is persisted here; the other states are not written by this
        // method.
        if (state == OpenVpnService.CONNECTED) {
            prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
            fragment.connectionConnected();
        }
    }
}
