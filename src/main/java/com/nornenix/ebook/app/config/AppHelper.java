/*
 * Static helpers for app-level background and dialog work: update checks, rating and purchase
 * prompts, user-data sync, hot-patch fetch and install, notice sync, error reports and rank lists.
 * Some network work runs on BookTaskExecutor threads through the blocking
 * ApiRequestManager.requestJson, and results go back to the UI thread through a passed Handler.
 * The rest uses ApiRequestManager's asynchronous builder with callbacks. Prompt dates, flags and
 * downloaded APK paths persist as PreferenceUtils keys, while patches, cached versions and notices
 * live in LitePal tables. The static fields hold the current loading and download dialogs and the
 * last error-report time across calls.
 */
package com.nornenix.ebook.app.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.bean.Rank;
import com.nornenix.ebook.app.callback.DataCallback;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.DownloadCallback;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.AppInfoUtils;
import com.nornenix.ebook.app.utils.ColorUtils;
import com.nornenix.ebook.app.utils.DownloadUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.MessageUtils;
import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.date.DateFormatUtils;
import com.nornenix.ebook.app.widget.DialogTips;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * App级别Helper类
 */
public class AppHelper {

    /**
     * Set only during a manual update check and dismissed by the runnable posted at the end of
     * checkAppUpdate; a second manual check before the first finishes overwrites the reference.
     */
    private static LoadingDialog loadingDialog;//设置等待框
    /**
     * Progress dialog of the latest APK download; the download callbacks read it from here, so a
     * newer download takes over progress updates and dismissal.
     */
    private static ProgressDialog downloadDialog;
    /**
     * Millisecond time of the last report the server accepted; reportError refuses reports within
     * 30 seconds of it. It starts at 0, so the first report is never throttled.
     */
    private static long lastErrorReportTime = 0;

    /**
     * 检查APP更新
     *
     * @param activity
     * @param handler
     * @param manualUpdate 是否是手动更新
     */
    public static void checkAppUpdate(final Activity activity, final Handler handler, boolean manualUpdate) {
        //显示数据加载等待对话框
        if (manualUpdate) {
            // Created and shown on the caller's thread before the background work starts; it is
            // dismissed later through the handler.
            loadingDialog = LoadingDialog.create(activity, false);
            loadingDialog.show();
        }
        // 网络检查
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // hasNew drives the manual-check toast. checkGrade matters only on automatic
                // checks, where it turns false only when an update dialog was posted, blocking the
                // rating prompt in that case.
                boolean hasNew = false;
                boolean checkGrade = true;
                JSONObject result = null;

                //获取返回数据
                try {
                    // Blocking request on the worker thread; any exception here or while parsing
                    // leaves result null, which skips the version comparison.
                    JSONObject response = ApiRequestManager.requestJson(ApiUrls.getUpdateUrl(), true);
                    if (response != null && response.optInt("status") == 1) {
                        try {
                            String packageName = activity.getPackageName();
                            // A missing data object or newAndroid array causes a
                            // NullPointerException that the inner catch absorbs, leaving result
                            // null.
                            JSONArray androidsNode = response.optJSONObject("data").optJSONArray("newAndroid");
                            int size = androidsNode.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject android = androidsNode.optJSONObject(i);
                                String appId = android.optString("appid");
                                // 检测packageName是否一致，取最后一个匹配项
                                if (packageName.equals(appId)) {
                                    result = android;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // 获取最新版本
                if (result != null) {
                    final String url = result.optString("file");
                    final String md5 = result.optString("md5");
                    final String info = result.optString("info");
                    final String isForce = result.optString("isForce");
                    // The version is read as an integer version code. An empty value defaults to
                    // "1", and a non-numeric one leaves newv at 0, so no update is offered.
                    String newVersion = result.optString("new");
                    if (newVersion == null || newVersion.equals("")) {
                        newVersion = "1";
                    } else {
                        newVersion = newVersion.trim();
                    }

                    int newv = 0;
                    try {
                        newv = Integer.parseInt(newVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Example: server "42" against installed version code 40 gives 42 > 40, so the
                    // update dialog is posted to the UI thread; equal or lower codes offer
                    // nothing.
                    if (newv > AppInfoUtils.getVersionCode(activity)) {
                        hasNew = true;
                        checkGrade = false;
                        // Copied into a final local so the posted runnable can capture it, because
                        // newVersion is reassigned above.
                        final String newVerName = newVersion;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the text "yes", in any letter case, counts as forced;
                                // showNewVersionDialog clears the cancel listener only when this
                                // is false.
                                boolean hasForce = "yes".equalsIgnoreCase(isForce);
                                showNewVersionDialog(activity, hasForce, info, url, newVerName, md5);
                            }
                        });
                    } else if (manualUpdate) {
                        checkGrade = false;
                    }

                }

                if (manualUpdate) {// 手动检查更新，结果显示提示框
                    // Final copy for the posted runnable, since hasNew is assigned after its
                    // declaration.
                    final boolean hasNewVersion = hasNew;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The app_new_version_txt toast appears whenever hasNew is false,
                            // which also covers a failed request or an unreadable response.
                            if (!hasNewVersion) {
                                ToastUtils.show(activity, ResourceUtils.getString(R.string.app_new_version_txt));
                            }
                            // Null-checked because the static dialog is only created on manual
                            // checks.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
                } else {
                    try {
                        // Because of the short-circuit, shouldShowGradeDialog runs only when no
                        // update dialog was posted, and it may store today's timestamp as its
                        // start date on first use. A due purchase prompt suppresses the rating
                        // prompt. A corrupted stored date throws NumberFormatException, which the
                        // catch below absorbs so that no prompt appears.
                        if (!checkGrade || !shouldShowGradeDialog()) {
                            return;
                        }
                        if (shouldShowPurchaseDialog()) {// 需要显示购买弹窗时不再显示评分弹窗
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // showGradeDialog repeats the same preference checks on the UI
                                // thread before it shows anything.
                                showGradeDialog(activity);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Decides whether the rating prompt is due without showing it; it returns false for good once
     * SP_IS_GRADE_KEY is true. The first call stores the current time as text, so the earliest
     * prompt comes 7 days after that.
     */
    private static boolean shouldShowGradeDialog() {
        //已经有了评分，不需要显示了
        boolean gradeRet = PreferenceUtils.getInstance().getBoolean("SP_IS_GRADE_KEY", false);
        if (gradeRet) {
            return false;
        }
        String gradeDateKey = "SP_SHOW_GRADE_DATE_KEY";
        String gradeDateValus = PreferenceUtils.getInstance().getString(gradeDateKey, "");
        if (TextUtils.isEmpty(gradeDateValus)) {
            gradeDateValus = String.valueOf(System.currentTimeMillis());
            PreferenceUtils.getInstance().putString(gradeDateKey, gradeDateValus);
        }

        //默认间隔为7天
        boolean isShowGradeDialog = false;
        int count = 7;//默认7天
        //判断评分弹窗是否已被取消过
        boolean gradeDialogCancelled = PreferenceUtils.getInstance().getBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", isShowGradeDialog);
        if (gradeDialogCancelled) {
            count = 30;//取消过，间隔改为30天
        }

        // Example: date stored 8 days ago with no decline gives 8 >= 7, which is true; 8 days
        // after a decline gives 8 < 30, which is false.
        long value = Long.parseLong(gradeDateValus);
        long currentDate = System.currentTimeMillis();
        //计算天数
        return DateFormatUtils.daysBetween(value, currentDate) >= count;
    }

    /**
     * Decides whether the purchase prompt is due; purchased users always get false. Like the
     * rating check, the first call stores the current time as the reference date.
     */
    public static boolean shouldShowPurchaseDialog() {
        if (UserManager.getInstance().isPurchased()) {//已购买，不需要显示了
            return false;
        }
        String gradeDateKey = "SP_SHOW_PURCHASE_DIALOG_DATE_KEY";
        String gradeDateValus = PreferenceUtils.getInstance().getString(gradeDateKey, "");
        if (TextUtils.isEmpty(gradeDateValus)) {
            gradeDateValus = String.valueOf(System.currentTimeMillis());
            PreferenceUtils.getInstance().putString(gradeDateKey, gradeDateValus);
        }

        //默认间隔为-1天
        boolean isShowPurchaseDialog = false;
        // With -1, any day count of zero or more passes, so until SP_IS_SHOW_PURCHASE_DIALOG_KEY
        // is set this returns true on every check. Because checkAppUpdate tests it, it also keeps
        // the rating prompt away during that time.
        int count = -1;
        //判断购买弹窗是否已显示过
        boolean isPurchseDialog = PreferenceUtils.getInstance().getBoolean("SP_IS_SHOW_PURCHASE_DIALOG_KEY", isShowPurchaseDialog);
        if (isPurchseDialog) {
            count = 30;//显示过，间隔改为30天
        }

        // Example: flag set and date stored 10 days ago gives 10 >= 30, which is false, so
        // checkAppUpdate may go on to the rating prompt.
        long value = Long.parseLong(gradeDateValus);
        long currentDate = System.currentTimeMillis();
        //计算天数
        return DateFormatUtils.daysBetween(value, currentDate) >= count;
    }

    /**
     * 同步用户数据：把书架（在线书籍及阅读位置）提交到服务器
     */
    public static void syncUserData(Activity activity) {
        // Logged-out users send nothing. The payload string is captured before posting, so
        // onDataSynced receives exactly the string that was sent.
        final UserManager userManager = UserManager.getInstance();
        if (!userManager.isLogin()) {
            return;
        }
        final String data = userManager.getSyncData();
        Map<String, String> kv = new HashMap<String, String>();
        kv.put("action", "syncdata");
        kv.put("username", userManager.getAccount());
        kv.put("data", data);
        ApiRequestManager.request(activity, ApiRequestManager.HttpMethod.post)
                .url(ApiUrls.getUserApiUrl()).params(kv).execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject resultData = result.optJSONObject("data");
                        // The reply must carry data.Status equal to 1 with a capital S. Any other
                        // reply skips onDataSynced, the same outcome as onFailure.
                        if (resultData != null && resultData.optInt("Status") == 1) {
                            userManager.onDataSynced(data);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // 未同步，needSyncData 仍为 true，下次启动再同步
                    }
                });
    }

    /***
     * 检查tinker补丁
     * @param context
     */
    public static void checkTinkerPatch(final Context context) {
        // The AdManager patch URL acts only as an on/off switch here; the patch list itself comes
        // from ApiUrls.getPatchUrl.
        String tinkerPatchUrl = AdManager.getInstance().tinkerPatchUrl;
        if (TextUtils.isEmpty(tinkerPatchUrl)) {
            return;
        }
        // 网络检查
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Step one refreshes the local KtPatch table from the server. Its failures are
                    // swallowed, so step two still runs against patches cached earlier.
                    JSONObject result = ApiRequestManager.requestJson(ApiUrls.getPatchUrl(), true);
                    if (result != null && result.optInt("status") == 1) {
                        // A channel listed under disable ends the whole task, which also skips
                        // installing any cached patch.
                        JSONArray array = result.optJSONArray("disable");
                        if (array != null && array.length() > 0) {
                            String channel = AppInfoUtils.getChannel(context);
                            int size = array.length();
                            for (int i = 0; i < size; ++i) {
                                String channelStr = array.optString(i);
                                if (channel.equals(channelStr)) {
                                    return;
                                }
                            }
                        }
                        List<KtPatch> patchList = GsonDataHelper.formListToKtPatch(result);
                        if (patchList != null) {
                            // The table is replaced wholesale only when parsing produced a list,
                            // so a null parse keeps the previous rows.
                            DataSupport.deleteAll(KtPatch.class);
                            DataSupport.saveAll(patchList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Step two matches patches whose pbasever equals the installed version code as
                // text.
                int versionCode = AppInfoUtils.getVersionCode(context);
                String pbasever = String.valueOf(versionCode);
                // Picks the highest pver for this base: for example, rows with pver 2 and 3 for
                // base 40 on a version-40 install yield pver 3. The method returns with no install
                // when no row matches or the chosen row's publishtype is "1".
                KtPatch find = DataSupport.order("pver desc").where("pbasever = ?", pbasever).findFirst(KtPatch.class);
                if (find == null) {
                    return;
                }
                if ("1".equals(find.getPublishtype())) {
                    return;
                }
                // 检查版本
                String patchVersionKey = "APP_PATCH_VERSION_KEY" + pbasever;
                int cacheVersion = 0;
                try {
                    CacheBean versionCache = DataSupport.where("url = ?", patchVersionKey).findFirst(CacheBean.class);
                    if (versionCache != null) {
                        cacheVersion = Integer.parseInt(versionCache.getData());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: cached version 2 with newest pver 3 starts the download, while pver 2
                // or lower ends the task quietly.
                if (find.getPver() > cacheVersion) {
                    try {
                        String downloadUrl = find.getPurl();
                        // Fallback name used only if the substring step throws. A URL with no
                        // slash gives lastIndexOf -1, so the whole URL becomes the file name.
                        String downloadPath = System.currentTimeMillis() + ".abc";
                        try {
                            String urlStartKey = "/";
                            int index = downloadUrl.lastIndexOf(urlStartKey);
                            downloadPath = downloadUrl.substring(index + 1, downloadUrl.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Context context = AppContext.getContext();
                        // The file is written straight into the app's data directory under the
                        // last URL segment.
                        String destPath = context.getApplicationInfo().dataDir + File.separator + downloadPath;
                        if (DownloadUtils.downloadFile(downloadUrl, new File(destPath))) {
                            String md5 = find.getPmd5();
                            // Tinker receives the file only when its MD5 equals the row's pmd5. A
                            // mismatch is reported through ErrorReporter, and a failed download
                            // leads to neither step.
                            if (md5.equals(ColorUtils.getFileMd5(destPath))) {
                                try {
                                    TinkerInstaller.onReceiveUpgradePatch(AppContext.getContext(), destPath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // MD5校验失败
                                ErrorReporter.getInstance().report(ErrorReporter.ErrorType.md5Error, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * APP专属消息同步
     *
     * @param sendEvent 是否发送刷新消息列表事件
     */
    public static void syncNews(final boolean sendEvent) {
        // Runs on a worker thread: it fetches notices, inserts new ones and updates changed ones
        // in the News table, then posts EventBus messages. sendEvent true is the automatic path,
        // and false is the manual path.
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A null result or a status other than 1 skips straight to the finished-event
                // step.
                JSONObject result = ApiRequestManager.requestJson(ApiUrls.getNewsUrl(), true);
                if (result != null && result.optInt("status") == 1) {
                    JSONArray jsonArray = result.optJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Each server item becomes a News built from its id, title, description,
                        // pubtime and type; null array entries are skipped.
                        List<News> serverNews = new ArrayList<News>();
                        int count = jsonArray.length();
                        for (int i = 0; i < count; ++i) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            if (jsonObject != null) {
                                String bid = jsonObject.optString("id");
                                String title = jsonObject.optString("title");
                                String description = jsonObject.optString("description");
                                String pubtime = jsonObject.optString("pubtime");
                                String type = jsonObject.optString("type");
                                News news = new News(bid, title, description, pubtime, type);
                                serverNews.add(news);
                            }
                        }
                        // Loaded before any insert, so cacheNews.size() below reflects the table
                        // as it was before this sync.
                        List<News> cacheNews = DataSupport.findAll(News.class);
                        // Indexed by nid so each server item is matched with one lookup; if the
                        // cache holds duplicate nids, the last row wins.
                        Map<String, News> cacheNewsMap = new HashMap<>();
                        for (News news : cacheNews) {
                            cacheNewsMap.put(news.getNid(), news);
                        }
                        boolean hasNewMsg = false;
                        for (News news : serverNews) {
                            if (cacheNewsMap.containsKey(news.getNid())) {
                                //已存在，检测公告时间，不同则同步
                                try {
                                    News saved = cacheNewsMap.get(news.getNid());
                                    // Only pubtime is compared, so a changed title with an
                                    // unchanged pubtime is not written. A pubtime change rewrites
                                    // the title, description, pubtime and type for every row with
                                    // that nid, leaving the read and delete columns as they were.
                                    if (!saved.getPubtime().equals(news.getPubtime())) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("title", news.getTitle());
                                        contentValues.put("description", news.getDescription());
                                        contentValues.put("pubtime", news.getPubtime());
                                        contentValues.put("type", news.getType());
                                        DataSupport.updateAll(News.class, contentValues, "nid = ?", news.getNid());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {//不存在，添加
                                // New rows start unread with delete set to "false"; only these
                                // inserts set hasNewMsg.
                                news.setDelete("false");
                                news.setRead(false);
                                news.save();
                                hasNewMsg = true;//曾经没有，现在有了新的
                            }
                        }
                        // Automatic path: the event carrying true is posted only when at least one
                        // notice was inserted.
                        if (sendEvent) {
                            try {
                                if (hasNewMsg) {
                                    // 标记有新消息
                                    EventMessage<Boolean> eventMessage = new EventMessage<>();
                                    eventMessage.setAction(AppConstants.NEWS_NEW_MESSAGE_EVENT);
                                    eventMessage.setData(hasNewMsg);
                                    EventBus.getDefault().post(eventMessage);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Manual path: the event is posted whenever the server returned
                                // items. Its data is set to true only when the cache was empty
                                // before this sync or a new notice arrived, and is left unset
                                // otherwise.
                                EventMessage<Boolean> eventMessage = new EventMessage<>();
                                eventMessage.setAction(AppConstants.NEWS_NEW_MESSAGE_EVENT);
                                if (cacheNews.size() == 0 || hasNewMsg) {// 曾经没有|现在有新的
                                    // 标记有新消息
                                    eventMessage.setData(true);
                                }
                                EventBus.getDefault().post(eventMessage);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                // Posted even when the request failed or returned no items, so every manual sync
                // ends with this event.
                if (!sendEvent) {// 手动同步，发送同步完毕事件
                    EventMessage<Boolean> eventMessage = new EventMessage<>();
                    eventMessage.setAction(AppConstants.NEWS_SYNC_FINISHED_EVENT);
                    EventBus.getDefault().post(eventMessage);
                }
            }
        });
    }

    /**
     * 显示安装已下载的新版本
     *
     * @param context
     * @param apkPath
     */
    private static void showNewAppTips(final Context context, final String apkPath) {
        // Offers to install an APK already on disk. Back press and outside touches do not close
        // the dialog, and confirming hands the path to AppInfoUtils.installApk.
        final DialogTips dialogTips = new DialogTips(context);
        dialogTips.setTitleText(ResourceUtils.getString(R.string.app_find_new_app_txt));
        dialogTips.setMessage(ResourceUtils.getString(R.string.app_speediness_install_txt));
        dialogTips.setCancelable(false);
        dialogTips.setCanceledOnTouchOutside(false);
        dialogTips.setCancelListener(null);
        dialogTips.setConfirmListener(new DialogTips.DialogConfirmListener() {
            @Override
            public void onConfirm() {
                AppInfoUtils.installApk(context, apkPath);
            }
        });
        dialogTips.show();
    }

    /**
     * 显示下载对话框
     */
    private static void showNewVersionDialog(Activity activity, boolean hasForce, String info, final String url, final String version, final String md5) {
        // Runs on the UI thread from checkAppUpdate. If a download for this url and version was
        // recorded and its file matches the server MD5, it offers installation; otherwise it shows
        // the update dialog, whose confirm button starts downloadApk.
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The key is the url followed by the version: a url ending in app.apk with version 42
            // gives a key ending in app.apk42. downloadApk writes it on success.
            String newVersionPathKey = buildPrefKey(url, version);
            String androidapk = PreferenceUtils.getInstance().getString(newVersionPathKey, "");
            // A stored key is required before any MD5 check; a stored path whose file does not
            // match the expected MD5 leads to a fresh download dialog.
            boolean hasDownload = PreferenceUtils.getInstance().contains(newVersionPathKey);
            boolean downloadOK = false;
            if (hasDownload) {
                String fileMd5 = ColorUtils.getFileMd5(androidapk);
                if (md5.equals(fileMd5)) {
                    downloadOK = true;
                }
            }
            final Activity theActivity = activity;
            if (downloadOK) {//已经下完了使用
                // On this path the forced flag and the info text are not used.
                showNewAppTips(activity, androidapk);
                return;
            }
            final DialogTips dialogTips = new DialogTips(activity);
            dialogTips.setTitleText(ResourceUtils.getString(R.string.app_find_new_app_txt));
            dialogTips.setCanceledOnTouchOutside(false);
            dialogTips.setMessage(info);
            // Only a non-forced update calls setCancelListener(null); a forced one leaves the
            // dialog's cancel handling unchanged.
            if (!hasForce) {
                dialogTips.setCancelListener(null);
            }
            dialogTips.setConfirmButton(ResourceUtils.getString(R.string.main_update_txt), new DialogTips.DialogConfirmListener() {
                @Override
                public void onConfirm() {
                    //立即下载并安装
                    downloadApk(theActivity, version, url);
                }
            });
            dialogTips.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the rating prompt when its interval has passed, using the same keys and rules as
     * shouldShowGradeDialog. Only NumberFormatException from a corrupted stored date is caught
     * here; other exceptions reach the caller.
     */
    public static void showGradeDialog(Activity activity) {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            //已经有了评分，不需要显示了
            boolean gradeRet = PreferenceUtils.getInstance().getBoolean("SP_IS_GRADE_KEY", false);
            if (gradeRet) {
                return;
            }
            String gradeDateKey = "SP_SHOW_GRADE_DATE_KEY";
            String gradeDateValus = PreferenceUtils.getInstance().getString(gradeDateKey, "");
            if (TextUtils.isEmpty(gradeDateValus)) {
                gradeDateValus = String.valueOf(System.currentTimeMillis());
                PreferenceUtils.getInstance().putString(gradeDateKey, gradeDateValus);
            }

            //默认间隔为7天
            boolean isShowGradeDialog = false;
            int count = 7;//默认7天
            //判断评分弹窗是否已被取消过
            boolean gradeDialogCancelled = PreferenceUtils.getInstance().getBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", isShowGradeDialog);
            if (gradeDialogCancelled) {//取消过，间隔改为30天
                count = 30;
            }

            long value = Long.parseLong(gradeDateValus);
            long currentDate = System.currentTimeMillis();


            //计算天数
            long days = DateFormatUtils.daysBetween(value, currentDate);
            // Example: a date stored 7 days ago with no decline gives 7 >= 7, so the dialog shows
            // on that day.
            if (days >= count) {
                final DialogTips dialogTips = new DialogTips(activity);
                dialogTips.setMessage(ResourceUtils.getString(R.string.show_grade_message));

                //设置确定按钮
                final Activity finalActivity = activity;
                dialogTips.setConfirmButton(ResourceUtils.getString(R.string.show_grade_ok), new DialogTips.DialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        SiteConfig.getInstance().openMarket(finalActivity);
                        // SP_IS_GRADE_KEY is checked first by both this method and
                        // shouldShowGradeDialog, so accepting once stops all future prompts.
                        PreferenceUtils.getInstance().putBoolean("SP_IS_GRADE_KEY", true);
                    }
                });

                //设置取消按钮
                dialogTips.setCancelButton(ResourceUtils.getString(R.string.show_grade_cancel), new DialogTips.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        // Declining marks the prompt as declined and stores now as the new
                        // reference date, so the next prompt waits 30 days from this moment.
                        PreferenceUtils.getInstance().putBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", true);
                        PreferenceUtils.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis()));
                    }
                });
                dialogTips.setCanceledOnTouchOutside(false);

                dialogTips.show();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * 开进度加载下载APP
     *
     * @param context
     */
    public static void downloadApk(final Context context, final String version, String downloadUrl) {
        // An empty URL does nothing. Otherwise a horizontal progress dialog is shown and a
        // download with a notification starts; on success the file path is stored for
        // showNewVersionDialog to reuse.
        if (!TextUtils.isEmpty(downloadUrl)) {

            // Exceptions while building the dialog are swallowed, so the download still starts
            // without it.
            try {

                downloadDialog = new ProgressDialog(context);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle(ResourceUtils.getString(R.string.app_download_progress_txt));
                downloadDialog.setMax(100);
                // The empty format blanks the size text, leaving only the percentage.
                downloadDialog.setProgressNumberFormat("");
                downloadDialog.setIndeterminate(false);
                // The positive button only hides the dialog; the download and its notification
                // keep running.
                downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, ResourceUtils.getString(R.string.app_download_switch_background_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadDialog.dismiss();
                    }
                });
                // The dialog cannot be closed with back, so the button above is the only early way
                // out.
                downloadDialog.setCancelable(false);
                downloadDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ApiRequestManager.download(context).url(downloadUrl).title(ResourceUtils.getString(R.string.app_new_txt)).setShowNotification(true).setShowProgress(true).startDownload(new DownloadCallback() {

                @Override
                public void onProgress(long currentSize, long totalSize) {
                    if (downloadDialog != null) {
                        // The percentage is computed in long arithmetic before the cast: 3,000,000
                        // of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                        downloadDialog.setProgress((int) (100L * currentSize
                                / totalSize));
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(File file, String url) {
                    // The key is built from the url the callback reports, so it must equal the url
                    // that showNewVersionDialog later builds the key from for the file to be
                    // found.
                    PreferenceUtils.getInstance().putString(buildPrefKey(url, version), file.getAbsolutePath());
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Exception e, String url) {
                    // Nothing is stored on failure, so the next update check offers the download
                    // again.
                    ToastUtils.show(context,
                            ResourceUtils.getString(R.string.download_faild_txt));
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Shared by showNewVersionDialog and downloadApk; both sides meet only when they pass
     * identical url and version strings.
     */
    private static String buildPrefKey(String url, String version) {
        return url + version;
    }

    /**
     * Reports an error for chapter cid of book bid, with a 30-second throttle. Example: after a
     * report accepted at time t, a tap at t+20 s only shows a message and a tap at t+31 s is sent.
     * Rejected or failed attempts do not move the timestamp, so they can be retried at once.
     */
    public static void reportError(final Context context, String bid, String cid) {
        long time = System.currentTimeMillis();
        if ((time - lastErrorReportTime) < 30000) {
            MessageUtils.show(context, ResourceUtils.getString(R.string.tips_couple_back_txt));
            return;
        }
        Map<String, String> kv = new HashMap<String, String>();
        kv.put("action", "error");
        kv.put("chapterid", cid);
        kv.put("bookid", bid);
        ApiRequestManager.request(context, ApiRequestManager.HttpMethod.post).setShowProgress(true)
                .url(ApiUrls.getErrorReportUrl()).params(kv).execute(new ResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            JSONObject data = result.optJSONObject("data");
                            String rs = data.optString("result");
                            // A missing data object or a non-numeric result throws, and the catch
                            // below absorbs it without showing anything.
                            if (Integer.parseInt(rs) == 1) {
                                lastErrorReportTime = System.currentTimeMillis();
                                // After acceptance the chapter is marked as reported, and the
                                // server's info text is shown in a dialog.
                                ReadSettings.getInstance().setChapterReported(bid, cid);
                                String info = result.optString("info");
                                DialogTips dialogTips = new DialogTips(context);
                                dialogTips.setTitleText(ResourceUtils.getString(R.string.tips_tip_title_txt));
                                dialogTips.setMessage(info);
                                dialogTips.setConfirmListener(null);
                                dialogTips.setCanceledOnTouchOutside(false);
                                dialogTips.show();
                            } else {
                                MessageUtils.show(context, ResourceUtils.getString(R.string.tips_couple_back_faild_txt));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.show(context, error);
                    }
                });
    }

    public static void share(Context context, String bookName, int shareType) {
        SiteConfig.getInstance().share(context, bookName, shareType);
    }

    public static void sendFeedback(Context context, String message, String suffix) {
        SiteConfig.getInstance().sendFeedback(context, message, suffix);
    }

    /**
     * 查询榜单列表
     *
     * @param dataCallback
     */
    public static void loadRankList(Context context, final DataCallback dataCallback) {
        // Each key of the data object becomes a Rank holding the key and its string value, in
        // JSONObject's key iteration order. A missing data object gives an empty list and a
        // network failure gives null, so callers can tell the two apart.
        ApiRequestManager.request(context, ApiRequestManager.HttpMethod.get).url(ApiUrls.getRankListUrl()).execute(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                List<Rank> rankList = new ArrayList<Rank>();
                // A parsing exception stops the loop, but the ranks added before it are still
                // delivered.
                try {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        Iterator<String> keys = data.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = data.getString(key);
                            rankList.add(new Rank(key, value));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dataCallback != null) {
                    dataCallback.onResult(rankList);
                }
            }

            @Override
            public void onFailure(String s) {
                if (dataCallback != null) {
                    dataCallback.onResult(null);
                }
            }
        });
    }

    /**
     * 查询榜单列表
     *
     * @param dataCallback
     */
    public static void loadRankListSecond(Context context, final DataCallback dataCallback) {
        // Same parsing and callback rules as loadRankList, against the second rank-list URL.
        ApiRequestManager.request(context, ApiRequestManager.HttpMethod.get).url(ApiUrls.getRankListSecondUrl()).execute(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                List<Rank> rankList = new ArrayList<Rank>();
                try {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        Iterator<String> keys = data.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = data.getString(key);
                            rankList.add(new Rank(key, value));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dataCallback != null) {
                    dataCallback.onResult(rankList);
                }
            }

            @Override
            public void onFailure(String s) {
                if (dataCallback != null) {
                    dataCallback.onResult(null);
                }
            }
        });
    }

    /**
     * 跳转榜单列表
     */
    public static void openRankListWeek(Context context, String title, String category, String type) {
        Intent intent = new Intent(context, RankListWeekActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("category", category);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
}
