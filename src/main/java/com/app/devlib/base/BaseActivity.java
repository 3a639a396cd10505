/*
 * Gives activities a fixed start-up order: onCreate sets the layout from getContentView, then
 * calls initViews, initListeners and initDatas in that order. Listeners can therefore rely on
 * views found earlier, and data loading can rely on both.
 */
package com.app.devlib.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    public abstract int getContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initViews();
        initListeners();
        initDatas();
    }

    public void openActivity(Intent intent, boolean finishThis) {
        startActivity(intent);
        if (finishThis) {
            finish();
        }
    }
}
