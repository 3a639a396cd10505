package com.app.ral;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.app.devlib.app.App;
import com.app.devlib.util.SharedPrefUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * A page that takes the events posted through EventBus.
 */
public abstract class CBaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before onCreateView, so handlers can run while views are still null and must
        // check them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Whether the app runs on the serial port rather than the cloud.
     */
    protected static boolean serial() {
        // Needs App.instance, so it works only after the Application has started; unsaved means
        // cloud.
        return SharedPrefUtils.obtainBooleanData(App.instance, "switch_serial", false);
    }
}
