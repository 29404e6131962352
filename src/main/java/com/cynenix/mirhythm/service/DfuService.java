package com.cynenix.mirhythm.service;

import android.app.Activity;

import com.cynenix.mirhythm.activity.MineDeviceActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware update service of the recorder (Nordic DFU); its notification opens the device screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MineDeviceActivity.class;
    }
}
