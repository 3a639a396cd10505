/*
 * Main screen with three pages (home, rooms, me) in a ViewPager, switched through a drop-down
 * menu. initDatas chooses the mode from the "switch_serial" preference: cloud mode loads the box
 * list, opens MQTT, checks for an app update and builds the home page from the server's system
 * state, while serial mode builds it from LocalControlService. The pager adapter is set only after
 * a HomeFragment exists, because page 0 returns homeFragment. A local broadcast and EventBus
 * RECONNECT events refresh the pages after a reconnect. onDestroy unregisters the receiver and, in
 * cloud mode, stops the upgrade service and closes MQTT.
 */
package com.app.ral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.home.HomeFragment;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.views.MenuPop;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.VersionUpGradeDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends CBaseActivity {
    private View btn_menu;

    /**
     * Room and me pages are created once per activity; homeFragment is replaced each time new
     * system state arrives.
     */
    private final RoomFragment roomFragment = new RoomFragment();
    private final MeFragment meFragment = new MeFragment();
    private HomeFragment homeFragment;
    private ViewPager viewpager;
    private VersionUpGradeDialog upGradeDialog;
    private MenuPop menuPop;

    @Override
    public void initViews() {
        btn_menu = getView(R.id.btn_menu);
        viewpager = (ViewPager) getView(R.id.viewpager);
    }

    @Override
    public void initListeners() {
        // Width and height get the same value, so the menu button is square.
        btn_menu.getLayoutParams().width = btn_menu.getLayoutParams().height = getViewWidth(160);
        btn_menu.setOnClickListener(view -> {
            // Any open menu is dismissed before a new one is built, so at most one menu is ever
            // showing.
            if (menuPop != null) {
                menuPop.dismiss();
                menuPop = null;
            }
            menuPop = new MenuPop(MainActivity.this);
            menuPop.setMenuSelectListener(index -> changeMenu(index));
            menuPop.setOnDismissListener(() -> showPopBg(false));
            // The menu opens 200 px to the right of the button and getViewHeight(10) above its
            // bottom edge, and the window is dimmed while it is open.
            menuPop.showAsDropDown(view, 200, -getViewHeight(10));
            showPopBg(true);

        });
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The base class's fragment field follows the page being scrolled to; permission
                // results with other request codes are forwarded to it.
                fragment = position == 0 ? homeFragment : (position == 1 ? roomFragment : meFragment);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Registered here and unregistered in onDestroy, so status broadcasts reach this screen
        // only while it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));

    }

    /**
     * Window alpha goes to 0.7 while the menu is open and back to 1.0 when it is dismissed; the
     * dim flag is added in both cases.
     */
    private void showPopBg(boolean showPopBg) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = showPopBg ? 0.7f : 1.0f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }


    @Override
    public void initDatas() {
        // The preference defaults to false, so cloud mode is used unless serial control was
        // switched on.
        if (!SharedPrefUtils.obtainBooleanData(getApplicationContext(),
                "switch_serial", false)) {
            refreshBoxs();
            checkAppUpdate();
        } else {
            initLocalControlServer();
        }
    }

    private void initLocalControlServer() {
        SystemStateBean systemState = LocalControlService.get().getSystemInfo();
        homeFragment = new HomeFragment(systemState);
        fragment = homeFragment;
        viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
    }

    private void checkAppUpdate() {
        SystemBiz.appVersion(this, (status, response, result) -> {
            // Only a server version number strictly greater than the installed version code opens
            // the upgrade dialog.
            if (result != null && result.number > ApiRequest.obtainCurrentVersionCode(getApplicationContext())) {
                appUpdate(result);
            }
        });
    }

    private void appUpdate(AppVersionBean result) {
        upGradeDialog = new VersionUpGradeDialog(this).setUpgradeText(result.msg).setUpgradeUrl(result.downloadUrl);
        // The dialog can't be cancelled with back or an outside tap, so the user has to act on it.
        upGradeDialog.setCancelable(false);
        upGradeDialog.setCanceledOnTouchOutside(false);
        upGradeDialog.show();
    }

    private void refreshBoxs() {
        BoxBiz.getBoxs(this, (status, msg, result) -> {
            if (result != null && !result.isEmpty()) {
                // Only the first box's status decides whether the offline dialog is shown.
                checkBoxStatus(result.get(0).status);

                // MQTT gets the whole box list; when open returns false, a dialog appears whose
                // right button ends the process.
                if (!MqttBiz.getInstance()
                        .setBoxs(result)
                        .open(getApplicationContext())) {
                    runOnUiThread(() ->
                            new ConfirmDialog(MainActivity.this)
                                    .setShowBtnNo(2)
                                    .setTitle(getString(R.string.check_version))
                                    .setContent(getString(R.string.warn_update_version))
                                    .setGravity(Gravity.CENTER)
                                    .setRight(getString(R.string.i_know))
                                    .setClickListener(new ConfirmDialog.OnClickListener() {
                                        @Override
                                        public void onRightClick() {
                                            System.exit(0);
                                        }

                                        @Override
                                        public void onLeftClick() {

                                        }
                                    }).show());
                }

                // System state is requested after the MQTT attempt, whether or not MQTT opened.
                refreshSystemState();
            }
        });
    }

    /**
     * Non-null while the offline dialog is showing, which stops a second copy from being stacked
     * on top.
     */
    ConfirmDialog boxOfflineDialog = null;


    public void checkBoxStatus(int boxStatus) {
        // Only status value 2 opens the dialog, and only when none is showing; any other value
        // leaves the screen unchanged.
        if (2 == boxStatus && boxOfflineDialog == null) {
            (boxOfflineDialog = new ConfirmDialog(MainActivity.this))
                    .setShowBtnNo(2)
                    .setTitle(getString(R.string.device_offline_title))
                    .setContent(getString(R.string.device_offline_text))
                    .setGravity(Gravity.CENTER)
                    .setRight(getString(R.string.i_know))
                    .setClickListener(new ConfirmDialog.OnClickListener() {
                        @Override
                        public void onRightClick() {
                            // Clearing the reference lets a later status of 2 show the dialog
                            // again.
                            boxOfflineDialog = null;
                        }

                        @Override
                        public void onLeftClick() {

                        }
                    })
                    .show();
        }
    }

    /**
     * Closes the offline dialog if it is showing and clears the reference, so a later offline
     * status can open it again.
     */
    public void closeBoxStatus() {
        if (boxOfflineDialog!=null) {
            closeDialog(boxOfflineDialog);
            boxOfflineDialog = null;
        }
    }

    private void refreshSystemState() {

        // The state belongs to the box whose number is stored in App.selectBoxDeviceNo.
        BoxBiz.getSystemState(this, App.selectBoxDeviceNo, (status, msg, result) ->
                runOnUiThread(() -> {
                    if (result != null) {
                        // A null result keeps the previous page; otherwise a new HomeFragment and
                        // a new adapter make the pager rebuild its pages.
                        homeFragment = new HomeFragment(result);
                        fragment = homeFragment;
                        viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
                    }
                }));

    }

    @Override
    public int getContentView() {
        return R.layout.main_layout;
    }

    /**
     * Menu indexes 0 to 2 select the matching page; any other index is ignored.
     */
    private void changeMenu(int position) {
        switch (position) {
            case 0:
                viewpager.setCurrentItem(0);
                break;
            case 1:
                viewpager.setCurrentItem(1);
                break;
            case 2:
                viewpager.setCurrentItem(2);
                break;
        }
    }

    class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 and 1 returns meFragment.
            return position == 0 ? homeFragment : (position == 1 ? roomFragment : meFragment);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting POSITION_NONE marks every page as changed, so after a data change the
            // pager re-creates pages from getItem instead of keeping old ones.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 111 belongs to the upgrade dialog: a grant starts the upgrade and a denial shows a
        // toast, both returning without calling super. An empty result array falls through to
        // super.
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //同意权限申请
                if (upGradeDialog != null) upGradeDialog.startVersionUpGrade();
                return;
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastUtils.showLong(MainActivity.this, "需要前往手机设置 授权App存储相关权限才能正常下载更新版本（如相册）", Gravity.CENTER);
                return;
            }

        } else {
            // Other request codes go to the current page's fragment first, then to super.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    long exitTime = 0L;
    @Override
    public void onBackPressed() {
        // Press back at t = 0 and a toast appears and exitTime is set; a second press before t =
        // 2000 ms finishes and exits, while a later press shows the toast again and restarts the
        // window.
        if (System.currentTimeMillis() - exitTime > 2000L) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.double_click_exit));
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null!=upGradeDialog){
            upGradeDialog.dismiss();
            upGradeDialog=null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // This matches initDatas, because MQTT is opened only in cloud mode.
        if (!SharedPrefUtils.obtainBooleanData(getApplicationContext(),
                "switch_serial", false)) {
            stopService(new Intent(MainActivity.this, VersionUpgradeService.class));
            MqttBiz.getInstance().close();
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "status" extra gives 0, which opens no dialog; topics are resubscribed and
            // every page is asked to refresh.
            int status = intent.getIntExtra("status", 0);
            checkBoxStatus(status);
            MqttBiz.getInstance().subscribeTopics();
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        }
    };

    /**
     * 刷新数据
     *
     * @param stringEvent
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent stringEvent) {
        // BACKGROUND mode runs this off the main thread. homeFragment is null until state has
        // loaded, and the catch keeps such a failure from reaching EventBus.
        if (stringEvent.getTitle().equals(StringEvent.RECONNECT)) {
            //重连
            try {
                System.out.println("mainActivity refreshData");
                homeFragment.refreshData();
                // The rooms page is refreshed only after its isInit flag is set.
                if (roomFragment.isInit) roomFragment.refreshData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
