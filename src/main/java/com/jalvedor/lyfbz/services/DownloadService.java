/*
 * onStartCommand accepts only intents whose action extra is "start", shows the optional toast and
 * passes the intent to start. start posts an ongoing notification keyed by the start id, counts
 * the job and spawns a thread that fetches into a ".part" file and renames it to the target name.
 * The thread then fetches the shortcut icon if one is wanted and calls finish. finish posts back
 * to the main looper, where it clears or replaces the notification, opens the file, broadcasts the
 * shortcut and decrements the job count.
 */
package com.jalvedor.lyfbz.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.jalvedor.lyfbz.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads what page scripts ask for (MyWebView.downloadUrl) into the Download folder of external
 * storage, one worker thread a download, with a notification that stands while it runs. It stops
 * itself when no download is left.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Number of downloads started but not yet finished. It is incremented in start (run from
     * onStartCommand on the main thread) and decremented in finish's main-looper runnable, so only
     * the main thread touches it.
     */
    private int mRunning = 0;

    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A handler on the main looper lets finish move results from a worker thread back to the
        // thread that owns mRunning, toasts and startActivity.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any action other than "start" is ignored, but the service is not
        // stopped here, so it stops only after some started download ends.
        if (intent != null && "start".equals(intent.getStringExtra("action"))) {
            String toast = intent.getStringExtra("toast");
            if (!TextUtils.isEmpty(toast)) {
                Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            }
            start(intent, startId);
        }
        // START_NOT_STICKY keeps a killed service from being restarted with a null intent, so an
        // interrupted download is not resumed.
        return START_NOT_STICKY;
    }

    private void start(final Intent intent, final int id) {
        final String name = intent.getStringExtra("name");
        final String desc = intent.getStringExtra("desc");
        final String url = intent.getStringExtra("url");
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name is the URL's last path segment. For ".../files/sample.apk" the target is
        // Download/sample.apk, and two URLs ending in the same segment share one file.
        final File file = new File(dir, Uri.parse(url).getLastPathSegment());
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The start id doubles as the notification id, so each download has its own notification
        // and finish can cancel or replace exactly that one.
        nm.notify(id, notification(name, desc, true));
        mRunning++;
        new Thread(new Runnable() {
            public void run() {
                // whole starts true when the target already exists and overwrite is false, which
                // skips the fetch entirely. An existing file is then treated as finished and can
                // still be opened or get a shortcut.
                boolean whole = file.exists() && !intent.getBooleanExtra("overwrite", false);
                if (!whole) {
                    try {
                        dir.mkdirs();
                        // Bytes go to name.part first, so a failed or partial fetch never appears
                        // under the final name. Only a successful rename marks the download whole.
                        File part = new File(dir, file.getName() + ".part");
                        OutputStream out = new FileOutputStream(part);
                        try {
                            fetch(url, out);
                        } finally {
                            out.close();
                        }
                        // renameTo returning false counts as failure, just like an IOException,
                        // which leaves whole false.
                        whole = part.renameTo(file);
                    } catch (IOException e) {
                        Log.d(TAG, "Download failed: " + url + " " + e.getMessage());
                    }
                }
                Bitmap icon = null;
                // The icon is fetched on this worker thread because it is network I/O. Without a
                // complete file or a shortcut request, icon stays null.
                if (whole && intent.getBooleanExtra("create_shortcut", false)) {
                    icon = fetchIcon(intent.getStringExtra("shortcut_icon"));
                }
                finish(intent, id, file, whole, icon);
            }
        }).start();
    }

    private void finish(final Intent intent, final int id, final File file, final boolean whole,
            final Bitmap icon) {
        // All follow-up work runs on the main looper, so opening an activity, broadcasting and
        // stopSelf happen off the worker thread.
        mHandler.post(new Runnable() {
            public void run() {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                String name = intent.getStringExtra("name");
                if (whole) {
                    nm.cancel(id);
                    if (intent.getBooleanExtra("auto_open", false)) {
                        open(file);
                    }
                    if (intent.getBooleanExtra("create_shortcut", false)) {
                        createShortcut(name, intent.getStringExtra("shortcut_package"), icon);
                    }
                } else {
                    // On failure the same notification id is reused with ongoing set to false. The
                    // message then replaces the progress entry and can be dismissed.
                    nm.notify(id, notification(name, "Download failed", false));
                }
                // Every job decrements the count exactly once, whether it succeeded or failed.
                // When overlapping downloads are running, the service stops only after the last
                // one reports.
                mRunning--;
                if (mRunning == 0) {
                    stopSelf();
                }
            }
        });
    }

    private Notification notification(String title, String text, boolean ongoing) {
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_action_download)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }

    private void open(File file) {
        String name = file.getName();
        // Names ending in ".apk" get the package-archive type. Other names are looked up by
        // extension, so "photo.jpg" is looked up as "jpg".
        String type = name.endsWith(".apk") ? APK_TYPE : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void createShortcut(String name, String packageName, Bitmap icon) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // Restricting the launcher intent to packageName makes the shortcut start that package's
        // launcher activity.
        launch.setPackage(packageName);
        Intent shortcut = new Intent(INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        sendBroadcast(shortcut);
    }

    private static Bitmap fetchIcon(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fetch(url, out);
            byte[] data = out.toByteArray();
            // decodeByteArray yields null for bytes that are not an image, and the shortcut is
            // then broadcast without an icon.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            Log.d(TAG, "Icon failed: " + url + " " + e.getMessage());
            return null;
        }
    }

    private static void fetch(String url, OutputStream out) throws IOException {
        HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
        // Any status other than 200, such as 404 for a missing file, becomes an IOException, so
        // callers treat it like a network error.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("status " + response.getStatusLine().getStatusCode());
        }
        InputStream is = response.getEntity().getContent();
        try {
            // Copies in 8 KB chunks until read returns -1. Only the input stream is closed here,
            // because the caller owns out.
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            is.close();
        }
    }
}
