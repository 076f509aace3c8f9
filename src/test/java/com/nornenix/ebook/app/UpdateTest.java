/*
 * Tests the app update flow and the rating prompt against book servers started with edited data.
 * serverWith copies the data files, replaces every record of one kind with a single line, and
 * points the app at a new server built from them. dialogWith polls the shown dialogs, newest
 * first, for one containing a text. checkByHand runs the update check from the settings list.
 * prompts calls AppHelper.checkAppUpdate directly and reports whether the newest dialog is the
 * rating prompt.
 */
package com.nornenix.ebook.app;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.SetActivity;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import bookserver.BookServer;

import static com.nornenix.ebook.app.AccountTest.click;
import static com.nornenix.ebook.app.AccountTest.main;
import static com.nornenix.ebook.app.AccountTest.open;
import static com.nornenix.ebook.app.AccountTest.settle;
import static com.nornenix.ebook.app.AccountTest.str;
import static com.nornenix.ebook.app.AccountTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App update and the rating prompt. */
public class UpdateTest extends AppTest {

    /** Points the app at a server whose data has the line in place of the records of that kind. */
    static void serverWith(String kind, String line) throws Exception {
        Path dir = Files.createTempDirectory("data");
        // Every data file is copied, so the new server has the full set with only books.txt
        // edited.
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        }
        Path books = dir.resolve("books.txt");
        String text = new String(Files.readAllBytes(books), StandardCharsets.UTF_8);
        // With (?m), the anchors match at each line, so every whole line starting with "kind|"
        // becomes the given line; if no line matches, the text is left unchanged.
        Files.write(books, text.replaceAll("(?m)^" + kind + "\\|.*$", line).getBytes(StandardCharsets.UTF_8));
        // The property is set only around the server start and cleared right after, so it does not
        // remain set for the rest of the run.
        System.setProperty("bookserver.data", dir.toString());
        PreferenceUtils.getInstance().putString("server_address", BookServer.start(0).baseUrl());
        System.clearProperty("bookserver.data");
    }

    /** The newest shown dialog with the text (a later dialog, such as the promotion, may cover it). */
    static Dialog dialogWith(String text) throws Exception {
        // A one-element array lets the lambda pass out the dialog it finds.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // The loop walks from the newest dialog and stops at the first match, counting only
            // dialogs that are still showing.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && texts(shown.get(i).getWindow().getDecorView()).toString().contains(text)) {
                    found[0] = shown.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void checkByHand(MainActivity main) throws Exception {
        click(main, R.id.function_navigation_set);
        SetActivity set = open(main, SetActivity.class);
        ListView list = (ListView) set.findViewById(R.id.screen_listview);
        // Clicks position 0 of the settings list, which runs the update check in these tests.
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void newVersionDownloadsAndAValidApkIsOfferedForInstall() throws Exception {
        MainActivity main = main();
        Dialog dialog = dialogWith("书城改版");
        // The cancel button stays visible for an update that is not forced.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_tips_cancel).getVisibility());
        dialog.findViewById(R.id.dialog_tips_confirm).performClick();
        // Confirming starts the download, shown by a ProgressDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The preference key is the APK URL followed by "2", and its value is the downloaded
        // file's path, read below.
        String key = server.baseUrl() + "/files/app-2.apk" + "2";
        // The wait ends once the path is stored and the progress dialog has closed.
        waitFor(() -> PreferenceUtils.getInstance().contains(key) && !ShadowDialog.getLatestDialog().isShowing());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        File apk = new File(PreferenceUtils.getInstance().getString(key, ""));
        assertTrue(apk.length() > 0);

        checkByHand(main);
        // With a matching APK already downloaded, the manual check offers install instead of
        // download.
        dialog = dialogWith(str(R.string.app_speediness_install_txt));
        dialog.findViewById(R.id.dialog_tips_confirm).performClick();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // An APK whose MD5 does not match the server's is not offered for install.
        Files.write(apk.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        // Keeps the install dialog so the next check can be shown to open a different one.
        Dialog installDialog = dialog;
        checkByHand(main);
        dialog = dialogWith("书城改版");
        assertNotSame(installDialog, dialog);
        // The confirm button reads as the update label again, so the broken file leads back to
        // download rather than install.
        assertEquals(str(R.string.main_update_txt), ((TextView) dialog.findViewById(R.id.dialog_tips_confirm)).getText().toString());
    }

    @Test
    public void forcedUpdateHasNoCancelAndManualCheckSaysNoUpdate() throws Exception {
        // Version 3 with "yes" in the fourth field gives a dialog whose cancel button is hidden.
        serverWith("update", "update|com.nornenix.ebook.app|3|yes|强制更新");
        main();
        Dialog dialog = dialogWith("强制更新");
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_tips_cancel).getVisibility());
        dialog.dismiss();

        // With version 1 on the server, the manual check only shows a toast.
        serverWith("update", "update|com.nornenix.ebook.app|1|no|当前版本");
        MainActivity main = main();
        checkByHand(main);
        toast(str(R.string.app_new_version_txt));
    }

    @Test
    public void ratingPromptFollowsItsScheduleBehindThePurchaseGate() throws Exception {
        // The version-1 line keeps an update dialog from covering the rating prompt.
        serverWith("update", "update|com.nornenix.ebook.app|1|no|当前版本");
        MainActivity main = main();
        settle();
        PreferenceUtils prefs = PreferenceUtils.getInstance();
        String rate = str(R.string.show_grade_message);
        long day = TimeUnit.DAYS.toMillis(1);
        // The rating date is set 8 days back.
        prefs.putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 8 * day));
        // Not purchased: the purchase dialog is due, so no rating prompt.
        assertFalse(prompts(main, rate));
        assertFalse(UserManager.getInstance().isPurchased());
        // Marks the purchase dialog as shown today, so it is no longer due.
        prefs.putBoolean("SP_IS_SHOW_PURCHASE_DIALOG_KEY", true);
        prefs.putString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", String.valueOf(System.currentTimeMillis()));
        // Six days is too soon and eight days is enough, so the first prompt comes somewhere
        // between those two.
        prefs.putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 6 * day));
        assertFalse(prompts(main, rate));
        prefs.putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 8 * day));
        assertTrue(prompts(main, rate));
        // Cancelling moves the next prompt out to between 29 and 31 days.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_cancel).performClick();
        prefs.putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 29 * day));
        assertFalse(prompts(main, rate));
        prefs.putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 31 * day));
        assertTrue(prompts(main, rate));
        // Confirming stops the prompt; even a date 365 days back shows nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
        prefs.putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 365 * day));
        assertFalse(prompts(main, rate));
        assertFalse(UserManager.getInstance().isPurchased());
    }

    /** Runs the start-up check and tells whether the rating prompt came up. */
    private static boolean prompts(MainActivity main, String rate) throws Exception {
        // Counting before the check means only a dialog added by this call can count as a prompt.
        int before = ShadowDialog.getShownDialogs().size();
        AppHelper.checkAppUpdate(main, new Handler(), false);
        settle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.size() > before
                && texts(shown.get(shown.size() - 1).getWindow().getDecorView()).toString().contains(rate);
    }
}
