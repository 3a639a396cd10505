/*
 * Runs under Robolectric but asserts nothing; it only prints what the service holds. It opens
 * LocalControlService at 9600 baud on the given path, or /tmp/boxtty by default, waits 3 s and
 * prints the state. It then sends three system-wide and four panel writes, each with a printing
 * callback, waits 5 s, prints the state again and closes the port. Last, it hands Robolectric's
 * WifiManager a made-up DHCP setup and prints one UDPSearcher result.
 */
package com.app.devlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.service.LocalControlCallback;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.udp.UDPSearcher;
import com.app.ral.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's example: local control of the box stand-in on -Dserial=PATH, then the LAN search.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalControlExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        LocalControlService service = LocalControlService.get();
        service.setSerialPath(System.getProperty("serial", "/tmp/boxtty")).setBaudRate(9600).open();
        // The condition is never true, so this always runs the full time with the main looper
        // turning; the false it returns is ignored.
        host.runUntil(3000, () -> false);
        print(service);

        service.changeSysMode("heating", true, report("changeSysMode"));
        service.changeSysWindSpeed("highWind", report("changeSysWindSpeed"));
        service.changeSysScene("leaveHome", report("changeSysScene"));
        // Uses the first panel of the first area, which throws if the service loaded no areas or
        // an empty area. That deviceId is the target of all four panel writes.
        int panel = service.getAreaGroups().get(0).list.get(0).deviceId;
        service.setDeviceSwitch(panel, false, report("setDeviceSwitch"));
        service.setDeviceTemp(panel, 22.5f, report("setDeviceTemp"));
        service.setDeviceMode(panel, "heating", report("setDeviceMode"));
        service.setDeviceWindspeed(panel, "3", report("setDeviceWindspeed"));
        host.runUntil(5000, () -> false);
        print(service);
        service.close();

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        // Robolectric's WifiManager then returns this DhcpInfo to any caller of getDhcpInfo.
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        new UDPSearcher().open(host.app, (status, devices) -> System.out.println("search: " + status + " " + devices));
        host.runUntil(4000, () -> false);
        host.close();
    }

    /**
     * Builds a callback that prints the call name with the success flag and message.
     */
    private static LocalControlCallback report(String call) {
        return (success, msg) -> System.out.println(call + " callback: " + success + " " + msg);
    }

    /**
     * Prints the service's current state: system switch, mode, fan and scene, then the weather,
     * then one line per air reading. Each panel line joins the list entry (measured temperature
     * and humidity) with getDeviceInfo (switch, mode, set temperature and fan).
     */
    private static void print(LocalControlService service) {
        SystemStateBean state = service.getSystemInfo();
        System.out.println("system: switch " + state.systemSwitch + ", mode " + state.mode + ", fan " + state.fanSpeed
                + ", scene " + state.scene);
        WeatherBean weather = service.getWeatherBean();
        System.out.println("weather: " + weather.province + " " + weather.city + " " + weather.condition + " "
                + weather.temp + "℃ " + weather.humidity + "% pm2.5 " + weather.pm25 + " " + weather.aqiLevel);
        for (AirQualityBean air : state.airQualitys) {
            System.out.println("air: " + air.name + " " + air.value + air.unit);
        }
        for (AreaGroupBean area : service.getAreaGroups()) {
            for (AreaGroupBean panel : area.list) {
                AreaDetailBean detail = service.getDeviceInfo(panel.deviceId);
                System.out.println("panel " + panel.deviceId + " " + area.name + "/" + panel.name + ": switch "
                        + detail.switchValue + ", mode " + detail.mode.text + ", set " + detail.tempSet.value
                        + "℃, fan " + detail.windSpeedSet.value + ", " + panel.temperature + "℃ " + panel.humidity + "%");
            }
        }
    }
}
