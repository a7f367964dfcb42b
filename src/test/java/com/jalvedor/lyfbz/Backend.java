package com.jalvedor.lyfbz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.StubServer;

import com.jalvedor.lyfbz.network.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Test helper: runs the backend stub server (stubs/server) in this JVM, on the data folder given by
 * -Dstub.data (stubs/data by default), and waits for the app's callbacks on the main looper.
 */
public class Backend {
    public static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));

    private static StubServer sServer;
    private static File sDir;
    private static int sSeen;

    /**
     * Serves dir (restarting the server only when it serves another folder or is down), forgets the
     * requests received so far, and empties ImageLoader's caches, which outlive a test. Bytes that
     * are no image decode to null, as on a device.
     */
    public static void serve(File dir) throws Exception {
        if (sServer == null || !dir.equals(sDir)) {
            stop();
            sServer = new StubServer(dir);
            sServer.start();
            sDir = dir;
        }
        sSeen = sServer.requests().size();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Field inited = ImageLoader.class.getDeclaredField("sInited");
        inited.setAccessible(true);
        inited.set(null, false);
        Field cache = ImageLoader.class.getDeclaredField("sImageCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void stop() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** The requests received since serve() that contain part. */
    public static List<String> requests(String part) {
        List<String> all = sServer.requests();
        List<String> found = new ArrayList<String>();
        for (String r : all.subList(sSeen, all.size())) {
            if (r.contains(part)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            Thread.sleep(10);
        }
    }
}
