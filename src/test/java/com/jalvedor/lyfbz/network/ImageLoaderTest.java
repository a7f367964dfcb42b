/*
 * Tests ImageLoader's cache levels, error handling, downsampling and cancel against a served
 * temporary folder that holds one red 640x960 PNG. One shared listener records the last drawable
 * and counts every callback of either kind. load() clears mLoaded, starts a load and polls until a
 * drawable arrives. Most tests use fresh ImageLoader instances, so any reuse they observe comes
 * from state shared between instances.
 */
package com.jalvedor.lyfbz.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalvedor.lyfbz.Backend;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static final String URL = "http://appstore.example/big.png";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set from the listener callbacks and read inside the await conditions.
     */
    private Drawable mLoaded;
    /**
     * Counts both successes and errors, so a test can wait for either outcome or check that
     * neither happened.
     */
    private int mCalls;

    /** Serves a folder that holds one 640x960 PNG, big.png. */
    @Before
    public void setUp() throws Exception {
        Bitmap big = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(new File(mTemp.getRoot(), "big.png"));
        big.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed before serving starts, so the file is complete when it is first
        // requested.
        out.close();
        Backend.serve(mTemp.getRoot());
        ImageLoader.init();
    }

    private ImageLoader.OnLoadCompleteListener listener() {
        return new ImageLoader.OnLoadCompleteListener() {
            public void onLoadComplete(Drawable d) {
                mLoaded = d;
                mCalls++;
            }

            public void onError() {
                mCalls++;
            }
        };
    }

    private Bitmap load(ImageLoader loader, int cacheLevel) throws Exception {
        // Cleared first, so the await cannot pass on the drawable left by an earlier load.
        mLoaded = null;
        loader.loadImage(mContext, URL, cacheLevel, listener());
        // Only a successful load ends this wait; an error callback does not.
        Backend.await(() -> mLoaded != null);
        return ((BitmapDrawable) mLoaded).getBitmap();
    }

    @Test
    public void memoryLevelCachesAndDiskLevelWritesTheFile() throws Exception {
        ImageLoader memory = new ImageLoader();
        load(memory, ImageLoader.CACHE_LEVEL_MEMORY);
        // The memory level must write no disk file.
        assertFalse(new File(memory.getDiskImage(URL)).exists());
        // A second, new loader at memory level must cause no new request. This means the memory
        // cache is shared between instances.
        load(new ImageLoader(), ImageLoader.CACHE_LEVEL_MEMORY);
        assertEquals(1, Backend.requests("/big.png").size());

        ImageLoader disk = new ImageLoader();
        disk.setMaxSize(320, 480);
        load(disk, ImageLoader.CACHE_LEVEL_DISK);
        // The disk level, with a smaller max size, is expected to make a second request.
        assertEquals(2, Backend.requests("/big.png").size());
        assertTrue(new File(disk.getDiskImage(URL)).length() > 0);
    }

    @Test
    public void anUndecodableAnswerIsAnErrorAndAnUnreadableCacheFileIsFetchedAgain() throws Exception {
        ImageLoader loader = new ImageLoader();
        String missing = "http://appstore.example/missing.png";
        // missing.png is absent, so the answer cannot be decoded. It must give exactly one
        // callback, no drawable and no cache file.
        loader.loadImage(mContext, missing, ImageLoader.CACHE_LEVEL_DISK, listener());
        Backend.await(() -> mCalls == 1);
        assertNull(mLoaded);
        assertFalse(new File(loader.getDiskImage(missing)).exists());

        // A directory is created where the cache file would go, so the path exists but cannot be
        // read as an image. The loader must then fetch again and return the full 640 width, since
        // no max size is set.
        assertTrue(new File(loader.getDiskImage(URL)).mkdir());
        assertEquals(640, load(loader, ImageLoader.CACHE_LEVEL_DISK).getWidth());
    }

    @Test
    public void scalesDownToTheMaxSize() throws Exception {
        ImageLoader loader = new ImageLoader();
        // 80x120 is exactly one eighth of 640x960, so exact output sizes can be asserted.
        loader.setMaxSize(80, 120);
        Bitmap bitmap = load(loader, ImageLoader.CACHE_LEVEL_NONE);
        assertEquals(80, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
    }

    @Test
    public void aCancelledLoadNeverCallsBack() throws Exception {
        ImageLoader loader = new ImageLoader();
        loader.loadImage(mContext, URL, ImageLoader.CACHE_LEVEL_MEMORY, listener());
        // Cancels straight after starting the load. After a fixed 500 ms wait, neither callback
        // may have run.
        loader.cancel();
        long end = System.currentTimeMillis() + 500;
        Backend.await(() -> System.currentTimeMillis() > end);
        assertEquals(0, mCalls);
        assertNull(mLoaded);
    }
}
