package com.nornenix.ebook.app.bean;

/**
 * A recommended TXT site: name, URL and tag colour "#RRGGBB".
 */
public class WebSite {

    private String sitename;
    private String siteurl;
    private String tagcolor;

    public String getSitename() {
        return sitename;
    }

    public String getSiteurl() {
        return siteurl;
    }

    public String getTagcolor() {
        return tagcolor;
    }
}
