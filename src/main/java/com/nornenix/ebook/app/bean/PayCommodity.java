/*
 * Read-only commodity row whose values are all kept as strings. With no setters or constructor
 * arguments, the fields can only be filled by reflection, for example by a JSON mapper.
 */
package com.nornenix.ebook.app.bean;

/**
 * A purchasable or reward commodity row.
 */
public class PayCommodity {

    private String words;
    private String price;
    private String priceshow;
    private String money;

    public String getWords() {
        return words;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceshow() {
        return priceshow;
    }

    public String getMoney() {
        return money;
    }
}
