/*
 * Keeps two wallpaper lists, one for home and one for more, in a lazily created singleton. init
 * must run before the getters, which return null until then. Calling init again replaces both
 * lists with empty ones.
 */
package com.jalvedor.lyfbz.data;

import java.util.ArrayList;

public class DataManager {
    private static DataManager sInstance = null;

    private ArrayList<Wallpaper> mHomeWallpapers;
    private ArrayList<Wallpaper> mMoreWallpapers;

    public static DataManager getsInstance() {
        if (sInstance == null) {
            sInstance = new DataManager();
        }
        return sInstance;
    }

    public void init() {
        mHomeWallpapers = new ArrayList<Wallpaper>();
        mMoreWallpapers = new ArrayList<Wallpaper>();
    }

    public ArrayList<Wallpaper> getHomeArrayList() {
        return mHomeWallpapers;
    }

    public ArrayList<Wallpaper> getMoreArrayList() {
        return mMoreWallpapers;
    }
}
