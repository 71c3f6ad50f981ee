/*
 * Tests WmUpdate's app download and client report against ExampleServers, which serve the
 * temporary folder. downloadAndInstall takes an .apk URL, must match the file against its .sha256
 * sidecar, and hands it to the installer. reportClient must check the report before posting it.
 * Each test gets fresh servers, a fresh Page and install permission, unless it revokes that
 * permission.
 */
package com.nortetor.weiming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import example.ExampleServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * shopId goes in unquoted, so it is sent as a JSON number.
     */
    private static final String REPORT = "{\"shopId\":%s,\"shell\":\"%s\",\"page\":\"3.4\",\"platform\":\"android\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ExampleServers servers;
    private Page page;

    @Before
    public void start() throws Exception {
        servers = new ExampleServers(folder.getRoot());
        page = new Page();
        // Allows package installs by default, so a download reaches the installer unless a test
        // revokes this.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stop() {
        servers.close();
    }

    @Test
    public void downloadAndInstallHandsTheCheckedApkToTheInstaller() throws Exception {
        byte[] apk = serve("app.apk", 150000, true);
        assertEquals("resolved", install("app.apk"));
        // The installer must receive the cached APK through the app's FileProvider as a content
        // URI with read access granted, and the cached bytes must match the served ones.
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.nortetor.weiming.fileprovider/updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(page.activity.getCacheDir(), "updates/update.apk").toPath()));
    }

    @Test
    public void downloadAndInstallRefusesBadUrlsAndAsksForThePermission() throws Exception {
        // Both a URL on another host and a .zip file in the usual folder are refused as bad urls.
        assertEquals("rejected bad url", Page.result(page.call("WmUpdate", "downloadAndInstall",
                "{\"url\":\"https://other.example/client/app.apk\"}"), null));
        assertEquals("rejected bad url", install("app.zip"));
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission the call rejects and opens the unknown-sources settings for
        // the app's own package.
        assertEquals("rejected need install permission", install("app.apk"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.nortetor.weiming", settings.getDataString());
    }

    @Test
    public void aWrongHashAShortFileOrAMissingFileFailsTheDownload() throws Exception {
        // short.apk has a correct hash but only 99999 bytes, and missing.apk is never served.
        serve("wrong.apk", 150000, false);
        serve("short.apk", 99999, true);
        for (String name : new String[] { "wrong.apk", "short.apk", "missing.apk" }) {
            assertEquals(name, "rejected download failed", install(name));
        }
    }

    @Test
    public void reportClientPostsTheReport() throws Exception {
        assertEquals("resolved", report("42", "1.2.0"));
        JSONObject sent = new JSONObject(servers.reports().get(0));
        assertEquals(42, sent.getInt("shopId"));
        assertEquals("1.2.0 3.4 android",
                sent.getString("shell") + " " + sent.getString("page") + " " + sent.getString("platform"));
    }

    @Test
    public void badReportsAreNotSentAndARefusedReportRejects() throws Exception {
        // A shopId of 0 or a shell of 1.2.x is refused before anything is sent, as the empty
        // report list shows.
        assertEquals("rejected bad report", report("0", "1.2.0"));
        assertEquals("rejected bad report", report("42", "1.2.x"));
        assertTrue(servers.reports().isEmpty());
        // Once the servers are closed the report cannot be sent, and the call rejects with report.
        servers.close();
        assertEquals("rejected report", report("42", "1.2.0"));
    }

    /** Puts an APK of the given size under /client/ with its .sha256, right or wrong. */
    private byte[] serve(String name, int size, boolean rightHash) throws Exception {
        byte[] apk = new byte[size];
        // Seeding Random with the size makes each file's bytes the same on every run.
        new Random(size).nextBytes(apk);
        File client = new File(folder.getRoot(), "client");
        client.mkdirs();
        Files.write(new File(client, name).toPath(), apk);
        StringBuilder hash = new StringBuilder();
        // A wrong hash comes from the digest of one zero byte instead of the APK.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(rightHash ? apk : new byte[1])) {
            hash.append(String.format("%02x", b));
        }
        // Writes the .sha256 file in sha256sum's layout: hex digest, two spaces, file name,
        // newline.
        Files.write(new File(client, name + ".sha256").toPath(), (hash + "  " + name + "\n").getBytes("UTF-8"));
        return apk;
    }

    private String install(String name) throws Exception {
        return Page.result(page.call("WmUpdate", "downloadAndInstall",
                "{\"url\":\"https://downloads.example/client/" + name + "\"}"), null);
    }

    private String report(String shopId, String shell) throws Exception {
        return Page.result(page.call("WmUpdate", "reportClient", String.format(REPORT, shopId, shell)), null);
    }
}
