package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as Android would: resolves the manifest's launcher activity,
 * prints what its screen shows, then taps each entry named in -Dtap ("A > B", by its text or its
 * options-menu title) and prints the screen that follows. Used by the README's start command; in
 * the test suite it checks that the start screen comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static StationServices services;

    @Test
    public void start() throws Exception {
        StationTestSupport.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("no launcher activity in the manifest", info);
        Activity activity = launch(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        print(activity);
        String taps = System.getProperty("tap", "");
        for (String title : taps.split(">")) {
            title = title.trim();
            if (title.isEmpty()) {
                continue;
            }
            System.out.println("--- tap \"" + title + "\"");
            if (!tap(activity, title)) {
                System.out.println("(no entry \"" + title + "\" on this screen)");
                break;
            }
            settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                activity = launch(next);
            } else if (next != null) {
                System.out.println("Opens: " + next.getAction() + " " + next.getData()
                        + (next.hasExtra(Intent.EXTRA_TEXT) ? " \"" + next.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
                continue;
            }
            print(activity);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (AndromoActivity.class.isAssignableFrom(type) && services == null) {
            services = new StationServices(type.getName());
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            if (services != null) {
                services.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean tap(Activity activity, String title) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && tapView(dialog.getWindow().getDecorView(), title)) {
            return true;
        }
        if (tapView(activity.getWindow().getDecorView(), title)) {
            return true;
        }
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                activity.onOptionsItemSelected(item);
                return true;
            }
        }
        return false;
    }

    private static boolean tapView(View view, String title) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (title.equals(label(view))) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable()) {
                    return v.performClick();
                }
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapView(group.getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A text view's text, or an image button's id name in brackets. */
    private static String label(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        if (view instanceof ImageButton && view.getId() != View.NO_ID) {
            return "[" + view.getResources().getResourceEntryName(view.getId()) + "]";
        }
        return null;
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("--- dialog\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String label = label(view);
        if (label != null && !label.isEmpty()) {
            out.append(label).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
