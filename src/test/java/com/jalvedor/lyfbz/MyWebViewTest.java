/*
 * Tests the script-facing methods of MyWebView, called directly from Java on the Home page's web
 * view of a freshly launched MainActivity, and the DownloadService that downloads start. download
 * builds the start intent through downloadUrl. run, or a ServiceController, drives the service
 * with start id 7 so that notification() can read back its notification. installGame registers a
 * fake launchable package, and downloaded bytes are compared with the stub data folder.
 */
package com.jalvedor.lyfbz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalvedor.lyfbz.services.DownloadService;

import java.io.File;
import java.nio.file.Files;

import net.youmi.android.banner.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The WallpaperAppBox calls as a page script makes them, on the web views the activities hold. */
@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
    private static final String GAME = "com.example.game";
    /**
     * Download and icon URLs are built on this prefix, and the stub server answers them from its
     * files folder.
     */
    private static final String FILES = "http://appstore.example/files/";

    private MainActivity mMain;
    private MyWebView mWeb;

    @Before
    public void setUp() throws Exception {
        // setUp serves the default data before launching, so every test starts with a fresh
        // request log.
        Backend.serve(Backend.DATA);
        mMain = MainActivityTest.launch();
        // Page 0's web view is the Home page one, and every call below goes through it.
        mWeb = (MyWebView) MainActivityTest.page(mMain, 0).findViewById(R.id.web_view);
    }

    /**
     * Registers GAME as installed, with a ".Start" activity that has a MAIN/LAUNCHER filter, so
     * launcher lookups for the package find it.
     */
    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        shadowOf(mMain.getPackageManager()).installPackage(info);
        ComponentName start = new ComponentName(GAME, GAME + ".Start");
        shadowOf(mMain.getPackageManager()).addActivityIfNotPresent(start);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mMain.getPackageManager()).addIntentFilterForActivity(start, filter);
    }

    private Intent download(String file, boolean overwrite) {
        // Besides overwrite, every download asks for auto-open and a shortcut, with GAME as the
        // shortcut package and icon.png as its icon.
        mWeb.downloadUrl("Game", "A game", FILES + file, "Downloading", overwrite, true, true, GAME,
                FILES + "icon.png");
        // The service intent is only recorded here, not run, so tests can inspect its extras or
        // run it themselves.
        return shadowOf(mMain).getNextStartedService();
    }

    /** Runs DownloadService from the intent until it stops itself. */
    private DownloadService run(Intent intent) throws Exception {
        final ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent);
        // Start id 7 becomes the notification id, which is why notification() reads id 7.
        controller.create().startCommand(0, 7);
        // The service stops itself only after the worker thread finishes and finish runs on the
        // main looper, so this wait covers the whole download.
        Backend.await(() -> shadowOf(controller.get()).isStoppedBySelf());
        return controller.get();
    }

    private static Notification notification() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7);
    }

    @Test
    public void setStringIsReadBackFromAnyWebView() {
        // A value stored through the Home web view must be readable from the Apps web view, so the
        // storage is shared rather than held per view.
        mWeb.setString("theme", "dark");
        mMain.findViewById(R.id.apps_tab).performClick();
        MyWebView apps = (MyWebView) MainActivityTest.page(mMain, 2).findViewById(R.id.web_view);
        assertEquals("dark", apps.getString("theme"));
        // A key never set reads back as null.
        assertNull(apps.getString("unset"));
    }

    @Test
    public void urlsOpenInTheBrowserDirectlyFromTheDialogOrAsAnOutsideLink() throws Exception {
        mWeb.openURLByWebBrowser("http://wallpaper-host.example/a");
        Intent view = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://wallpaper-host.example/a"), view.getData());
        WebViewClient client = shadowOf(mWeb).getWebViewClient();
        // A link on the wallpaper host loads inside the web view and starts no activity.
        client.shouldOverrideUrlLoading(mWeb, "http://wallpaper-host.example/pages/promo.html");
        assertNull(shadowOf(mMain).getNextStartedActivity());
        client.shouldOverrideUrlLoading(mWeb, "http://elsewhere.example/");
        // An outside link leaves the promo page as the last loaded URL and opens an ACTION_VIEW
        // activity for that link instead.
        assertEquals("http://wallpaper-host.example/pages/promo.html", shadowOf(mWeb).getLastLoadedUrl());
        assertEquals(Uri.parse("http://elsewhere.example/"), shadowOf(mMain).getNextStartedActivity().getData());

        // The dialog is requested from another thread, as a script would call it, and it appears
        // only once the main looper idles.
        Thread script = new Thread(() -> mWeb.showUrlDialog("Title", "Message", "http://wallpaper-host.example/b"));
        script.start();
        script.join();
        shadowOf(mMain.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        // The negative button dismisses the dialog without starting any activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(mMain.getMainLooper()).idle();
        assertNull(shadowOf(mMain).getNextStartedActivity());
        // This call runs on the main thread, so the dialog exists right away, and confirming it
        // opens the URL.
        mWeb.showUrlDialog("Title", "Message", "http://wallpaper-host.example/b");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(mMain.getMainLooper()).idle();
        assertEquals(Uri.parse("http://wallpaper-host.example/b"), shadowOf(mMain).getNextStartedActivity().getData());
    }

    @Test
    public void openPackageStartsOnlyAnInstalledPackage() {
        // Before installGame the package is unknown, so openPackage returns false and starts
        // nothing.
        assertFalse(mWeb.openPackage(GAME));
        assertNull(shadowOf(mMain).getNextStartedActivity());
        installGame();
        assertTrue(mWeb.openPackage(GAME));
        assertEquals(GAME + ".Start", shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadAndOpenApkOpensAnInstalledPackageElseDownloadsIt() {
        // GAME is not installed yet, so this call starts DownloadService with auto_open set.
        mWeb.downloadAndOpenApk(GAME, "Game", "A game", FILES + "sample.apk", "", false, false, "");
        Intent start = shadowOf(mMain).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("auto_open", false));
        installGame();
        mWeb.downloadAndOpenApk(GAME, "Game", "A game", FILES + "sample.apk", "", false, false, "");
        // Once GAME is installed, the same call starts no service and launches the package's
        // activity.
        assertNull(shadowOf(mMain).getNextStartedService());
        assertEquals(GAME + ".Start", shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadUrlHandsEveryExtraToDownloadService() {
        // overwrite is passed as true here, so all three boolean extras must arrive true.
        Intent start = download("sample.apk", true);
        assertEquals("start", start.getStringExtra("action"));
        assertEquals("Game|A game|" + FILES + "sample.apk|Downloading|" + GAME + "|" + FILES + "icon.png",
                String.join("|", start.getStringExtra("name"), start.getStringExtra("desc"),
                        start.getStringExtra("url"), start.getStringExtra("toast"),
                        start.getStringExtra("shortcut_package"), start.getStringExtra("shortcut_icon")));
        assertTrue(start.getBooleanExtra("overwrite", false) && start.getBooleanExtra("auto_open", false)
                && start.getBooleanExtra("create_shortcut", false));
    }

    @Test
    public void downloadServiceSavesTheFileOpensItAndAddsTheShortcut() throws Exception {
        final ServiceController<DownloadService> controller =
                Robolectric.buildService(DownloadService.class, download("sample.apk", true));
        controller.create().startCommand(0, 7);
        // The toast and the ongoing notification appear synchronously inside startCommand, before
        // the worker thread finishes.
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
        assertEquals("Game", shadowOf(notification()).getContentTitle());
        assertEquals("A game", shadowOf(notification()).getContentText());
        Backend.await(() -> shadowOf(controller.get()).isStoppedBySelf());

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "sample.apk");
        // The saved file must match the served files/sample.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(Backend.DATA, "files/sample.apk").toPath()),
                Files.readAllBytes(file.toPath()));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(file), open.getData());
        // The .apk name selects the package-archive type, and FLAG_ACTIVITY_NEW_TASK must be set
        // because the activity is started from a service.
        assertEquals("application/vnd.android.package-archive", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Game", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(GAME, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getPackage());
        // The shortcut icon must be the decoded icon.png; matching widths confirm the image was
        // decoded rather than left null.
        assertEquals(BitmapFactory.decodeFile(new File(Backend.DATA, "files/icon.png").getPath()).getWidth(),
                ((Bitmap) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
    }

    @Test
    public void downloadServiceKeepsAnExistingFileAndReportsAMissingOne() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // A file named sample.apk already exists with the content "kept", and the download below
        // passes overwrite as false.
        Files.write(new File(dir, "sample.apk").toPath(), "kept".getBytes());
        run(download("sample.apk", false));
        // With no overwrite, the server sees no request and the content stays "kept". The existing
        // file is still opened because auto_open is set.
        assertEquals(0, Backend.requests("/files/sample.apk").size());
        assertEquals("kept", new String(Files.readAllBytes(new File(dir, "sample.apk").toPath())));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);

        // missing.apk is not served, so the fetch fails even with overwrite set.
        run(download("missing.apk", true));
        // The failure replaces notification 7's text, no target file is created, and nothing is
        // opened.
        assertEquals("Download failed", shadowOf(notification()).getContentText());
        assertFalse(new File(dir, "missing.apk").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void adCallsReachTheStandInAndTheBannerIsAddedOnce() {
        // The spot ad call is checked only through a log line under the SpotManager tag.
        mWeb.showSpotAd();
        assertTrue(ShadowLog.getLogsForTag("SpotManager").stream().anyMatch(l -> l.msg.contains("showSpotAds")));
        mWeb.showBannerAd();
        // Two banner requests must add only one view to the ad layout.
        mWeb.showBannerAd();
        shadowOf(mMain.getMainLooper()).idle();
        LinearLayout ads = (LinearLayout) mMain.findViewById(R.id.adLayout);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void hideAndSetImageFullscreenChangeThePage() throws Exception {
        // hide takes effect only after the main looper idles.
        mWeb.hide();
        shadowOf(mMain.getMainLooper()).idle();
        assertEquals(View.GONE, mWeb.getVisibility());

        final WallpaperActivity activity = WallpaperActivityTest.open(mMain, 0);
        Backend.await(() -> WallpaperActivityTest.shown(activity) != null);
        View page = WallpaperActivityTest.shown(activity);
        ((MyWebView) page.findViewById(R.id.web_view)).setImageFullscreen();
        shadowOf(mMain.getMainLooper()).idle();
        // setImageFullscreen gives the wallpaper layout the page's own width and height. The check
        // that height is above 0 rules out both sides being zero.
        ViewGroup.LayoutParams params = page.findViewById(R.id.page_wallpaper_relayout).getLayoutParams();
        assertEquals(page.getWidth(), params.width);
        assertEquals(page.getHeight(), params.height);
        assertTrue(params.height > 0);
    }

    @Test
    public void aPageScriptShowsTheAppsTabDot() {
        ((MainActivity) shadowOf(mWeb).getJavascriptInterface("MainActivity")).showAppsTabNewDot();
        // The page script's call shows the Apps mark once the main looper idles, and clicking the
        // Apps tab hides it again.
        shadowOf(mMain.getMainLooper()).idle();
        View dot = mMain.findViewById(R.id.txt_round_apps);
        assertEquals(View.VISIBLE, dot.getVisibility());
        mMain.findViewById(R.id.apps_tab).performClick();
        assertEquals(View.GONE, dot.getVisibility());
    }
}
