// Stand-in for Capacitor's Bridge (the Capacitor host program can't be built here): makes the
// registered plugins, runs the page's calls posted to "androidBridge" and answers the page.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, BiConsumer<Integer, Intent>> results = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> type : pluginClasses) {
            Plugin plugin;
            try {
                plugin = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            plugin.bridge = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
        String basePath = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", "");
        // Pages load straight from file URLs here, while Capacitor serves them from its local
        // server at a localhost address.
        if (basePath.isEmpty()) setServerAssetPath("public");
        else setServerBasePath(basePath);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setServerBasePath(String path) {
        webView.loadUrl(Uri.fromFile(new File(path, "index.html")).toString());
    }

    public void setServerAssetPath(String path) {
        webView.loadUrl("file:///android_asset/" + path + "/index.html");
    }

    /** A page call: {"callbackId","pluginId","methodName","options"}, run on the calling thread. */
    @JavascriptInterface
    public void postMessage(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        PluginCall call = new PluginCall(this, message);
        Plugin plugin = plugins.get(message.optString("pluginId"));
        Method method = plugin == null ? null
                : find(plugin, message.optString("methodName"), PluginMethod.class);
        if (method == null) {
            call.reject("not implemented");
            return;
        }
        // Capacitor queues plugin methods on its own background thread, but here they run on the
        // WebView thread that called postMessage.
        invoke(method, plugin, call, call);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        Method method = find(plugin, callbackName, ActivityCallback.class);
        int requestCode = nextRequestCode++;
        results.put(requestCode, (resultCode, data) ->
                invoke(method, plugin, call, call, new ActivityResult(resultCode, data)));
        // Capacitor launches through an ActivityResultLauncher registered for each callback; here
        // a request code maps back to the callback, so BridgeActivity must forward
        // onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> result = results.remove(requestCode);
        if (result != null) result.accept(resultCode, data);
    }

    void answer(JSONObject message, boolean success, JSObject data) {
        JSONObject out = new JSONObject();
        try {
            out.put("callbackId", message.opt("callbackId"));
            out.put("pluginId", message.opt("pluginId"));
            out.put("methodName", message.opt("methodName"));
            out.put("success", success);
            out.put(success ? "data" : "error", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String script = "window.Capacitor.fromNative(" + out + ")";
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }

    private static Method find(Plugin plugin, String name, Class<? extends Annotation> mark) {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(mark)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static void invoke(Method method, Plugin plugin, PluginCall call, Object... args) {
        try {
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            call.reject(String.valueOf(e));
        }
    }
}
