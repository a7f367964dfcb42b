/*
 * Robolectric tests that drive WallpaperActivity against the folder that setUp serves through
 * Backend.serve. Most tests launch MainActivity with MainActivityTest.launch and open the pager at
 * a home-list position. They then poll with Backend.await, first until shown() finds the page in
 * view and, for image items, until loaded() sees its progress bar gone. home() reads the
 * DataManager singleton live, so a change made through setImage, or the clearing of sInstance,
 * affects every later helper call in the same test. Checks cover request counts, decoded bitmaps,
 * the WebView's last URL, toasts and the WallpaperManager shadow.
 */
package com.jalvedor.lyfbz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvedor.lyfbz.data.DataManager;
import com.jalvedor.lyfbz.data.Wallpaper;
import com.jalvedor.lyfbz.network.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {
    /**
     * path() strips this prefix by length alone, so it only gives a correct result for URLs that
     * start with exactly this text.
     */
    private static final String HOST = "http://appstore.example";

    @Before
    public void setUp() throws Exception {
        Backend.serve(Backend.DATA);
    }

    /** The path of an app URL, as the server receives it. */
    private static String path(String url) {
        return url.substring(HOST.length()).replaceAll("/+", "/");
    }

    /**
     * Re-reads the singleton's list on each call rather than caching an item, so edits and a
     * cleared instance show up at once.
     */
    private static Wallpaper home(int position) {
        return DataManager.getsInstance().getHomeArrayList().get(position);
    }

    /**
     * Builds the same extras that a home-grid click is asserted to send, which are the position
     * and is_home=true. The main activity only serves as the intent's context.
     */
    static WallpaperActivity open(MainActivity main, int position) {
        Intent intent = new Intent(main, WallpaperActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("is_home", true);
        return Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
    }

    /** The page the pager shows, once it is laid out. */
    static View shown(WallpaperActivity activity) {
        // While a layout is pending, child positions are stale, so no page is reported until the
        // pager has been laid out.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        if (pager.isLayoutRequested()) {
            return null;
        }
        // The page in view is the child whose left edge equals the pager's scroll offset. For
        // example, at item 2 with 480-wide pages and no margin or padding, both values are 960.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // This is also reached when no child lines up with the scroll offset, such as part way
        // through a scroll.
        return null;
    }

    /** Waits until the shown page has its full image. */
    private static View loaded(final WallpaperActivity activity) throws Exception {
        // A GONE image_pro_bar counts as "full image arrived". shown() is called again on every
        // poll because the page in view can change between checks.
        Backend.await(() -> shown(activity) != null
                && shown(activity).findViewById(R.id.image_pro_bar).getVisibility() == View.GONE);
        return shown(activity);
    }

    @Test
    public void gridClickOpensThatItemWithItsThumbnailThenItsFullImage() throws Exception {
        MainActivity main = MainActivityTest.launch();
        // The more tab is tried first, so the more grid must send its own position with
        // is_home=false before the home grid is checked.
        main.findViewById(R.id.more_tab).performClick();
        ((GridView) MainActivityTest.page(main, 1).findViewById(R.id.grid_view)).performItemClick(null, 1, 0);
        // getNextStartedActivity takes the intent off the queue, so the call for the home click
        // returns only that click's intent.
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(1, more.getIntExtra("position", -1));
        assertFalse(more.getBooleanExtra("is_home", true));
        main.findViewById(R.id.home_tab).performClick();
        ((GridView) MainActivityTest.page(main, 0).findViewById(R.id.grid_view)).performItemClick(null, 2, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("position", -1));
        assertTrue(intent.getBooleanExtra("is_home", false));

        // The activity starts from the captured grid intent rather than from open(), which proves
        // the grid's extras alone are enough.
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        View page = loaded(activity);
        // The thumbnail may be fetched several times, but at least twice is required. The full
        // image must be fetched exactly once, so a repeated full download fails the test.
        int thumb = Backend.requests(path(home(2).getThumb())).size();
        int full = Backend.requests(path(home(2).getImage())).size();
        assertTrue(thumb >= 2 && full == 1);
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.wallpaper_image_view))
                .getDrawable()).getBitmap();
        Bitmap original = BitmapFactory.decodeFile(new File(Backend.DATA,
                path(home(2).getImage())).getPath());
        // This is the test's model of downsampling: the larger of the rounded width and height
        // ratios to the screen. For example, a 1440x2560 original on a 480x800 screen gives max(3,
        // 3) = 3 and an expected width of 480. max(sample, 1) keeps a small image, whose ratios
        // round to 0, from dividing by zero.
        int sample = Math.max(Math.round((float) original.getWidth() / MainActivity.sScreenWidth),
                Math.round((float) original.getHeight() / MainActivity.sScreenHeight));
        assertEquals(original.getWidth() / Math.max(sample, 1), shown.getWidth());
        // The info WebView is expected to load this fixed page URL with id lyfbz, not a URL taken
        // from the item.
        assertEquals("http://appstore.example/wallpaper_page.php?id=lyfbz",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void aLinkItemShowsItsPageInsteadOfAnImage() throws Exception {
        MainActivity main = MainActivityTest.launch();
        // Scans for the first link item, with no bound. The home catalogue must therefore contain
        // one, or home() fails once the index passes the end of the list.
        int link = 0;
        while (!home(link).getType().equals("link")) {
            link++;
        }
        final WallpaperActivity activity = open(main, link);
        // Only a shown page is awaited, not loaded(), because a link page is expected to hide its
        // wallpaper layout.
        Backend.await(() -> shown(activity) != null);
        assertEquals(View.GONE, shown(activity).findViewById(R.id.page_wallpaper_relayout).getVisibility());
        assertEquals(home(link).getmUrl(),
                shadowOf((WebView) shown(activity).findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void theSecondToLastPageLoadsTheNextItemsUntilTheEnd() throws Exception {
        MainActivity main = MainActivityTest.launch();
        // The activity is opened at 15 and moved to 16, the second-to-last item of the first
        // batch. The first next-batch request starts at 18.
        final ViewPager pager = (ViewPager) open(main, 15).findViewById(R.id.view_pager);
        pager.setCurrentItem(16);
        // Reaching the second-to-last page must grow the adapter from 18 to 36 items.
        Backend.await(() -> pager.getAdapter().getCount() == 36);
        // Item 34 is the second-to-last of 36, and the load it triggers ends at 40.
        pager.setCurrentItem(34);
        Backend.await(() -> pager.getAdapter().getCount() == 40);
        // Item 38 is the second-to-last of 40. Here the list is expected to stop growing.
        pager.setCurrentItem(38);
        // A fixed 300 ms wait gives any unwanted extra request time to arrive before the counts
        // are checked.
        long end = System.currentTimeMillis() + 300;
        Backend.await(() -> System.currentTimeMillis() > end);
        // The trailing "&" keeps start=18 from also matching start=180. Exactly one request per
        // batch is required, so a duplicate fetch fails.
        assertEquals(1, Backend.requests("source=app&start=18&").size());
        assertEquals(1, Backend.requests("source=app&start=36&").size());
        assertEquals(0, Backend.requests("source=app&start=40&").size());
        assertEquals(40, pager.getAdapter().getCount());
    }

    @Test
    public void setWallpaperMakesTheFullImageTheSystemWallpaperAndAFailedLoadFreesTheButton() throws Exception {
        WallpaperActivity activity = open(MainActivityTest.launch(), 0);
        final View button = loaded(activity).findViewById(R.id.btn_set_wallpaper);
        String image = home(0).getImage();
        // Points item 0 at a file that does not exist, so the first attempt to set the wallpaper
        // must fail.
        home(0).setImage(image + ".missing");
        button.performClick();
        // After the failure, the button must be clickable again and the latest dialog must no
        // longer be showing.
        Backend.await(() -> button.isClickable() && !ShadowDialog.getLatestDialog().isShowing());
        // A failed set must show no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        home(0).setImage(image);
        button.performClick();
        // The button is disabled as soon as it is clicked and stays so until the set finishes.
        assertFalse(button.isClickable());
        Backend.await(() -> button.isClickable());
        // The system wallpaper must match the original's full size and centre pixel, not the
        // downsampled bitmap shown on the page.
        Bitmap set = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        Bitmap original = BitmapFactory.decodeFile(new File(Backend.DATA,
                path(home(0).getImage())).getPath());
        assertEquals(original.getWidth(), set.getWidth());
        assertEquals(original.getHeight(), set.getHeight());
        assertEquals(original.getPixel(original.getWidth() / 2, original.getHeight() / 2),
                set.getPixel(set.getWidth() / 2, set.getHeight() / 2));
        assertEquals(activity.getString(R.string.set_wallpaper_succ_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWritesTheFullImageIntoTheDiskCache() throws Exception {
        WallpaperActivity activity = open(MainActivityTest.launch(), 0);
        final View button = loaded(activity).findViewById(R.id.btn_load_wallpaper);
        button.performClick();
        Backend.await(() -> button.isClickable());
        // A separate new ImageLoader is used only to compute the cache path. The test relies on
        // that path depending on the URL alone.
        File file = new File(new ImageLoader().getDiskImage(home(0).getImage()));
        // The cached file must sit in wallpaperAppBox/images under external storage, and it must
        // decode to a non-empty image.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "wallpaperAppBox/images"),
                file.getParentFile());
        assertTrue(BitmapFactory.decodeFile(file.getPath()).getWidth() > 0);
        assertEquals(activity.getString(R.string.load_wallpaper_succ_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishesAndWithNoListsItStartsMainActivity() throws Exception {
        WallpaperActivity activity = open(MainActivityTest.launch(), 0);
        // Back is expected to finish the activity.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());

        // Clears the singleton by reflection so that the next activity finds no lists. Renaming
        // sInstance breaks this lookup with NoSuchFieldException.
        Field instance = DataManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The activity is built with no intent at all. With no data it must finish and start
        // MainActivity.
        WallpaperActivity empty = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }
}
