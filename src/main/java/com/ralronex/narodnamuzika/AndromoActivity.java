/*
 * Base for the app's screens. onCreate sets the layout, shows or hides the action bar with its Up
 * arrow, and colours the status bar from the theme unless the screen does that itself.
 * onPostCreate then hands the theme's primary colour to onToolbarSwatchReady. Up and Preferences
 * both arrive through onOptionsItemSelected. Up asks ParentChecker for the first parent class
 * declared in the manifest, brings that screen forward and closes this one.
 */
package com.ralronex.narodnamuzika;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen: sets the screen's layout and title on the action bar, hands
 * the bar's colours to the screen (onToolbarSwatchReady), and takes Up to the parent screen named
 * in getParentClassNamesArray(). Analytics and ads of the original are not rebuilt; the analytics
 * names stay for the screens that report them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Item id of the Preferences entry: onCreateOptionsMenu adds it and onOptionsItemSelected
     * matches it, so it must not clash with another item's id on the same menu.
     */
    private static final int MENU_PREFERENCES = 0x7f7f0001;

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /**
     * When false, onCreate hides the action bar, so no Up arrow is shown whatever the other flags
     * say.
     */
    protected abstract boolean isToolbarEnabled();

    /** A detail screen goes back where it came from on Up instead of to its parent. */
    protected abstract boolean isDetailActivity();

    /**
     * Decides, together with isDetailActivity, whether onCreate shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /** True when the screen colours the window's status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Fully qualified class names of the screens Up may lead to, the first reachable one wins. */
    public String[] getParentClassNamesArray() {
        // No parent by default, so findParent returns null and Up only finishes the screen.
        return new String[0];
    }

    /**
     * Called once the bar's colours are known: swatchColor is the bar's colour (-1 if the theme
     * sets none), titleAndIconColor the colour for text and icons on it (-1: take it from the
     * theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleAndIconColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, and the bar setup is skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // A detail screen always gets the Up arrow; any other screen gets it only when a
                // parent can be reached.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from Lollipop on. A -1 from getThemeColor means the theme
        // sets no colorPrimaryDark, so the window keeps its default.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getThemeColor(R.attr.colorPrimaryDark) != -1) {
            getWindow().setStatusBarColor(getThemeColor(R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and onStart, so subclasses get the colour once their views exist.
        // The -1 lets them take the text and icon colour from the theme.
        onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), -1);
    }

    private int getThemeColor(int attr) {
        // Reads one colour attribute from the current theme and gives -1 when it is unset. The
        // finally recycles the TypedArray even if getColor throws.
        TypedArray a = obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    public void setToolbarTitle(int titleResId) {
        setToolbarTitle(getString(titleResId));
    }

    public void setToolbarTitle(CharSequence title) {
        // The activity's own title changes even when there is no action bar; the bar, if present,
        // gets the same text.
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Finishes the screen's menu; with addPreferences it also offers Preferences
     * (R.string.options_menu_preferences), which opens PodcastPreferences.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences) {
        if (addPreferences) {
            // CATEGORY_SECONDARY places the item after the screen's primary items.
            menu.add(Menu.NONE, MENU_PREFERENCES, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is consumed here for every screen, so the framework's own Up handling never runs.
            navigateUp();
            return true;
        } else if (item.getItemId() == MENU_PREFERENCES) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back to the parent screen already on the stack (or a new one), this one closes. */
    private void navigateUp() {
        // A detail screen skips the lookup; with parent null it only finishes and returns to
        // whatever screen opened it.
        String parent = isDetailActivity() ? null : ParentChecker.findParent(this);
        if (parent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and closes the screens
            // above it, instead of stacking a second copy.
            startActivity(new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        // Runs in both cases, so this screen closes even when no parent was found.
        finish();
    }

    /** Tells whether a screen has a parent to go Up to: one of its parent classes is in the manifest. */
    public static class ParentChecker {
        private Boolean reachable;

        /**
         * screenType names the family of screens (all of them "material" here); the answer is
         * worked out once and kept.
         */
        public boolean isReachable(AndromoActivity activity, String screenType) {
            // The first answer is kept for this checker's lifetime; a later change to the parent
            // list is not seen.
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        static String findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class the manifest
                    // doesn't declare. That exception is what tells an unreachable parent from a
                    // reachable one.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not in the manifest: try the next one
                }
            }
            // Null when the list is empty or no name in it is declared.
            return null;
        }
    }
}
