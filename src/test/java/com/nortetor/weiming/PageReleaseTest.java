/*
 * Checks how WmUpdate handles page releases under files/web-live. It covers applyPage's signature
 * check, and how activatePage switches the WebView to a staged folder and prunes older releases.
 * It also checks that an unconfirmed switch rolls back after 15 seconds, even across a restart.
 * Releases are written straight to disk as a folder with an index.html naming its version, plus
 * current.json for the active release and pending.json for the staged one.
 */
package com.nortetor.weiming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PageReleaseTest {
    /**
     * The same 64-hex-digit hash goes into the signed text and into every JSON file the test
     * writes.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String URL = "https://downloads.example/client/cap-web/1.2.0.zip";

    private Page page = new Page();
    private final File live = new File(page.activity.getFilesDir(), "web-live");

    @Test
    public void applyPageRefusesAReleaseTheReleaseKeyDidNotSign() throws Exception {
        // A freshly generated 256-bit EC key signs the release, so the signature cannot match the
        // app's release key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        // The test signs version, minShell, url and sha256, one per line.
        signer.update(("1.2.0\n1.0\n" + URL + "\n" + SHA).getBytes("UTF-8"));
        String sig = Base64.getEncoder().encodeToString(signer.sign());
        String options = "{\"url\":\"" + URL + "\",\"version\":\"%s\",\"sha256\":\"" + SHA
                + "\",\"sig\":\"" + sig + "\",\"minShell\":\"1.0\"}";
        assertEquals("rejected bad page", call("applyPage", String.format(options, "1.2.0"), null));
        // The same rejection is expected when the version is 1.2.x.
        assertEquals("rejected bad page", call("applyPage", String.format(options, "1.2.x"), null));
    }

    @Test
    public void activatePageSwitchesPrunesAndIsConfirmedOnce() throws Exception {
        // Two older releases exist so that pruning shows: 0.9 should go, and 1.0, the release
        // switched from, should stay.
        release("0.9");
        release("1.0");
        json("current.json", "1.0");
        stage("1.2.0");
        assertEquals("1.2.0", call("readyPage", "{}", "version"));
        assertEquals("resolved", call("activatePage", "{}", null));
        assertShows("1.2.0");
        // The switch saves the release folder as Capacitor's serverBasePath, which StartTest shows
        // a later launch loads.
        assertEquals(new File(live, "releases/1.2.0").getPath(), page.activity
                .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).getString("serverBasePath", ""));
        // After activation nothing is staged any more, so readyPage answers an empty version.
        assertEquals("", call("readyPage", "{}", "version"));
        String[] kept = new File(live, "releases").list();
        Arrays.sort(kept);
        assertArrayEquals(new String[] { "1.0", "1.2.0" }, kept);
        // Only the first confirmation reports updated as true.
        assertEquals("true", call("confirmPage", "{}", "updated"));
        assertEquals("false", call("confirmPage", "{}", "updated"));
        // Twenty seconds pass, longer than the rollback wait, and the confirmed release stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertShows("1.2.0");
        // With pending.json used up, a second activation rejects as empty.
        assertEquals("rejected empty", call("activatePage", "{}", null));
    }

    @Test
    public void anUnconfirmedSwitchRollsBackToThePreviousReleaseElseToTheBundledPages() throws Exception {
        switchToTheStagedRelease();
        // At 14 seconds the unconfirmed release still shows, and one more second rolls back to
        // 1.0, the release switched from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertShows("1.2.0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows("1.0");
        stage("1.3");
        call("activatePage", "{}", null);
        // With 1.0's index.html gone, the next rollback falls back to the bundled assets and
        // clears both pageVersion and serverBasePath to empty.
        new File(live, "releases/1.0/index.html").delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("file:///android_asset/public/index.html", page.url());
        assertEquals("", call("pageVersion", "{}", "version"));
        assertEquals("", page.activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", null));
    }

    @Test
    public void aRestartRollsBackWhenTheRestOfTheWaitHasPassed() throws Exception {
        switchToTheStagedRelease();
        // The process dies with its queued messages, and Android starts the app again 10 s after the
        // switch. The app's wall clock is not Robolectric's, so the switch's time moves back instead.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        SharedPreferences prefs = page.activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
        // Taking 10000 ms off pagePendingReady means the relaunch should keep 1.2.0 for 4 more
        // seconds and roll back at 5, which is the 15-second wait less 10.
        prefs.edit().putLong("pagePendingReady", prefs.getLong("pagePendingReady", 0L) - 10000L).commit();
        // A new Page launches MainActivity again over the same files and preferences.
        page = new Page();
        assertShows("1.2.0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertShows("1.2.0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows("1.0");
        // update.log in web-live must hold both the switch line and the rollback line, each ending
        // in a newline.
        String log = new String(Files.readAllBytes(new File(live, "update.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("启用页面 1.2.0\n") && log.contains("页面退回 1.0\n"));
    }

    /** Release 1.0 is active, 1.2.0 staged, and activatePage switches to 1.2.0. */
    private void switchToTheStagedRelease() throws Exception {
        release("1.0");
        json("current.json", "1.0");
        stage("1.2.0");
        call("activatePage", "{}", null);
    }

    private void release(String version) throws Exception {
        File dir = new File(live, "releases/" + version);
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), ("<p>" + version + "</p>").getBytes("UTF-8"));
    }

    /** A release as applyPage leaves it: its folder and pending.json. */
    private void stage(String version) throws Exception {
        release(version);
        json("pending.json", version);
    }

    /**
     * current.json and pending.json hold only version and sha256.
     */
    private void json(String name, String version) throws Exception {
        Files.write(new File(live, name).toPath(),
                ("{\"version\":\"" + version + "\",\"sha256\":\"" + SHA + "\"}").getBytes("UTF-8"));
    }

    private void assertShows(String version) throws Exception {
        assertEquals(version, call("pageVersion", "{}", "version"));
        // The WebView must have loaded that release's index.html as a file URL.
        assertEquals("file://" + new File(live, "releases/" + version + "/index.html").getPath(), page.url());
    }

    private String call(String method, String options, String key) throws Exception {
        return Page.result(page.call("WmUpdate", method, options), key);
    }
}
