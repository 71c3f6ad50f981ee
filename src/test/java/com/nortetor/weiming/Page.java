/*
 * Starts MainActivity under Robolectric and acts as the web page. It sends bridge messages as JSON
 * through the WebView's JavaScript interface and reads the answers from the JavaScript that the
 * bridge evaluates back. Each post numbers its call, and answer waits only for the newest number,
 * so calls are meant to be answered one at a time.
 */
package com.nortetor.weiming;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The web page's side of the bridge: posts calls to "androidBridge" and reads the answers. */
final class Page {
    /**
     * setup takes the activity through create, start and resume, so the bridge and its WebView
     * exist before any call.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private int callbackId;

    String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Posts one call and returns its callbackId. */
    String post(String plugin, String method, String options) {
        // Ids run cb1, cb2 and so on for the life of this Page.
        String id = "cb" + ++callbackId;
        ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper until the page gets the answer to the newest call. */
    JSONObject answer() throws Exception {
        // The quotes keep cb1 from matching inside cb12.
        String id = "\"cb" + callbackId + "\"";
        // Up to 400 rounds with 25 ms sleeps give plugin work off the main thread about ten
        // seconds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) {
                // The answer is the JSON between the first opening parenthesis and the last
                // closing parenthesis of the evaluated call.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer to " + id);
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        post(plugin, method, options);
        return answer();
    }

    /** The data of a resolved call ("resolved" for no key), or the message of a rejected one. */
    static String result(JSONObject answer, String key) throws Exception {
        // A resolved answer with a null key gives "resolved" without reading data.
        if (answer.getBoolean("success")) return key == null ? "resolved" : answer.getJSONObject("data").getString(key);
        return "rejected " + answer.getJSONObject("error").getString("message");
    }
}
