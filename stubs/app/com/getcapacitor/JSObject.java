// Stand-in for Capacitor's JSObject (the Capacitor host program can't be built here).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only String and boolean puts return JSObject here; Capacitor's JSObject also chains numeric and
 * other values.
 */
public class JSObject extends JSONObject {

    public JSObject put(String key, String value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return set(key, value);
    }

    private JSObject set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
