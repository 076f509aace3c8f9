// Stand-in for Sohu Changyan's comment author entity (com.sohu.cyan.android.sdk.entity.Passport).
package com.sohu.cyan.android.sdk.entity;

public class Passport {

    public String nickname;
    public String img_url;
}
