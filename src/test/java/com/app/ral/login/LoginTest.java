/*
 * Runs the login screen against the cloud prepared by host.cloud(), reached from Welcome with
 * nothing stored. The tests cover a successful sign-in that stores the token and password, refusal
 * toasts for an empty field and a wrong password, and a box-list call near token expiry that
 * replaces a stale token. They also check that a refused refresh and a request that can't be sent
 * both report status -1.
 */
package com.app.ral.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.Host;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.Welcome;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.cloud();
        host.start(Welcome.class, null);
        // Every test starts on LoginActivity; setUp fails if it isn't reached within 5 seconds.
        assertTrue(host.runUntil(5000, () -> host.current instanceof LoginActivity));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void signIn(String username, String password) throws Exception {
        ((EditText) host.current.findViewById(R.id.login_username)).setText(username);
        ((EditText) host.current.findViewById(R.id.login_password)).setText(password);
        host.current.findViewById(R.id.login_btn).performClick();
        // Waits until either the main screen or any toast appears, without asserting, so each
        // caller checks which outcome happened.
        host.runUntil(3000, () -> host.current instanceof MainActivity || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void cloudSignInStoresTokenAndOpensMain() throws Exception {
        signIn("demo", "demo123");
        assertTrue(host.current instanceof MainActivity);
        // A successful sign-in must leave a token stored, and the password exactly as typed.
        assertNotNull(SharedPrefUtils.obtainData(host.app, "token", null));
        assertEquals("demo123", SharedPrefUtils.obtainData(host.app, "password", null));
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
        signIn("demo", "");
        assertEquals(host.app.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toast so the second sign-in's wait stops at its own toast rather
        // than at the empty-field one.
        ShadowToast.reset();
        signIn("demo", "wrong");
        assertEquals(host.app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof LoginActivity);
        // Neither refused attempt may store the username.
        assertNotEquals("demo", SharedPrefUtils.obtainData(host.app, "username", null));
    }

    @Test
    public void secretCallNearExpiryRefreshesTokenFirst() throws Exception {
        signIn("demo", "demo123");
        host.seed("token", "stale");
        // Expiry is set 600 seconds ahead in epoch seconds, for example now 1,000,000 gives
        // 1,000,600. With the stored token set to "stale", the box call below must still return 2
        // boxes, and the stored token must no longer be "stale".
        host.seed("expire", System.currentTimeMillis() / 1000 + 600);
        List<List<BoxBean>> boxs = new java.util.ArrayList<>();
        BoxBiz.getBoxs(host.app, (status, msg, result) -> boxs.add(result));
        assertTrue(host.runUntil(3000, () -> !boxs.isEmpty()));
        assertEquals(2, boxs.get(0).size());
        assertNotEquals("stale", SharedPrefUtils.obtainData(host.app, "token", null));
    }

    @Test
    public void refusedRefreshAndUnsendableRequestReportFailure() throws Exception {
        signIn("demo", "demo123");
        // Sets the static password used by ApiRequest to a wrong value; with expiry near, getBoxs
        // must report a status rather than hang.
        ApiRequest.password = "wrong";
        host.seed("expire", System.currentTimeMillis() / 1000 + 600);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        BoxBiz.getBoxs(host.app, (status, msg, result) -> statuses.add(status));
        assertTrue(host.runUntil(3000, () -> !statuses.isEmpty()));
        // No wait follows this call before the assertion, so its failure status must already be
        // added when getCall returns.
        ApiRequest.getInstace().getCall(host.app, "box/list", false, null, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String value) {
                statuses.add(code);
            }

            @Override
            public void onSuccess(int code, String value) {
                statuses.add(code);
            }
        });
        // Both the getBoxs callback and the direct call must report -1, in that order.
        assertEquals(List.of(-1, -1), statuses);
    }
}
