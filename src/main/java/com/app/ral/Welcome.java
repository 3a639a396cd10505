/*
 * Splash screen that counts down 3 seconds while it sets the API base URL, loads app config and
 * tries auto-login, then opens the login screen or the main screen. Without auto-login or saved
 * credentials it forces login. In serial mode it opens the serial port and switches to the main
 * screen after 5 seconds. Otherwise it logs in with the saved username and password. Whichever
 * call to goHome comes first, from the countdown, the skip button or the login result, decides the
 * screen, and isRedirect blocks the others.
 */
package com.app.ral;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.AppData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.retrofit.TokenUtils;
import com.app.ral.login.LoginActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Welcome extends BaseActivity {

    private TextView pass_tv;
    private boolean isRedirect;
    /**
     * Seconds still to show; the handler counts it down from 3 to 0.
     */
    private int time = 3;
    private Timer timer;

    @Override
    public int getContentView() {
        return R.layout.welcome;
    }

    @Override
    public void initViews() {
        App.getScreenSize(this);
        pass_tv = findViewById(R.id.pass_tv);

        ImageView top_img = findViewById(R.id.top_img);
        ImageView bottom_img = findViewById(R.id.bottom_img);

        // Sizes scale a 1920-wide design to App.width: on a 1280-wide screen the top image is
        // 1280*610/1920 = 406 px high, the bottom one 248 px wide and 248*139/373 = 92 px high.
        top_img.getLayoutParams().height = App.width * 610 / 1920;
        bottom_img.getLayoutParams().width = App.width * 373 / 1920;
        bottom_img.getLayoutParams().height = bottom_img.getLayoutParams().width * 139 / 373;

    }

    @Override
    public void initListeners() {
        pass_tv.setOnClickListener(view -> goHome(false));
    }

    /**
     * The handler belongs to the main thread that creates the activity. Message 0 shows "3", "2"
     * and "1" one second apart, then calls goHome(false) one second later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    if (0 < time) {
                        pass_tv.setText(time + "秒后跳转");
                        time--;
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        goHome(false);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void initDatas() {
        // The countdown starts before any network call, so a slow server can't hold the splash
        // screen past the countdown.
        handler.sendEmptyMessage(0);
        ApiRequest.getInstace().init(getApplicationContext(),
                SharedPrefUtils.obtainData(this, "server_url", "https://app.iot-vendor.example/"));

        // Auto-login runs whether the config loaded or not; a null result only leaves
        // AppData.appConf unchanged.
        SystemBiz.getAppConfig(this, (status, msg, result) -> {
            if (result != null) {
                AppData.appConf = result.appConf;
            }
            checkAutoLogin();
        });
    }

    private void checkAutoLogin() {
        if (SharedPrefUtils.obtainBooleanData(this, "auto_login", false)) {
            if (SharedPrefUtils.obtainBooleanData(getApplicationContext(),
                    "switch_serial", false)) {
                String serialPortPath = SharedPrefUtils.obtainData(
                        getApplicationContext(),
                        "save_serialport",
                        "");
                // The serial port path comes from the saved setting, and the port is opened at
                // 9600 baud.
                LocalControlService.get()
                        .setSerialPath(serialPortPath)
                        .setBaudRate(9600)
                        .open();
                // the countdown goes on, but the main screen opens once the port has had 5 s
                isRedirect = true;

                // After 5000 ms the timer thread moves to the UI thread, stops the countdown
                // messages and opens MainActivity directly, skipping goHome and its token check.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Welcome.this.runOnUiThread(() -> {
                            Welcome.this.handler.removeMessages(0);
                            openActivity(new Intent(Welcome.this, MainActivity.class), true);
                        });
                    }
                }, 5000);
                return;
            }

            String username = SharedPrefUtils.obtainData(this,
                    "username", null);
            String password = SharedPrefUtils.obtainData(this,
                    "password", null);
            // Both values must be non-empty; otherwise control falls through to goHome(true) and
            // the login screen.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                ApiRequest.username = username;
                ApiRequest.password = password;
                AccountBiz.login(this, username, password,
                        (status, response, result) -> goHome(status != 0));
                return;
            }
        }
        goHome(true);
    }

    private void goHome(boolean isForceLogin) {
        // Removing pending messages stops the countdown from calling goHome a second time.
        handler.removeMessages(0);
        if (!isRedirect) {
            // 检查token过期时间
            long expireTime = SharedPrefUtils.obtainLongData(getApplicationContext(),
                    "expire",
                    0);
            // The saved expiry defaults to 0. A result below 1 day, or a forced login, opens
            // LoginActivity; otherwise MainActivity opens.
            int days = TokenUtils.checkIsExpire(expireTime);
            isRedirect = true;
            openActivity(new Intent(this,
                    (isForceLogin || days < 1) ? LoginActivity.class : MainActivity.class), true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the countdown and the serial start's timer end with the screen
        handler.removeMessages(0);
        // timer is set only on the serial path, so it can be null here.
        if (timer != null) {
            timer.cancel();
        }
    }


}
