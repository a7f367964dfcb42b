/*
 * Loads an image by URL into a Drawable. It tries a shared in-memory soft-reference cache first,
 * then a PNG file under external storage, and only then downloads over HTTP on an AsyncTask. The
 * cache key is an MD5 of the URL with the current maximum size appended, so one URL at different
 * sizes is cached separately. init must run first so the cache directory exists, and setMaxSize
 * must come before loadImage so that the key and the downsampling agree. Each loadImage cancels
 * the instance's previous task, and a task reports to the listener and context set by the latest
 * loadImage call.
 */
package com.jalvedor.lyfbz.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jalvedor.lyfbz.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {
    private final static String TAG = "ImageLoader";

    // 下载的图片存放路径
    private static final String IMAGE_DIRECTORY = "/wallpaperAppBox/images";

    // 是否已经初始化(创建cache目录)
    private static boolean sInited = false;

    // Cache目录
    private static File sCacheDir = null;

    // 图片名
    private String mImageName = null;

    // 处理下载任务
    private ImageLoadTask mImageLoadTask = null;

    // Cache使用级别(决定图片缓存的存取方式)
    private int mCacheLevel = 0;

    // 下载完成回调接口
    private OnLoadCompleteListener mListener = null;

    // 上下文引用
    private Context mContext = null;

    // 缓存文件引用
    private File mImageFile = null;

    // 缩略图最大宽度
    private int mMaxWidth = 0;

    // 缩略图最大高度
    private int mMaxHeight = 0;

    // ---------内存Cache缓存器-----------
    private static Map<String, SoftReference<Drawable>> sImageCache = Collections
            .synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

    // 不缓存下载的图片
    public static final int CACHE_LEVEL_NONE = 0;

    // 只在内存中缓存下载的图片
    public static final int CACHE_LEVEL_MEMORY = 1;

    // 将下载的图片写到硬盘
    public static final int CACHE_LEVEL_DISK = 2;

    // 初始化,记得在程序开始的时候调用
    public static void init() {
        // This runs once per process. Until then sCacheDir is null, and cache file names resolve
        // as bare relative paths.
        if (!sInited) {
            // The folder sits below the external storage root, and mkdirs also creates any missing
            // parent folders.
            sCacheDir = new File(Environment.getExternalStorageDirectory(), IMAGE_DIRECTORY);
            if (!sCacheDir.exists()) {
                sCacheDir.mkdirs();
            }
            sInited = true;
        }
    }

    public interface OnLoadCompleteListener {
        void onLoadComplete(Drawable d);
        void onError();
    }

    /**
     * Zero in either dimension turns downsampling off, as calculateInSampleSize shows. Both values
     * are part of the cache key, so set them before loadImage or getDiskImage.
     */
    public void setMaxSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    /**
     * 载入图片
     * @param context
     * @param imageUrl
     * @param cacheLevel 指定保存Cache的级别(内存 or 硬盘)
     * @param onLoadCompleteListener 下载完成回调
     */
    public synchronized void loadImage(Context context, String imageUrl, int cacheLevel
            , OnLoadCompleteListener onLoadCompleteListener) {
        // Once cancelled, the old task can no longer reach the listener, because both
        // onPostExecute and the error path check isCancelled.
        if (mImageLoadTask != null) {
            mImageLoadTask.cancel(true);
        }
        mContext = context;
        // For example, URL "a.jpg" with a maximum of 200x300 hashes the string "a.jpg200300".
        mImageName = MD5.encode(imageUrl + String.valueOf(mMaxWidth) + String.valueOf(mMaxHeight));
        mCacheLevel = cacheLevel;
        mListener = onLoadCompleteListener;
        Drawable d = null;

        // 首先尝试从内存中获取
        SoftReference<Drawable> dCache = sImageCache.get(mImageName);
        // The garbage collector may have cleared the soft reference; get then returns null and the
        // disk is tried next.
        if (dCache != null) {
            d = dCache.get();
        }
        if (d != null) {
            // On a memory hit the listener runs synchronously on the caller's thread, before
            // loadImage returns.
            mListener.onLoadComplete(d);
        } else {
            // 再尝试从缓存目录中获取
            mImageFile = new File(sCacheDir, mImageName + ".png");
            if (mImageFile.exists()) {
                try {
                    FileInputStream in = new FileInputStream(mImageFile);
                    // createFromStream returns null for data it cannot decode, which leaves d null
                    // and leads to a download.
                    d = Drawable.createFromStream(in, null);
                    in.close();
                } catch (IOException e) {
                }
                // If the cached file is gone or cannot be decoded, the image is downloaded again.
                if (d != null) {
                    // A disk hit is promoted to the memory cache only if the level asks for memory
                    // caching.
                    if (mCacheLevel >= CACHE_LEVEL_MEMORY) {
                        sImageCache.put(mImageName, new SoftReference<Drawable>(d));
                    }
                    mListener.onLoadComplete(d);
                }
            }
            // 若以上都不存在，则启动线程下载
            if (d == null) {
                // A fresh task is created each time because an AsyncTask can be executed only
                // once.
                mImageLoadTask = new ImageLoadTask();
                mImageLoadTask.execute(imageUrl);
            }
        }
    }

    // 取消任务
    public void cancel() {
        if (mImageLoadTask != null) {
            mImageLoadTask.cancel(true);
        }
    }

    /**
     * Returns the path where the image for this URL at the current maximum size is or would be
     * stored; the file may not exist.
     */
    public String getDiskImage(String imageUrl) {
        // This overwrites mImageName; a running task keeps the name and file it started with.
        mImageName = MD5.encode(imageUrl + String.valueOf(mMaxWidth) + String.valueOf(mMaxHeight));
        File file = new File(sCacheDir, mImageName + ".png");
        return file.getAbsolutePath();
    }

    /**
     * Example: 1000x500 with a 300x300 limit gives round(3.33)=3 and round(1.67)=2, so 3. A source
     * smaller than the limit rounds to 0, which BitmapFactory treats like 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // A zero limit means no scaling. It also keeps float division by zero from yielding
        // infinity, which Math.round would turn into Integer.MAX_VALUE.
        if (reqWidth == 0 || reqHeight == 0) {
            return inSampleSize;
        }
        
        int width = options.outWidth;
        int height = options.outHeight;

        int widthRatio = Math.round((float)width / (float)reqWidth);
        int heightRatio = Math.round((float)height / (float)reqHeight);
        inSampleSize = Math.max(widthRatio, heightRatio);

        return inSampleSize;
    }

    /**
     * As an inner class, the task reads the outer mMaxWidth, mCacheLevel, mContext and mListener
     * live, so a later loadImage on the same loader changes them for a task that is still running.
     */
    public class ImageLoadTask extends AsyncTask<String, Integer, Drawable> {
        // The cache key and file of this load, kept from when loadImage started it.
        private final String mName = mImageName;
        private final File mFile = mImageFile;

        @Override
        protected Drawable doInBackground(String... params) {
            Drawable d = null;
            try {
                String imageUrl = params[0];      // 取得图片URL
                Bitmap bm = null;

                Log.d(TAG, "Load from remote server: " + imageUrl);

                HttpGet httpGet = null;

                try {
                    httpGet = new HttpGet(imageUrl);
                } catch (IllegalArgumentException e) {
                    return null;
                }
                if (httpGet == null) {
                    return null;
                }

                // 下载网络图片
                HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                if (is != null) {
                    /**
                     * 从网络读图片
                     * 1.读取到byte数组
                     * 2.根据最大边长度计算缩放比
                     * 3.将byte数组decode为缩放过的bitmap
                     */
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole body is buffered in memory because it has to be decoded twice,
                    // once for bounds and once for pixels.
                    byte[] buf = new byte[128];
                    int len = 0;
                    while ((len = is.read(buf)) != -1) {
                        // Cancellation is checked after every 128-byte chunk; a cancelled task
                        // then returns null without calling onError.
                        if (isCancelled()) break;
                        baos.write(buf, 0, len);
                    }
                    if (isCancelled()) return null;
                    byte[] data = baos.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This pass only fills outWidth and outHeight and allocates no pixels, so the
                    // sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inSampleSize = calculateInSampleSize(options, mMaxWidth, mMaxHeight);
                    options.inJustDecodeBounds = false;
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
                // An answer that is no image, such as an error page, is reported as an error.
                if (bm == null) {
                    // The IOException is caught below, so this path ends in onError unless the
                    // task was cancelled.
                    throw new IOException("Not an image: " + imageUrl);
                }
                
                // 将bm转换为drawable
                d = new BitmapDrawable(mContext.getResources(), bm);

                // 保存到内存缓存中
                if (mCacheLevel >= CACHE_LEVEL_MEMORY) {
                    // Stored under the key captured at task creation, not under whatever name the
                    // loader holds now.
                    sImageCache.put(mName, new SoftReference<Drawable>(d));
                }
                // 需要同时保存到硬盘
                if (mCacheLevel >= CACHE_LEVEL_DISK) {
                    try {
                        FileOutputStream out = new FileOutputStream(mFile);
                        // The downsampled bitmap is what gets saved. PNG is lossless, so the
                        // quality argument of 100 has no effect.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        // A partly written file is not left in the cache.
                        mFile.delete();
                    }
                }
            } catch (MalformedURLException e) {
                Log.d(TAG, e.toString());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            } catch (RuntimeException e) {
                Log.d(TAG, e.toString());
            }
            // onError is called here on the background thread, while onLoadComplete runs on the
            // main thread through onPostExecute.
            if (d != null) {
                return d;
            } else {
                if (!isCancelled()) {
                    mListener.onError();
                }
            }
            return null;        
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // A cancelled task or a failed load produces no completion callback here.
            if (mContext != null && result != null && !isCancelled()) {
                mListener.onLoadComplete(result);
            }
            super.onPostExecute(result);
        }
    }
}
