package com.nortetor.weiming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheBundledPageAndAnswersItsCalls() throws Exception {
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nortetor.weiming").getComponent().getClassName());
        Page page = new Page();
        assertEquals("file:///android_asset/public/index.html", page.url());
        JSONObject answer = page.call("WmUpdate", "pageVersion", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals("", answer.getJSONObject("data").getString("version"));
        assertFalse(page.call("WmUpdate", "noSuchMethod", "{}").getBoolean("success"));
    }

    @Test
    public void startsOnThePersistedRelease() {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit().putString("serverBasePath", "/data/web-live/releases/1.2").commit();
        assertEquals("file:///data/web-live/releases/1.2/index.html", new Page().url());
    }
}
