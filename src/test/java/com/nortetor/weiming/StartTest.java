/*
 * Checks that the launcher opens MainActivity, that it shows the bundled page with an empty
 * release version and fails an unknown method, and that a persisted serverBasePath makes it load
 * that folder's index.html instead.
 */
package com.nortetor.weiming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheBundledPageAndAnswersItsCalls() throws Exception {
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nortetor.weiming").getComponent().getClassName());
        Page page = new Page();
        assertEquals("file:///android_asset/public/index.html", page.url());
        assertEquals("", Page.result(page.call("WmUpdate", "pageVersion", "{}"), "version"));
        assertFalse(page.call("WmUpdate", "noSuchMethod", "{}").getBoolean("success"));
    }

    @Test
    public void startsOnThePersistedRelease() {
        // The path is saved before the Page is built, so the launch reads it.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit().putString("serverBasePath", "/data/web-live/releases/1.2").commit();
        assertEquals("file:///data/web-live/releases/1.2/index.html", new Page().url());
    }
}
