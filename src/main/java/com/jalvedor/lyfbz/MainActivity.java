/*
 * Hosts a three-page ViewPager with two paged wallpaper grids and a web page of apps, plus a tab
 * strip that stays in sync with the pager. Each grid's adapter reads a list held by DataManager.
 * loadWallpapers posts a request with that list's current size as the start offset, appends the
 * parsed entries to the list and refreshes the adapter. Scroll listeners on the grids' scroll
 * views call loadWallpapers when a view reaches its bottom, and per-offset flag arrays and
 * scroll-height marks stop the same page being fetched twice. Tapping a tile opens
 * WallpaperActivity; the back key moves to the apps page, and from there two presses within two
 * seconds quit.
 */
package com.jalvedor.lyfbz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adasdk.PushManager;
import com.jalvedor.lyfbz.data.DataManager;
import com.jalvedor.lyfbz.data.Wallpaper;
import com.jalvedor.lyfbz.network.ImageLoader;
import com.jalvedor.lyfbz.network.ImageLoader.OnLoadCompleteListener;
import com.jalvedor.lyfbz.network.ServerRequest;
import com.jalvedor.lyfbz.network.ServerRequest.OnRequestCompleteListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import net.youmi.android.AdManager;
import net.youmi.android.spot.SpotManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnClickListener {
	public static final String REFRESH = "REFRESH";
	public static final String IMAGE = "IMAGE";
	/**
	 * Screen size in pixels, filled by initScreenProperty while initViews runs; the grid adapter
	 * sizes each tile from sScreenWidth, so the value is 0 until then.
	 */
	public static int sScreenHeight = 0;
	public static int sScreenWidth = 0;
	// 设置预加载数组大小
	public static int MAX_MORE_WALLPAPERS = 10000;

	private RelativeLayout mHomeTab;
	private RelativeLayout mMoreTab;
	private RelativeLayout mAppsTab;
	private LinearLayout mHomeTabLine;
	private LinearLayout mMoreTabLine;
	private LinearLayout mAppsTabLine;
	private MyScrollView mHomeMyScrollView;
	private MyScrollView mMoreMyScrollView;
	private RelativeLayout mHomeLoadLayout;
	private RelativeLayout mMoreLoadLayout;
	private ProgressBar mHomeProBar;
	private ProgressBar mMoreProBar;
	private ProgressBar mAppsProBar;
	private GridView mHomeWallpaperGrid;
	private GridView mMoreWallpaperGrid;
	private MyWebView mAppsWebView;  

	private ViewPager mViewPager;
	private TabPagerAdapter mPagerAdapter;
	private ArrayList<View> mListViews;
	private LayoutInflater mInflater;
	private OnItemClickListener mOnItemClickListener;
	private WallpaperGridAdapter mHomeWallpaperGridAdapter;
	private WallpaperGridAdapter mMoreWallpaperGridAdapter;

	/**
	 * Last 'more' value the server returned for each list; once it is false, the scroll listener
	 * stops triggering loads for that list.
	 */
	private boolean mHomeMore = true;
	private boolean mMoreMore = true;
	/**
	 * True when the next response should update the matching more flag; each starts true so the
	 * first responses read it, and each scroll-triggered load sets it again.
	 */
	private boolean mHomeScroll = true;
	private boolean mMoreScroll = true;
	/**
	 * One flag per start offset for each list; loadWallpapers sets the flag at the offset it sends
	 * and onError clears it.
	 */
	private boolean mIsHomeLoading[] = new boolean[MAX_MORE_WALLPAPERS];
	private boolean mIsMoreLoading[] = new boolean[MAX_MORE_WALLPAPERS];
	/**
	 * Largest scrollY at which a bottom-of-list load was triggered; a new load needs a strictly
	 * larger scrollY.
	 */
	private int mHomeOnce = 0;
	private int mMoreOnce = 0;

	private TextView mMoreDotTextView;
	private TextView mAppsDotTextView;
	private SharedPreferences mSharedPre;

	/**
	 * Time in ms of the last back press that showed the exit toast; 0 means there has been none
	 * yet.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 推送
		PushManager.getInstance(this).startAlarmReceiver(this);

		DataManager.getsInstance().init();
		// 初始化WebView公共部件
		MyWebView.init(this);

		initViews();
		initAdvertisement();

		// Selecting the home tab creates the home adapter before loadWallpapers(true), whose
		// response calls notifyDataSetChanged on it without a null check.
		mHomeTab.performClick();
		loadWallpapers(true);
		loadWallpapers(false);
		// Holds the more list's first image between launches; the response handler in
		// loadWallpapers reads and writes it.
		mSharedPre = getSharedPreferences(REFRESH, MODE_PRIVATE);

		for (int i = 0; i < MAX_MORE_WALLPAPERS; i++) {
			mIsHomeLoading[i] = false;
			mIsMoreLoading[i] = false;
		}
	}

	public void initViews() {
		mHomeTab = (RelativeLayout) this.findViewById(R.id.home_tab);
		mHomeTab.setOnClickListener(this);
		mMoreTab = (RelativeLayout) this.findViewById(R.id.more_tab);
		mMoreTab.setOnClickListener(this);
		mAppsTab = (RelativeLayout) this.findViewById(R.id.apps_tab);
		mAppsTab.setOnClickListener(this);
		mHomeTabLine = (LinearLayout) this.findViewById(R.id.home_tab_line);
		mMoreTabLine = (LinearLayout) this.findViewById(R.id.more_tab_line);
		mAppsTabLine = (LinearLayout) this.findViewById(R.id.apps_tab_line);
		mViewPager = (ViewPager) this.findViewById(R.id.main_view_pager);
		mMoreDotTextView = (TextView) this.findViewById(R.id.txt_round_more);
		mAppsDotTextView = (TextView) this.findViewById(R.id.txt_round_apps);

		// The loader setup and screen metrics are done before any grid tile is built, because
		// tiles create ImageLoader instances and size themselves from sScreenWidth.
		ImageLoader.init();
		initScreenProperty();
		initViewPager();
		initListeners();
	}

	public void initViewPager() {
		mInflater = getLayoutInflater();
		mListViews = new ArrayList<View>();

		// Pages are inflated once and kept in mListViews in tab order (0 home, 1 more, 2 apps) for
		// TabPagerAdapter to reuse; these indexes must match the tab handling in onClick and
		// onPageSelected.
		mListViews.add(mInflater.inflate(R.layout.page_home, null));
		mHomeMyScrollView = (MyScrollView) mListViews.get(0).findViewById(R.id.scroll_view);
		mHomeWallpaperGrid = (MyGridView) mListViews.get(0).findViewById(R.id.grid_view);
		
		// 加载广告
		MyWebView homeWebView = (MyWebView) mListViews.get(0).findViewById(R.id.web_view);
		homeWebView.setVerticalScrollBarEnabled(false);
		// Exposes this activity to page script under the name MainActivity, so the home page can
		// call showAppsTabNewDot.
		homeWebView.addJavascriptInterface(this, "MainActivity");
		homeWebView.loadUrl("http://wallpaper-host.example/wallpaper_home_ad.php?id=" + getString(R.string.app_id));
		
		mHomeLoadLayout = (RelativeLayout) mListViews.get(0).findViewById(R.id.load_relative_layout);
		mHomeProBar = (ProgressBar) mListViews.get(0).findViewById(R.id.pro_bar);

		mListViews.add(mInflater.inflate(R.layout.page_more, null));
		mMoreMyScrollView = (MyScrollView) mListViews.get(1).findViewById(R.id.scroll_view);
		mMoreWallpaperGrid = (MyGridView) mListViews.get(1).findViewById(R.id.grid_view);
		mMoreLoadLayout = (RelativeLayout) mListViews.get(1).findViewById(R.id.load_relative_layout);
		mMoreProBar = (ProgressBar) mListViews.get(1).findViewById(R.id.pro_bar);

		mListViews.add(mInflater.inflate(R.layout.page_apps, null));
		final ImageButton backImageBtn = (ImageButton) mListViews.get(2).findViewById(R.id.btn_back);
		final ImageButton refreshImageBtn = (ImageButton) mListViews.get(2).findViewById(R.id.btn_refresh);
		mAppsWebView = (MyWebView) mListViews.get(2).findViewById(R.id.web_view);
		mAppsProBar = (ProgressBar) mListViews.get(2).findViewById(R.id.pro_bar);
		mAppsWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The back button is shown only after a page finishes loading and the web view has
				// history to return to.
				if (progress < 100) {
					mAppsProBar.setVisibility(View.VISIBLE);
				} else {
					mAppsProBar.setVisibility(View.GONE);
					if (mAppsWebView.canGoBack()) {
						backImageBtn.setVisibility(View.VISIBLE);
					} else {
						backImageBtn.setVisibility(View.GONE);
					}
				}
			}
		});
		backImageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAppsWebView.goBack();
			}
		});
		refreshImageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAppsWebView.reload();
			}
		});

		mPagerAdapter = new TabPagerAdapter();

		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);
	}

	public void initListeners() {
		mOnItemClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the list of the current page, home on page 0 and more
				// otherwise; mUrl is assigned only for link entries in loadWallpapers.
				Intent intent = new Intent(MainActivity.this, WallpaperActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("is_home", mViewPager.getCurrentItem() == 0);
				String url;
				if (mViewPager.getCurrentItem() == 0) {
					url = DataManager.getsInstance().getHomeArrayList().get(position).getmUrl();
				} else {
					url = DataManager.getsInstance().getMoreArrayList().get(position).getmUrl();
				}
				intent.putExtra("url", url);
				startActivity(intent);
			}

		};
		mHomeWallpaperGrid.setOnItemClickListener(mOnItemClickListener);
		mMoreWallpaperGrid.setOnItemClickListener(mOnItemClickListener);

		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// The more grid gets its adapter as soon as a swipe starts, so its tiles are ready
				// before page 1 is selected; onClick later reuses the same adapter.
				if (state == ViewPager.SCROLL_STATE_DRAGGING && mMoreWallpaperGridAdapter == null) {
					mMoreWallpaperGridAdapter = new WallpaperGridAdapter(DataManager.getsInstance().getMoreArrayList());
					mMoreWallpaperGrid.setAdapter(mMoreWallpaperGridAdapter);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// A swipe goes through the tab's click handler, so the underline, dots and
				// adapters update just as they do for a tap.
				if (position == 0) {
					mHomeTab.performClick();
				} else if (position == 1) {
					mMoreTab.performClick();
				} else {
					mAppsTab.performClick();
				}
			}

		});

		mHomeWallpaperGrid.setVerticalScrollBarEnabled(false);
		mMoreWallpaperGrid.setVerticalScrollBarEnabled(false);

		mHomeMyScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
			@Override
			public void onScroll(int scrollY) {
				// 判断是否滚动到底部
				if (mHomeMyScrollView.getChildAt(0).getMeasuredHeight() - mHomeMyScrollView.getHeight() == scrollY && mHomeMore) {
					// The bottom is reached when scrollY equals child height minus view height,
					// e.g. 3000 px of content in an 1800 px view is at the bottom at scrollY 1200;
					// a load starts only while mHomeMore is true.
					mHomeLoadLayout.setVisibility(View.VISIBLE);
					// Example: the first bottom at 1200 records 1200 and loads, and later events
					// at 1200 return; once the appended tiles make the content taller, a bottom at
					// a larger scrollY triggers again.
					if (mHomeOnce < scrollY) {
						mHomeOnce = scrollY;
					} else {
						return;
					}
					mHomeWallpaperGridAdapter.notifyDataSetChanged();
					// Marks that the response to this load should refresh mHomeMore.
					mHomeScroll = true;
					loadWallpapers(true);
				}
			}
		});
		mMoreMyScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
			@Override
			public void onScroll(int scrollY) {
				// Same bottom check and once-per-height guard as the home listener, using the more
				// list's state.
				if (mMoreMyScrollView.getChildAt(0).getMeasuredHeight() - mMoreMyScrollView.getHeight() == scrollY && mMoreMore) {
					mMoreLoadLayout.setVisibility(View.VISIBLE);
					if(mMoreOnce < scrollY){
						mMoreOnce = scrollY;
					}else{
						return;
					}

					mMoreWallpaperGridAdapter.notifyDataSetChanged();
					mMoreScroll = true;
					loadWallpapers(false);
				}
			}
		});
	}

	public void initAdvertisement() {
		String id = this.getString(R.string.youmi_publisher_id);
		String key = this.getString(R.string.youmi_key);
		// 有米广告SDK初始化， true：展示测试广告；false：展示线上广告。
		AdManager.getInstance(this).init(id, key, false);
		SpotManager.getInstance(this).loadSpotAds();
	}

	public void initScreenProperty() {
		// Read once, from initViews; the values are not updated later in this class.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		sScreenHeight = displayMetrics.heightPixels;
		sScreenWidth = displayMetrics.widthPixels;
	}

	@Override
	public void onClick(View v) {
		// Adapters are created on first selection and then reused; setting the adapter again and
		// notifying it refreshes the grid with any entries appended meanwhile.
		if (v == mHomeTab) {
			if (mHomeWallpaperGridAdapter == null) {
				mHomeWallpaperGridAdapter = new WallpaperGridAdapter(DataManager.getsInstance().getHomeArrayList());
			}
			mHomeWallpaperGrid.setAdapter(mHomeWallpaperGridAdapter);
			mViewPager.setCurrentItem(0);
			mHomeTabLine.setVisibility(View.VISIBLE);
			mMoreTabLine.setVisibility(View.INVISIBLE);
			mAppsTabLine.setVisibility(View.INVISIBLE);
			mHomeWallpaperGridAdapter.notifyDataSetChanged();
		} else if (v == mMoreTab) {
			if (mMoreWallpaperGridAdapter == null) {
				mMoreWallpaperGridAdapter = new WallpaperGridAdapter(DataManager.getsInstance().getMoreArrayList());
			}
			mMoreWallpaperGrid.setAdapter(mMoreWallpaperGridAdapter);
			mViewPager.setCurrentItem(1);
			mHomeTabLine.setVisibility(View.INVISIBLE);
			mMoreTabLine.setVisibility(View.VISIBLE);
			mAppsTabLine.setVisibility(View.INVISIBLE);
			mMoreWallpaperGridAdapter.notifyDataSetChanged();
			// Viewing the more tab hides the new-content dot that loadWallpapers may have shown.
			mMoreDotTextView.setVisibility(View.GONE);
		} else if (v == mAppsTab) {
			mViewPager.setCurrentItem(2);
			mHomeTabLine.setVisibility(View.INVISIBLE);
			mMoreTabLine.setVisibility(View.INVISIBLE);
			mAppsTabLine.setVisibility(View.VISIBLE);
			mAppsDotTextView.setVisibility(View.GONE);
			// The discover page reloads each time the apps tab is chosen, whether by a tap, a
			// swipe or the back key through exit.
			mAppsWebView.loadUrl("http://wallpaper-host.example/wallpaper_discover.php?id=" + getString(R.string.app_id));
		}
	}

	/**
	 * Builds an 18-item page request for one list, with start set to that list's current size;
	 * e.g. after two pages the home list holds 36, so start is 36. Synchronized so that the
	 * check-and-set of the offset flag below cannot interleave between callers.
	 */
	synchronized public void loadWallpapers(final boolean isHome) {
		ServerRequest sr;
		final ArrayList<Wallpaper> currentWallpapers;
		if (isHome) {
			// 加载精选热点
			sr = ServerRequest.createRequest("get_wallpapers");
			sr.addPostParam("count", "18");
			sr.addPostParam("source", "app");
			currentWallpapers = DataManager.getsInstance().getHomeArrayList();
		} else {
			// 加载精品库
			sr = ServerRequest.createRequest("get_wallpapers");
			sr.addPostParam("count", "18");
			sr.addPostParam("source", "more");
			currentWallpapers = DataManager.getsInstance().getMoreArrayList();
		}
		sr.addPostParam("start", String.valueOf(currentWallpapers.size()));
		sr.addPostParam("id", getString(R.string.app_id));

		// Duplicate guard keyed by list size: a page request is sent at most once per start
		// offset, so repeated scroll events at the same bottom position cannot fetch the same
		// batch twice. onError clears the flag so that Retry can send it again. A size of
		// MAX_MORE_WALLPAPERS or more would index past the array.
		if (isHome && mIsHomeLoading[currentWallpapers.size()] || !isHome && mIsMoreLoading[currentWallpapers.size()]) {
			return;
		}
		if (isHome) {
			mIsHomeLoading[currentWallpapers.size()] = true;
		} else {
			mIsMoreLoading[currentWallpapers.size()] = true;
		}

		sr.setOnRequestCompleteListener(new OnRequestCompleteListener() {

			@Override
			public void onRequestComplete(JSONObject response) {
				// The list is fetched again here; entries are appended in server order and the
				// grid is notified after each one.
				ArrayList<Wallpaper> currentWallpapers;
				if (isHome) {
					// 获取精选热点
					currentWallpapers = DataManager.getsInstance().getHomeArrayList();
					mHomeProBar.setVisibility(View.GONE);
				} else {
					// 获取精品库
					currentWallpapers = DataManager.getsInstance().getMoreArrayList();
					mMoreProBar.setVisibility(View.GONE);
				}
				try {
					JSONArray wallpapers = response.getJSONArray("wallpapers");
					String path = response.getString("path");

					// 没有更多壁纸时隐藏加载栏
					if (isHome && mHomeScroll) {
						// 'more' is read only while the scroll flag is set, and the flag is then
						// cleared, so a response to a request not marked by a scroll leaves the
						// more flag as it was.
						mHomeMore = response.getBoolean("more");
						if (!mHomeMore) {
							mHomeLoadLayout.setVisibility(View.GONE);
						}
						mHomeScroll = false;
					} else if (!isHome && mMoreScroll) {
						mMoreMore = response.getBoolean("more");
						if (!mMoreMore) {
							mMoreLoadLayout.setVisibility(View.GONE);
						}
						mMoreScroll = false;
					}

					JSONObject jsonObj;
					for (int i = 0; i < wallpapers.length(); i++) {
						jsonObj = (JSONObject) wallpapers.get(i);
						Wallpaper wallpaper = new Wallpaper();
						// Link entries carry a ready thumbnail URL and a target url; other entries
						// build their image and thumbnail paths from the response's path, the
						// entry's package and its image name.
						if (jsonObj.getString("type").equals("link")) {
							wallpaper.setThumb(jsonObj.getString("image"));
							wallpaper.setmUrl(jsonObj.getString("url"));
						} else {
							wallpaper.setImage(path + "/" + jsonObj.getString("package") + "/" + jsonObj.getString("image"));
							wallpaper.setThumb(path + jsonObj.getString("package") + "/" + "thumb" + "/" + jsonObj.getString("image"));
						}
						wallpaper.setType(jsonObj.getString("type"));
						currentWallpapers.add(wallpaper);
						if (isHome) {
							mHomeWallpaperGridAdapter.notifyDataSetChanged();
						} else {
							// The more adapter may not exist yet if neither tab 1 nor a swipe has
							// created it, so the notify is skipped; an adapter created later reads
							// the same list.
							if (mMoreWallpaperGridAdapter != null) {
								mMoreWallpaperGridAdapter.notifyDataSetChanged();
							}
						}
					}
					// 精品库首批数据的第一张与上次记录不同时显示新标记
					if (wallpapers.length() > 0 && wallpapers.length() == DataManager.getsInstance().getMoreArrayList().size()) {
						// For the more list, a batch length equal to the list size means the list
						// was empty before this batch, so this is its first page.
						String firstImage = DataManager.getsInstance().getMoreArrayList().get(0).getImage();
						if (DataManager.getsInstance() == null) {
							Log.d("xxx", "Instance()==null");
						}
						if (DataManager.getsInstance().getMoreArrayList() == null) {
							Log.d("xxx", "MoreArrayList()==null");
						}
						if (DataManager.getsInstance().getMoreArrayList().get(0).getImage() == null) {
							Log.d("xxx", "Image()==null");
						}
						if (mSharedPre == null) {
							Log.d("xxx", "mSharedPre==null");
						}
						if (firstImage != null && !firstImage.equals(mSharedPre.getString(IMAGE, null))) {
							mMoreDotTextView.setVisibility(View.VISIBLE);
						}
						// Saved even when unchanged, so the dot appears only when the first image
						// differs from the one seen on an earlier load.
						mSharedPre.edit().putString(IMAGE, DataManager.getsInstance().getMoreArrayList().get(0).getImage()).commit();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError() {
				(isHome ? mIsHomeLoading : mIsMoreLoading)[currentWallpapers.size()] = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				// The dialog cannot be dismissed without a choice; Cancel closes the activity.
				builder.setTitle(R.string.attention).setCancelable(false)
						.setMessage(R.string.connect_error)
						.setPositiveButton(R.string.btn_retry_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retrying calls loadWallpapers with the same offset, whose
								// duplicate flag onError cleared, so the request is sent again.
								loadWallpapers(isHome);
							}
						}).setNegativeButton(R.string.btn_cancel_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).create().show();
			}
		});

		sr.execute();
	}

	/**
	 * Called from the home page's script through the interface added in initViewPager; such calls
	 * arrive off the UI thread, so the view change is posted to it.
	 */
	@JavascriptInterface
	public void showAppsTabNewDot() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAppsDotTextView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is not called for Back, so its default handling is skipped and exit() decides what
		// happens instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		// From the home or more page, Back moves to the apps page; on the apps page two presses
		// within 2000 ms quit. For example, presses at 0 and 1500 ms quit, while a second press at
		// 2500 ms shows the toast again.
		if (mViewPager.getCurrentItem() != 2) {
			mAppsTab.performClick();
		} else {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), R.string.more_click_exit, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
		}
	}

	/**
	 * Serves the three views inflated in initViewPager; each page object is its own view, which
	 * isViewFromObject matches by identity.
	 */
	private class TabPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Per-tile state kept in the tile's tag: mThumb is the URL currently shown or loading, and
	 * each tile owns its own ImageLoader.
	 */
	private class AppViewHolder {
		private ImageView mImage;
		private ImageLoader mImageLoader;
		private ProgressBar mThumbProBar;
		private String mThumb = null;
	}

	/**
	 * Reads the list it is given directly, so entries that loadWallpapers appends appear after
	 * notifyDataSetChanged; getItem returns null and getItemId returns 0, so clicks are resolved
	 * by position alone.
	 */
	public class WallpaperGridAdapter extends BaseAdapter {
		// 数据
		private ArrayList<Wallpaper> mAdapterWallpapers;

		public WallpaperGridAdapter(ArrayList<Wallpaper> wallpapers) {
			mAdapterWallpapers = wallpapers;
		}

		@Override
		public int getCount() {
			return mAdapterWallpapers == null ? 0 : mAdapterWallpapers.size();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;
			if (convertView == null) {
				// New tiles are square, each side a third of the screen width; e.g. a 1080 px wide
				// screen gives 360 x 360.
				convertView = getLayoutInflater().inflate(R.layout.item_wallpaper, parent, false);
				holder = new AppViewHolder();
				holder.mThumbProBar = (ProgressBar) convertView.findViewById(R.id.thumb_pro_bar);
				holder.mImage = (ImageView) convertView.findViewById(R.id.item_image);
				holder.mImageLoader = new ImageLoader();
				ViewGroup.LayoutParams para = holder.mImage.getLayoutParams();
				para.width = sScreenWidth / 3;
				para.height = sScreenWidth / 3;
				holder.mImage.setLayoutParams(para);
				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}
			// A recycled tile reloads only when its thumbnail URL differs from the one it last
			// requested, so returning to the same item keeps its image; otherwise it shows the
			// placeholder and the spinner until the load completes.
			if (holder.mThumb == null || !holder.mThumb.equals(mAdapterWallpapers.get(position).getThumb())) {
				holder.mThumb = mAdapterWallpapers.get(position).getThumb();
				holder.mImage.setImageResource(R.drawable.background_picture);
				holder.mThumbProBar.setVisibility(View.VISIBLE);
				final AppViewHolder itemHolder = holder;
				holder.mImageLoader.loadImage(MainActivity.this, holder.mThumb, ImageLoader.CACHE_LEVEL_MEMORY, new OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(final Drawable drawable) {
						// Posted through runOnUiThread so the view update runs on the UI thread,
						// whichever thread delivers the callback.
						runOnUiThread(new Runnable() {
							public void run() {
								itemHolder.mImage.setImageDrawable(drawable);
								itemHolder.mThumbProBar.setVisibility(View.GONE);
							}
						});
					}

					// On failure the placeholder and the spinner stay as they are.
					@Override
					public void onError() {
					}
				});
			}
			return convertView;
		}
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Reports the session's resume and pause to the analytics agent.
    	MobclickAgent.onResume(this);
    }
	
	@Override
    public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
    }
}
