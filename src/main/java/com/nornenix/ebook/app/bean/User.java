/*
 * Account name and password, fixed at construction. UserManager saves this object as JSON in
 * preferences and reuses the password to log in again.
 */
package com.nornenix.ebook.app.bean;

import java.io.Serializable;

/**
 * The logged-in account.
 */
public class User implements Serializable {

    private String name;
    private String password;

    public User(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
