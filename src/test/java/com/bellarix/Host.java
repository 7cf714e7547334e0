/*
 * Plays the Android system for the tests under Robolectric. The constructor creates the two VPN
 * services and registers each binder for bindService. launch builds the connect activity, and
 * settle drains the main looper and delivers queued activity and service starts until several
 * rounds in a row bring nothing new. services keeps one instance per class, so startService
 * intents reach the same objects that bindService hands out. list, row and status read the current
 * activity's views, so launch must run before them.
 */
package com.bellarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellarix.activities.ConnectActivityExpo;
import com.bellarix.core.OpenVpnService;
import com.briberix.bellarix.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * The Android host's part under Robolectric, which only records startActivity, startService and
 * bindService: it starts the activities and services that the app asks for and binds its services.
 * The VPN permission counts as granted.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class; settle looks up the instance for each started-service intent here,
     * so only the two classes registered in the constructor can be started.
     */
    public final Map<Class<?>, Service> services = new HashMap<>();
    public ConnectActivityExpo activity;
    public ActivityController<ConnectActivityExpo> controller;

    public Host() {
        // A null prepare result is what VpnService.prepare returns when no consent dialog is
        // needed.
        ShadowVpnService.setPrepareResult(null);
        // The binder is registered for this exact intent, START_SERVICE action included, so
        // bindService gets it only with an equal intent.
        bindable(OpenVPNService.class, new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        bindable(OpenVpnService.class, new Intent(app, OpenVpnService.class));
    }

    private void bindable(Class<? extends Service> type, Intent bindIntent) {
        // create() runs onCreate once; this same object then serves both binding and
        // onStartCommand calls.
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        // onBind runs once here, and every matching bindService call receives that one binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(), service.onBind(bindIntent));
    }

    public ConnectActivityExpo launch() {
        // setup drives the activity through create, start and resume to visible; the settle that
        // follows runs whatever it posted or started on the way.
        controller = Robolectric.buildActivity(ConnectActivityExpo.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs what the app has posted or asked for until it is quiet, waiting up to 5 s for its threads. */
    public void settle() {
        // Settling needs 10 rounds in a row that start nothing. With a 50 ms sleep per round, a
        // quiet app returns after about 500 ms, and a busy one is cut off at the 5 s wall-clock
        // deadline.
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            // Advances the paused main looper's clock by 4 s per round, so a message posted with a
            // delay of, say, 3 s runs in the round after it is posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            boolean busy = false;
            // Drains every queued activity start; busy turns true only after a body has run. Each
            // activity is brought to the resumed state and its controller is then dropped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                Robolectric.buildActivity(activityClass(intent), intent).setup();
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Each start is delivered with flags 0 and start id 1.
                services.get(classOf(intent)).onStartCommand(intent, 0, 1);
            }
            // Any work resets the count, because a delivered start can post or start more.
            quiet = busy ? 0 : quiet + 1;
            try {
                // The sleep gives the app's own threads time to post results that the next round
                // picks up, since idling the looper does not run them.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends settling early.
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        return (Class<? extends Activity>) classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Only explicit intents work: the class comes from the intent's component name.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded surfaces as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public RecyclerView list() {
        return activity.findViewById(R.id.list_view_server_list);
    }

    /** The row's view at that adapter position. */
    public View row(int position) {
        RecyclerView list = list();
        // RecyclerView creates view holders only after layout. Measuring and laying it out exactly
        // at 1080 by 1920 gives it a screen to fill, after which findViewHolderForAdapterPosition
        // can find rows; a position beyond those that fit has no holder and gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public String status() {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }
}
