// Stand-in for youth Banner's click listener (the obfuscated name com.youth.banner.a.a_2 the app calls).
package com.youth.banner.a;

public interface a_2 {

    /** A banner page was clicked; position is its 0-based index in the image list. */
    void a(int position);
}
