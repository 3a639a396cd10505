package com.app.ral;

import static org.junit.Assert.assertTrue;

import com.app.ral.login.LoginActivity;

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
        host.cloud();
        host.seed("auto_login", true);
        host.seed("username", "demo");
        host.seed("password", "demo123");
        host.start(Welcome.class, null);
        assertTrue(host.runUntil(6000, () -> host.current instanceof MainActivity));
    }
}
