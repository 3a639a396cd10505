package com.app.ral;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * An activity with pages that takes the events posted through EventBus.
 */
public abstract class CBaseActivity extends BaseActivity {
    /**
     * The page shown.
     */
    public Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after the init steps run; EventBus throws when the subclass has no @Subscribe
        // method.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no event reaches an activity being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public View getView(int id) {
        return findViewById(id);
    }

    /**
     * A width of the 1920 px wide design, scaled to the screen.
     */
    public int getViewWidth(int px) {
        // Multiplies before dividing to keep precision: on a 1280 px screen, 300 gives
        // 1280*300/1920 = 200.
        return App.width * px / 1920;
    }

    /**
     * A height of the design, scaled like the widths.
     */
    public int getViewHeight(int px) {
        // Heights use the width scale, so shapes keep their proportions on screens of any aspect
        // ratio.
        return getViewWidth(px);
    }

    public void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
