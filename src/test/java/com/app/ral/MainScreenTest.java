/*
 * Drives the main screen after an automatic sign-in. It checks the home status text, moving
 * between home, rooms and the user page through the popup menu, the offline dialog raised by a
 * box-status broadcast, and the toast on the first back press. setUp and tearDown bracket every
 * test, so each one starts on MainActivity and closes the host afterwards.
 */
package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.ral.views.dialogs.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.autoSignIn();
        // The test fails here unless MainActivity becomes current within 5 seconds, so every test
        // may assume host.current is the main screen.
        assertTrue(host.runUntil(5000, () -> host.current instanceof MainActivity));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void shows(String text) throws Exception {
        // Polls for up to 3 seconds; on failure the assertion message is the printed screen, which
        // shows what appeared instead of the text.
        assertTrue(host.screen(), host.runUntil(3000, () -> host.screen().contains(text)));
    }

    private void menu(int item) {
        host.current.findViewById(R.id.btn_menu).performClick();
        // Clicks the item inside the latest popup window, so the item id must belong to the menu
        // popup opened on the line above.
        host.shadowApp.getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void homeShowsBoxStateAndMenuReachesRoomsAndMe() throws Exception {
        shows("模式：refrigeration　风速：mediWind");
        menu(R.id.menu_room);
        shows("主卧");
        menu(R.id.menu_me);
        shows("用户：demo");
        menu(R.id.menu_home);
        shows("风速：mediWind");
    }

    @Test
    public void offlineBoxShowsDialogOnce() throws Exception {
        // The same status-2 broadcast is sent twice, and the test then requires exactly one
        // offline dialog, so a repeated status must not stack a second dialog.
        for (int i = 0; i < 2; i++) {
            LocalBroadcastManager.getInstance(host.app)
                    .sendBroadcast(new Intent("com.app.ral.CHANGE_BOX_ACTION").putExtra("status", 2));
        }
        // the update dialog may open before or after it: look at the offline dialogs themselves
        assertTrue(host.runUntil(3000, () -> offlineDialogs() > 0));
        assertEquals(1, offlineDialogs());
    }

    private long offlineDialogs() {
        String offline = host.app.getString(R.string.device_offline_text);
        // Counts only ConfirmDialogs that are still showing and whose content text equals the
        // offline string, so other dialogs shown at the same time are ignored.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ConfirmDialog && d.isShowing()
                && offline.contentEquals(((TextView) d.findViewById(R.id.dialog_content)).getText())).count();
    }

    @Test
    public void firstBackShowsExitToast() {
        // One press only warns with the exit toast; the activity must keep running.
        host.current.onBackPressed();
        assertEquals(host.app.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(host.current.isFinishing());
    }
}
