package com.ralronex.narodnamuzika;

import android.os.Environment;

/** The audio cache's settings. The app has no preference for them, so they are fixed. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache lives on external storage, so it can be used only while that is mounted. */
    public static boolean isStorageAvailable() {
        // Read on each call, since storage can be unmounted while the app runs.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached copies count only while the cache can be used. */
    public static boolean isCacheEnabled() {
        // Unmounting the storage turns the cache off without any setting.
        return isStorageAvailable();
    }

    /** Downloads left queued (the service went before they ran) are started again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
