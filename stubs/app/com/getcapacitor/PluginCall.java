// Stand-in for Capacitor's PluginCall: one call from the page, answered once.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final JSONObject message;
    private final JSONObject options;
    private boolean answered;

    PluginCall(Bridge bridge, JSONObject message) {
        this.bridge = bridge;
        this.message = message;
        JSONObject options = message.optJSONObject("options");
        this.options = options == null ? new JSONObject() : options;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = options.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = options.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        answer(true, data);
    }

    public void reject(String message) {
        answer(false, new JSObject().put("message", message));
    }

    private synchronized void answer(boolean success, JSObject data) {
        // Only the first answer reaches the bridge and later ones are dropped, unlike Capacitor,
        // where a call kept alive with setKeepAlive(true) can resolve again and again.
        if (answered) return;
        answered = true;
        bridge.answer(message, success, data);
    }
}
