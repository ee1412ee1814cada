/*
 * Builds the start screen from a launcher intent, with Robolectric set to refuse any activity the
 * package manager cannot resolve, and taps its entries by title. Each test first registers
 * activities under a test package, each with a VIEW filter for the given URI schemes. It then
 * compares the action and data of the intent that the tap started. When no filter matches, nothing
 * is started and the start screen shows a toast instead.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start screen's store links open the store app, else the store's web page. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private Application app;
    private Activity start;

    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        // Only activities the package manager knows can be started, as on a device.
        shadowOf(app).checkActivities(true);
        // A MAIN intent with the LAUNCHER category for this package gives the start screen the
        // same intent it receives when launched from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        start = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Taps the start screen's entry with this title and returns the link it opened. */
    private String tap(String title) {
        // The entries list is taken to be the first child of the content frame.
        ListView list = (ListView) ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // The title is compared with the adapter's item, so the entries are expected to be
            // plain title strings.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                Intent next = shadowOf(app).getNextStartedActivity();
                // A null result means nothing was started; otherwise the action and the data URI
                // are joined with a single space.
                return next == null ? null : next.getAction() + " " + next.getDataString();
            }
        }
        // A title that no entry shows fails the test here.
        throw new AssertionError("no entry " + title);
    }

    /**
     * Adds an activity and a VIEW filter for each given scheme. The filter carries the DEFAULT
     * category because Android only matches implicit startActivity intents against filters that
     * include it.
     */
    private void install(String component, String... schemes) {
        ComponentName name = new ComponentName("com.example.store", component);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    @Test
    public void storeLinkOpensTheStoreApp() {
        install("Store", "market");
        install("Browser", "http", "https");
        // When both a market-scheme app and a browser are present, the link goes to the market
        // URI.
        assertEquals("android.intent.action.VIEW market://details?id=com.example.app1", tap("Store link 144464"));
    }

    @Test
    public void withoutStoreAppEachLinkFallsBackToItsWebPage() {
        install("Browser", "http", "https");
        // Each kind of store link falls back to its own web-page form, with the query values
        // carried over from the entry.
        assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/details?id=com.example.app1", tap("Store link 144464"));
        assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/developer?id=Example+Developer", tap("Store link 144465"));
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/dev?id=1234567890", tap("Store link 144466"));
        assertEquals("android.intent.action.VIEW http://play.google.com/store/search?q=folk+music", tap("Store link 144467"));
    }

    @Test
    public void whenNothingAnswersAToastSaysSo() {
        // Nothing is installed, so even the web fallback has no target and tap returns null.
        assertEquals(null, tap("Store link 144468"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
