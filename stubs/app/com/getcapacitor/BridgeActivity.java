// Stand-in for Capacitor's BridgeActivity (the Capacitor host program can't be built here):
// shows the page in a WebView and makes the Bridge with the registered plugins.
package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends AppCompatActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> type) {
        pluginClasses.add(type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a plain WebView made in code, unlike Capacitor's BridgeActivity, which inflates
        // a layout holding its own CapacitorWebView.
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, pluginClasses);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onActivityResult(requestCode, resultCode, data);
    }
}
