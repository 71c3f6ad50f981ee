/*
 * Opens ScanActivity when JavaScript calls scan and delivers its outcome to scanResult, which
 * resolves with the decoded text or rejects with "cancel" or "empty". ScanActivity returns
 * RESULT_OK and a "text" extra only after a successful decode.
 */
package com.nortetor.weiming;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/** 位明扫码插件：拉起全屏 ScanActivity（CameraX + ZXing），把识别文本回传给前端。 */
@CapacitorPlugin(name = "WmScan")
public class WmScanPlugin extends Plugin {

    @PluginMethod
    public void scan(PluginCall call) {
        if (getActivity() == null) {
            call.reject("no activity");
            return;
        }
        Intent intent = new Intent(getActivity(), ScanActivity.class);
        // "scanResult" must match the name of the method marked with ActivityCallback below.
        startActivityForResult(call, intent, "scanResult");
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult result) {
        // Returns quietly when no saved call comes back with the result.
        if (call == null) return;
        // Closing the scanner, going back or a permission denial all end without RESULT_OK or
        // data, so the call is rejected with "cancel".
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancel");
            return;
        }
        String text = result.getData().getStringExtra("text");
        if (text == null || text.length() == 0) {
            call.reject("empty");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("text", text);
        call.resolve(ret);
    }
}
