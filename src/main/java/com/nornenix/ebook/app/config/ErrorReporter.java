/*
 * Sends error reports without waiting for a reply. report builds the action, type and detail
 * parameters on the calling thread and sends them from BookTaskExecutor; the request's return
 * value is not used.
 */
package com.nornenix.ebook.app.config;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends internal error reports to the server's report endpoint.
 */
public class ErrorReporter {

    public enum ErrorType {md5Error}

    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(ErrorType type, String detail) {
        final Map<String, String> params = new HashMap<>();
        params.put("action", "apperror");
        // The constant's name is what gets sent, so renaming md5Error changes the reported type.
        params.put("type", type.name());
        params.put("detail", detail);
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ApiRequestManager.request(ApiUrls.getErrorReportUrl(), params);
            }
        });
    }
}
