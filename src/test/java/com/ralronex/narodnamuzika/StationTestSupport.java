package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.stubs.StreamServer;

import java.io.IOException;
import java.net.BindException;

/** What the station tests share: the stand-in stream server, started once per test run. */
final class StationTestSupport {

    static final int PORT = 8765;

    private StationTestSupport() {
    }

    /**
     * Callable from every test: start returns the server this process already runs, and a
     * BindException means another process holds the port.
     */
    static synchronized void startServer() {
        try {
            StreamServer.start(PORT);
        } catch (BindException e) {
            // The port is taken: a server started by hand (StreamServer.main) runs there.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
