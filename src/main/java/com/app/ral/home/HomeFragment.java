/*
 * Shows a box's system state, its air-quality readings and the weather as text. The state comes
 * from the constructor, from refreshData (LocalControlService in serial mode, otherwise the cloud
 * for the selected box), or from EventBus posts such as those MqttBiz sends for the selected box.
 * Every path ends in show, which writes only once the views exist and the fragment is attached.
 */
package com.app.ral.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.service.LocalControlService;
import com.app.ral.CBaseFragment;
import com.app.ral.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The home page: the system state, its air quality and the weather.
 */
public class HomeFragment extends CBaseFragment {
    private SystemStateBean state;
    private WeatherBean weather;
    private TextView stateText;
    private TextView airText;
    private TextView weatherText;

    public HomeFragment(SystemStateBean state) {
        this.state = state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        stateText = view.findViewById(R.id.home_state);
        airText = view.findViewById(R.id.home_air);
        weatherText = view.findViewById(R.id.home_weather);
        // on the serial port the weather is posted only when it changes: take what has been read
        if (state == null || serial()) {
            // Without a state from the constructor, the serial or cloud source is asked here; a
            // given state is shown as it is in cloud mode.
            refreshData();
        }
        // Shows what is known now; refreshData's answer arrives later and shows again.
        show();
        return view;
    }

    /**
     * Reloads the state; may be called from any thread.
     */
    public void refreshData() {
        // Posting to the main looper lets background threads call this. Even on the main thread,
        // the lambda runs after onCreateView returns, when the views exist.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (serial()) {
                state = LocalControlService.get().getSystemInfo();
                weather = LocalControlService.get().getWeatherBean();
                show();
            } else {
                // A failed call, meaning a null result, leaves the previous state on screen.
                BoxBiz.getSystemState(App.instance, App.selectBoxDeviceNo, (status, msg, result) -> {
                    if (result != null) {
                        state = result;
                        show();
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSystemState(SystemStateBean state) {
        this.state = state;
        show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeather(WeatherBean weather) {
        this.weather = weather;
        show();
    }

    /**
     * The state's air-quality list, changed in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirQualitys(List<AirQualityBean> airQualitys) {
        // Only redraws: show reads the readings from state.airQualitys.
        show();
    }

    private void show() {
        // Events and network answers can arrive before the views are created or after detach, when
        // getString would throw.
        if (stateText == null || !isAdded()) {
            return;
        }
        if (state == null) {
            stateText.setText(R.string.no_data);
        } else {
            stateText.setText(getString(R.string.home_state, getString(state.systemSwitch ? R.string.on : R.string.off),
                    state.mode, state.fanSpeed, state.scene));
            StringBuilder air = new StringBuilder();
            for (AirQualityBean bean : state.airQualitys) {
                // Example: name PM2.5, value 35 and unit µg/m³ give the line "PM2.5: 35µg/m³";
                // trim then drops the final newline.
                air.append(bean.name).append(": ").append(bean.value).append(bean.unit).append('\n');
            }
            airText.setText(air.toString().trim());
        }
        // Without weather, the text stays as the layout set it.
        if (weather != null) {
            weatherText.setText(getString(R.string.home_weather, weather.province, weather.city, weather.condition,
                    weather.temp, weather.humidity, weather.pm25, weather.aqiLevel));
        }
    }
}
