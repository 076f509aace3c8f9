/*
 * Reader font entry that combines server fields (fid, fontname, img, size, url) with local
 * download state (localPath, finish, startDownload). FontCache keys these objects by url, so code
 * that updates one instance changes the state seen by everyone holding it.
 */
package com.nornenix.ebook.app.bean;

/**
 * A reader font with its download state. fid "mItemMoreId" marks a title row, url
 * "default_font_url" the built-in font.
 */
public class ReadFont {

    private String fid;
    private String fontname;
    private String img;
    private String size;
    private String url;
    private String localPath;
    private boolean finish;
    /**
     * There is a getter but no setter, so this is set only when the object is filled by
     * reflection.
     */
    private boolean more;
    private boolean startDownload;

    public ReadFont() {
    }

    /**
     * Builds locally made rows such as a title row or the built-in font. The other fields stay
     * null or false.
     */
    public ReadFont(String fid, String fontname, String url) {
        this.fid = fid;
        this.fontname = fontname;
        this.url = url;
    }

    public String getFid() {
        return fid;
    }

    public String getFontname() {
        return fontname;
    }

    public String getImg() {
        return img;
    }

    public String getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public boolean isMore() {
        return more;
    }

    public boolean isStartDownload() {
        return startDownload;
    }

    public void setStartDownload(boolean startDownload) {
        this.startDownload = startDownload;
    }
}
