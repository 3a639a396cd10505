package com.app.devlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.app.devlib.util.udp.UDPDevice;
import com.app.devlib.util.udp.UDPSearcher;
import com.app.ral.Host;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.Welcome;
import com.app.ral.login.LoginActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Local control over the box stand-in on a pseudo-terminal, and the LAN search.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    private static final String PORT = "target/boxtty";
    private final Host host = new Host();
    /**
     * EventBus's default POSTING mode delivers on the thread that posts, which may not be the
     * polling thread, so the list must take writes from several threads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host.run("ready on", "python3", "-u", "stubs/box.py", "--link", PORT);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        LocalControlService.get().close();
        host.close();
    }

    @Subscribe
    public void onResetGroupMode(ResetGroupMode event) {
        events.add(event);
    }

    private void open() throws Exception {
        LocalControlService.get().setSerialPath(PORT).setBaudRate(9600).open();
        assertTrue(host.runUntil(5000, () -> LocalControlService.get().getAreaGroups().size() == 2));
    }

    private static int register(int address) throws Exception {
        // Reads one register from unit 1.
        byte[] data = ModbusManager.get().syncReadHoldingRegisters(1, address, 1).getData();
        // The two bytes are big-endian; for example, 0x00 and 0xDF give 223.
        return (data[0] & 0xff) << 8 | data[1] & 0xff;
    }

    @Test
    public void serialSignInShowsTheBoxStateOnHome() throws Exception {
        host.cloud();
        host.start(Welcome.class, null);
        assertTrue(host.runUntil(5000, () -> host.current instanceof LoginActivity));
        ((CheckBox) host.current.findViewById(R.id.login_serial)).setChecked(true);
        ((EditText) host.current.findViewById(R.id.login_serial_path)).setText(PORT);
        host.current.findViewById(R.id.login_btn).performClick();
        // The result is ignored, so the assertion below fails with the whole screen as its
        // message.
        host.runUntil(5000, () -> host.current instanceof MainActivity
                && host.screen().contains("模式：refrigeration　风速：mediWind")
                && host.screen().contains("多云") && host.screen().contains("Co2浓度: 650ppm"));
        assertTrue(host.screen(), host.screen().contains("多云") && host.screen().contains("Co2浓度: 650ppm"));
    }

    @Test
    public void queuedWritesReachTheBoxAndReportTheirOutcome() throws Exception {
        open();
        List<Boolean> results = new CopyOnWriteArrayList<>();
        LocalControlService.get().setDeviceTemp(4001, 22.3f, (success, msg) -> results.add(success));
        // offset 4 is the measured temperature, which the box refuses to take
        LocalControlService.get().setDeviceSwitch(4005, true, (success, msg) -> results.add(success));
        assertTrue(host.runUntil(5000, () -> results.size() == 2));
        // Callbacks arrive in the order the writes were queued: the first succeeds and the second
        // is refused.
        assertEquals(List.of(true, false), results);
        // 22.3 is stored in tenths, so register 4003 reads back as 223.
        assertEquals(223, register(4003));
    }

    @Test
    public void regroupRequestRebuildsRoomsAndIsClearedOnTheBox() throws Exception {
        EventBus.getDefault().register(this);
        open();
        // a mode outside 0 to 3 on a panel that the rebuild meets anew
        ModbusManager.get().syncWriteSingleRegister(1, 4102, 7);
        // Writing 1 to register 7 asks for a regroup; the box clears it back to 0 once the rebuild
        // is done.
        ModbusManager.get().syncWriteSingleRegister(1, 7, 1);
        assertTrue(host.runUntil(5000, () -> !events.isEmpty()));
        assertEquals(0, register(7));
        assertEquals(2, LocalControlService.get().getAreaGroups().size());
        assertEquals(2, LocalControlService.get().getAreaGroups().get(1).list.size());
        // The out-of-range mode 7 written to 4102 reads back as refrigeration for panel 4101.
        assertEquals("refrigeration", LocalControlService.get().getDeviceInfo(4101).mode.key);
        // No panel has the id 0, so the lookup gives null.
        assertNull(LocalControlService.get().getDeviceInfo(0));
    }

    @Test
    public void serialAutoLoginLeftBeforeItsDelayOpensNoScreen() throws Exception {
        host.seed("server_url", "http://127.0.0.1:1/");
        host.seed("auto_login", true);
        host.seed("switch_serial", true);
        host.seed("save_serialport", PORT);
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // answered once auto-login has opened the port, just after it set its 5 s timer
        LocalControlService.get().setDeviceSwitch(4001, true, (success, msg) -> results.add(success));
        // Welcome is built directly rather than through host.start, so host.current changes only
        // if runUntil starts some later activity.
        ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
        assertTrue(host.runUntil(5000, () -> !results.isEmpty()));
        welcome.pause().stop().destroy();
        // runUntil returns false only after the full 6 s, which covers the 5 s timer with no
        // screen opened.
        assertFalse(host.runUntil(6000, () -> host.current != null));
    }

    @Test
    public void lanSearchFindsTheBoxAndReportsWhenNoneAnswers() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        List<UDPDevice> found = new CopyOnWriteArrayList<>();
        new UDPSearcher().open(host.app, (status, devices) -> {
            statuses.add(status);
            found.addAll(devices);
        });
        // Each search reports exactly once.
        assertTrue(host.runUntil(5000, () -> statuses.size() == 1));
        assertEquals("HC2024000123", found.get(0).getBoxid());
        // Stopping box.py leaves nothing to answer, so the second search reports -2 where the
        // first reported 0.
        host.close();
        new UDPSearcher().open(host.app, (status, devices) -> statuses.add(status));
        assertTrue(host.runUntil(5000, () -> statuses.size() == 2));
        assertEquals(List.of(0, -2), statuses);
    }
}
