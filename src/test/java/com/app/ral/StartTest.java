/*
 * Checks which screen the Welcome start screen leads to: login when nothing is stored, and main
 * after an automatic sign-in. With a server that never replies, it also checks where the skip
 * button goes, which is decided by the stored token expiry alone.
 */
package com.app.ral;

import static org.junit.Assert.assertTrue;

import com.app.ral.login.LoginActivity;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void nothingStoredEndsOnLogin() throws Exception {
        host.cloud();
        host.start(Welcome.class, null);
        assertTrue(host.runUntil(6000, () -> host.current instanceof LoginActivity));
    }

    @Test
    public void autoSignInEndsOnMain() throws Exception {
        host.autoSignIn();
        assertTrue(host.runUntil(6000, () -> host.current instanceof MainActivity));
    }

    @Test
    public void skipRoutesByTokenExpiry() throws Exception {
        // a server that never answers, so the skip decides
        try (ServerSocket silent = new ServerSocket(0)) {
            host.seed("server_url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            // The expiry is stored in epoch seconds; for example, now 1,000,000 plus 172,800 gives
            // 1,172,800, two days ahead, and the skip must then reach MainActivity within 1
            // second.
            host.seed("expire", System.currentTimeMillis() / 1000 + 2 * 24 * 3600);
            host.start(Welcome.class, null).findViewById(R.id.pass_tv).performClick();
            assertTrue(host.runUntil(1000, () -> host.current instanceof MainActivity));
            // Ten seconds in the past makes the same skip end on LoginActivity.
            host.seed("expire", System.currentTimeMillis() / 1000 - 10);
            host.start(Welcome.class, null).findViewById(R.id.pass_tv).performClick();
            assertTrue(host.runUntil(1000, () -> host.current instanceof LoginActivity));
        }
    }
}
