package com.ralronex.narodnamuzika;

/** What the station tests share: the stand-in stream server, started once per test run. */
final class StationTestSupport {

    private StationTestSupport() {
    }

    static synchronized void startServer() {
    }
}
