/*
 * Drives MainActivity under Robolectric against the stub backend. setUp serves the default data
 * before each test, launch starts the activity and waits for the first Home and More items, and
 * page finds a pager child by the views it holds. Tests click tabs, scroll, answer dialogs or
 * press back, then check the pager, grids, marks, web views and the requests the backend logged.
 * Two tests serve a temporary folder instead; the next setUp serves the default folder again.
 */
package com.jalvedor.lyfbz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.jalvedor.lyfbz.data.DataManager;
import com.jalvedor.lyfbz.data.Wallpaper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Serving also resets the request log and the image caches, so request counts and
        // thumbnail fetches start fresh in each test.
        Backend.serve(Backend.DATA);
    }

    /**
     * Both lists come from the DataManager singleton, so they reflect whatever the activity has
     * loaded so far.
     */
    private static ArrayList<Wallpaper> home() {
        return DataManager.getsInstance().getHomeArrayList();
    }

    private static ArrayList<Wallpaper> more() {
        return DataManager.getsInstance().getMoreArrayList();
    }

    /** The pager's page 0 (Home), 1 (More) or 2 (Apps), told apart by the views each holds. */
    static View page(MainActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            boolean grid = p.findViewById(R.id.grid_view) != null;
            boolean web = p.findViewById(R.id.web_view) != null;
            // Page 0 holds both a grid and a web view, page 1 a grid without a web view, and page
            // 2 no grid. For example, index 1 matches the child where grid is true and web is
            // false.
            if (index == 0 ? grid && web : index == 1 ? grid && !web : !grid) {
                return p;
            }
        }
        // Reached when no attached child matches, for example when the pager has not attached that
        // page.
        throw new AssertionError("page " + index + " is not attached");
    }

    /** Starts MainActivity and waits for the first Home and More items. */
    static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The default data yields 18 Home items in the first page of results and 5 More items.
        Backend.await(() -> home().size() == 18 && more().size() == 5);
        return activity;
    }

    @Test
    public void startsOnHomeAndTabsMoveThePager() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_line).getVisibility());
        assertTrue(activity.findViewById(R.id.more_tab).performClick());
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.apps_tab).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apps_tab_line).getVisibility());
    }

    @Test
    public void launchFillsTheHomeGridWithThumbnails() throws Exception {
        MainActivity activity = launch();
        // The first Home request must carry count=18 and start=0, matching the 18 items launch
        // waits for.
        assertTrue(Backend.requests("get_wallpapers").contains(
                "POST /api/get_wallpapers.php count=18&source=app&start=0&id=lyfbz"));
        final GridView grid = (GridView) page(activity, 0).findViewById(R.id.grid_view);
        assertEquals(18, grid.getAdapter().getCount());
        // Waits until all 18 grid cells exist and every cell's progress bar is gone, meaning each
        // thumbnail finished loading.
        Backend.await(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).findViewById(R.id.thumb_pro_bar).getVisibility() != View.GONE) {
                    return false;
                }
            }
            return grid.getChildCount() == 18;
        });
        // The first 24 characters of the first item's thumbnail URL are cut off, and the rest must
        // appear in exactly one request, so drawing the grid fetched that thumbnail only once.
        assertEquals(1, Backend.requests(home().get(0).getThumb().substring(24)).size());
        WebView ad = (WebView) page(activity, 0).findViewById(R.id.web_view);
        assertEquals("http://wallpaper-host.example/wallpaper_home_ad.php?id=lyfbz",
                shadowOf(ad).getLastLoadedUrl());
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextHomePage() throws Exception {
        MainActivity activity = launch();
        final MyScrollView scroll = (MyScrollView) page(activity, 0).findViewById(R.id.scroll_view);
        View loadBar = page(activity, 0).findViewById(R.id.load_relative_layout);
        // Each scroll to the bottom loads one more page: 18 items grow to 36, then 36 grow to 40.
        for (final int expected : new int[] {36, 40}) {
            // Content height minus viewport height is the largest offset, so this scroll lands
            // exactly at the bottom.
            scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight());
            // Waiting until no layout is pending ensures the next pass measures the grid with the
            // new rows, not the old height.
            Backend.await(() -> home().size() == expected && !scroll.isLayoutRequested());
        }
        // Each page offset must be requested exactly once, so scrolling at the bottom does not
        // fire duplicate loads.
        assertEquals(1, Backend.requests("start=18&").size());
        assertEquals(1, Backend.requests("start=36&").size());
        assertEquals(40, ((GridView) page(activity, 0).findViewById(R.id.grid_view)).getAdapter().getCount());
        // The loading bar must be hidden once the last page has arrived.
        assertEquals(View.GONE, loadBar.getVisibility());
    }

    @Test
    public void moreTabShowsItsGridAndTheNewMarkOnlyForANewFirstImage() throws Exception {
        MainActivity activity = launch();
        // On a first launch the More mark shows, and opening the More tab hides it.
        View dot = activity.findViewById(R.id.txt_round_more);
        assertEquals(View.VISIBLE, dot.getVisibility());
        activity.findViewById(R.id.more_tab).performClick();
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(5, ((GridView) page(activity, 1).findViewById(R.id.grid_view)).getAdapter().getCount());

        // A second launch serving the same data sees an unchanged first More image, so the mark
        // stays hidden.
        MainActivity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.txt_round_more).getVisibility());
    }

    @Test
    public void appsTabLoadsTheDiscoverPageWithBackAndRefresh() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.apps_tab).performClick();
        WebView web = (WebView) page(activity, 2).findViewById(R.id.web_view);
        View back = page(activity, 2).findViewById(R.id.btn_back);
        assertEquals("http://wallpaper-host.example/wallpaper_discover.php?id=lyfbz",
                shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, back.getVisibility());
        shadowOf(web).pushEntryToHistory("http://wallpaper-host.example/pages/promo.html");
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, back.getVisibility());
        page(activity, 2).findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        back.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void emptyCataloguesLeaveBothGridsEmptyWithNoNewMark() throws Exception {
        File data = mTemp.newFolder();
        // Empty catalogue files make both requests succeed with no items.
        Files.write(new File(data, "app.txt").toPath(), new byte[0]);
        Files.write(new File(data, "more.txt").toPath(), new byte[0]);
        Backend.serve(data);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Waits for both catalogue requests. The looper then runs another 300 ms so that late
        // callbacks would have had time to add items or show the mark.
        Backend.await(() -> Backend.requests("get_wallpapers").size() == 2);
        long end = System.currentTimeMillis() + 300;
        Backend.await(() -> System.currentTimeMillis() > end);
        assertEquals(0, home().size() + more().size());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_round_more).getVisibility());
    }

    @Test
    public void refusedRequestShowsTheDialogAndRetrySendsItAgainEachTime() throws Exception {
        File data = mTemp.newFolder();
        // Only more.txt is copied, so the More request succeeds while the Home request with
        // source=app is refused.
        Files.copy(new File(Backend.DATA, "more.txt").toPath(), new File(data, "more.txt").toPath());
        Backend.serve(data);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each of the three rounds waits for the latest request count and a showing dialog. Retry
        // in rounds 1 and 2 must send exactly one more request each, and cancel in round 3 must
        // finish the activity.
        for (int sent = 1; sent <= 3; sent++) {
            final int expected = sent;
            Backend.await(() -> Backend.requests("source=app").size() == expected
                    && ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.connect_error), shadowOf(dialog).getMessage());
            if (sent < 3) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Backend.await(() -> !dialog.isShowing());
            } else {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        Backend.await(() -> activity.isFinishing());
    }

    @Test
    public void backGoesToAppsThenAsksForASecondPress() throws Exception {
        MainActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press from Home returns false, moves the pager to Apps and shows no
        // toast.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // A second back press on Apps only shows the exit prompt, and the activity keeps running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.more_click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
