package com.nornenix.ebook.app.net.manager;

import org.json.JSONObject;

/**
 * Result of an asynchronous request, delivered on the UI thread.
 */
public interface ResponseCallback {

    void onSuccess(JSONObject result);

    void onFailure(String error);
}
