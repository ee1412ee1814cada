/*
 * Drives the app one step at a time from a stack of activity controllers, whose top is the screen
 * on show. start opens the launcher activity through launch, then for each step calls tap (or
 * onBackPressed), settles, and reads what the step caused: new toasts, the next started intent
 * (opened with launch when it names a class of this package, printed otherwise) and finishing
 * screens, which are popped while the one below is restarted. settle interleaves the static
 * StationServices, made by launch for the first AndromoActivity subclass, with the main looper's
 * clock. tap and print both name views with label, so a printed line is a name a later step can
 * tap.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app under Robolectric as Android would: resolves the manifest's launcher activity,
 * prints what its screen shows, then takes each step named in -Dtap ("A > B") and prints the screen
 * that follows, with any toast the step brought. A step taps an entry by its text, an image
 * button's [id] or content description, or an options-menu title, scrolling a list to an entry not
 * laid out yet; "hold NAME" long-presses it (its context menu is printed, and its entries are
 * tapped by title); "back" is the Back key. Used by the README's start command; in the test suite
 * it checks that the start screen comes up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class AppHost {

    /**
     * Static so that the static settle can reach it; null until an AndromoActivity subclass is
     * launched, after which each further one of those is only passed to learnTracks.
     */
    private static StationServices services;
    /**
     * The last opened screen sits at the head, where peek, push and pop act, so iteration runs
     * from the top screen down.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        StationTestSupport.startServer();
        // The launcher is looked up in the package manager rather than named, so the run follows
        // whatever activity the manifest marks MAIN and LAUNCHER.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("no launcher activity in the manifest", info);
        // setClassName turns the implicit intent into one naming the resolved class, which launch
        // needs because it reads getComponent.
        launch(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        print(screens.peek().get());
        // Without -Dtap the split gives a single empty step, which is skipped, so the run ends
        // after printing the start screen.
        String taps = System.getProperty("tap", "");
        // "Songs > hold Song 1 > back" gives three steps; the spaces around each are trimmed away.
        for (String title : taps.split(">")) {
            title = title.trim();
            if (title.isEmpty()) {
                continue;
            }
            System.out.println("--- tap \"" + title + "\"");
            Activity activity = screens.peek().get();
            // Toasts are counted before the step so only those shown since get printed; with 2
            // shown before and 3 after, only the one at index 2 is printed.
            int toasts = ShadowToast.shownToastCount();
            if (title.equals("back")) {
                activity.onBackPressed();
            } else if (!tap(activity, title)) {
                System.out.println("(no entry \"" + title + "\" on this screen)");
                // An entry not found ends the run; the steps after it are not tried.
                break;
            }
            // Settling first lets posted work and background answers arrive before toasts, started
            // intents and the screen are read.
            settle();
            for (int i = toasts; i < ShadowToast.shownToastCount(); i++) {
                System.out.println("Toast: " + ReflectionHelpers.getField(
                        shadowOf(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().get(i)), "text"));
            }
            // getNextStartedActivity takes the intent off Robolectric's queue, so each started
            // intent is handled once and only one is looked at per step.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only an intent naming a class in this app's package becomes a new screen; one for
            // another app is printed with its action, data and any EXTRA_TEXT.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                launch(next);
            } else if (next != null) {
                System.out.println("Opens: " + next.getAction() + " " + next.getData()
                        + (next.hasExtra(Intent.EXTRA_TEXT) ? " \"" + next.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
            }
            // A step can finish more than one screen; each finishing top goes through pause, stop
            // and destroy, and the screen beneath is restarted and resumed as it would be on
            // return.
            while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) {
                    screens.peek().restart().resume();
                }
                settle();
            }
            // No screens left means the launcher activity itself has finished.
            if (screens.isEmpty()) {
                System.out.println("(the app has closed)");
                break;
            }
            // The screen is printed when the top changed or when no intent was started, since the
            // same screen may have changed in place; an intent for another app leaves the
            // unchanged screen unprinted.
            if (screens.peek().get() != activity || next == null) {
                print(screens.peek().get());
            }
        }
    }

    /**
     * Opens the intent's screen over the current one; with FLAG_ACTIVITY_CLEAR_TOP the screens above
     * one of its class close and that one gets the intent (SINGLE_TOP) or is made anew.
     */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // The intent carries only the class name, so the class is loaded by it; launch is only
        // given intents whose component is set.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // onStack tells whether a screen of this class is already open, the only case in which
        // CLEAR_TOP acts.
        boolean onStack = false;
        for (ActivityController<? extends Activity> screen : screens) {
            onStack |= screen.get().getClass() == type;
        }
        if (onStack && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Pops every screen above the topmost one of that class; the loop stops because
            // onStack proved one exists.
            while (screens.peek().get().getClass() != type) {
                screens.pop().pause().stop().destroy();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                // With SINGLE_TOP the kept screen gets the intent through onNewIntent and comes
                // back to the front; no new screen is built.
                screens.peek().newIntent(intent).restart().resume();
                settle();
                return;
            }
            // Without SINGLE_TOP the matching screen closes as well and a fresh one is built in
            // its place.
            screens.pop().pause().stop().destroy();
        }
        // The first AndromoActivity subclass launched creates the shared services with its class
        // name; each later one only hands its name to learnTracks, so one StationServices serves
        // all of them.
        if (AndromoActivity.class.isAssignableFrom(type) && services == null) {
            services = new StationServices(type.getName());
        } else if (AndromoActivity.class.isAssignableFrom(type)) {
            services.learnTracks(type.getName());
        }
        // The covered screen is paused and stopped but kept on the stack, to be restarted once the
        // screens above it finish.
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        // setup takes the new activity through create, start and resume, so it is showing when
        // pushed.
        screens.push(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    /**
     * Ten rounds, each moving the looper clock 50 ms so delayed posts run and sleeping 50 ms of
     * real time so other threads can answer, about half a second in all; services.run is called
     * each round once it exists, and a final idle runs what the last round posted.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            if (services != null) {
                services.run();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // frames are drawn, as time goes by
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, skipping the final idle.
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks in a showing dialog first, then the screen's views, then, for a plain tap only, the
     * options menu; returns whether anything took the tap.
     */
    private static boolean tap(Activity activity, String title) throws Exception {
        boolean hold = title.startsWith("hold ");
        // "hold " is five characters; the trim also drops any further spaces before the name.
        title = hold ? title.substring(5).trim() : title;
        // The latest dialog may already be dismissed, so it is searched only while isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && tapView(dialog.getWindow().getDecorView(), title, hold)) {
            return true;
        }
        boolean tapped = tapView(activity.getWindow().getDecorView(), title, hold);
        if (tapped || hold) {
            return tapped; // a long press has no options-menu entry to fall back on
        }
        // The options menu is not laid out, so a RoboMenu is filled by calling onCreateOptionsMenu
        // and onPrepareOptionsMenu as the framework would; only visible items match by title.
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

    /**
     * Depth first, in child order, so when two entries share a label the first in the tree wins;
     * an invisible or gone view hides its whole subtree from the search.
     */
    private static boolean tapView(View view, String title, boolean hold) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (title.equals(label(view))) {
            // Climbs from the labelled view through its ancestors, so a text inside a row or
            // button reaches the view that handles the tap; returns false if none does.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                // A long press goes to the first long-clickable view or list row on the way up.
                if (hold && (v.isLongClickable() || v.getParent() instanceof AdapterView)) {
                    return v.performLongClick();
                }
                if (!hold && v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    // getPositionForView gives the row's adapter position, which differs from its
                    // child index once a list has scrolled; the item listener receives it with the
                    // item's id.
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (!hold && v.isClickable()) {
                    return v.performClick();
                }
            }
            return false;
        }
        // A list is scrolled, a screen at a time, up and then down, until the entry shows.
        for (int direction = -1; direction <= 1 && (view instanceof AbsListView || view instanceof RecyclerView); direction += 2) {
            while (!holds(view, title) && view.canScrollVertically(direction)) {
                if (view instanceof AbsListView) {
                    ((AbsListView) view).scrollListBy(direction * view.getHeight());
                } else {
                    view.scrollBy(0, direction * view.getHeight());
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapView(group.getChildAt(i), title, hold)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks labels of views laid out now, without looking at their visibility.
     */
    private static boolean holds(View view, String title) {
        if (title.equals(label(view))) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), title)) {
                return true;
            }
        }
        return false;
    }

    /** A text view's text, or an image button's id name in brackets, else its content description. */
    private static String label(View view) {
        // Buttons and edit fields extend TextView, so their text is their label too.
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        // An image button with an id is named by its resource entry, e.g. an id play_button reads
        // "[play_button]"; its content description is used only when it has no id.
        if (view instanceof ImageButton && view.getId() != View.NO_ID) {
            return "[" + view.getResources().getResourceEntryName(view.getId()) + "]";
        }
        if (view instanceof ImageButton && view.getContentDescription() != null) {
            return String.valueOf(view.getContentDescription());
        }
        return null;
    }

    /**
     * One line per visible labelled view in tree order under "=== " and the activity's simple
     * class name, then those of a showing dialog after "--- dialog".
     */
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

    /**
     * Empty labels print nothing, and a hidden view hides its children as well.
     */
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

    /** Prepares a managed dialog on every show, as Android does; ShadowActivity only when it creates it. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The real activity is needed to call its own onPrepareDialog.
         */
        @RealObject
        private Activity activity;

        /**
         * onPrepareDialog is protected, hence the reflective call; on a first show getDialogById
         * is null and preparing is left to super, while a cached dialog is prepared here before
         * super shows it.
         */
        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }
}
