/*
 * Runs the app interactively from a console under Robolectric. main takes the mobile number and
 * password as its first two arguments, passes them on through system properties, and runs only the
 * run method as a JUnit request so that the RunWith runner sets up the Android environment. run
 * starts a ProvisioningServer, writes the credentials and a localhost domain list into the
 * preferences, and launches the activity through Host. It then reads standard input and, after
 * each command, settles the host and prints every row, the empty-list text, the status line and
 * any new toast. The process exits with 0 only when run finishes without a failure.
 */
package com.bellarix;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bellarix.mytunnel.ConstantsExpo;
import com.bellarix.utils.PrefManagerExpo;
import com.briberix.bellarix.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import provisioning.ProvisioningServer;

/**
 * Starts the app here, as start.sh runs it (not a test): the provisioning stand-in on loopback, the
 * user's sign-in in the preferences, and ConnectActivityExpo under Robolectric. Each line typed is
 * done as a click: refresh, connect N, disconnect N, quick, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        // Fewer than two arguments throw before anything starts; the values travel as system
        // properties because JUnit creates the instance and calls run with no arguments.
        System.setProperty("bellarix.mobile", args[0]);
        System.setProperty("bellarix.password", args[1]);
        // Request.method selects just this one test, which still goes through the
        // RobolectricTestRunner named in RunWith.
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ProvisioningServer server = new ProvisioningServer("stubs/provisioning/servers.json", ConstantsExpo.PROVISIONING_PORT);
        server.start();
        Host host = new Host();
        PrefManagerExpo pref = new PrefManagerExpo(host.app);
        pref.setMobileNumber(System.getProperty("bellarix.mobile"));
        pref.setPassword(System.getProperty("bellarix.password"));
        // The semicolon-terminated list names only localhost, where the server started above
        // listens on ConstantsExpo.PROVISIONING_PORT.
        pref.setDomainNames("localhost;");
        host.launch();
        // Holds the last toast printed; comparing by identity prints each new toast once, even
        // when its text repeats.
        Toast shown = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Type: refresh, connect N, disconnect N, quick, quit");
        // The loop ends at end of input or on "quit". A blank line splits to a single empty word
        // and falls to the unknown case.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "refresh":
                    host.activity.actionRefresh.performClick();
                    break;
                case "quick":
                    host.activity.findViewById(R.id.quick_connect).performClick();
                    break;
                case "connect":
                case "disconnect":
                    // A missing N throws ArrayIndexOutOfBoundsException and a non-number throws
                    // NumberFormatException, and either ends run as a failure.
                    host.row(Integer.parseInt(words[1])).findViewById(
                            words[0].equals("connect") ? R.id.connect_layout : R.id.disconnect_layout).performClick();
                    break;
                default:
                    System.out.println("unknown: " + line);
            }
            // Settling first lets posted work, started services and new activities finish, so the
            // printout below reflects the click.
            host.settle();
            // Prints one line per adapter item, for example "0: Name [Disconnect]" when that row's
            // disconnect layout is visible.
            for (int i = 0; i < host.list().getAdapter().getItemCount(); i++) {
                View row = host.row(i);
                System.out.println(i + ": " + ((TextView) row.findViewById(R.id.tv_server_name)).getText()
                        + (row.findViewById(R.id.disconnect_layout).getVisibility() == View.VISIBLE ? " [Disconnect]" : " [Connect]"));
            }
            if (host.activity.findViewById(R.id.no_server_text).getVisibility() == View.VISIBLE) {
                System.out.println("No server");
            }
            System.out.println("Status: " + host.status());
            if (ShadowToast.getLatestToast() != shown) {
                shown = ShadowToast.getLatestToast();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        server.close();
    }
}
