/*
 * Fills the me page from stored preferences each time its view is created, so changes do not show
 * on a view that is already up. switch_serial, written by LoginActivity, decides whether the page
 * shows the saved port path or the saved user name. A missing key shows as an empty string.
 */
package com.app.ral.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.R;

/**
 * The me page: who is signed in, or the serial port, and the app version.
 */
public class MeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        TextView user = view.findViewById(R.id.me_user);
        if (SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            user.setText(getString(R.string.me_serial, SharedPrefUtils.obtainData(getContext(), "save_serialport", "")));
        } else {
            user.setText(getString(R.string.me_user, SharedPrefUtils.obtainData(getContext(), "username", "")));
        }
        ((TextView) view.findViewById(R.id.me_version)).setText(
                getString(R.string.me_version, ApiRequest.obtainCurrentVersion(getContext())));
        return view;
    }
}
