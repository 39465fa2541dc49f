package com.melnevex.buffet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * "Start" the app outside the test suite: starts the local server and points the app at it
 * (TestServer), launches an activity (default: the manifest's launcher) under Robolectric, prints
 * its view tree and writes a screenshot.
 *
 * <pre>
 *   mvn -q test-compile exec:java                       # the manifest's launcher activity
 *   mvn -q test-compile exec:java -Dstart.activity=melnevex.lib.ookbeeme.acitivity.HomeActivity \
 *                                 -Dstart.qualifiers=w411dp-h891dp-xxhdpi -Dstart.screenshot=target/shot.png
 * </pre>
 * or without Maven: {@code java -cp target/test-classes:target/classes:<test class path> com.melnevex.buffet.Start}.
 * Not picked up by surefire (name does not end in Test, the Robolectric class is nested).
 */
public final class Start {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false"); // as in surefire's argLine
        }
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            String qualifiers = System.getProperty("start.qualifiers", "");
            if (!qualifiers.isEmpty()) {
                RuntimeEnvironment.setQualifiers(qualifiers);
            }
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Local server: " + TestServer.start(app));
            String name = System.getProperty("start.activity", "");
            Intent intent;
            if (name.isEmpty()) {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                name = intent.getComponent().getClassName();
            } else {
                intent = new Intent().setClassName(app, name);
            }
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // A first run has the screen measured first (CheckerScreenActivity, started for a result): run it as a
            // user would (it asks for a rotation, then a confirmation) and hand its result back.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing() && next != null && next.getComponent() != null
                    && next.getComponent().getClassName().endsWith("CheckerScreenActivity")) {
                ActivityController<? extends Activity> checker = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                checker.recreate();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                shadowOf(activity).receiveResult(next, shadowOf(checker.get()).getResultCode(), null);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // A launcher that hands on to another screen and closes (a splash screen): show that one.
            while (activity.isFinishing() && next != null && next.getComponent() != null) {
                name = next.getComponent().getClassName();
                cls = Class.forName(name).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }

            // the screen's lists come from the local server on other threads: let their answers arrive
            for (int i = 0; i < Integer.getInteger("start.waitMillis", 5000) / 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Activity:    " + name + " (title \"" + activity.getTitle() + "\")");
            dump(activity.getWindow().getDecorView(), "  ");
            File png = new File(System.getProperty("start.screenshot",
                    "target/screenshots/start-" + cls.getSimpleName() + ".png"));
            Screenshots.save(activity, png);
            System.out.println("Screenshot:  " + png.getAbsolutePath());
        }

        private static void dump(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            String id = "";
            try {
                id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
            } catch (RuntimeException ignored) {
                // id without a name
            }
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + v.getClass().getSimpleName() + id + text
                    + " [" + v.getWidth() + "x" + v.getHeight() + "]");
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dump(g.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
