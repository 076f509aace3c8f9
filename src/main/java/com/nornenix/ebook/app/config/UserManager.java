/*
 * Keeps the account state in PreferenceUtils: the User as Gson JSON, the new-notice flag, the
 * purchase flag and a hash of the last synced shelf. login sends the credentials to the user API
 * and reports the outcome through the EventBus "login_action" event. logout clears the stored
 * user, the notice flag and the cookies. loggedIn starts false in every process, so notice and
 * sync checks stay off until a login succeeds, even when a stored User exists.
 */
package com.nornenix.ebook.app.config;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.net.HttpClientHolder;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * The user's login, purchase, notice and sync state. The server session lives in the HTTP
 * client's cookies, so isLogin() holds for this process only.
 */
public class UserManager {

    private static final String KEY_USER = "user_json";
    private static final String KEY_NOTICE = "user_notice";
    private static final String KEY_SYNCED = "user_synced_digest";
    private static final String KEY_PURCHASED = "user_purchased";

    private static UserManager instance;
    private final Gson gson = new Gson();
    /**
     * volatile, so a value written in the login callback is visible to other threads.
     */
    private volatile boolean loggedIn;
    private User user;

    private UserManager() {
        // Restores the last logged-in User so that login(User) can sign in again. An empty string
        // means no account is stored.
        String json = prefs().getString(KEY_USER, "");
        if (!TextUtils.isEmpty(json)) {
            user = gson.fromJson(json, User.class);
        }
    }

    /**
     * Created lazily under a lock. The constructor reads preferences, so PreferenceUtils must be
     * usable before the first call.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    private static PreferenceUtils prefs() {
        return PreferenceUtils.getInstance();
    }

    public boolean isLogin() {
        return loggedIn;
    }

    /**
     * True only after a purchase has been recorded with setPurchased(true).
     */
    public boolean isPurchased() {
        return prefs().getBoolean(KEY_PURCHASED, false);
    }

    public void setPurchased(boolean purchased) {
        prefs().putBoolean(KEY_PURCHASED, purchased);
    }

    public User getUser() {
        return user;
    }

    public String getAccount() {
        return user == null ? "" : user.getName();
    }

    /**
     * Asynchronous login; the result is posted as "login_action" with Object[]{success, message}.
     */
    public void login(final String account, final String password) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "login");
        params.put("username", account);
        params.put("password", password);
        ApiRequestManager.request(AppContext.getContext(), ApiRequestManager.HttpMethod.post)
                .url(ApiUrls.getUserApiUrl()).params(params).execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // Success needs data.Status to equal 1; any other value, or a missing data
                        // object, is a failure.
                        if (data != null && data.optInt("Status") == 1) {
                            // Keeps the password passed to login, not one from the response, so
                            // the stored User can log in again later.
                            user = new User(data.optJSONObject("User").optString("name"), password);
                            loggedIn = true;
                            prefs().putString(KEY_USER, gson.toJson(user));
                            // A Notice count above 0 sets the new-notice flag, and 0 clears it.
                            prefs().putBoolean(KEY_NOTICE, data.optInt("Notice") > 0);
                            postLoginEvent(true, "");
                        } else {
                            // The server's Message is used when present, otherwise the local
                            // login-failed text.
                            String message = data == null ? "" : data.optString("Message");
                            postLoginEvent(false, TextUtils.isEmpty(message)
                                    ? AppContext.getContext().getString(R.string.login_failed_txt) : message);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        postLoginEvent(false, error);
                    }
                });
    }

    /**
     * Logs in again with the stored user's credentials.
     */
    public void login(User user) {
        if (user != null) {
            login(user.getName(), user.getPassword());
        }
    }

    public void logout(Activity activity) {
        loggedIn = false;
        user = null;
        prefs().putString(KEY_USER, "");
        prefs().putBoolean(KEY_NOTICE, false);
        // Clearing the cookies drops the server session held by the HTTP client.
        HttpClientHolder.getInstance().clearCookies();
        postLoginEvent(false, "");
    }

    public boolean hasNewNotice() {
        return loggedIn && prefs().getBoolean(KEY_NOTICE, false);
    }

    /**
     * The user has opened the messages, so the notice is seen.
     */
    public void clearNewNotice() {
        prefs().putBoolean(KEY_NOTICE, false);
    }

    /**
     * Logged in and the shelf changed since the last sync.
     */
    public boolean needSyncData() {
        // Compares the hash of the current payload with the one saved by onDataSynced. The stored
        // default "" never equals a number, so the first check after a login is true.
        return loggedIn && !String.valueOf(getSyncData().hashCode()).equals(prefs().getString(KEY_SYNCED, ""));
    }

    /**
     * The user's data to sync: the online books on the shelf with their reading position.
     */
    public String getSyncData() {
        JSONArray books = new JSONArray();
        List<CollectBook> shelf = DataSupport.findAll(CollectBook.class);
        // A JSONException from any put ends the whole loop, but the books added before it are
        // still returned.
        try {
            for (CollectBook book : shelf) {
                // Imported local files (fileType 1) are left out, so a shelf with one online book
                // and one imported book yields a one-element array.
                if (book.getFileType() != 1) {
                    books.put(new JSONObject().put("bookid", book.getCollectId()).put("name", book.getName())
                            .put("author", book.getAuthor()).put("chapterid", book.getReadChapterId())
                            .put("page", book.getReadPage()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books.toString();
    }

    /**
     * Must receive exactly the string that was uploaded, because needSyncData compares its hash
     * with the hash of getSyncData's output.
     */
    public void onDataSynced(String data) {
        prefs().putString(KEY_SYNCED, String.valueOf(data.hashCode()));
    }

    private void postLoginEvent(boolean success, String message) {
        EventMessage<Object[]> event = new EventMessage<>();
        event.setAction("login_action");
        // The payload is Object[]{Boolean success, String message}; logout posts false with an
        // empty message.
        event.setData(new Object[]{success, message});
        EventBus.getDefault().post(event);
    }
}
