package com.nornenix.ebook.app.bean;

/**
 * Another site that carries a chapter: its page URL and the rule that cuts the text out of it.
 */
public class ChapterSource {

    private String webName;
    private String url;
    private String regRule;
    private String replacement;

    public String getWebName() {
        return webName;
    }

    public void setWebName(String webName) {
        this.webName = webName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRegRule() {
        return regRule;
    }

    public String getReplacement() {
        return replacement;
    }
}
