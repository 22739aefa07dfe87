/*
 * Boots the app under Robolectric and starts one component so its state can be read on stdout.
 * intent() builds the Intent from launch.* system properties; launch() then creates an Activity
 * through setup and visible, or otherwise a Service through create and startCommand, and drains
 * the main looper. For an activity, dump() prints the visible view tree of its window and of each
 * dialog still showing. Without launch.component, the package's launcher intent is used.
 */
package com.miui.mishare;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part: Robolectric creates the application from the manifest, then this starts the
 * launcher entry, or the component that the command line names, and prints what it shows. It is
 * the start of the app, not a test (its name is outside surefire's default includes):
 *
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.logging=stdout
 *     [-Dlaunch.component=.activity.MiShareActivity] [-Dlaunch.action=android.intent.action.SEND]
 *     [-Dlaunch.type=image/png] [-Dlaunch.files=a.png,b.png] [-Dlaunch.text=...] [-Dlaunch.extras=key=value,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("APPLICATION " + app.getClass().getName());
        Intent intent = intent(app);
        ComponentName component = intent.getComponent();
        // The class must be on the test classpath; anything that is not an Activity is treated as
        // a Service, so any other component type fails at asSubclass with ClassCastException.
        Class<?> cls = Class.forName(component.getClassName());
        if (Activity.class.isAssignableFrom(cls)) {
            // setup drives the activity from create through resume, with the intent built from the
            // properties.
            Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().visible().get();
            // Idling runs work posted during startup, so the dump shows its results.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("LAUNCHED " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
            dump(activity.getWindow().getDecorView(), "  ");
            // getShownDialogs lists every dialog shown so far; isShowing skips those already
            // dismissed.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("DIALOG " + dialog.getClass().getName());
                    dump(dialog.getWindow().getDecorView(), "  ");
                }
            }
        } else {
            // The command is delivered with flags 0 and start id 1.
            Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("STARTED " + service.getClass().getName());
        }
    }

    private static Intent intent(Context app) {
        String name = System.getProperty("launch.component", "");
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name.startsWith(".") ? "com.miui.mishare" + name : name);
        try {
            ComponentName component = intent.getComponent();
            // The lookup is chosen by name suffix: names ending in "Service" are checked as
            // services and all others as activities. A miss is rethrown with the given name, which
            // is empty when the launcher intent was used.
            if (component.getClassName().endsWith("Service")) {
                app.getPackageManager().getServiceInfo(component, 0);
            } else {
                app.getPackageManager().getActivityInfo(component, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("no such component in the manifest: " + name);
        }
        String action = System.getProperty("launch.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        intent.setType(System.getProperty("launch.type", null));
        ArrayList<Uri> uris = new ArrayList<>();
        // Splitting "" yields one empty entry, which the isEmpty check skips; relative paths
        // resolve against the working directory.
        for (String path : System.getProperty("launch.files", "").split(",")) {
            if (!path.isEmpty()) {
                uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
            }
        }
        // One file goes in as a single Uri, and several go in as a list under the same key.
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (!uris.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        String text = System.getProperty("launch.text", "");
        if (!text.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Each entry splits at its first '=', so "k=a=b" puts "a=b" under k. Entries with no '='
        // or an empty key are skipped, values are always strings, and no value can contain a
        // comma.
        for (String extra : System.getProperty("launch.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
            }
        }
        return intent;
    }

    /**
     * Prints one line per visible view: indent, simple class name, id, and any non-empty text.
     * Children are indented two more spaces, and a view that is not VISIBLE is skipped with its
     * whole subtree.
     */
    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry make getResourceEntryName throw, and the id is then
                // printed in hex instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(": ").append(((TextView) view).getText());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
