/*
 * Lists each area as a large heading with one smaller row per panel. In serial mode the data comes
 * from LocalControlService, otherwise from the cloud for the selected box. refreshData swaps the
 * whole list on the main thread and then calls show(), which rebuilds every row. EventBus drives
 * updates: an AreaGroupBean event only redraws, because the objects have already changed in place,
 * while ResetGroupMode fetches the list again.
 */
package com.app.ral.room;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.service.ResetGroupMode;
import com.app.ral.CBaseFragment;
import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The rooms page: the areas with their panels.
 */
public class RoomFragment extends CBaseFragment {
    /**
     * Set to true once the view exists; nothing in this class sets it back.
     */
    public boolean isInit;
    /**
     * Only ever replaced whole, never edited. It starts empty, so a show() before the first load
     * draws nothing.
     */
    private List<AreaGroupBean> areas = new ArrayList<>();
    private LinearLayout listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room, container, false);
        listView = view.findViewById(R.id.room_list);
        isInit = true;
        refreshData();
        return view;
    }

    /**
     * Reloads the areas; may be called from any thread.
     */
    public void refreshData() {
        // Posting to the main looper keeps the swap and the redraw on the same thread as the
        // MAIN-mode EventBus handlers.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (serial()) {
                areas = LocalControlService.get().getAreaGroups();
                show();
            } else {
                // A null result keeps the old list and skips the redraw; status and msg are not
                // used.
                BoxBiz.getAreas(App.instance, App.selectBoxDeviceNo, (status, msg, result) -> {
                    if (result != null) {
                        areas = result;
                        show();
                    }
                });
            }
        });
    }

    /**
     * A panel changed in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAreaGroup(AreaGroupBean areaGroup) {
        show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetGroupMode(ResetGroupMode resetGroupMode) {
        refreshData();
    }

    private void show() {
        // An answer can arrive after the view is gone or the fragment is detached.
        // Fragment.getString throws when the fragment is not attached, so this check must come
        // first.
        if (listView == null || !isAdded()) {
            return;
        }
        listView.removeAllViews();
        for (AreaGroupBean area : new ArrayList<>(areas)) {
            addText(area.name, 24);
            for (AreaGroupBean panel : area.list) {
                // Each panel row formats its name, temperature, humidity and an on/off string
                // through room_panel.
                addText(getString(R.string.room_panel, panel.name, panel.temperature, panel.humidity,
                        getString(panel.power ? R.string.on : R.string.off)), 18);
            }
        }
    }

    private void addText(String text, int size) {
        TextView textView = new TextView(listView.getContext());
        textView.setText(text);
        // setTextSize(float) takes sp, so headings are 24sp and panel rows 18sp.
        textView.setTextSize(size);
        listView.addView(textView);
    }
}
