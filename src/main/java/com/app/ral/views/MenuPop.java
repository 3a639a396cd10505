/*
 * A focusable popup, sized to its content, with three items. Each item reports its position in ids
 * to one listener and then closes the popup.
 */
package com.app.ral.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.app.ral.R;

/**
 * The menu: 0 home, 1 rooms, 2 me.
 */
public class MenuPop extends PopupWindow {
    private OnMenuSelectListener listener;

    public interface OnMenuSelectListener {
        void onMenuSelect(int index);
    }

    public MenuPop(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.menu_pop, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        int[] ids = {R.id.menu_home, R.id.menu_room, R.id.menu_me};
        for (int i = 0; i < ids.length; i++) {
            // A copy of the loop counter, because the lambda can only capture an effectively final
            // value.
            int index = i;
            getContentView().findViewById(ids[i]).setOnClickListener(view -> {
                // With no listener set, a click still closes the popup.
                if (listener != null) {
                    listener.onMenuSelect(index);
                }
                dismiss();
            });
        }
    }

    public void setMenuSelectListener(OnMenuSelectListener listener) {
        this.listener = listener;
    }
}
