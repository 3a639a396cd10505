/*
 * Shows the upgrade text with a single button. Pressing it starts VersionUpgradeService with the
 * download address as the "url" extra and closes the dialog, but only once storage write
 * permission is granted. Without the permission the button only asks for it, and the dialog stays
 * open. setUpgradeUrl must be called before the download starts.
 */
package com.app.ral.views.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.devlib.service.VersionUpgradeService;
import com.app.ral.R;

/**
 * Offers the update; the download needs the storage permission (request 111, answered in the
 * activity's onRequestPermissionsResult).
 */
public class VersionUpGradeDialog extends Dialog {
    private final TextView text;
    /**
     * Null until setUpgradeUrl is called; if it is never called, the service receives a null "url"
     * extra.
     */
    private String url;

    public VersionUpGradeDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade);
        text = findViewById(R.id.upgrade_text);
        findViewById(R.id.upgrade_btn).setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The cast needs a dialog built with an Activity; any other context throws
                // ClassCastException on this press.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            } else {
                startVersionUpGrade();
            }
        });
    }

    public VersionUpGradeDialog setUpgradeText(String upgradeText) {
        text.setText(upgradeText);
        return this;
    }

    public VersionUpGradeDialog setUpgradeUrl(String url) {
        this.url = url;
        return this;
    }

    public void startVersionUpGrade() {
        getContext().startService(new Intent(getContext(), VersionUpgradeService.class).putExtra("url", url));
        dismiss();
    }
}
