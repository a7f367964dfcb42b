/*
 * A WebView that turns on JavaScript and DOM storage and exposes itself to page scripts as
 * WallpaperAppBox. Through it, pages can store strings, open links in the system browser, show
 * dialogs, launch or download apps through DownloadService, show ads, hide the view and resize the
 * wallpaper image. Links to the two listed hosts stay inside the view, and every other URL goes to
 * an external browser. Every bridge method works through the static activity set by init, so init
 * must run before any page script calls them. UI work is posted with runOnUiThread because bridge
 * calls arrive off the UI thread.
 */
package com.jalvedor.lyfbz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalvedor.lyfbz.services.DownloadService;

import java.util.List;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;
import net.youmi.android.spot.SpotManager;

/**
 * 自定义WebView控件继承WebView并重写shouldOverrideUrlLoading,在网页中打开本应用服务器的其它页面时用WebView打开,
 * 其它网站的地址调用手机的浏览器打开,使其页面接触不到WallpaperAppBox接口
 *
 */
public class MyWebView extends WebView {
	
	/**
	 * Shared by all instances and null until init runs; every bridge method dereferences it.
	 */
	private static Activity sActivity;

	/**
	 * 保存宿主Activity,供JS接口方法使用
	 */
	public static void init(Activity activity) {
		sActivity = activity;
	}

	//@SuppressLint是为了消除Android lint的警告,而不是告诉编译器不作检查只要不影响编译通过即可
	@SuppressLint("SetJavaScriptEnabled")
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebChromeClient(new WebChromeClient());
		// Each public method marked JavascriptInterface becomes callable from page scripts as
		// WallpaperAppBox.methodName(...).
		addJavascriptInterface(this, "WallpaperAppBox");
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 本应用服务器的链接在本webview中打开,其它链接用浏览器打开
				String host = Uri.parse(url).getHost();
				// The host match is exact, so a subdomain, or a URL without a host such as
				// mailto:, takes the browser branch.
				if ("wallpaper-host.example".equals(host) || "appstore.example".equals(host)) {
					view.loadUrl(url);
				} else {
					openURLByWebBrowser(url);
				}
				// Returning true in both branches stops the WebView from loading the URL by
				// itself, so the explicit loadUrl is the only in-view navigation.
				return true;
			}
		});
	}

	/**
	 * Returns null instead of throwing when the package is not installed, and openPackage reads
	 * null as "not installed".
	 */
	private PackageInfo packageExists(String packageName) {
		PackageInfo pi = null;
		try {
			pi = sActivity.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	@JavascriptInterface
	public void setString(String key, String value) {
		// setString and getString share the private "webview" preferences file, so values survive
		// page reloads and app restarts; commit writes synchronously.
		SharedPreferences sp = sActivity.getSharedPreferences("webview", Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}

	@JavascriptInterface
	public String getString(String key) {
		SharedPreferences sp = sActivity.getSharedPreferences("webview", Context.MODE_PRIVATE);
		// A key that was never set yields null.
		return sp.getString(key, null);
	}

	/**
	 * JS调用此方法可在系统浏览器中打开url
	 * @param url
	 */
	@JavascriptInterface
	public void openURLByWebBrowser(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// When no installed app can handle the URI, the exception is only logged and nothing
			// opens.
			sActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * JS调用此方法可在AlertDialog中显示url
	 * @param title
	 * @param message
	 * @param url
	 */
	@JavascriptInterface
	public void showUrlDialog(final String title, final String message, final String url) {
		// The dialog is built on the UI thread. The positive button reuses openURLByWebBrowser,
		// and the negative button only dismisses.
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
				builder.setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.btn_open_url_text, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								openURLByWebBrowser(url);
							}
						})
						.setNegativeButton(R.string.btn_cancel_text, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
			}
		});
	}
	
	@JavascriptInterface
	public void downloadAndOpenApk(String packageName, String name, String desc, String url, String toast, boolean overwrite, boolean createShortcut, String shortcutIcon) {
		// The download runs only when the package is not installed. autoOpen is forced to true,
		// and the package name is reused as the shortcut package.
		if (!openPackage(packageName)) {
			downloadUrl(name, desc, url, toast, overwrite, true, createShortcut, packageName, shortcutIcon);
		}
	}
	
	@JavascriptInterface
	public boolean openPackage(String packageName) {
		PackageInfo pi = packageExists(packageName);
		if (pi == null) {
			return false;
		}

		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(pi.packageName);

		List<ResolveInfo> apps = sActivity.getPackageManager().queryIntentActivities(resolveIntent, 0);

		// Only the first launcher activity of the package is used.
		ResolveInfo resolveInfo = apps.isEmpty() ? null : apps.iterator().next();
		if (resolveInfo != null) {
			String launcherPackage = resolveInfo.activityInfo.packageName;
			String className = resolveInfo.activityInfo.name;
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName component = new ComponentName(launcherPackage,
					className);
			launchIntent.setComponent(component);

			sActivity.startActivity(launchIntent);
		}
		// Returns true whenever the package is installed, even if it has no launcher activity and
		// nothing was started.
		return true;
	}

	@JavascriptInterface
	public void downloadUrl(final String name, final String desc,
			final String url, final String toast, final boolean overwrite,
			boolean autoOpen, boolean createShortcut, String shortcutPackage,
			String shortcutIcon) {
		// All arguments reach DownloadService as string-keyed extras, with "action" set to
		// "start".
		Intent intent = new Intent(sActivity, DownloadService.class);
		intent.putExtra("action", "start");
		intent.putExtra("name", name);
		intent.putExtra("desc", desc);
		intent.putExtra("url", url);
		intent.putExtra("toast", toast);
		intent.putExtra("overwrite", overwrite);
		intent.putExtra("auto_open", autoOpen);
		intent.putExtra("create_shortcut", createShortcut);
		intent.putExtra("shortcut_package", shortcutPackage);
		intent.putExtra("shortcut_icon", shortcutIcon);
		sActivity.startService(intent);
	}

	// 显示插屏广告
	@JavascriptInterface
	public void showSpotAd() {
		SpotManager.getInstance(sActivity).showSpotAds(sActivity);
	}

	@JavascriptInterface
	public void showBannerAd() {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 获取要嵌入广告条的布局
				LinearLayout adLayout = (LinearLayout) sActivity.findViewById(R.id.adLayout);
				// 创建广告View
				if(adLayout.getChildCount()==0){
					AdView adView = new AdView(sActivity, AdSize.FIT_SCREEN);					
					// 将广告条加入到布局中
					adLayout.addView(adView);				
				}
			}
		});
	}

	@JavascriptInterface
	public void hide() {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// GONE also removes the view from layout, so the space it used is freed.
				setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * JS调用此方法时,调整壁纸图片的显示高度
	 */
	@JavascriptInterface
	public void setImageFullscreen(){
		// The cast requires the activity given to init to be a WallpaperActivity; any other
		// activity throws ClassCastException on the UI thread.
		sActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				((WallpaperActivity)sActivity).setImageViewHeight();
			}
		});
	}
}
