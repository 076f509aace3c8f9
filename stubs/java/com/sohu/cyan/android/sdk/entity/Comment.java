// Stand-in for Sohu Changyan's comment entity (com.sohu.cyan.android.sdk.entity.Comment), the fields the app reads.
package com.sohu.cyan.android.sdk.entity;

public class Comment {

    public long comment_id;
    public String content;
    public int support_count;
    public Passport passport;
}
