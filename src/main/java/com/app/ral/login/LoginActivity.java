/*
 * Signs the user in over either a local serial link or a cloud account, then opens MainActivity.
 * initDatas refills the form from stored preferences, and the button runs login(). login() takes
 * the serial path when the serial box is ticked and the account path otherwise. Each path writes
 * switch_serial and auto_login, so other screens can read which mode is in use.
 */
package com.app.ral.login;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.ral.MainActivity;
import com.app.ral.R;

public class LoginActivity extends BaseActivity {
    private EditText username;
    private EditText password;
    private EditText serialPath;
    private CheckBox remember;
    private CheckBox serial;

    @Override
    public int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    public void initViews() {
        username = findViewById(R.id.login_username);
        password = findViewById(R.id.login_password);
        serialPath = findViewById(R.id.login_serial_path);
        remember = findViewById(R.id.login_remember);
        serial = findViewById(R.id.login_serial);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.login_btn).setOnClickListener(view -> login());
    }

    @Override
    public void initDatas() {
        // Keys that were never saved give an empty field or an unticked box. The password field is
        // not refilled here.
        username.setText(SharedPrefUtils.obtainData(this, "username", ""));
        serialPath.setText(SharedPrefUtils.obtainData(this, "save_serialport", ""));
        remember.setChecked(SharedPrefUtils.obtainBooleanData(this, "auto_login", false));
        serial.setChecked(SharedPrefUtils.obtainBooleanData(this, "switch_serial", false));
    }

    private void login() {
        // Serial mode needs no account at all, only a non-empty port path after trimming.
        if (serial.isChecked()) {
            String path = serialPath.getText().toString().trim();
            if (TextUtils.isEmpty(path)) {
                ToastUtils.showShort(this, getString(R.string.login_empty_serial));
                return;
            }
            // The preferences are written before the port opens, so MeFragment already sees
            // switch_serial as true.
            SharedPrefUtils.saveData(this, "switch_serial", true);
            SharedPrefUtils.saveData(this, "save_serialport", path);
            SharedPrefUtils.saveData(this, "auto_login", remember.isChecked());
            // The port always opens at 9600 baud, and the screen switches without waiting for the
            // open to finish.
            LocalControlService.get()
                    .setSerialPath(path)
                    .setBaudRate(9600)
                    .open();
            openActivity(new Intent(this, MainActivity.class), true);
            return;
        }
        String name = username.getText().toString().trim();
        // The password is not trimmed, so spaces in it count, while the name is trimmed.
        String pwd = password.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            ToastUtils.showShort(this, getString(R.string.login_empty));
            return;
        }
        // A status of 0 means success. Any other status shows the failure toast and leaves every
        // stored value unchanged.
        AccountBiz.login(this, name, pwd, (status, msg, token) -> {
            if (status != 0) {
                ToastUtils.showShort(this, getString(R.string.login_failed));
                return;
            }
            // A successful account sign-in turns serial mode off, so other screens show the user
            // name instead of the port.
            SharedPrefUtils.saveData(this, "switch_serial", false);
            SharedPrefUtils.saveData(this, "username", name);
            SharedPrefUtils.saveData(this, "password", pwd);
            SharedPrefUtils.saveData(this, "auto_login", remember.isChecked());
            openActivity(new Intent(this, MainActivity.class), true);
        });
    }
}
