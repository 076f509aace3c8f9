/*
 * Lets the reader replace the current chapter's text with a copy from another source. onRefresh
 * puts the chapter's own URL in the list as the default source, then requests the other sources
 * for the book, author and chapter name and appends them. Tapping a source, allowed only once that
 * request has ended, runs an AsyncTask that either resets the chapter for the default source or
 * downloads the text and writes it to the book's chapter cache. On success it posts a
 * "CHANGE_SOURCE_KEY" event and closes; on failure it shows a toast and stays open.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;

import okhttp3.Response;
import okhttp3.Request;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ChapterSourceAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.net.HttpClientHolder;
import com.nornenix.ebook.app.net.manager.DownloadDirManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.ui.book.ChapterManager;
import com.nornenix.ebook.app.ui.book.BookChapterUpdater;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.StorageUtils;
import com.nornenix.ebook.app.utils.FileSizeFormatter;
import com.nornenix.ebook.app.utils.ContentDecryptor;
import com.nornenix.ebook.app.utils.CharsetDetector;
import com.nornenix.ebook.app.utils.DownloadUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.ZipUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeSourceActivity extends BaseRVActivity<ChapterSource> {
    private ChapterSourceAdapter sourceAdapter;
    private EasyRecyclerView recyclerView;
    /**
     * Set when the source request ends, whether it succeeded or failed; onItemClick ignores taps
     * until then.
     */
    private boolean sourceLoaded;

    private String bookId;
    private String bookName;
    private String author;
    /**
     * Starts empty so the toolbar title and sanitizeFileName have a string even when no
     * chapterBean is passed.
     */
    private String chapterName = "";
    private ChapterBean chapterBean;
    private AsyncTask<Void, Void, Boolean> downloadTask;
    /**
     * Kept so onDestroy can cancel the source request by the same URL.
     */
    private String requestUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In landscape reading mode this screen is also forced to landscape and its swipe-back
        // gesture is turned off.
        if (!ReadSettings.getInstance().isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSwipeBackLayout().setEnableGesture(false);
        }
        setContentView(R.layout.activity_change_source);
        Intent intent = getIntent();
        bookId = intent.getStringExtra("bookId");
        bookName = intent.getStringExtra("bookName");
        author = intent.getStringExtra("author");
        chapterBean = (ChapterBean) intent.getSerializableExtra("chapterBean");
        if (chapterBean != null) {
            chapterName = chapterBean.getName();
        }
        initToolbar();
        initRecyclerView();
    }

    private void initToolbar() {
        initTopBarOnlyTitle(R.id.change_source_actionbar, chapterName);
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
    }

    private void initRecyclerView() {
        recyclerView.setAutoAddItem(false);
        sourceAdapter = new ChapterSourceAdapter(this);
        initAdapter(recyclerView, sourceAdapter, true, false);
        recyclerView.setRefreshing(true);
        sourceAdapter.setOnItemClickListener(this);
    }

    private void loadChapterSources() {
        // Only called from onRefresh, after the default source has been added, so the fetched
        // sources are appended behind it.
        requestUrl = ApiUrls.getChapterSourceUrl(bookName, author, sanitizeFileName(chapterName));
        ApiRequestManager.request(this, ApiRequestManager.HttpMethod.get).url(requestUrl)
                .execute(new ResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        JSONArray dataArray = object.optJSONArray("data");
                        if (dataArray != null) {
                            List<ChapterSource> sources = GsonDataHelper.forChapterSource(dataArray);
                            if (sources != null && sources.size() > 0) {
                                int len = sources.size();
                                for (int i = 0; i < len; i++) {
                                    // Moves the first source named "推荐源" to the front of the
                                    // fetched list, e.g. [A, 推荐源, B] becomes [推荐源, A, B]; with the
                                    // default source already in the adapter it ends up second.
                                    if ("推荐源".equals(sources.get(i).getWebName())) {
                                        sources.add(0, sources.remove(i));
                                        break;
                                    }
                                }
                                sourceAdapter.addAll(sources);
                                sourceAdapter.notifyDataSetChanged();
                            }
                        }
                        recyclerView.setRefreshing(false);
                        sourceLoaded = true;
                    }

                    @Override
                    public void onFailure(String error) {
                        sourceLoaded = true;
                        recyclerView.setRefreshing(false);
                    }

                });
    }

    /**
     * Runs on the AsyncTask's background thread: the whole body is read into memory, decoded with
     * the detected charset and turned into lines. Returns true only after the text file is
     * written; a non-success status or any exception returns false.
     */
    private boolean downloadChapter(String url, String regRule, String replacement) {
        boolean success = false;
        BufferedInputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            Request request = new Request.Builder().url(url).tag(url).get().build();
            Response response = HttpClientHolder.getInstance().getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                int readLen;
                baos = new ByteArrayOutputStream();
                is = new BufferedInputStream(response.body().byteStream());
                byte[] buffer = new byte[1024];
                while ((readLen = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, readLen);
                }
                is.close();
                String encoding = CharsetDetector.detect(baos.toByteArray());
                String chapterDatas = new String(baos.toByteArray(), encoding);
                // HTML line breaks and paragraph tags become CRLF and non-breaking spaces are
                // dropped, so the split below yields one entry per paragraph.
                chapterDatas = chapterDatas.replaceAll("<br/>", "\r\n").replaceAll("&nbsp;", "");
                chapterDatas = chapterDatas.replaceAll("<br>", "\r\n").replaceAll("<br />", "\r\n");
                chapterDatas = chapterDatas.replaceAll("</br>", "\r\n").replaceAll("<p>", "\r\n");
                // The source's regRule and replacement are applied to the text before it is split
                // into paragraphs.
                chapterDatas = ContentDecryptor.decrypt(chapterDatas, regRule, replacement);
                StringBuffer chapter = new StringBuffer();
                String[] paragraphs = chapterDatas.split("\r\n");
                int paragraphsLen = paragraphs.length;
                for (int i = 0; i < paragraphsLen; i++) {
                    // Each kept paragraph is trimmed, must pass ChapterManager.isValidParagraph
                    // and gets an eight-space indent. Example: "a\r\n\r\nb" splits into "a", "",
                    // "b"; the empty one is skipped, giving "        a\r\n        b".
                    String paragraph = paragraphs[i].trim();
                    if (!TextUtils.isEmpty(paragraph) && ChapterManager.isValidParagraph(paragraph)) {
                        if (!TextUtils.isEmpty(paragraph)) {
                            chapter.append("        " + paragraph);
                            // A CRLF follows every kept paragraph except the last split entry, so
                            // the output ends with a CRLF when the last entry was skipped.
                            if (i != paragraphsLen - 1) {
                                chapter.append("\r\n");
                            }
                        }
                    }
                }
                String chapterDesc = chapter.toString();
                // Same cache path and chapter-id file name the zip branch writes, so both ways
                // replace the same chapter file.
                FileSizeFormatter.writeFile(StorageUtils.getBookCachePath() + "/" + bookId + "/1", chapterBean.getOid() + ".txt", chapterDesc);
                success = true;
            } else {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The default source is rebuilt from chapterBean on every refresh; without a chapterBean
        // the list stays empty and no sources are requested.
        sourceAdapter.clear();
        if (chapterBean != null) {
            ChapterSource defaultSource = new ChapterSource();
            defaultSource.setUrl(chapterBean.getUrl());
            defaultSource.setWebName(getString(R.string.book_defult_source_txt));
            sourceAdapter.add(defaultSource);
            sourceAdapter.notifyDataSetChanged();
            loadChapterSources();
        }
    }

    public void showLoading() {
        recyclerView.showProgress();
    }

    public void hideLoading() {
        recyclerView.showRecycler();
        recyclerView.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImmersiveHelper.immersive = false;
        ApiRequestManager.cancelRequest(requestUrl);
    }

    @Override
    protected void onEventCallback(EventMessage eventMessage) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * Swaps characters that are unsafe in file names for look-alikes, e.g. "Ch 1: Why?" becomes
     * "Ch 1： Why？"; double quotes become spaces.
     */
    private String sanitizeFileName(String chapterName) {
        chapterName = chapterName.replace(":", "：");
        chapterName = chapterName.replace("\"", " ");
        chapterName = chapterName.replace("\"", " ");
        chapterName = chapterName.replace("?", "？");
        chapterName = chapterName.replace("|", "╎");
        chapterName = chapterName.replace("*", "﹡");
        return chapterName;
    }

    @Override
    public void onItemClick(int position) {
        // Taps before the source request ends, or without a chapterBean, do nothing.
        if (this.sourceLoaded) {
            if (this.chapterBean != null) {
                ChapterSource source = sourceAdapter.getItem(position);
                final String url = source.getUrl();
                final String regRule = source.getRegRule();
                final String replacement = source.getReplacement();
                final String webName = source.getWebName();
                downloadTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showLoading();
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        boolean success = false;
                        // The default source has the chapter's current URL, so choosing it resets
                        // the chapter instead of downloading it.
                        if (url.equals(chapterBean.getUrl())) {
                            BookChapterUpdater.resetChapter(bookId, chapterBean.getOid());
                            success = true;
                        } else {
                            if ("推荐源".equals(webName)) {
                                // this source delivers the chapter as a zipped text file
                                try {
                                    // The zip and its unzip target share a timestamp name; the
                                    // first file listed in that target is taken as the chapter
                                    // text.
                                    String downLoadFileName = System.currentTimeMillis() + ".zip";
                                    File tempZipFile = new File(DownloadDirManager.getInstance().getZipCacheDir(), downLoadFileName);
                                    File tempTxtFile = new File(DownloadDirManager.getInstance().getUnzipDir(), downLoadFileName);
                                    boolean downloadResult = DownloadUtils.downloadFile(url, tempZipFile);
                                    if (downloadResult) {
                                        boolean unZipResult = ZipUtils.unzip(tempZipFile, tempTxtFile, null);
                                        if (unZipResult) {
                                            File[] txtFiles = tempTxtFile.listFiles();
                                            if (txtFiles != null && txtFiles.length > 0) {
                                                File chapterTxtFile = txtFiles[0];
                                                if (chapterTxtFile != null && chapterTxtFile.exists()) {
                                                    String encoding = CharsetDetector.detectFile(chapterTxtFile.getAbsolutePath());
                                                    String chapterDesc = DownloadUtils.readText(chapterTxtFile, encoding);
                                                    FileSizeFormatter.writeFile(StorageUtils.getBookCachePath() + "/" + bookId + "/1", chapterBean.getOid() + ".txt", chapterDesc);
                                                    success = true;
                                                }
                                                try {
                                                    chapterTxtFile.delete();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    try {
                                        tempZipFile.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Temporary zip and unzip target are deleted whether or not
                                    // the unzip succeeded.
                                    try {
                                        tempTxtFile.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                success = downloadChapter(url, regRule, replacement);
                            }
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        try {
                            hideLoading();
                            // The event tells listeners the chapter file changed before this
                            // screen closes; on failure the user can pick another source.
                            if (success) {
                                EventMessage eventMessage = new EventMessage();
                                eventMessage.setAction("CHANGE_SOURCE_KEY");
                                EventBus.getDefault().post(eventMessage);
                                finish();
                            } else {
                                ToastUtils.show(ChangeSourceActivity.this, R.string.tips_loadfaild_txt);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The thread pool lets this download run even while other AsyncTasks are in
                // progress.
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
