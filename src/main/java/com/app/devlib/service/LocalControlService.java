/*
 * Polls a device over serial Modbus, mirrors its registers into shared model beans, posts EventBus
 * events when values change, and queues register writes that callers request. open() sets up the
 * master; on success the handler starts a single-thread loop that repeats 500 ms after each pass
 * ends. Each pass sends at most one queued write, then reads the system and weather block, the
 * air-quality block and every panel block, with more writes sent between panels. The reads share
 * the rdata and tmpdata buffers and counters set by earlier steps, so their order matters. A
 * failed read clears status; a 15-second watchdog counts failing windows and after four reopens
 * the port through the handler.
 */
package com.app.devlib.service;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.app.devlib.app.App;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempSetBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.models.WeatherInfo;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.Utils;
import com.licheedev.modbus4android.ModbusCallback;
import com.licheedev.modbus4android.param.SerialParam;
import com.serotonin.modbus4j.ModbusConfig;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.msg.ReadHoldingRegistersResponse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalControlService {
    /**
     * Static lookup keyed by city_id as a string, filled once by the static block; readSystemInfo
     * uses it to turn the city register into district and province names.
     */
    private static final Map<String, WeatherInfo> allWeatherInfos = new HashMap<>();
    private String serialPath = "/dev/ttyS1";
    private int baudRate = 9600;
    private static volatile LocalControlService instance;
    /**
     * A single thread runs every poll pass, so rdata, tmpdata, the counters and the flags are only
     * touched from that thread while polling.
     */
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> scheduledFuture;

    private SystemStateBean systemStateBean;

    /**
     * Sensor count from the system block (register 5); readAirQualityInfo reads its block only
     * while this is above zero.
     */
    private int airQualityCount = 0;
    /**
     * Panel count from the system block (register 6); readAreagroupInfo reads one 88-register
     * block per panel.
     */
    private int panelCount = 0;
    /**
     * Top-level areas built from each panel's area path; each holds its member panels and a room
     * map, and is cleared only when a group reset is flagged.
     */
    private final List<AreaGroupBean> areaGroups = new ArrayList<>();
    /**
     * Panel beans keyed by base register address (4001, 4101, ...), reused across passes so
     * references held elsewhere keep getting updated.
     */
    private final Map<Integer, AreaGroupBean> allGroups = new HashMap<>();
    private final Map<Integer, AreaDetailBean> allDetailDevices = new HashMap<>();
    /**
     * Start of the current 15-second watchdog window; null until the first pass.
     */
    private Long timestamp;
    /**
     * Number of consecutive 15-second windows that ended with status false; reaching four triggers
     * a reconnect.
     */
    private int reCount = 0;
    /**
     * Set by every read or write attempt (true on success, false on exception), so the watchdog
     * sees the outcome of the latest operation.
     */
    private boolean status = true;
    private WeatherBean weatherBean;
    /**
     * FIFO of pending register writes. Callers append from any thread while the poller removes
     * from the head, and the copy-on-write list lets both happen without a lock.
     */
    private final List<ControlInfo> controlOrders = new CopyOnWriteArrayList<>();

    /**
     * Raised when the system block's register 7 equals 1; readAreagroupInfo rebuilds every area
     * structure, then lowers it.
     */
    private boolean resetGroup = false;
    /**
     * Raised when the sensor count changes, so the air-quality list is reposted (or cleared when
     * the count drops to zero).
     */
    private boolean resetAirQuality = false;
    /**
     * Shared decode buffer: each read overwrites it from index 0, so values from one block must be
     * used or copied before the next read.
     */
    private final short[] rdata = new short[256];
    /**
     * Scratch buffer for text stored one byte per register; only the first length bytes are
     * decoded each time.
     */
    private final byte[] tmpdata = new byte[256];

    /**
     * Formats tenths readings with one decimal, e.g. 235 * 0.1 gives "23.5"; the pattern has no
     * integer digit, so 5 gives ".5".
     */
    private final DecimalFormat df = new DecimalFormat(".0");

    /**
     * Maps an icon id string ("1" to "23") to an icon name, filled by the static block; panel
     * beans store the raw id from register 87 in that same string form.
     */
    public static final Map<String, String> iconsMap = new HashMap<>();

    public boolean getStatus() {
        return status;
    }

    /**
     * Only takes effect on the next open(), where it is read into the serial parameters.
     */
    public LocalControlService setSerialPath(String serialPath) {
        this.serialPath = serialPath;
        return this;
    }

    public LocalControlService setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return this;
    }

    /**
     * Lazy singleton with double-checked locking; the volatile field keeps a second thread from
     * seeing a half-built instance.
     */
    public static LocalControlService get() {
        if (instance == null) {
            synchronized (LocalControlService.class) {
                if (instance == null) {
                    instance = new LocalControlService();
                }
            }
        }
        return instance;
    }

    private LocalControlService() {
    }

    /**
     * Resets status before connecting, so the watchdog does not count a failure from before the
     * reconnect.
     */
    public void open() {
        status = true;
        // Turns off Modbus data logging.
        ModbusConfig.setEnableDataLog(false, false);
        // 8 data bits, no parity, 1 stop bit, 1 s timeout and no retries, so a device that does
        // not answer fails each request after about one second.
        SerialParam param = SerialParam.create(serialPath, baudRate).setDataBits(8).setParity(0)
                .setStopBits(1).setTimeout(1000).setRetries(0);
        // Closes any previous master so a reopen after a reset does not leave the old port held.
        ModbusManager.get().closeModbusMaster();
        ModbusManager.get().init(param, new ModbusCallback<ModbusMaster>() {
            @Override
            public void onSuccess(ModbusMaster modbusMaster) {
                // Polling is not started here but by message 2, so startTask runs on the handler's
                // thread.
                System.out.println("open serial server success");
                Message msg = new Message();
                msg.arg1 = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable throwable) {
                System.out.println("open serial server failure, exception->" + throwable.getLocalizedMessage());
                // The loop is only started on success, so after a failed open nothing polls until
                // open() is called again.
                status = false;
            }

            @Override
            public void onFinally() {
            }
        });
    }

    /**
     * scheduleWithFixedDelay counts the 500 ms from the end of each pass, so a long pass with many
     * panels pushes the next one back rather than overlapping it.
     */
    public void startTask() {
        scheduledFuture = service.scheduleWithFixedDelay(() -> {
            realControlOrder();
            readSystemInfo();
            readAirQualityInfo();
            readAreagroupInfo();
            if (timestamp == null) {
                timestamp = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - timestamp > 15 * 1000) {
                timestamp = System.currentTimeMillis();
                if (!status) {
                    reCount++;
                } else {
                    reCount = 0;
                }
            }
            // Marks status good and clears the counter before asking the handler to close and
            // reopen, so the new connection starts with a clean watchdog.
            if (reCount >= 4) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                reCount = 0;
                status = true;
                Message msg = new Message();
                msg.arg1 = 3;
                handler.sendMessage(msg);
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a pass already running finish; it is not interrupted in the middle of a
     * Modbus call.
     */
    public void close() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
        ModbusManager.get().closeModbusMaster();
    }

    /**
     * Takes the oldest queued order and writes its value to one register on slave 1. The result
     * goes to the handler as message 0 or 1, so the caller's callback runs on the handler's
     * thread, not the poller's. Only one order is sent per call, but readAreagroupInfo also calls
     * this before each panel so writes wait less behind long panel scans.
     */
    private void realControlOrder() {
        if (controlOrders.size() > 0) {
            ControlInfo info = controlOrders.remove(0);
            Message msg = new Message();
            try {
                ModbusManager.get().syncWriteSingleRegister(1, info.address, info.value);
                msg.arg1 = 0;
                msg.obj = info;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                msg.arg1 = 1;
                msg.obj = info;
                handler.sendMessage(msg);
            }
            // A 100 ms pause follows each write before the next bus request.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Message codes: 0 and 1 carry a ControlInfo whose write passed or failed, 2 starts polling
     * after a successful open, and 3 closes and reopens the connection after repeated failures.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 0 -> {
                    ControlInfo info = (ControlInfo) msg.obj;
                    if (info.callback != null) {
                        info.callback.onControlCallback(true, "");
                    }
                }
                case 1 -> {
                    ControlInfo info = (ControlInfo) msg.obj;
                    if (info.callback != null) {
                        info.callback.onControlCallback(false, "执行命令失败");
                    }
                }
                case 2 -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        startTask();
                    }
                }
                case 3 -> {
                    System.out.println("reset local control service");
                    close();
                    open();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads 35 registers starting at address 1 into rdata[0..34], so rdata[i] holds register i +
     * 1. System fields and weather fields each go to their own bean; a bean is posted only when
     * one of its fields changed.
     */
    private void readSystemInfo() {
        try {
            ReadHoldingRegistersResponse response = ModbusManager.get().syncReadHoldingRegisters(1, 0x0001, 0x0023);
            for (int i = 0; i < response.getData().length / 2; i++) {
                // Joins each big-endian byte pair into a short; the 0xff masks keep sign extension
                // out, e.g. bytes 0x01 and 0x2C give 300.
                rdata[i] = (short) (((response.getData()[i * 2] & 0xff) << 8) | (response.getData()[i * 2 + 1] & 0xff));
            }
            if (systemStateBean == null) {
                systemStateBean = new SystemStateBean();
            }
            boolean send = false;
            // Each field is compared with its fresh value and only a difference sets send, so
            // listeners see events only on change.
            if (!Objects.equals(systemStateBean.systemSwitch, rdata[0] != 0)) {
                systemStateBean.systemSwitch = rdata[0] != 0;
                send = true;
            }

            // Mode codes: 1 heating, 2 dehumidity, 3 ventilate, and any other value, including 0,
            // maps to refrigeration; changeSysMode writes these same codes back.
            String mode = switch (rdata[1]) {
                case 1 -> "heating";
                case 2 -> "dehumidity";
                case 3 -> "ventilate";
                default -> "refrigeration";
            };
            if (!Objects.equals(systemStateBean.mode, mode)) {
                systemStateBean.mode = mode;
                send = true;
            }

            // Fan codes: 0 low, 1 medium, 2 high, matching the values changeSysWindSpeed writes to
            // register 3.
            String fanSpeed = switch (rdata[2]) {
                case 1 -> "mediWind";
                case 2 -> "highWind";
                default -> "lowWind";
            };
            if (!Objects.equals(systemStateBean.fanSpeed, fanSpeed)) {
                systemStateBean.fanSpeed = fanSpeed;
                send = true;
            }

            // Register 4: only 1 means leaveHome; every other value is default, matching the 1 and
            // 0 that changeSysScene writes.
            String scene = rdata[3] == 1 ? "leaveHome" : "default";
            if (!Objects.equals(systemStateBean.scene, scene)) {
                systemStateBean.scene = scene;
                send = true;
            }

            if (systemStateBean.runtime == null) {
                systemStateBean.runtime = new SystemStateBean.Runtime();
                systemStateBean.runtime.enable = false;
                systemStateBean.runtime.list = new ArrayList<>();
            }

            if (send) {
                EventBus.getDefault().post(systemStateBean);
                // Cleared so that the later weather post depends only on weather fields changing.
                send = false;
            }

            // Compared with the count from the previous pass before it is overwritten; on the
            // first pass any nonzero count also raises the flag, because the field starts at 0.
            if (rdata[4] != airQualityCount) {
                resetAirQuality = true;
            }
            airQualityCount = rdata[4];
            panelCount = rdata[5];
            // Only raises the flag; it is cleared on the device when readAreagroupInfo writes 0
            // back to register 7.
            if (rdata[6] == 1) {
                resetGroup = true;
            }
            if (weatherBean == null) {
                weatherBean = new WeatherBean();
            }
            // Registers 11 to 13 are kept as plain integer strings, with no tenths scaling.
            if (!Objects.equals(weatherBean.temp, String.valueOf(rdata[10]))) {
                weatherBean.temp = String.valueOf(rdata[10]);
                send = true;
            }
            if (!Objects.equals(weatherBean.humidity, String.valueOf(rdata[11]))) {
                weatherBean.humidity = String.valueOf(rdata[11]);
                send = true;
            }

            if (!Objects.equals(weatherBean.pm25, String.valueOf(rdata[12]))) {
                weatherBean.pm25 = String.valueOf(rdata[12]);
                send = true;
            }

            // Register 15 is a city_id key; an id missing from the table leaves the previous city
            // and province in place.
            WeatherInfo weatherInfo = allWeatherInfos.get(String.valueOf(rdata[14]));
            if (weatherInfo != null) {
                if (!Objects.equals(weatherBean.city, weatherInfo.district)) {
                    weatherBean.city = weatherInfo.district;
                    weatherBean.province = weatherInfo.province;
                    send = true;
                }
            }

            // Register 34 holds a byte count for text stored one byte per register from register
            // 16 onward; the cast keeps each register's low byte. For example, a count of 3
            // decodes rdata[15], rdata[16] and rdata[17] as UTF-8, and a count of 0 gives an empty
            // string.
            for (int i = 0; i < rdata[33]; i++) {
                tmpdata[i] = (byte) rdata[15 + i];
            }
            String aqiLevel = rdata[33] == 0 ? "" : new String(tmpdata, 0, rdata[33], StandardCharsets.UTF_8);
            if (!Objects.equals(weatherBean.aqiLevel, aqiLevel)) {
                weatherBean.aqiLevel = aqiLevel;
                send = true;
            }

            // Same scheme: register 35 holds the byte count for text starting at register 22.
            for (int i = 0; i < rdata[34]; i++) {
                tmpdata[i] = (byte) rdata[21 + i];
            }
            String condition = rdata[34] == 0 ? "" : new String(tmpdata, 0, rdata[34], StandardCharsets.UTF_8);
            if (!Objects.equals(weatherBean.condition, condition)) {
                weatherBean.condition = condition;
                send = true;
            }

            if (send) {
                EventBus.getDefault().post(weatherBean);
            }
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }
    }

    /**
     * Reads six sensor registers at 0x0065 while at least one sensor is reported. Each reading is
     * matched by key in the list held by systemStateBean, so the list keeps a fixed order of
     * temperature, humidity, co2, tvocLevel, tvocCon, PM25. It depends on readSystemInfo having
     * run first in the pass for airQualityCount and resetAirQuality.
     */
    private void readAirQualityInfo() {
        if (airQualityCount > 0) {
            try {
                ReadHoldingRegistersResponse response = ModbusManager.get().syncReadHoldingRegisters(1, 0x0065, 0x0006);
                for (int i = 0; i < response.getData().length / 2; i++) {
                    rdata[i] = (short) (((response.getData()[i * 2] & 0xff) << 8) | (response.getData()[i * 2 + 1] & 0xff));
                }
                if (systemStateBean == null) {
                    systemStateBean = new SystemStateBean();
                }
                boolean send = false;
                // A new entry does not set send; the first time the list is filled,
                // resetAirQuality is already raised because the count moved from 0, and that
                // branch posts the list.
                AirQualityBean updatePara = searchAirQualityParam("temperature");
                if (updatePara == null) {
                    updatePara = new AirQualityBean();
                    updatePara.key = "temperature";
                    updatePara.name = "温度";
                    // Temperature and humidity arrive in tenths, e.g. 235 shows as "23.5"; the
                    // other four readings are kept as raw integers.
                    updatePara.value = df.format(rdata[0] * 0.1);
                    updatePara.unit = "℃";
                    systemStateBean.airQualitys.add(updatePara);
                } else if (!updatePara.value.equals(df.format(rdata[0] * 0.1))) {
                    updatePara.value = df.format(rdata[0] * 0.1);
                    send = true;
                }

                updatePara = searchAirQualityParam("humidity");
                if (updatePara == null) {
                    updatePara = new AirQualityBean();
                    updatePara.key = "humidity";
                    updatePara.name = "湿度";
                    updatePara.value = df.format(rdata[1] * 0.1);
                    updatePara.unit = "%";
                    systemStateBean.airQualitys.add(updatePara);
                } else if (!updatePara.value.equals(df.format(rdata[1] * 0.1))) {
                    updatePara.value = df.format(rdata[1] * 0.1);
                    send = true;
                }

                updatePara = searchAirQualityParam("co2");
                if (updatePara == null) {
                    updatePara = new AirQualityBean();
                    updatePara.key = "co2";
                    updatePara.name = "Co2浓度";
                    updatePara.value = String.valueOf(rdata[2]);
                    updatePara.unit = "ppm";
                    systemStateBean.airQualitys.add(updatePara);
                } else if (!updatePara.value.equals(String.valueOf(rdata[2]))) {
                    updatePara.value = String.valueOf(rdata[2]);
                    send = true;
                }

                updatePara = searchAirQualityParam("tvocLevel");
                if (updatePara == null) {
                    updatePara = new AirQualityBean();
                    updatePara.key = "tvocLevel";
                    updatePara.name = "TVOC等级";
                    updatePara.value = String.valueOf(rdata[3]);
                    updatePara.unit = "";
                    systemStateBean.airQualitys.add(updatePara);
                } else if (!updatePara.value.equals(String.valueOf(rdata[3]))) {
                    updatePara.value = String.valueOf(rdata[3]);
                    send = true;
                }
                updatePara = searchAirQualityParam("tvocCon");
                if (updatePara == null) {
                    updatePara = new AirQualityBean();
                    updatePara.key = "tvocCon";
                    updatePara.name = "TVOC浓度";
                    updatePara.value = String.valueOf(rdata[4]);
                    updatePara.unit = "μg/m³";
                    systemStateBean.airQualitys.add(updatePara);
                } else if (!updatePara.value.equals(String.valueOf(rdata[4]))) {
                    updatePara.value = String.valueOf(rdata[4]);
                    send = true;
                }
                updatePara = searchAirQualityParam("PM25");
                if (updatePara == null) {
                    updatePara = new AirQualityBean();
                    updatePara.key = "PM25";
                    updatePara.name = "PM2.5浓度";
                    updatePara.value = String.valueOf(rdata[5]);
                    updatePara.unit = "μg/m³";
                    systemStateBean.airQualitys.add(updatePara);
                } else if (!updatePara.value.equals(String.valueOf(rdata[5]))) {
                    updatePara.value = String.valueOf(rdata[5]);
                    send = true;
                }

                if (send) {
                    EventBus.getDefault().post(systemStateBean.airQualitys);
                }
                status = true;
            } catch (Exception e) {
                e.printStackTrace();
                status = false;
            }
        }
        // Runs even when no sensors remain: a count that drops to zero empties the list and posts
        // it, so listeners hide the values.
        if (resetAirQuality) {
            resetAirQuality = false;
            if (airQualityCount == 0) {
                systemStateBean.airQualitys.clear();
            }
            EventBus.getDefault().post(systemStateBean.airQualitys);
        }
    }

    /**
     * Linear search by key; returns null when no entry exists yet, which tells the caller to
     * create one.
     */
    private AirQualityBean searchAirQualityParam(String key) {
        for (AirQualityBean bean : systemStateBean.airQualitys) {
            if (bean.key.equals(key)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Scans each panel's 88-register block at 4001 + i * 100 (panel 0 at 4001, panel 2 at 4201)
     * and keeps three views up to date: the panel bean, its area and room, and a detail bean with
     * the panel's mode, temperature and wind options. A panel whose read or decode throws is
     * skipped for that pass, and status goes false.
     */
    private void readAreagroupInfo() {
        // A reset drops every cached area and panel so the loop below rebuilds them from scratch;
        // writing 0 to register 7 clears the device's reset flag so the next system read does not
        // raise it again.
        if (resetGroup) {
            allGroups.clear();
            areaGroups.clear();
            allDetailDevices.clear();
            try {
                ModbusManager.get().syncWriteSingleRegister(1, 7, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < panelCount; i++) {
            // Sends one queued write before each panel so commands are not held up behind a long
            // scan of many panels.
            realControlOrder();
            try {
                int address = 4001 + i * 100;
                ReadHoldingRegistersResponse response = ModbusManager.get().syncReadHoldingRegisters(1, address, 88);
                for (int j = 0; j < response.getData().length / 2; j++) {
                    rdata[j] = (short) (((response.getData()[j * 2] & 0xff) << 8) | (response.getData()[j * 2 + 1] & 0xff));
                }
                AreaGroupBean areaGroup = allGroups.get(address);
                if (areaGroup == null) {
                    areaGroup = new AreaGroupBean();
                    allGroups.put(address, areaGroup);
                }
                areaGroup.deviceId = address;
                areaGroup.deviceNo = String.valueOf(address);
                // Offsets in the panel block: 0 power, 1 mode, 2 set temperature in tenths, 3 wind
                // speed, 4 room temperature in tenths, 5 humidity in tenths.
                areaGroup.temperature = df.format(rdata[4] * 0.1);
                areaGroup.humidity = df.format(rdata[5] * 0.1);
                areaGroup.power = rdata[0] == 1;
                areaGroup.categoryId = 4;
                areaGroup.categoryName = "舒适家居";
                {
                    // The name is stored one byte per register from offset 6, with its byte count
                    // at offset 85.
                    for (int j = 0; j < rdata[85]; j++) {
                        tmpdata[j] = (byte) rdata[6 + j];
                    }
                    areaGroup.name = rdata[85] == 0 ? "" : new String(tmpdata, 0, rdata[85], StandardCharsets.UTF_8);
                }
                {
                    // The area path is stored from offset 30, with its byte count at offset 86. A
                    // path with fewer than four slash-separated parts makes the index lookups
                    // below throw, which the catch turns into a skipped panel.
                    for (int j = 0; j < rdata[86]; j++) {
                        tmpdata[j] = (byte) rdata[30 + j];
                    }
                    String area = rdata[86] == 0 ? "" : new String(tmpdata, 0, rdata[86], StandardCharsets.UTF_8);
                    // slash-separated path; index 2 is the area name, index 3 the room key
                    String[] areaInfo = area.split("/");
                    AreaGroupBean findArea = null;
                    // Finds the area whose name matches, then adds the panel to its member list
                    // and to the room list for the room key, each only if no member there already
                    // has the same deviceNo.
                    for (AreaGroupBean group : areaGroups) {
                        if (group.areaName != null && group.areaName.equals(areaInfo[2])) {
                            findArea = group;
                            boolean find = false;
                            for (AreaGroupBean member : findArea.list) {
                                if (member.deviceNo.equals(areaGroup.deviceNo)) {
                                    find = true;
                                    break;
                                }
                            }
                            if (!find) {
                                findArea.list.add(areaGroup);
                            }
                            List<AreaGroupBean> room = findArea.areaMap.get(areaInfo[3]);
                            if (room != null) {
                                find = false;
                                for (AreaGroupBean member : room) {
                                    if (member.deviceNo.equals(areaGroup.deviceNo)) {
                                        find = true;
                                        break;
                                    }
                                }
                                if (!find) {
                                    room.add(areaGroup);
                                }
                            } else {
                                room = new ArrayList<>();
                                room.add(areaGroup);
                                findArea.areaMap.put(areaInfo[3], room);
                            }
                            break;
                        }
                    }
                    if (findArea == null) {
                        // A new area gets the next sequential id, e.g. 3 when two areas already
                        // exist, and starts with this panel as its only member and room entry.
                        findArea = new AreaGroupBean(areaGroups.size() + 1, areaInfo[2]);
                        findArea.areaName = areaInfo[2];
                        findArea.list.add(areaGroup);
                        areaGroups.add(findArea);
                        List<AreaGroupBean> room = new ArrayList<>();
                        room.add(areaGroup);
                        findArea.areaMap.put(areaInfo[3], room);
                    }
                }
                AreaDetailBean deviceInfo = allDetailDevices.get(address);
                boolean send = false;
                // The detail bean and its option lists are built only the first time an address is
                // seen; later passes only update the changing values below.
                if (deviceInfo == null) {
                    deviceInfo = new AreaDetailBean();
                    deviceInfo.deviceId = address;
                    deviceInfo.deviceNo = String.valueOf(address);
                    // Offset 83 equal to 1 means fanCoil for both cooling and heating equipment;
                    // any other value means radiant.
                    deviceInfo.coEquipType = rdata[83] == 1 ? "fanCoil" : "radiant";
                    deviceInfo.heEquipType = rdata[83] == 1 ? "fanCoil" : "radiant";

                    deviceInfo.runtime = new AreaDetailBean.Runtime();
                    deviceInfo.runtime.enable = false;
                    deviceInfo.runtime.list = new ArrayList<>();

                    // The four mode entries carry values "0" to "3", the same codes as offset 1
                    // and setDeviceMode; modeEleMap indexes them by that value.
                    deviceInfo.modeEleList = new ArrayList<>();
                    ModeEleBean modeBean = new ModeEleBean();
                    modeBean.key = "refrigeration";
                    modeBean.value = "0";
                    modeBean.text = "制冷";
                    deviceInfo.modeEleList.add(modeBean);
                    deviceInfo.modeEleMap.put(modeBean.value, modeBean);
                    if (rdata[1] == 0) {
                        deviceInfo.mode = modeBean;
                    }
                    modeBean = new ModeEleBean();
                    modeBean.key = "heating";
                    modeBean.value = "1";
                    modeBean.text = "制热";
                    deviceInfo.modeEleList.add(modeBean);
                    deviceInfo.modeEleMap.put(modeBean.value, modeBean);
                    if (rdata[1] == 1) {
                        deviceInfo.mode = modeBean;
                    }
                    modeBean = new ModeEleBean();
                    modeBean.key = "heating-floorheat";
                    modeBean.value = "2";
                    modeBean.text = "采暖";
                    deviceInfo.modeEleList.add(modeBean);
                    deviceInfo.modeEleMap.put(modeBean.value, modeBean);
                    if (rdata[1] == 2) {
                        deviceInfo.mode = modeBean;
                    }
                    modeBean = new ModeEleBean();
                    modeBean.key = "heating-floorheat,heating";
                    modeBean.value = "3";
                    modeBean.text = "一体";
                    deviceInfo.modeEleList.add(modeBean);
                    deviceInfo.modeEleMap.put(modeBean.value, modeBean);

                    if (rdata[1] == 3) {
                        deviceInfo.mode = modeBean;
                    }

                    deviceInfo.switchFalseValue = "0";
                    deviceInfo.switchTrueValue = "1";

                    deviceInfo.tempSet = new TempSetBean();
                    // Offset 84 is the set-point step in tenths, e.g. 5 gives ".5"; the range is
                    // fixed at 5 to 35 degrees.
                    deviceInfo.tempSet.step = df.format(rdata[84] * 0.1);
                    deviceInfo.tempSet.min = "5";
                    deviceInfo.tempSet.max = "35";
                    deviceInfo.tempSet.unit = "℃";
                    deviceInfo.tempSet.type = "float";

                    deviceInfo.windSpeedSet = new WindSpeedSetBean();
                    deviceInfo.windSpeedSet.dataType = new WindSpeedSetBean.Datatype();
                    deviceInfo.windSpeedSet.dataType.type = "enum";
                    // Wind options carry values "1" to "3"; setDeviceWindspeed writes the chosen
                    // value as an integer to offset 3.
                    WindSpeedSetBean.Datatype.Element lowWind = new WindSpeedSetBean.Datatype.Element();
                    lowWind.key = "lowWind";
                    lowWind.value = "1";
                    lowWind.text = "低速风";
                    deviceInfo.windSpeedSet.dataType.elements = new ArrayList<>();
                    deviceInfo.windSpeedSet.dataType.elements.add(lowWind);
                    WindSpeedSetBean.Datatype.Element mediWind = new WindSpeedSetBean.Datatype.Element();
                    mediWind.key = "mediWind";
                    mediWind.value = "2";
                    mediWind.text = "中速风";
                    deviceInfo.windSpeedSet.dataType.elements.add(mediWind);
                    WindSpeedSetBean.Datatype.Element highWind = new WindSpeedSetBean.Datatype.Element();
                    highWind.key = "highWind";
                    highWind.value = "3";
                    highWind.text = "高速风";
                    deviceInfo.windSpeedSet.dataType.elements.add(highWind);

                    allDetailDevices.put(deviceInfo.deviceId, deviceInfo);
                }

                if (!Objects.equals(deviceInfo.temperature, areaGroup.temperature)) {
                    deviceInfo.temperature = areaGroup.temperature;
                    send = true;
                }

                if (!Objects.equals(deviceInfo.humidity, areaGroup.humidity)) {
                    deviceInfo.humidity = areaGroup.humidity;
                    send = true;
                }

                if (!Objects.equals(deviceInfo.name, areaGroup.name)) {
                    deviceInfo.name = areaGroup.name;
                    send = true;
                }

                if (!Objects.equals(deviceInfo.switchValue, String.valueOf(rdata[0]))) {
                    deviceInfo.switchValue = String.valueOf(rdata[0]);
                    send = true;
                }

                String modeStr = switch (rdata[1]) {
                    case 1 -> "heating";
                    case 2 -> "heating-floorheat";
                    case 3 -> "heating-floorheat,heating";
                    default -> "refrigeration";
                };

                // Mode is matched by the register's code; a code outside 0 to 3 resolves through
                // the default case to the refrigeration entry.
                if (deviceInfo.mode == null || !Objects.equals(deviceInfo.mode.value, String.valueOf(rdata[1]))) {
                    deviceInfo.mode = searchModeParam(deviceInfo, modeStr);
                    send = true;
                }

                if (!Objects.equals(deviceInfo.tempSet.value, df.format(rdata[2] * 0.1))) {
                    deviceInfo.tempSet.value = df.format(rdata[2] * 0.1);
                    send = true;
                }

                if (!Objects.equals(deviceInfo.windSpeedSet.value, String.valueOf(rdata[3]))) {
                    deviceInfo.windSpeedSet.value = String.valueOf(rdata[3]);
                    send = true;
                }

                // The icon id from offset 87 is stored as a string, the same form as the keys of
                // iconsMap.
                if (!Objects.equals(areaGroup.icon, String.valueOf(rdata[87]))) {
                    areaGroup.icon = String.valueOf(rdata[87]);
                    send = true;
                }

                // While a reset rebuild is running, per-panel events are held back; one
                // ResetGroupMode event after the loop tells listeners to reload everything.
                if (send && !resetGroup) {
                    EventBus.getDefault().post(deviceInfo);
                    EventBus.getDefault().post(areaGroup);
                }
                status = true;
            } catch (Exception e) {
                e.printStackTrace();
                status = false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (resetGroup) {
            resetGroup = false;
            EventBus.getDefault().post(new ResetGroupMode());
        }
    }

    /**
     * Returns null when no entry has the key.
     */
    private ModeEleBean searchModeParam(AreaDetailBean deviceInfo, String key) {
        for (ModeEleBean mode : deviceInfo.modeEleList) {
            if (mode.key.equals(key)) {
                return mode;
            }
        }
        return null;
    }

    static {
        // Runs once when the class loads and reads an asset through App.instance, so the
        // application object must already exist. A JSON error stops filling at that point and
        // leaves any entries already added.
        try {
            String text = Utils.getContent(App.instance.getBaseContext(), "sys_address.json");
            JSONArray jsonWeathers = new JSONArray(text);
            for (int i = 0; i < jsonWeathers.length(); i++) {
                JSONObject object = jsonWeathers.getJSONObject(i);
                final WeatherInfo weather = new WeatherInfo();
                weather.id = object.getString("id");
                weather.province = object.getString("province");
                weather.city = object.getString("city");
                weather.district = object.getString("district");
                weather.area_en = object.getString("area_en");
                weather.city_id = object.getString("city_id");
                // Entries sharing a city_id overwrite one another, the last one winning.
                allWeatherInfos.put(weather.city_id, weather);
            }
            String icons = "[{\"id\":1,\"icon\":\"ico_air_condition\"},{\"id\":2,\"icon\":\"ico_ammeter\"},{\"id\":3,\"icon\":\"ico_bedroom\"},{\"id\":4,\"icon\":\"ico_children_room\"},{\"id\":5,\"icon\":\"ico_coat_room\"},{\"id\":6,\"icon\":\"ico_curtain\"},{\"id\":7,\"icon\":\"ico_fitness_room\"},{\"id\":8,\"icon\":\"ico_function_room\"},{\"id\":9,\"icon\":\"ico_garage\"},{\"id\":10,\"icon\":\"ico_kitchen\"},{\"id\":11,\"icon\":\"ico_light\"},{\"id\":12,\"icon\":\"ico_living_room\"},{\"id\":13,\"icon\":\"ico_lounge\"},{\"id\":14,\"icon\":\"ico_older_room\"},{\"id\":15,\"icon\":\"ico_restaurant\"},{\"id\":16,\"icon\":\"ico_sensor\"},{\"id\":17,\"icon\":\"ico_stairs_room\"},{\"id\":18,\"icon\":\"ico_store_room\"},{\"id\":19,\"icon\":\"ico_stting_room\"},{\"id\":20,\"icon\":\"ico_study_room\"},{\"id\":21,\"icon\":\"ico_switch\"},{\"id\":22,\"icon\":\"ico_toilet\"},{\"id\":23,\"icon\":\"ico_working_room\"}]";
            JSONArray iconsJson = new JSONArray(icons);
            for (int i = 0; i < iconsJson.length(); i++) {
                JSONObject icon = iconsJson.getJSONObject(i);
                iconsMap.put(String.valueOf(icon.getInt("id")), icon.getString("icon"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One queued register write: the absolute register address, the value to write, and an
     * optional callback told of the result on the handler's thread.
     */
    public static class ControlInfo {
        public int address;
        public int value;
        public LocalControlCallback callback;
    }

    /**
     * Returns the live bean the poller updates, or null before the first successful system read.
     */
    public SystemStateBean getSystemInfo() {
        return systemStateBean;
    }

    public WeatherBean getWeatherBean() {
        return weatherBean;
    }

    /**
     * Returns the live list itself, which the poller changes and clears on a group reset.
     */
    public List<AreaGroupBean> getAreaGroups() {
        return areaGroups;
    }

    /**
     * Keyed by the panel's base address, e.g. 4001; null until that panel has been read once.
     */
    public AreaDetailBean getDeviceInfo(int deviceId) {
        return allDetailDevices.get(deviceId);
    }

    /**
     * Only queues the write to register 4; the callback fires after the poller sends it.
     */
    public void changeSysScene(String scene, LocalControlCallback callback) {
        int value = scene.equals("leaveHome") ? 1 : 0;
        final ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = 4;
        controlInfo.value = value;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    /**
     * Unknown names leave the value at 0, which the device reads as low speed.
     */
    public void changeSysWindSpeed(String windSpeed, LocalControlCallback callback) {
        int value = 0;
        switch (windSpeed) {
            case "lowWind", "sLowWind" -> value = 0;
            case "mediWind" -> value = 1;
            case "highWind", "sHighWind" -> value = 2;
        }

        final ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = 3;
        controlInfo.value = value;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    public void changeSysMode(String mode, boolean power, LocalControlCallback callback) {
        // Queues power to register 1 first, then mode to register 2. The callback goes with the
        // mode order, so it reports once the pair has been sent.
        final ControlInfo controlInfoOnOff = new ControlInfo();
        controlInfoOnOff.address = 1;
        controlInfoOnOff.value = power ? 1 : 0;
        controlInfoOnOff.callback = null;
        controlOrders.add(controlInfoOnOff);

        // Unknown mode names fall to 0, which readSystemInfo reads back as refrigeration.
        int value = switch (mode) {
            case "heating" -> 1;
            case "dehumidity" -> 2;
            case "ventilate" -> 3;
            default -> 0;
        };
        final ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = 2;
        controlInfo.value = value;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    /**
     * deviceId is the panel's base address, so this writes offset 0, the power register, e.g. 4001
     * for the first panel.
     */
    public void setDeviceSwitch(int deviceId, boolean status, LocalControlCallback callback) {
        final ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = deviceId;
        controlInfo.value = status ? 1 : 0;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    public void setDeviceTemp(int deviceId, float temp, LocalControlCallback callback) {
        // Converts the float's decimal form to tenths, and intValue drops any finer fraction. For
        // example, 22.3 gives 223, written to offset 2.
        int value = new BigDecimal(Float.toString(temp)).multiply(new BigDecimal(10)).intValue();
        final ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = deviceId + 2;
        controlInfo.value = value;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    /**
     * Writes offset 1 of the panel block, using the same codes that readAreagroupInfo decodes from
     * it.
     */
    public void setDeviceMode(int deviceId, String mode, LocalControlCallback callback) {
        int value = switch (mode) {
            case "heating" -> 1;
            case "heating-floorheat" -> 2;
            case "heating-floorheat,heating" -> 3;
            default -> 0;//refrigeration
        };
        final ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = deviceId + 1;
        controlInfo.value = value;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    /**
     * Writes offset 3; windspeed must be a numeric string such as "2", otherwise parseInt throws
     * to the caller and nothing is queued.
     */
    public void setDeviceWindspeed(int deviceId, String windspeed, LocalControlCallback callback) {
        final ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = deviceId + 3;
        controlInfo.value = Integer.parseInt(windspeed);
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

}
