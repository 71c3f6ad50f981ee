/*
 * Registers the scan, date and update plugins before calling super.onCreate, so the bridge that
 * BridgeActivity builds there already knows them when the page loads.
 */
package com.nortetor.weiming;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** 位明主页：Capacitor 外壳，注册三个原生插件后显示网页。 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WmScanPlugin.class);
        registerPlugin(WmDatePlugin.class);
        registerPlugin(WmUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
