/*
 * Runs Downloader against a local HTTP server that serves fixed bytes at /game.apk. Robolectric
 * shadows stand in for the external storage state, the free space, the installed package and the
 * archive's signatures. Each test then checks one outcome: an install intent is started, nothing
 * is started, or a toast is shown. download() waits for the worker thread and then drains the main
 * looper, so anything the worker posts back has run before the assertions.
 */
package org.cocos2dx.lua.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final byte[] APK = "the new version of the game".getBytes();

    private HttpServer server;
    private String baseUrl;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; baseUrl is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The device's part: a mounted card with 4 MB free, this app installed and an archive signed with signature. */
    private File mountWithArchiveSignedBy(String signature) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without these stats the free-space check fails; toastsWhenDownloadCannotFinish relies on
        // that for its second toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        PackageManager pm = activity.getPackageManager();
        PackageInfo installed = pm.getPackageInfo("org.cocos2dx.lua", 0);
        // Sets the installed app's signature to 0a0b, which matches the archive in the install
        // test and differs from 0c0d in the no-install test.
        installed.signatures = new Signature[] {new Signature("0a0b")};
        shadowOf(pm).installPackage(installed);
        // The path where Downloader is expected to save the download; the archive info below is
        // keyed by the same absolute path.
        File apk = new File(Environment.getExternalStorageDirectory(), "download/org.cocos2dx.lua.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "org.cocos2dx.lua";
        archive.signatures = new Signature[] {new Signature(signature)};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        return apk;
    }

    private void download(String path) throws Exception {
        new Downloader(activity, baseUrl + path).showDownloadDialog();
        // Finds the worker by its class-name suffix and waits up to 10 s for each match; if no
        // thread matches, nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("downloadApkThread")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesAndInstallsArchiveSignedLikeThisApp() throws Exception {
        File apk = mountWithArchiveSignedBy("0a0b");

        download("/game.apk");

        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file://" + apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void noInstallWhenSignaturesDiffer() throws Exception {
        File apk = mountWithArchiveSignedBy("0c0d");

        download("/game.apk");

        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // null means no activity was started, so a mismatched signature stops the install even
        // though the file was saved.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void toastsWhenDownloadCannotFinish() throws Exception {
        // No storage state has been set yet, so this expects the toast for an absent card.
        download("/game.apk");
        assertEquals("sd卡不存在", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted but with no stats registered, so this expects the low-space toast.
        download("/game.apk");
        assertEquals("sd卡存储空间不足", ShadowToast.getTextOfLatestToast());

        mountWithArchiveSignedBy("0a0b");
        // No server context matches /missing.apk, so the server answers 404, which should give the
        // network-failure toast and no install.
        download("/missing.apk");
        assertEquals("下载失败,请检查网络", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
