package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A Tinker patch row: version, the app versionCode it applies to, publish type, file URL and MD5.
 */
public class KtPatch extends DataSupport {

    private int pver;
    private String pbasever;
    private String publishtype;
    private String purl;
    private String pmd5;

    public int getPver() {
        return pver;
    }

    public String getPublishtype() {
        return publishtype;
    }

    public String getPurl() {
        return purl;
    }

    public String getPmd5() {
        return pmd5;
    }
}
