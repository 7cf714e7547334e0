/*
 * Runs the server list end to end through the real activity, with Host acting as the Android
 * system. Each test gets a fresh Host and a localhost domain list. refreshFromStandIn fetches
 * servers from a ProvisioningServer on loopback, while launchWith stores a config directly so the
 * test controls exactly which servers appear. Connection tests click rows or call the fragment,
 * settle, and then check the resulting profile, services, dialogs, toasts and status text.
 */
package com.bellarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bellarix.activities.ConnectActivityExpo;
import com.bellarix.core.GrantPermissionsActivity;
import com.bellarix.core.OpenVpnService;
import com.bellarix.core.ProfileManager;
import com.bellarix.myfrags.ServerListFragmentExpo;
import com.bellarix.mytunnel.ConstantsExpo;
import com.bellarix.provs.InformationExpo;
import com.bellarix.utils.PrefManagerExpo;
import com.briberix.bellarix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.StandardConstants;
import javax.net.ssl.TrustManagerFactory;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import provisioning.ProvisioningServer;

/** What the server list does, run through ConnectActivityExpo as the user runs it. */
@RunWith(RobolectricTestRunner.class)
public class ServerListFragmentExpoTest {
    private Host host;
    private PrefManagerExpo pref;
    private ProvisioningServer server;

    @Before
    public void setUp() {
        host = new Host();
        pref = new PrefManagerExpo(host.app);
        pref.setDomainNames("localhost;");
        // Runs AsyncTask work synchronously on the calling thread, so a click's background step
        // has finished before settle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that go through refreshFromStandIn start a server.
        if (server != null) {
            server.close();
        }
    }

    private void refreshFromStandIn(String password) throws Exception {
        // The expected counts and names in these tests, such as four servers and "demo-pass",
        // depend on the contents of this data file.
        server = new ProvisioningServer("stubs/provisioning/servers.json", ConstantsExpo.PROVISIONING_PORT);
        server.start();
        // The credentials are written before launch, and refresh sends them to the server.
        pref.setMobileNumber("971500000001");
        pref.setPassword(password);
        host.launch();
        host.activity.actionRefresh.performClick();
        host.settle();
    }

    private String serverJson(String name, int port, int protocol, String cert) {
        // cert is inserted without quoting, so callers pass "\"CERT\"" for a string or "null" for
        // a JSON null.
        return "{\"servername\":\"" + name + "\",\"serverip\":\"127.0.0.1\",\"serverport\":" + port + ",\"serverprotocol\":"
                + protocol + ",\"snilist\":\"sni.example.com\",\"servercertificate\":" + cert + "}";
    }

    private ServerListFragmentExpo launchWith(String... servers) {
        // ValidityInfo 0 is the epoch, so validity is always expired here; row clicks then only
        // toast, which is why tests call startConnection or startQuickConnection directly.
        InformationExpo.storeServerConfig(host.app, "{\"KeepAliveTimer\":\"30\",\"MaxRetryAttempts\":\"3\",\"ValidityInfo\":0,"
                + "\"serverdetails\":[" + String.join(",", servers) + "]}");
        host.launch();
        // Relies on the server list being the first fragment the activity adds.
        return (ServerListFragmentExpo) host.activity.getSupportFragmentManager().getFragments().get(0);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private VpnProfile runningProfile() {
        // Fails when a started service is still queued, meaning settle was not called. Otherwise
        // it reads the library's saved profile under the app's profile name.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertNull("unstarted service " + started, started);
        return de.blinkt.openvpn.core.ProfileManager.getInstance(host.app).getProfileByName(ConstantsExpo.VPN_PROFILE_NAME);
    }

    @Test
    public void refreshFillsTheListFromTheProvisioningServer() throws Exception {
        refreshFromStandIn("demo-pass");
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Ajman Openconnect", ((TextView) host.row(3).findViewById(R.id.tv_server_name)).getText().toString());
        assertEquals(View.GONE, host.activity.findViewById(R.id.no_server_text).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndNoList() throws Exception {
        refreshFromStandIn("wrong");
        // Wrong credentials come back as error 1 in a toast, and the list stays empty.
        assertEquals("Provisioning failed, error 1", toast());
        assertEquals(0, host.list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.no_server_text).getVisibility());
    }

    @Test
    public void unreachableServerShowsAToast() {
        // No server is started, so the refresh cannot connect.
        host.launch();
        host.activity.actionRefresh.performClick();
        host.settle();
        assertEquals("Provisioning server unreachable", toast());
    }

    @Test
    public void expiredValidityStartsNothing() throws Exception {
        refreshFromStandIn("demo-pass");
        assertTrue(pref.isValidityExpired());
        // Row 0 and row 3 are different kinds of server; resetting the toasts makes each check see
        // its own toast.
        for (int row : new int[]{0, 3}) {
            ShadowToast.reset();
            host.row(row).findViewById(R.id.connect_layout).performClick();
            assertEquals("Your validity expired", toast());
        }
        ShadowToast.reset();
        host.activity.findViewById(R.id.quick_connect).performClick();
        assertEquals("Your validity expired", toast());
        // peek leaves the queues untouched, so this only confirms that nothing was started.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(ConnectActivityExpo.VPN_CONNECTION_STATE.NOT_CONNECTED, pref.getConnectionState());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void modeZeroRelaysThroughTheTlsProxyAndDisconnects() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File keys = new File(dir, "keys.p12");
        // Creates a self-signed RSA key for CN=localhost. The same store serves as key store and
        // trust store, so a client using this context trusts the server.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-alias", "k", "-storetype", "PKCS12", "-storepass", "secret", "-keystore", keys.getPath())
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Code that takes the default SSLContext now trusts the self-signed certificate.
        SSLContext.setDefault(tls);
        // Port 0 picks a free port, which is then put into the server's JSON.
        SSLServerSocket remote = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);
        StringBuilder sni = new StringBuilder();
        SSLParameters parameters = remote.getSSLParameters();
        // Accepts any host name and records it, so the test can check which SNI the client sent.
        parameters.setSNIMatchers(Collections.singletonList(new SNIMatcher(StandardConstants.SNI_HOST_NAME) {
            @Override
            public boolean matches(SNIServerName name) {
                sni.append(((SNIHostName) name).getAsciiName());
                return true;
            }
        }));
        remote.setSSLParameters(parameters);
        // Accepts one connection and echoes its first 5 bytes back. An exception is returned as
        // text, so a failure shows up in the final assertion.
        CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> {
            try (SSLSocket socket = (SSLSocket) remote.accept()) {
                byte[] hello = socket.getInputStream().readNBytes(5);
                socket.getOutputStream().write(hello);
                return sni + " " + new String(hello);
            } catch (Exception e) {
                return e.toString();
            }
        });

        ServerListFragmentExpo fragment = launchWith(serverJson("Tls", remote.getLocalPort(), 1, "\"CERT\""));
        host.row(0).findViewById(R.id.connect_layout).performClick();
        assertEquals("Your validity expired", toast());
        // Calls the fragment directly because the expired validity blocked the row click.
        fragment.startConnection(InformationExpo.fetchServerConfig(host.app).servers.get(0));
        host.settle();
        assertEquals("Connecting to Tls", host.status());
        VpnProfile profile = runningProfile();
        assertEquals("127.0.0.1", profile.mServerName);
        assertTrue(profile.mConfig.contains("route 127.0.0.1 255.255.255.255 net_gateway\n<ca>\nCERT\n</ca>"));
        OpenVPNService openvpn = (OpenVPNService) host.services.get(OpenVPNService.class);
        // A management object means the OpenVPN service was started with this profile.
        assertNotNull(openvpn.getManagement());

        // The profile's port belongs to the local relay, not the remote; bytes written to it must
        // arrive over TLS with the first SNI name.
        int proxyPort = Integer.parseInt(profile.mServerPort);
        try (Socket client = new Socket("127.0.0.1", proxyPort)) {
            client.setSoTimeout(10000);
            client.getOutputStream().write("hello".getBytes());
            assertEquals("hello", new String(client.getInputStream().readNBytes(5)));
        }
        assertEquals("sni.example.com hello", seen.get(10, TimeUnit.SECONDS));

        host.row(0).findViewById(R.id.disconnect_layout).performClick();
        host.settle();
        assertNull(openvpn.getManagement());
        assertEquals("Disconnected", host.status());
        // Binding the port again succeeds only if the relay released it on disconnect; otherwise
        // this throws.
        new ServerSocket(proxyPort).close();
        remote.close();
    }

    @Test
    public void quickConnectOfADirectServerNeedsNoProxyAndACertificate() {
        // With no servers stored, the quick connect only toasts.
        ServerListFragmentExpo empty = launchWith();
        empty.startQuickConnection();
        assertEquals("Server list is empty", toast());

        // Protocol 5 with snilist ";" connects directly: the profile keeps the real port 1194 and
        // uses UDP.
        ServerListFragmentExpo fragment = launchWith(serverJson("Udp", 1194, 5, "\"CERT\"").replace("sni.example.com", ";"));
        fragment.startQuickConnection();
        host.settle();
        VpnProfile profile = runningProfile();
        assertEquals("1194", profile.mServerPort);
        assertTrue(profile.mUseUdp);

        // A server with protocol 6 and no certificate leaves the earlier profile in place and ends
        // with no management object on the OpenVPN service.
        fragment = launchWith(serverJson("NoCert", 1195, 6, "null"));
        fragment.startQuickConnection();
        host.settle();
        assertEquals(profile, runningProfile());
        assertNull(((OpenVPNService) host.services.get(OpenVPNService.class)).getManagement());
    }

    @Test
    public void modeOneConnectsThroughOpenconnectAndDisconnectsFromTheRow() {
        // The VPN mode is set before launch, so the row is shown for mode 1.
        pref.setVpnMode("1");
        launchWith("{\"servername\":\"Oc\",\"serverip\":\"127.0.0.1\",\"serverport\":4443,\"serverprotocol\":0,\"tunnelType\":1,"
                + "\"snilist\":\"c.example\",\"servercertificate\":\"\",\"ServerDomain\":\"localhost\",\"UserName\":\"u\",\"Password\":\"p\"}");
        // Host.activity must point at the recreated instance, or later view lookups hit the
        // destroyed one.
        host.controller.recreate();
        host.activity = host.controller.get();
        OpenVpnService service = (OpenVpnService) host.services.get(OpenVpnService.class);
        // The static credentials match the server's "u" and "p"; clearing the password below makes
        // the attempt fail with an alert dialog.
        ConnectActivityExpo.AuthKey = "u";
        ConnectActivityExpo.AuthPass = "p";
        startOpenconnect();
        assertEquals(OpenVpnService.CONNECTED, service.getConnectionState());
        assertEquals("Connected", host.status());
        assertEquals(ConnectActivityExpo.VPN_CONNECTION_STATE.CONNECTED, pref.getConnectionState());

        host.row(0).findViewById(R.id.disconnect_layout).performClick();
        host.settle();
        assertEquals(OpenVpnService.DISCONNECTED, service.getConnectionState());
        assertEquals("Disconnected", host.status());

        ConnectActivityExpo.AuthPass = "";
        startOpenconnect();
        assertEquals(OpenVpnService.DISCONNECTED, service.getConnectionState());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("failed"));
    }

    private void startOpenconnect() {
        // The profile id travels in an extra named by the package plus ".UUID"; settle then builds
        // GrantPermissionsActivity from this intent.
        Intent intent = new Intent(host.app, GrantPermissionsActivity.class)
                .putExtra(host.app.getPackageName() + ".UUID", ProfileManager.create("localhost:4443").getUUID().toString());
        host.activity.startActivity(intent);
        host.settle();
    }
}
