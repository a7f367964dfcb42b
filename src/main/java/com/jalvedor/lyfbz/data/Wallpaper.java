package com.jalvedor.lyfbz.data;

/**
 * One item of a wallpaper list: an image with its thumbnail, or a link with its thumbnail and URL.
 */
public class Wallpaper {
    private String image;
    private String thumb;
    private String type;
    private String mUrl;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String url) {
        mUrl = url;
    }
}
