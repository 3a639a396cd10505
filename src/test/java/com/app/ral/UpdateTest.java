/*
 * After an automatic sign-in, a version-upgrade dialog appears. The tests answer the storage
 * permission request that uses code 111. When the permission is granted, the dialog must close,
 * update.apk must be written to the app's files directory, and an ACTION_VIEW intent with the APK
 * MIME type must be sent. When it is denied, a toast names the storage permission and the dialog
 * stays open.
 */
package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.app.ral.views.dialogs.VersionUpGradeDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Passed to onRequestPermissionsResult and paired by index with the grant results array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Host host = new Host();
    private VersionUpGradeDialog dialog;

    @Before
    public void setUp() throws Exception {
        host.autoSignIn();
        // Every test needs the upgrade dialog, so setUp waits up to 5 seconds for it to become the
        // latest dialog.
        assertTrue(host.runUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof VersionUpGradeDialog));
        dialog = (VersionUpGradeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent last() {
        // Returns the most recent intent recorded in host.outside; the list must not be empty when
        // this is called.
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void grantedStoragePermissionDownloadsAndInstallsTheUpdate() throws Exception {
        dialog.findViewById(R.id.upgrade_btn).performClick();
        // The upgrade button must request the permission under code 111, the same code the tests
        // then answer with.
        assertEquals(111, shadowOf(host.current).getLastRequestedPermission().requestCode);
        // The permission answer is delivered by calling the activity's handler directly with the
        // granted result.
        host.current.onRequestPermissionsResult(111, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(dialog.isShowing());
        assertTrue(host.runUntil(5000, () -> Intent.ACTION_VIEW.equals(last().getAction())));
        Intent install = last();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must hold exactly this text.
        assertEquals("stand-in update file for ral 1.3.6",
                Files.readString(new File(host.app.getFilesDir(), "update.apk").toPath()));
    }

    @Test
    public void deniedStoragePermissionShowsTheToast() {
        // The denial is delivered without pressing upgrade first; only the toast and the
        // still-open dialog are checked.
        host.current.onRequestPermissionsResult(111, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("存储相关权限"));
        assertTrue(dialog.isShowing());
    }
}
