package com.ralronex.narodnamuzika;

/** What a station's PlaylistManager last did with its playlist; kept by name in preferences. */
public enum PlaylistStatus {
    /**
     * Each name is what preferences store, so renaming a constant changes the stored value.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
