/*
 * Lets the web layer replace the native app package and swap the web pages it runs, and report
 * client versions to a server. For the app package, downloadAndInstall checks the URL and install
 * permission, then a background thread downloads the file and checks it against a companion
 * .sha256 file before the system installer opens it. Page updates take three calls: applyPage
 * verifies an ECDSA signature, downloads and hash-checks a zip and unpacks it into
 * releases/<version>, writing pending.json; activatePage points the bridge there and starts a
 * 15-second timer; confirmPage from the new page cancels it, or readyRollback restores the
 * previous release or the bundled assets. The shared state is the JSON files under files/web-live
 * and three keys in the CapWebViewSettings preferences.
 */
package com.nortetor.weiming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@CapacitorPlugin(name = "WmUpdate")
public class WmUpdatePlugin extends Plugin {
    /**
     * Prefix every app-package URL and its .sha256 companion must start with.
     */
    private static final String ALLOWED = "https://downloads.example/";
    private static final String REPORT_URL = "https://reports.example/api/Shop/ClientReport";
    /**
     * Base64 of an X.509-encoded EC public key, decoded on each verifyRelease call.
     */
    private static final String PAGE_PUBLIC = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEKw/K+F4QEefPMJ0GL6cC51PuKEqBDLiemBlcto+YMejo8ClPWdGI3ht+MDmJrXay8rEGH3Bexf3VNjrBpo6ZzQ==";
    private static final String ZIP_PREFIX = "https://downloads.example/client/cap-web/";
    /**
     * Preference key holding the epoch millis at which switchTo activated a page; absent or 0
     * means no confirmation is pending.
     */
    private static final String PENDING_READY = "pagePendingReady";
    /**
     * Set by switchTo and read once by confirmPage, so the page can tell it is the first run after
     * a switch.
     */
    private static final String PAGE_UPDATED = "pageUpdated";
    /**
     * Milliseconds a newly activated page has to call confirmPage before readyRollback runs.
     */
    private static final long READY_WAIT = 15000L;
    /**
     * 80 MiB, i.e. 83,886,080 bytes; caps the downloaded zip and, separately, the total bytes
     * unpacked from it.
     */
    private static final long MAX_BYTES = 80L * 1024L * 1024L;
    /**
     * Counts file entries only; directory entries are not counted.
     */
    private static final int MAX_ENTRIES = 4000;

    /**
     * Lets only one app-package download run at a time; pageBusy does the same for applyPage, so
     * the two flows can overlap each other.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final AtomicBoolean pageBusy = new AtomicBoolean(false);
    /**
     * Runs readyRollback on the main thread; the same object is the lock that readyRollback and
     * confirmPage share.
     */
    private final Handler readyHandler = new Handler(Looper.getMainLooper());
    // Rolls back to the previous page if the new one was never confirmed.
    private final Runnable readyRollback = new Runnable() {
        public void run() {
            // confirmPage may have cleared the pending flag after this was posted. Roll back only
            // while the flag is still set, under confirmPage's lock so the two don't overlap.
            synchronized (readyHandler) {
                if (prefs().getLong(PENDING_READY, 0L) == 0L) return;
                rollback();
            }
        }
    };

    @Override
    public void load() {
        if (getContext() == null) return;
        long started = prefs().getLong(PENDING_READY, 0L);
        if (started == 0L) return;
        long wait = READY_WAIT - (System.currentTimeMillis() - started);
        if (wait <= 0L) readyHandler.post(readyRollback);
        else readyHandler.postDelayed(readyRollback, wait);
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !url.startsWith(ALLOWED) || !url.endsWith(".apk")) {
            call.reject("bad url");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("no activity");
            return;
        }
        // From API 26, installing packages needs a per-app grant, so the settings screen opens and
        // the call is rejected; the caller must retry after the user allows it.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            call.reject("need install permission");
            return;
        }
        // compareAndSet claims the flag atomically; each path below clears it, in the UI-thread
        // finally on success or before posting the reject on failure.
        if (!busy.compareAndSet(false, true)) {
            call.reject("busy");
            return;
        }
        new Thread(() -> {
            try {
                File apk = downloadApk(activity, url);
                // The installer activity is started on the UI thread; busy stays set until that
                // attempt ends.
                activity.runOnUiThread(() -> {
                    try {
                        install(activity, apk);
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("install failed");
                    } finally {
                        busy.set(false);
                    }
                });
            } catch (Exception e) {
                busy.set(false);
                activity.runOnUiThread(() -> call.reject("download failed"));
            }
        }).start();
    }

    @PluginMethod
    public void pageVersion(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("version", readVersion(new File(liveRoot(), "current.json")));
        call.resolve(ret);
    }

    @PluginMethod
    public void readyPage(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("version", readVersion(new File(liveRoot(), "pending.json")));
        call.resolve(ret);
    }

    @PluginMethod
    public void confirmPage(PluginCall call) {
        boolean updated;
        synchronized (readyHandler) {
            readyHandler.removeCallbacks(readyRollback);
            SharedPreferences prefs = prefs();
            updated = prefs.getBoolean(PAGE_UPDATED, false);
            prefs.edit().remove(PENDING_READY).remove(PAGE_UPDATED).commit();
        }
        JSObject ret = new JSObject();
        ret.put("updated", updated);
        call.resolve(ret);
    }

    @PluginMethod
    public void applyPage(PluginCall call) {
        String url = call.getString("url");
        String version = call.getString("version");
        String sha256 = call.getString("sha256");
        String sig = call.getString("sig");
        String minShell = call.getString("minShell");
        if (url == null || version == null || sha256 == null || sig == null || minShell == null
                || !url.startsWith(ZIP_PREFIX) || !url.endsWith(".zip")
                || !version.matches("\\d+(\\.\\d+){1,3}") || !minShell.matches("\\d+(\\.\\d+){1,3}")
                || !sha256.matches("(?i)[a-f0-9]{64}")
                || !verifyRelease(version, minShell, url, sha256.toLowerCase(), sig)) {
            call.reject("bad page");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("no activity");
            return;
        }
        if (!pageBusy.compareAndSet(false, true)) {
            call.reject("busy");
            return;
        }
        String expected = sha256.toLowerCase();
        new Thread(() -> {
            try {
                // Runs off the UI thread; on success the files are already at releases/<version>.
                File next = stagePage(url, version, expected);
                activity.runOnUiThread(() -> {
                    try {
                        // pending.json is written only after the directory is in place, so
                        // readyPage and activatePage never see a version without files.
                        if (!new File(next, "index.html").isFile()) {
                            throw new IllegalStateException("index");
                        }
                        writeJson(new File(liveRoot(), "pending.json"), version, expected);
                        log("页面已核对 " + version);
                        call.resolve();
                    } catch (Exception e) {
                        log("页面没有备好 " + version);
                        call.reject("stage");
                    } finally {
                        pageBusy.set(false);
                    }
                });
            } catch (Exception e) {
                pageBusy.set(false);
                log("页面更新没有完成 " + version);
                activity.runOnUiThread(() -> call.reject("page"));
            }
        }).start();
    }

    @PluginMethod
    public void activatePage(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("no activity");
            return;
        }
        activity.runOnUiThread(() -> {
            File pending = new File(liveRoot(), "pending.json");
            String version = readVersion(pending);
            String expected = readSha(pending);
            if (version.length() == 0) {
                call.reject("empty");
                return;
            }
            File dir = releaseDir(version);
            if (!new File(dir, "index.html").isFile()) {
                call.reject("empty");
                return;
            }
            try {
                switchTo(dir, version, expected);
                // pending.json is removed only after switchTo succeeds; on failure it stays, so
                // activatePage can be called again.
                pending.delete();
                call.resolve();
            } catch (Exception e) {
                log("页面没有启用 " + version);
                call.reject("switch");
            }
        });
    }

    /**
     * Overwrites cache/updates/update.apk each time, then rejects files under 100,000 bytes before
     * fetching the companion hash.
     */
    private File downloadApk(Activity activity, String urlText) throws Exception {
        File dir = new File(activity.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("cache");
        File out = new File(dir, "update.apk");
        HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        conn.connect();
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            throw new IllegalStateException("http");
        }
        InputStream in = conn.getInputStream();
        FileOutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) >= 0) fos.write(buf, 0, n);
        } finally {
            fos.close();
            in.close();
            conn.disconnect();
        }
        if (out.length() < 100000) throw new IllegalStateException("short");
        // Throws unless the file's SHA-256 matches the first token of the .sha256 file beside the
        // APK URL.
        requirePackHash(urlText, out);
        return out;
    }

    private void install(Activity activity, File apk) {
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of its configured paths or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI, which it cannot access otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Downloads into a cleared incoming folder, checks the hash, unpacks into
     * releases/<version>.incoming and renames that to releases/<version>. Example for "1.4.2":
     * incoming/1.4.2.zip.partial, then releases/1.4.2.incoming, then releases/1.4.2. Unpacking
     * into a separate folder keeps a failed extraction out of the final path.
     */
    private File stagePage(String urlText, String version, String expectedSha) throws Exception {
        File incoming = new File(liveRoot(), "incoming");
        deleteTree(incoming);
        if (!incoming.mkdirs() && !incoming.isDirectory()) throw new IllegalStateException("incoming");
        File zip = new File(incoming, version + ".zip.partial");
        downloadZip(urlText, zip);
        if (!sameHash(sha256(zip), expectedSha)) {
            zip.delete();
            throw new IllegalStateException("sha256");
        }
        File dir = releaseDir(version + ".incoming");
        deleteTree(dir);
        unzip(zip, dir);
        zip.delete();
        if (!new File(dir, "index.html").isFile()) {
            deleteTree(dir);
            throw new IllegalStateException("index");
        }
        File target = releaseDir(version);
        deleteTree(target);
        if (!dir.renameTo(target)) throw new IllegalStateException("rename");
        return target;
    }

    /**
     * Order matters: current.json is copied to previous.json before being overwritten, and the
     * pending timestamp is committed synchronously before the bridge moves, so a crash after
     * switching still leaves load() a timer to resume.
     */
    private void switchTo(File dir, String version, String expectedSha) throws Exception {
        File root = liveRoot();
        if (!root.exists() && !root.mkdirs()) throw new IllegalStateException("root");
        File current = new File(root, "current.json");
        File previous = new File(root, "previous.json");
        if (current.isFile()) copyFile(current, previous);
        writeJson(current, version, expectedSha);
        prefs().edit().putLong(PENDING_READY, System.currentTimeMillis())
            .putBoolean(PAGE_UPDATED, true).commit();
        getBridge().setServerBasePath(dir.getAbsolutePath());
        // Persists the new web root under serverBasePath; apply() writes in the background.
        prefs().edit().putString("serverBasePath", dir.getAbsolutePath()).apply();
        // Keeps only the new release and the one live before it. Example: current 1.4.2 and
        // previous 1.4.1 remove releases/1.3.9 and any leftover .incoming folder.
        prune(version, readVersion(previous));
        readyHandler.removeCallbacks(readyRollback);
        // Restarts the timer from zero, replacing any that was already queued.
        readyHandler.postDelayed(readyRollback, READY_WAIT);
        log("启用页面 " + version);
    }

    private void rollback() {
        // Flags are cleared first so load() does not schedule this again after a restart.
        readyHandler.removeCallbacks(readyRollback);
        prefs().edit().remove(PENDING_READY).remove(PAGE_UPDATED).commit();
        File root = liveRoot();
        File previousJson = new File(root, "previous.json");
        String previous = readVersion(previousJson);
        File dir = previous.length() == 0 ? null : releaseDir(previous);
        File current = new File(root, "current.json");
        if (dir != null && new File(dir, "index.html").isFile()) {
            try {
                // If the copy fails, current.json is deleted so pageVersion reports "" rather than
                // a half-written file.
                copyFile(previousJson, current);
            } catch (Exception ignored) {
                current.delete();
            }
            // previous.json is removed, so another rollback goes straight to the bundled assets.
            previousJson.delete();
            getBridge().setServerBasePath(dir.getAbsolutePath());
            prefs().edit().putString("serverBasePath", dir.getAbsolutePath()).apply();
            log("页面退回 " + previous);
            return;
        }
        // No usable previous release: fall back to the pages bundled in the app.
        current.delete();
        previousJson.delete();
        // An empty serverBasePath and asset path "public" point the bridge back at the web files
        // packaged in the app.
        prefs().edit().putString("serverBasePath", "").apply();
        getBridge().setServerAssetPath("public");
        log("页面退回安装包");
    }

    private void downloadZip(String urlText, File out) throws Exception {
        // Makes at most four requests: three redirects are followed and a fourth throws. Relative
        // Location values are resolved against the current URL.
        int redirects = 0;
        // Redirects are followed by hand so every hop stays under the allowed prefix.
        while (redirects < 4) {
            if (!urlText.startsWith(ZIP_PREFIX) || !urlText.endsWith(".zip")) throw new IllegalStateException("url");
            HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.connect();
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) throw new IllegalStateException("redirect");
                urlText = new URL(new URL(urlText), location).toString();
                redirects++;
                continue;
            }
            if (code != 200) {
                conn.disconnect();
                throw new IllegalStateException("http");
            }
            InputStream in = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            try {
                while ((n = in.read(buf)) >= 0) {
                    total += n;
                    // Stops once more than MAX_BYTES arrive; the partial file stays in incoming
                    // until the next stagePage clears that folder.
                    if (total > MAX_BYTES) throw new IllegalStateException("too big");
                    fos.write(buf, 0, n);
                }
            } finally {
                fos.close();
                in.close();
                conn.disconnect();
            }
            return;
        }
        throw new IllegalStateException("redirect");
    }

    /**
     * Unpacks every entry under dir, checking both the raw name and the canonical path. On any
     * failure the partly filled dir is deleted before the exception is rethrown.
     */
    private void unzip(File zip, File dir) throws Exception {
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IllegalStateException("dest");
        // The trailing separator keeps a sibling such as "1.4.2.incoming2" from passing the prefix
        // test.
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buf = new byte[8192];
            ZipEntry entry;
            int entries = 0;
            long total = 0;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                // Reject entries that could escape the target directory.
                if (name.startsWith("/") || name.indexOf('\\') >= 0
                        || name.indexOf(':') >= 0 || name.contains("..")) {
                    throw new IllegalStateException("path");
                }
                File out = new File(dir, name);
                String canonical = out.getCanonicalPath();
                // The equals case lets an entry that resolves to dir itself, such as "./",
                // through.
                if (!canonical.startsWith(root) && !canonical.equals(dir.getCanonicalPath())) {
                    throw new IllegalStateException("path");
                }
                if (entry.isDirectory()) {
                    if (!out.mkdirs() && !out.isDirectory()) throw new IllegalStateException("dir");
                    continue;
                }
                entries++;
                if (entries > MAX_ENTRIES) throw new IllegalStateException("entries");
                File parent = out.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IllegalStateException("dir");
                }
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    int n;
                    // Returns -1 at the end of the current entry, not the whole archive; total
                    // keeps counting across entries.
                    while ((n = zin.read(buf)) >= 0) {
                        total += n;
                        if (total > MAX_BYTES) throw new IllegalStateException("too big");
                        fos.write(buf, 0, n);
                    }
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            deleteTree(dir);
            throw e;
        } finally {
            zin.close();
        }
    }

    private File liveRoot() {
        // Holds the JSON state files, update.log, incoming and releases.
        return new File(getContext().getFilesDir(), "web-live");
    }

    private File releaseDir(String version) {
        // Allows one to four numeric parts with an optional ".incoming" suffix, so separators and
        // ".." never reach the path; "1.4.2.incoming" passes, "../x" throws.
        if (!version.matches("\\d+(\\.\\d+){0,3}(\\.incoming)?")) {
            throw new IllegalStateException("version");
        }
        return new File(new File(liveRoot(), "releases"), version);
    }

    private void prune(String current, String previous) {
        File releases = new File(liveRoot(), "releases");
        File[] all = releases.listFiles();
        // listFiles returns null when releases does not exist yet.
        if (all == null) return;
        for (File dir : all) {
            String name = dir.getName();
            // previous may be "", which matches no folder name.
            if (!name.equals(current) && !name.equals(previous)) deleteTree(dir);
        }
    }

    private SharedPreferences prefs() {
        // Holds PENDING_READY, PAGE_UPDATED and serverBasePath in the CapWebViewSettings file.
        return getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    private String readVersion(File json) {
        // Returns "" unless the value has two to four numeric parts.
        String version = readField(json, "version");
        return version.matches("\\d+(\\.\\d+){1,3}") ? version : "";
    }

    private String readSha(File json) {
        // Lowercases the stored hash and returns "" unless it is exactly 64 hex digits.
        String sha = readField(json, "sha256").toLowerCase();
        return sha.matches("[a-f0-9]{64}") ? sha : "";
    }

    // Minimal lookup of a string value in a small JSON file; returns "" when absent.
    private String readField(File json, String field) {
        try {
            // Reads at most 4096 bytes in a single read; a missing file makes FileInputStream
            // throw, which also yields "". Example: in {"version":"1.4.2",...} the key sits at 1,
            // the colon at 10 and the quotes at 11 and 17, giving "1.4.2".
            byte[] buf = new byte[(int) Math.min(json.length(), 4096L)];
            FileInputStream in = new FileInputStream(json);
            int n = in.read(buf);
            in.close();
            if (n <= 0) return "";
            String text = new String(buf, 0, n, "UTF-8");
            int key = text.indexOf("\"" + field + "\"");
            if (key < 0) return "";
            int colon = text.indexOf(':', key);
            int start = text.indexOf('"', colon + 1);
            int end = text.indexOf('"', start + 1);
            return start >= 0 && end >= 0 ? text.substring(start + 1, end) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Values are inserted without escaping, so callers pass only regex-checked strings. The data
     * is written to a .tmp file and synced to disk before it takes the target's name.
     */
    private void writeJson(File out, String version, String sha256) throws Exception {
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IllegalStateException("json");
        File tmp = new File(parent, out.getName() + ".tmp");
        String json = "{\"version\":\"" + version + "\",\"sha256\":\"" + sha256 + "\"}";
        FileOutputStream fos = new FileOutputStream(tmp);
        try {
            fos.write(json.getBytes("UTF-8"));
            fos.getFD().sync();
        } finally {
            fos.close();
        }
        // The old file is removed first so the rename has no existing target.
        if (out.exists() && !out.delete()) throw new IllegalStateException("json");
        if (!tmp.renameTo(out)) throw new IllegalStateException("json");
    }

    private void copyFile(File source, File target) throws Exception {
        // Creating the output stream truncates any existing target; the copy is synced before
        // closing.
        FileInputStream in = new FileInputStream(source);
        FileOutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
            out.getFD().sync();
        } finally {
            out.close();
            in.close();
        }
    }

    @PluginMethod
    public void reportClient(PluginCall call) {
        int shopId = call.getInt("shopId", 0);
        String shell = call.getString("shell");
        String page = call.getString("page");
        String platform = call.getString("platform");
        if (shopId <= 0 || !versionOk(shell) || !versionOk(page)
                || platform == null || !platform.matches("[a-z0-9-]{1,32}")) {
            call.reject("bad report");
            return;
        }
        String body = "{\"shopId\":" + shopId + ",\"shell\":\"" + shell
            + "\",\"page\":\"" + page + "\",\"platform\":\"" + platform + "\"}";
        new Thread(() -> {
            boolean ok = false;
            try { ok = postReport(body); } catch (Exception ignored) {}
            Activity activity = getActivity();
            // Without an activity the result is delivered from the worker thread instead of the UI
            // thread.
            if (activity == null) {
                if (ok) call.resolve();
                else call.reject("report");
                return;
            }
            boolean success = ok;
            activity.runOnUiThread(() -> {
                if (success) call.resolve();
                else call.reject("report");
            });
        }).start();
    }

    private boolean versionOk(String version) {
        // Same pattern as readVersion: two to four dot-separated numbers; null fails.
        return version != null && version.matches("\\d+(\\.\\d+){1,3}");
    }

    // Checks the release signature over version, minShell, url and hash.
    private boolean verifyRelease(String version, String minShell, String url, String sha256, String sig) {
        try {
            byte[] der = Base64.decode(PAGE_PUBLIC, Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(der));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(pub);
            verifier.update((version + "\n" + minShell + "\n" + url + "\n" + sha256).getBytes("UTF-8"));
            return verifier.verify(Base64.decode(sig, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private void requirePackHash(String apkUrl, File apk) throws Exception {
        // Example: ".../client/app.apk" gives ".../client/app.apk.sha256", which must also contain
        // "/client/".
        String shaUrl = apkUrl + ".sha256";
        if (!shaUrl.startsWith(ALLOWED) || shaUrl.indexOf("/client/") < 0
                || !shaUrl.endsWith(".apk.sha256")) throw new IllegalStateException("url");
        String manifest = downloadText(shaUrl).trim();
        // Takes the first whitespace-separated token, so both a bare hash and a "hash  filename"
        // line work.
        String hash = manifest.split("\\s+")[0].toLowerCase();
        if (!hash.matches("[a-f0-9]{64}") || !sameHash(sha256(apk), hash)) {
            throw new IllegalStateException("sha256");
        }
    }

    private String downloadText(String urlText) throws Exception {
        // Uses the same four-request redirect limit as downloadZip, checking the prefix and
        // "/client/" on every hop.
        int redirects = 0;
        while (redirects < 4) {
            if (!urlText.startsWith(ALLOWED) || urlText.indexOf("/client/") < 0) {
                throw new IllegalStateException("url");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.connect();
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) throw new IllegalStateException("redirect");
                urlText = new URL(new URL(urlText), location).toString();
                redirects++;
                continue;
            }
            if (code != 200) {
                conn.disconnect();
                throw new IllegalStateException("http");
            }
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[256];
            int n;
            try {
                // A single read of up to 256 bytes is enough for a 64-character hash line; a read
                // that returns nothing throws "empty".
                n = in.read(buf);
            } finally {
                in.close();
                conn.disconnect();
            }
            if (n < 1) throw new IllegalStateException("empty");
            return new String(buf, 0, n, "UTF-8");
        }
        throw new IllegalStateException("redirect");
    }

    /**
     * Counts as success only on a 2xx status whose first 256 bytes of body contain "code":"1";
     * error responses are read from the error stream.
     */
    private boolean postReport(String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(REPORT_URL).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        byte[] bytes = body.getBytes("UTF-8");
        // Fixed-length streaming sends Content-Length rather than buffering the whole body.
        conn.setFixedLengthStreamingMode(bytes.length);
        try {
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null) {
                byte[] buf = new byte[256];
                int n = in.read(buf);
                if (n > 0) text = new String(buf, 0, n, "UTF-8");
                in.close();
            }
            return code >= 200 && code < 300 && text.contains("\"code\":\"1\"");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns 64 lowercase hex digits; %02x renders each byte as unsigned, so -1 becomes "ff".
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(file);
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) digest.update(buf, 0, n);
        } finally {
            in.close();
        }
        byte[] sum = digest.digest();
        StringBuilder out = new StringBuilder(sum.length * 2);
        for (byte b : sum) out.append(String.format("%02x", b));
        return out.toString();
    }

    // Constant-time comparison of two hash strings.
    private boolean sameHash(String a, String b) {
        // Checking the length first keeps charAt in range; the loop then visits every character
        // instead of stopping at the first mismatch.
        if (a == null || b == null || a.length() != b.length()) return false;
        int diff = 0;
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    private void deleteTree(File file) {
        // Deletes children depth-first, because File.delete removes only empty directories.
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            File[] kids = file.listFiles();
            if (kids != null) for (File kid : kids) deleteTree(kid);
        }
        file.delete();
    }

    /**
     * Appends one line to web-live/update.log; any I/O error is swallowed so logging cannot fail
     * an update step.
     */
    private void log(String text) {
        try {
            File dir = liveRoot();
            if (!dir.exists() && !dir.mkdirs()) return;
            FileOutputStream fos = new FileOutputStream(new File(dir, "update.log"), true);
            try {
                fos.write((text + "\n").getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (Exception ignored) {}
    }
}
