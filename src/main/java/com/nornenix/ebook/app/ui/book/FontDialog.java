/*
 * Builds a dialog whose content is a list of fonts: a built-in default entry first, then the
 * entries returned by the font list request. Each server font is replaced by the FontCache entry
 * stored under its URL when there is one. Otherwise it gets a local path in the font download
 * directory, named after the last path segment of its URL, and counts as finished when that file
 * already exists. A tap applies a usable font by saving its URL in preferences and posting a
 * "refresh_read_font" event. A tap on a font that is downloading cancels the request, and a tap on
 * any other font starts a download that is renamed onto the local path.
 */
package com.nornenix.ebook.app.ui.book;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.FontAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.config.FontCache;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.DownloadCallback;
import com.nornenix.ebook.app.net.manager.DownloadDirManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * The reader's font picker; a tap downloads a server font, cancels its download or uses it.
 */
public class FontDialog extends Dialog implements RecyclerArrayAdapter.OnItemClickListener {

    private final FontAdapter adapter;

    public FontDialog(Context context) {
        super(context);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FontAdapter(context, recyclerView);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        // onItemClick treats this URL marker as always usable, so the default entry needs no file.
        ReadFont builtIn = new ReadFont("default", context.getString(R.string.reader_font_default), "default_font_url");
        builtIn.setLocalPath("");
        adapter.add(builtIn);
        ApiRequestManager.request(context, ApiRequestManager.HttpMethod.get).url(ApiUrls.fontListUrl())
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        List<ReadFont> fonts = GsonDataHelper.toList(result.optJSONArray("data"), ReadFont.class);
                        // When toList returns null, no server fonts are added and only the
                        // built-in entry is listed.
                        for (int i = 0; fonts != null && i < fonts.size(); i++) {
                            ReadFont font = fonts.get(i);
                            // Reusing the cached object keeps the download state that an earlier
                            // tap stored, so a font still downloading shows as such.
                            ReadFont cached = FontCache.getInstance().getFont(font.getUrl());
                            if (cached == null) {
                                File file = new File(DownloadDirManager.getInstance().getFontDir(),
                                        Uri.parse(font.getUrl()).getLastPathSegment());
                                font.setLocalPath(file.getPath());
                                font.setFinish(file.exists());
                            }
                            adapter.add(cached != null ? cached : font);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
    }

    @Override
    public void onItemClick(int position) {
        final ReadFont font = adapter.getItem(position);
        // && binds tighter than ||: the default entry is always applied, and any other font needs
        // both the finished flag and its file on disk. A finished font whose file is gone falls
        // through to the download branches.
        if ("default_font_url".equals(font.getUrl()) || font.isFinish() && new File(font.getLocalPath()).exists()) {
            PreferenceUtils.getInstance().putString("refresh_read_font_url", font.getUrl());
            EventMessage<ReadFont> event = new EventMessage<>();
            event.setAction("refresh_read_font");
            event.setData(font);
            EventBus.getDefault().post(event);
            adapter.notifyDataSetChanged();
        } else if (font.isStartDownload()) {
            // startDownload is not cleared here; only the download callbacks reset it.
            ApiRequestManager.cancelRequest(font.getUrl());
        } else {
            // The flag is set and the font stored in FontCache before the download starts, so a
            // dialog built meanwhile picks up the same object in its downloading state.
            font.setStartDownload(true);
            FontCache.getInstance().putFont(font);
            adapter.refreshTxt(font);
            ApiRequestManager.download(getContext()).url(font.getUrl()).title(font.getFontname())
                    .startDownload(new DownloadCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(long currentSize, long totalSize) {
                        }

                        @Override
                        public void onSuccess(File file, String url) {
                            // The font counts as finished only when the rename onto its local path
                            // succeeds; after a failed rename the next tap downloads the font
                            // again.
                            font.setFinish(file.renameTo(new File(font.getLocalPath())));
                            font.setStartDownload(false);
                            adapter.refreshTxt(font);
                        }

                        @Override
                        public void onFailure(Exception e, String url) {
                            // A failed or cancelled download clears the flag, so the next tap
                            // starts the download over.
                            font.setStartDownload(false);
                            adapter.refreshTxt(font);
                        }
                    });
        }
    }
}
