package com.app.ral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric host's part, shared by the launcher and the tests: starts the stand-ins, builds
 * the activities and services that the app starts or binds (Robolectric does not), and runs the
 * main looper in real time.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    /** The activity on top. */
    public Activity current;
    /** Intents for other apps, such as the package installer. */
    public final List<Intent> outside = new ArrayList<>();
    private final List<Process> processes = new ArrayList<>();
    private final ServiceController<MqttService> mqtt;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private String screen = "";

    public Host() {
        // the device's id, which Robolectric leaves unset
        App.androidId = "5f1c0a9e3b7d2468";
        Intent intent = new Intent(app, MqttService.class);
        // One MqttService per Host; its binder is registered so every bindService from the app
        // connects to this instance.
        mqtt = Robolectric.buildService(MqttService.class, intent).create();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqtt.get().onBind(intent));
    }

    /** Starts a stand-in from stubs/ (or the broker) and waits for the line that says it is ready. */
    public void run(String ready, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // A null line enters the body and throws: the process ended before printing the ready
        // text.
        for (String line = out.readLine(); line == null || !line.contains(ready); line = out.readLine()) {
            if (line == null) {
                // Names the script for "python3 -u script" commands, otherwise the program, as in
                // "mosquitto".
                throw new IllegalStateException(command[command.length > 2 ? 2 : 0] + " did not start");
            }
            System.out.println(line);
        }
        // Keeps reading the output so the process never blocks on a full pipe.
        new Thread(() -> {
            try {
                out.lines().forEach(System.out::println);
            } catch (UncheckedIOException stopped) {
                // the stand-in was stopped
            }
        }).start();
    }

    public void cloud() throws Exception {
        // -u unbuffers Python's output so the ready line arrives as soon as it is printed.
        run("listening on", "python3", "-u", "stubs/cloud.py", "--port", "18090");
        seed("server_url", "http://127.0.0.1:18090/");
        seed("mqtt_server", "tcp://127.0.0.1:18830");
    }

    /** Starts the app with the cloud stand-in's account stored for auto sign-in. */
    public void autoSignIn() throws Exception {
        cloud();
        seed("auto_login", true);
        seed("username", "demo");
        seed("password", "demo123");
        start(Welcome.class, null);
    }

    public void seed(String key, Object value) {
        // Long values need saveLongData; every other type goes through saveData.
        if (value instanceof Long) {
            SharedPrefUtils.saveLongData(app, key, (Long) value);
        } else {
            SharedPrefUtils.saveData(app, key, value);
        }
    }

    public <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() runs the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        // Kept so close() can destroy it.
        activities.add(controller);
        current = controller.get();
        print();
        return controller.get();
    }

    private void print() {
        if (!screen().equals(screen)) {
            screen = screen();
            System.out.println("== " + screen.replace('\n', ' '));
        }
    }

    /**
     * Runs the main looper in real time until done holds or ms pass, building the activities and
     * services that the app starts and printing each screen when it changes.
     */
    public boolean runUntil(long ms, BooleanSupplier done) throws Exception {
        // ms / 10 ticks of 10 ms each, so 5000 gives 500; sleeping and idling together keep the
        // app's timers in step with real threads.
        for (long i = 0; i < ms / 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // At most one started activity and one started service are built per tick; an intent
            // with no component is for another app.
            Intent intent = shadowApp.getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                outside.add(intent);
            } else if (intent != null) {
                start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            }
            intent = shadowApp.getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), intent).create().startCommand(0, (int) i);
            }
            if (current != null) {
                // a frame: scrolls and animations move on as they draw
                current.getWindow().getDecorView().draw(new Canvas());
            }
            print();
            // Checked after print so every screen change is logged, including the last.
            if (done.getAsBoolean()) {
                return true;
            }
        }
        // A timeout returns false rather than throwing; callers decide whether that fails.
        return false;
    }

    /** The top activity's name and the texts that show, with the dialog and toast on top. */
    public String screen() {
        // Example result: "MainActivity [a] [b] | dialog: [c] | toast: d".
        StringBuilder text = new StringBuilder(current == null ? "" : current.getClass().getSimpleName());
        if (current != null) {
            texts(current.getWindow().getDecorView(), text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), text.append(" | dialog:"));
        }
        // The latest toast stays in the text regardless of its duration.
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // Skips views that are hidden or have no visible area, such as rows scrolled out of sight.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Ends the activities, MqttService and the stand-ins. */
    public void close() {
        // Activities end before the processes they talk to; MqttService is destroyed last.
        activities.forEach(ActivityController::destroy);
        activities.clear();
        processes.forEach(Process::destroy);
        processes.clear();
        mqtt.destroy();
    }
}
