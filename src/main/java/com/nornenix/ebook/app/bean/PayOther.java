package com.nornenix.ebook.app.bean;

/**
 * An alternative payment channel: name and account.
 */
public class PayOther {

    private String paycname;
    private String paycaccount;

    public String getPaycname() {
        return paycname;
    }

    public String getPaycaccount() {
        return paycaccount;
    }
}
