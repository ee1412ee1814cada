package com.ralronex.narodnamuzika;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the store links of the Market classes. Their sub-links are Google Play paths such as
 * "details?id=com.example.app" or "developer?id=Name".
 */
public class MarketUtils {
    /**
     * Build settings: the app was also built for the Amazon store and for an alternate store
     * (whose links begin with ALTERNATE_STORE_PREFIX followed by the package name); this build is
     * the Google Play one.
     */
    static final boolean AMAZON_BUILD = false;
    /**
     * Null means no alternate store, and isAlternateStore is false.
     */
    static final String ALTERNATE_STORE_PREFIX = null;

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static boolean isAlternateStore() {
        return ALTERNATE_STORE_PREFIX != null;
    }

    /** The Amazon path "android?p=PACKAGE" of a "details?id=PACKAGE" sub-link, else "". */
    public static String toAmazonPath(String subLink) {
        String pkg = packageName(subLink);
        // "details?id=com.example.app" gives "android?p=com.example.app"; "developer?id=Name"
        // gives "".
        return pkg.length() > 0 ? "android?p=" + pkg : "";
    }

    /** The alternate store's link to the sub-link's app, or null when it names no app. */
    public static String getAlternateStoreUri(Context context, String subLink) {
        String pkg = packageName(subLink);
        return pkg.length() > 0 ? ALTERNATE_STORE_PREFIX + pkg : null;
    }

    private static String packageName(String subLink) {
        // Only "details?" links name an app.
        if (!subLink.startsWith("details?")) {
            return "";
        }
        String pkg = Uri.parse("market://" + subLink).getQueryParameter("id");
        return pkg != null ? pkg : "";
    }

    /**
     * Opens link; when no app answers it (no store app installed), opens fallbackLink, usually
     * the store's web page, and when nothing answers that either, says so in a toast.
     */
    public static void openLink(Context context, String link, String fallbackLink) {
        try {
            context.startActivity(viewIntent(context, link));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, fallbackLink));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
