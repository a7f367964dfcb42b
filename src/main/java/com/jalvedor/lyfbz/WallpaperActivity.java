/*
 * Shows a swipeable gallery of wallpapers from DataManager's home list or its "more" list, chosen
 * by the "is_home" intent extra and opened at the "position" extra. A ViewPager adapter reuses
 * three inflated page views and three pairs of image loaders, keyed by position modulo 3. For
 * "link" entries it loads a web page; for other entries it shows a thumbnail and then the full
 * image. Landing on the second-to-last page calls loadWallpapers, which requests the next 18
 * entries after those already held, appends them to the DataManager list and refreshes the
 * adapter. Each page's two buttons download the full image to disk, and one of them also applies
 * it as the system wallpaper.
 */
package com.jalvedor.lyfbz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.jalvedor.lyfbz.data.DataManager;
import com.jalvedor.lyfbz.data.Wallpaper;
import com.jalvedor.lyfbz.network.ImageLoader;
import com.jalvedor.lyfbz.network.ServerRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back button only; the page buttons get their own listener, built in
 * instantiateItem.
 */
public class WallpaperActivity extends Activity implements View.OnClickListener {
    
    /**
     * Sets the length of mIsLoading, which holds one flag per page position.
     */
    public static int            MAX_MORE_WALLPAPERS = 10000;
    
    private ImageButton          mBackBtn;
    private ViewPager            mViewPager;
    private ViewPagerAdapter     mPagerAdapter;
    private ArrayList<View>      mListViews;       // three recycled page views,
                                                    // indexed by position % 3
    
    private ArrayList<Wallpaper> mWallpapers;
    private LayoutInflater       mInflater;
    private ScrollView           mScrollView;
    /**
     * Hold the server's last "more" answer for each list; loadWallpapers updates them, and page
     * selection asks for another batch only while the flag for the current mode is true.
     */
    protected boolean            mHomeMore         = true;
    protected boolean            mMoreMore         = true;
    
    /**
     * Hold one full-image loader and one thumbnail loader per recycled slot, indexed by position %
     * 3, so a slot's pending loads can be cancelled when its view is reused.
     */
    private ArrayList<ImageLoader> mImageLoaders;
    private ArrayList<ImageLoader> mThumbLoaders;
    /**
     * Set once a next-batch request has been triggered from a position, so swiping back to the
     * same page does not request the same batch again.
     */
    private boolean[]            mIsLoading        = new boolean[MAX_MORE_WALLPAPERS];
    /**
     * Chooses which DataManager list the pager shows and which "source" loadWallpapers sends.
     */
    private boolean              mHome             = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mBackBtn = (ImageButton) findViewById(R.id.btn_back);
        MyWebView.init(WallpaperActivity.this);
        
        mBackBtn.setOnClickListener(this);
        
        mListViews = new ArrayList<View>();
        mImageLoaders = new ArrayList<ImageLoader>();
        mThumbLoaders = new ArrayList<ImageLoader>();
        mInflater = getLayoutInflater();
        
        // With no extra, the home list is used.
        mHome = getIntent().getBooleanExtra("is_home", true);
        
        if (mHome)
            mWallpapers = DataManager.getsInstance().getHomeArrayList();
        else
            mWallpapers = DataManager.getsInstance().getMoreArrayList();
        
        // When DataManager has no list for this mode, the activity opens MainActivity instead and
        // finishes.
        if (mWallpapers == null) {
            Intent intent = new Intent(WallpaperActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        // Exactly three views and loader pairs are created, one per position % 3 slot; both
        // loaders are capped at the screen size stored in MainActivity.
        for (int i = 0; i < 3; i++) {
            mListViews.add(mInflater.inflate(R.layout.page_wallpaper, null));
            ImageLoader imageLoader = new ImageLoader();
            ImageLoader thumbLoader = new ImageLoader();
            imageLoader.setMaxSize(MainActivity.sScreenWidth, MainActivity.sScreenHeight);
            thumbLoader.setMaxSize(MainActivity.sScreenWidth, MainActivity.sScreenHeight);
            mImageLoaders.add(imageLoader);
            mThumbLoaders.add(thumbLoader);
        }
        // Clears every flag, so each position can trigger one batch request.
        for (int i = 0; i < MAX_MORE_WALLPAPERS; i++)
            mIsLoading[i] = false;
        mPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        
        // The page-change listener is attached only after this jump, so reaching the start
        // position does not call onPageSelected or start a request.
        int position = getIntent().getIntExtra("position", 0);
        mViewPager.setCurrentItem(position);
        
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(final int position) {
                // Example: with 18 wallpapers, landing on position 16 (18 - 16 == 2) requests the
                // next batch. The flag is set even when the server reported no more entries, so
                // the check is not repeated for that position.
                if (mWallpapers.size() - position == 2 && !mIsLoading[position]) {
                    if (mHome && mHomeMore)
                        loadWallpapers(true);
                    else if (!mHome && mMoreMore)
                        loadWallpapers(false);
                    mIsLoading[position] = true;
                }
                // Posting waits for the layout pass, so the scroll to the top applies to the page
                // now shown, whose recycled view is the one at position % 3.
                mScrollView = (ScrollView) mListViews.get(position % 3).findViewById(R.id.page_scroll_view);
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.smoothScrollTo(0, 0);
                    }
                });
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        }
    }
    
    /**
     * Both modes use the "get_wallpapers" action with a count of 18. They differ only in the
     * "source" value and in which DataManager list is read and extended.
     */
    public void loadWallpapers(final boolean isHome) {
        ServerRequest sr;
        final ArrayList<Wallpaper> currentWallpapers;
        if (isHome) {
            sr = ServerRequest.createRequest("get_wallpapers");
            sr.addPostParam("count", "18");
            sr.addPostParam("source", "app");
            currentWallpapers = DataManager.getsInstance().getHomeArrayList();
        } else {
            sr = ServerRequest.createRequest("get_wallpapers");
            sr.addPostParam("count", "18");
            sr.addPostParam("source", "more");
            currentWallpapers = DataManager.getsInstance().getMoreArrayList();
        }
        
        // "start" is the number of entries already held, so the server returns the ones after
        // them; e.g. with 36 loaded, the request asks for entries from index 36 onward.
        sr.addPostParam("start", String.valueOf(currentWallpapers.size()));
        sr.addPostParam("id", getString(R.string.app_id));
        sr.setOnRequestCompleteListener(new ServerRequest.OnRequestCompleteListener() {
            
            @Override
            public void onRequestComplete(JSONObject response) {
                // Looks the list up again when the response arrives instead of reusing the one
                // captured when the request was built.
                ArrayList<Wallpaper> currentWallpapers;
                if (isHome)
                    currentWallpapers = DataManager.getsInstance().getHomeArrayList();
                else
                    currentWallpapers = DataManager.getsInstance().getMoreArrayList();
                try {
                    if (isHome) {
                        // "more" is read first, so the flag changes even if a later field is
                        // missing and parsing stops with a JSONException; entries appended before
                        // that point stay in the list.
                        mHomeMore = response.getBoolean("more");
                    } else {
                        mMoreMore = response.getBoolean("more");
                    }
                    JSONArray wallpapers = response.getJSONArray("wallpapers");
                    String path = response.getString("path");
                    
                    for (int i = 0; i < wallpapers.length(); i++) {
                        JSONObject wallpaperObj = (JSONObject) wallpapers.get(i);
                        Wallpaper wallpaper = new Wallpaper();
                        // "link" entries take their thumbnail address as given plus a page URL.
                        // Other types build the image and thumbnail paths from the response's base
                        // "path", the entry's "package" and its "image" file name, with the
                        // thumbnail under "thumb".
                        if (wallpaperObj.getString("type").equals("link")) {
                            wallpaper.setThumb(wallpaperObj.getString("image"));
                            wallpaper.setmUrl(wallpaperObj.getString("url"));
                        } else {
                            wallpaper.setImage(path + "/" + wallpaperObj.getString("package")
                                    + "/"
                                    + wallpaperObj.getString("image"));
                            wallpaper.setThumb(path
                                    + wallpaperObj.getString("package")
                                    + "/thumb/"
                                    + wallpaperObj.getString("image"));
                        }
                        
                        wallpaper.setType(wallpaperObj.getString("type"));
                        mImageLoaders.add(new ImageLoader());
                        currentWallpapers.add(wallpaper);
                        // The adapter is notified after each single append, so getCount is read
                        // again as the list grows.
                        mPagerAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
            
            @Override
            public void onError() {
                // On failure, a dialog offers Retry, which rebuilds the same mode's request and
                // reads the list size again for "start", or Cancel, which closes the activity.
                new AlertDialog.Builder(WallpaperActivity.this)
                .setTitle(R.string.attention)
                .setMessage(R.string.connect_error)
                .setPositiveButton(R.string.btn_retry_text,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadWallpapers(isHome);
                            }
                        })
                .setNegativeButton(R.string.btn_cancel_text,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
            }
        });
        sr.execute();
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Pairs with MobclickAgent.onPause so analytics sees when this screen is in the
        // foreground.
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Builds pages from mWallpapers by reusing the three slot views rather than inflating one view
     * per position.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        
        @Override
        public int getCount() {
            // Reports zero pages when no list is loaded, so the pager shows nothing.
            return mWallpapers == null ? 0 : mWallpapers.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page's key is its view, because instantiateItem returns the slot view itself.
            return view == object;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            
        }
        
        @Override
        public void startUpdate(ViewGroup container) {
            
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Example: positions 1, 4 and 7 all map to slot 1 and share one view and one pair of
            // loaders.
            final int slot = position % 3;
            try {
                // A slot view that is still attached shows an older position. It is detached, its
                // image is cleared, its spinner is shown and the slot's pending loads are
                // cancelled, so a late result cannot land on the new page. Index 0 places it first
                // among the container's children.
                if (mListViews.get(slot).getParent() == null) {
                    container.addView(mListViews.get(slot), 0);
                } else {
                    ((ViewGroup) mListViews.get(slot).getParent()).removeView(mListViews
                            .get(slot));
                    final ImageView imageView = (ImageView) mListViews.get(slot).findViewById(
                            R.id.wallpaper_image_view);
                    ProgressBar bar = (ProgressBar) mListViews.get(slot).findViewById(
                            R.id.image_pro_bar);
                    bar.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(null);
                    imageView.setImageResource(0);
                    mImageLoaders.get(slot).cancel();
                    mThumbLoaders.get(slot).cancel();
                    container.addView(mListViews.get(slot), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // These lookups search the recycled page view just added for this position, so each
            // page gets its own image, buttons and web content.
            View page = mListViews.get(slot);
            final ImageView imageView = (ImageView) page.findViewById(R.id.wallpaper_image_view);
            final MyWebView webView = (MyWebView) page.findViewById(R.id.web_view);
            final Button setWallpaperBtn = (Button) page.findViewById(R.id.btn_set_wallpaper);
            final Button loadWallpaperBtn = (Button) page.findViewById(R.id.btn_load_wallpaper);
            final ProgressBar progressBar = (ProgressBar) page.findViewById(R.id.image_pro_bar);
            RelativeLayout relativeLayout = (RelativeLayout) page.findViewById(R.id.page_wallpaper_relayout);
            // The function-button background is applied only on API 14 and later; older versions
            // keep the background set in the layout.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                loadWallpaperBtn.setBackgroundResource(R.drawable.btn_function);
                setWallpaperBtn.setBackgroundResource(R.drawable.btn_function);
            }
            
            // Stores this page's scroll view in the shared field that onPageSelected also sets and
            // setImageViewHeight reads, so the field holds whichever page was handled last.
            mScrollView = (ScrollView) page.findViewById(R.id.page_scroll_view);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                
                @Override
                public void onClick(final View view) {
                    // The button is disabled until the download completes or fails.
                    view.setClickable(false);
                    String set = getString(R.string.set_wallpaper);
                    String load = getString(R.string.load_wallpaper);
                    String please_wait = getString(R.string.please_wait);
                    // One listener serves both buttons: comparing the clicked view with
                    // setWallpaperBtn picks the dialog title and decides whether the image is
                    // applied.
                    String s = view == setWallpaperBtn ? set : load;
                    final ProgressDialog proDialog = ProgressDialog.show(WallpaperActivity.this,
                            s, please_wait);
                    // Uses a new loader rather than the slot loaders, so cancelling a recycled
                    // slot does not stop a download the user started.
                    final ImageLoader imageLoader = new ImageLoader();
                    // position is the one instantiateItem was called with, so each page's buttons
                    // act on the wallpaper that page was built for.
                    final String image = mWallpapers.get(position).getImage();
                    // The Drawable passed to onLoadComplete is ignored; the bitmap is decoded from
                    // the disk path that getDiskImage returns, which relies on the disk cache
                    // level requested here.
                    imageLoader.loadImage(WallpaperActivity.this, image,
                            ImageLoader.CACHE_LEVEL_DISK, new ImageLoader.OnLoadCompleteListener() {
                                
                                @Override
                                public void onLoadComplete(Drawable d) {
                                    String imagePath = imageLoader.getDiskImage(image);
                                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                                    WallpaperManager wallpaperManager = WallpaperManager
                                            .getInstance(WallpaperActivity.this);
                                    // Only the set button calls setBitmap; the load button just
                                    // reports success once the image is on disk.
                                    if (view == setWallpaperBtn) {
                                        try {
                                            wallpaperManager.setBitmap(bitmap);
                                            Toast.makeText(WallpaperActivity.this,
                                                    R.string.set_wallpaper_succ_msg,
                                                    Toast.LENGTH_SHORT).show();
                                        } catch (IOException e) {
                                            // If setBitmap throws, no message is shown, but the
                                            // dialog is still dismissed and the button re-enabled
                                            // below.
                                            e.printStackTrace();
                                        }
                                    } else
                                        Toast.makeText(WallpaperActivity.this,
                                                R.string.load_wallpaper_succ_msg,
                                                Toast.LENGTH_SHORT).show();
                                    proDialog.dismiss();
                                    view.setClickable(true);
                                }
                                
                                @Override
                                public void onError() {
                                    // ImageLoader reports errors on its background thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            proDialog.dismiss();
                                            view.setClickable(true);
                                        }
                                    });
                                }
                            });
                }
            };
            setWallpaperBtn.setOnClickListener(onClickListener);
            loadWallpaperBtn.setOnClickListener(onClickListener);
            webView.setVerticalScrollBarEnabled(false);
            // The slot loaders are reused for display, so the cancel calls made when the view is
            // recycled stop these loads.
            final ImageLoader imageLoader = mImageLoaders.get(slot);
            ImageLoader thumbLoader = mThumbLoaders.get(slot);
            String thumb = mWallpapers.get(position).getThumb();
            // "link" entries hide the image area and load the entry's own URL into the page's web
            // view. Other entries show the image area, and the web view loads a page keyed by the
            // app id.
            if (mWallpapers.get(position).getType().equals("link")) {
                relativeLayout.setVisibility(View.GONE);
                String url = mWallpapers.get(position).getmUrl();
                webView.loadUrl(url);
            } else {
                relativeLayout.setVisibility(View.VISIBLE);
                webView.loadUrl("http://appstore.example/wallpaper_page.php?id="
                        + getString(R.string.app_id));
                // show the thumbnail first, then replace it with the full image
                thumbLoader.loadImage(WallpaperActivity.this, thumb, ImageLoader.CACHE_LEVEL_MEMORY,
                        new ImageLoader.OnLoadCompleteListener() {
                            
                            @Override
                            public void onLoadComplete(Drawable d) {
                                // The spinner stays over the thumbnail until the full image
                                // replaces it. Neither error callback changes the view, so a
                                // failed full-image load leaves the thumbnail and the spinner
                                // showing.
                                progressBar.setVisibility(View.VISIBLE);
                                imageView.setImageDrawable(d);
                                final String image = mWallpapers.get(position).getImage();
                                imageLoader.loadImage(WallpaperActivity.this, image,
                                        ImageLoader.CACHE_LEVEL_NONE, new ImageLoader.OnLoadCompleteListener() {
                                            
                                            @Override
                                            public void onLoadComplete(Drawable d) {
                                                progressBar.setVisibility(View.GONE);
                                                imageView.setImageDrawable(d);
                                            }
                                            
                                            @Override
                                            public void onError() {
                                                
                                            }
                                        });
                            }
                            
                            @Override
                            public void onError() {
                                
                            }
                        });
            }
            // Returns the slot view as the page key that isViewFromObject compares against.
            return mListViews.get(slot);
        }
        
        @Override
        public void finishUpdate(ViewGroup container) {
        }
        
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
        
        @Override
        public Parcelable saveState() {
            // Returning null keeps no pager state across recreation, and restoreState ignores
            // whatever it receives.
            return null;
        }
        
    }
    
    /**
     * Sizes the current page's image area to the width and height of the scroll view last stored
     * in mScrollView. This gives real sizes only after layout; before it, getWidth and getHeight
     * return 0. The LinearLayout params assume the area's parent is a LinearLayout.
     */
    public void setImageViewHeight() {
        RelativeLayout relativeLayout = (RelativeLayout) mListViews.get(mViewPager.getCurrentItem() % 3).findViewById(R.id.page_wallpaper_relayout);
        int width = mScrollView.getWidth();
        int height = mScrollView.getHeight();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, height);
        relativeLayout.setLayoutParams(param);
    }
}
