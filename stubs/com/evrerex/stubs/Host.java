/*
 * STAND-IN, not product code: the Android system's part that Robolectric leaves to the caller.
 * It sets the phone up (Bluetooth on with LE, GPS on, permissions granted), launches the app from
 * the launcher intent, delivers SmartLinkService's started intents to the real service and its
 * binder to bindService, keeps the app's activities in a small task (singleTask MainActivity
 * included), finishes the welcome video and runs the main looper in steps of virtual time.
 */
package com.evrerex.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.VideoView;

import com.evrerex.smartlink.MainActivity;
import com.evrerex.smartlink.R;
import com.evrerex.smartlink.SmartLinkService;
import com.evrerex.smartlink.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static final long STEP_MS = 10;

    public final Application app = RuntimeEnvironment.getApplication();
    public final HeadUnit unit;
    public SmartLinkService service;
    /** The task, bottom first. */
    public final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    /** Intents the app sent to other apps (dialer, map, settings...). */
    public final List<Intent> external = new ArrayList<>();
    private int mStartId = 0;

    public Host(HeadUnit unit) {
        this.unit = unit;
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The phone as the app needs it, with the unit advertising in range. */
    public Host phone() {
        return phone(true);
    }

    public Host phone(boolean unitInRange) {
        // Frames (and so animations) advance with the steps' virtual time, not on their own.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(adapter()).setEnabled(true);
        if (unitInRange) unit.advertise(adapter());
        service = Robolectric.buildService(SmartLinkService.class).create().get();
        Intent bind = new Intent(SmartLinkService.ACTION_NAME).setPackage(app.getPackageName());
        service.onBind(bind);
        // The binder the app gets hands each message to the service's own handler, after any
        // start command still on its way (the system delivers a start asked before a bind first),
        // and lets the service's send thread write a request out before the next one comes.
        final SmartLinkService.LocalHandler handler = service.new LocalHandler();
        Messenger binder = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                deliverServices();
                awaitSendThread(false);
                int frames = unit.framesReceived;
                handler.handleMessage(Message.obtain(msg));
                if (msg.what == SmartLinkService.MSG_REQUEST) awaitSendThread(true, frames);
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SmartLinkService.class), binder.getBinder());
        return this;
    }

    /** Starts the app as the launcher does and lets the welcome video finish. */
    public SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        task.add(splash);
        finishVideo(splash.get());
        settle();
        return splash.get();
    }

    /** The phone, the launch, then the steps until the main screen is in front. */
    public MainActivity start() {
        phone();
        launch();
        until(() -> top() instanceof MainActivity, 60000);
        return (MainActivity) top();
    }

    public void finishVideo(Activity splash) {
        VideoView video = splash.findViewById(R.id.video);
        MediaPlayer.OnCompletionListener done = shadowOf(video).getOnCompletionListener();
        if (done != null && video.getVisibility() == View.VISIBLE) done.onCompletion(null);
    }

    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    public <T extends Activity> T top(Class<T> type) {
        return type.cast(top());
    }

    /** Runs the looper for ms of virtual time. */
    public void run(long ms) {
        long steps = Math.max(1, ms / STEP_MS);
        for (long i = 0; i < steps; i++) step();
    }

    /** Runs until the condition holds; fails after ms of virtual time. */
    public void until(BooleanSupplier condition, long ms) {
        for (long t = 0; t <= ms; t += STEP_MS) {
            if (condition.getAsBoolean()) return;
            step();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("not reached within " + ms + " ms; top: " + top());
    }

    public void step() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MS));
        settle();
    }

    /** Runs the due tasks, then does what the system would after the app's calls, until calm. */
    private void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = deliverServices();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(started);
                busy = true;
            }
            busy |= finishActivities();
        }
    }

    private boolean deliverServices() {
        boolean delivered = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bound intents too; only a start carries the service's extras.
            if (started.hasExtra(SmartLinkService.EXTRA_DEVICE_ADDRESS) || started.hasExtra(SmartLinkService.EXTRA_CMD)) {
                service.onStartCommand(started, 0, ++mStartId);
                awaitSendThread(false);
            }
            delivered = true;
        }
        return delivered;
    }

    private void awaitSendThread(boolean frame) {
        awaitSendThread(frame, 0);
    }

    /**
     * Waits (in real time) until the service's send thread waits for a request, and with frame
     * set, until the unit has more than the given count of frames: the one just handed over.
     */
    private void awaitSendThread(boolean frame, int frames) {
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            Thread thread = (Thread) field(service, "mSendThread");
            Thread.State state = thread == null ? Thread.State.TERMINATED : thread.getState();
            if (state == Thread.State.TERMINATED) return;
            if (state == Thread.State.WAITING && (!frame || unit.framesReceived > frames)) return;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !task.isEmpty()) {
            // NEW_TASK | CLEAR_TASK: every screen of the task closes and the new one starts alone.
            task.get(task.size() - 1).pause().stop();
            while (!task.isEmpty()) task.remove(task.size() - 1).destroy();
        }
        if (type == MainActivity.class) {
            // singleTask: the running instance takes the intent and the screens above it close.
            for (int i = 0; i < task.size(); i++) {
                ActivityController<? extends Activity> main = task.get(i);
                if (main.get() instanceof MainActivity && !main.get().isFinishing()) {
                    ActivityController<? extends Activity> top = task.get(task.size() - 1);
                    top.pause();
                    while (task.size() > i + 1) {
                        ActivityController<? extends Activity> above = task.remove(task.size() - 1);
                        if (above != top) above.destroy();
                    }
                    main.newIntent(intent);
                    if (top != main) main.restart();
                    main.resume();
                    if (top != main) top.stop().destroy();
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
        if (below != null) below.pause();
        task.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null) below.stop();
    }

    /** Closes finished activities; the one below a closed top comes back. */
    private boolean finishActivities() {
        boolean changed = false;
        for (int i = task.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = task.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == task.size() - 1;
            task.remove(i);
            if (wasTop) {
                c.pause();
                if (!task.isEmpty()) task.get(task.size() - 1).restart().resume();
                c.stop();
            }
            c.destroy();
            changed = true;
        }
        return changed;
    }
}
