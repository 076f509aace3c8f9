package com.nornenix.ebook.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.CreateTxtDownloadActivity;
import com.nornenix.ebook.app.ui.activity.DownloadTxtListActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.nornenix.ebook.app.WebSearchTest.click;
import static com.nornenix.ebook.app.WebSearchTest.row;
import static com.nornenix.ebook.app.WebSearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18, item 5: TXT download tasks, created, listed by state, paused, resumed and removed. */
public class TxtTaskTest extends AppTest {

    private static String tabs(TabLayout tabs) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return out.toString();
    }

    private static boolean create(DownloadTxtListActivity list, String url) throws Exception {
        shadowOf(list).clickMenuItem(R.id.activity_toolbar_download_create_item);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateTxtDownloadActivity create = Robolectric.buildActivity(CreateTxtDownloadActivity.class, intent).setup().get();
        ((EditText) create.findViewById(R.id.create_txt_url_et)).setText(url);
        click(create.findViewById(R.id.create_txt_submit_bt));
        if (create.isFinishing()) {
            shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
        }
        return create.isFinishing();
    }

    private static void popup(int position) {
        ((ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
    }

    @Test
    public void tasksDownloadPauseResumeAndGo() throws Exception {
        // A server that accepts and never answers keeps a task downloading.
        ServerSocket hang = new ServerSocket(0);
        List<Socket> held = new ArrayList<>();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    held.add(hang.accept());
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();

        BookSearchActivity search = WebSearchTest.openWebSearch("无此书");
        click(search.findViewById(R.id.txt_download_list_view));
        DownloadTxtListActivity list = Robolectric.buildActivity(DownloadTxtListActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        TabLayout tabs = (TabLayout) list.findViewById(R.id.activity_download_txt_tablayout);
        assertEquals("[全部, 下载中, 已完成]", tabs(tabs));

        assertFalse(create(list, "not a url"));
        assertEquals(0, DataSupport.count(TaskInfo.class));
        String url = server.baseUrl() + "/txt/1001.txt";
        assertTrue(create(list, url));
        until(() -> tabs(tabs).equals("[全部(1), 下载中, 已完成(1)]"));
        RecyclerView rows = ((com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView) list.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        View done = row(rows, "1001.txt");
        until(() -> texts(done).contains("下载完成"));
        assertEquals(View.VISIBLE, done.findViewById(R.id.item_download_finish_openread).getVisibility());
        File file = DownloadService.getDownloadManager(list).getTask(url.hashCode()).getFile();
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("青锋录\r\n林北川\r\n"));

        assertTrue(create(list, "http://127.0.0.1:" + hang.getLocalPort() + "/slow.txt"));
        until(() -> tabs(tabs).equals("[全部(2), 下载中(1), 已完成(1)]"));
        View slow = row(rows, "slow.txt");
        until(() -> texts(slow).contains("下载中"));
        click(slow);
        until(() -> texts(row(rows, "slow.txt")).contains("已暂停"));
        click(row(rows, "slow.txt"));
        until(() -> texts(row(rows, "slow.txt")).contains("下载中"));
        click(done);
        Intent read = shadowOf(list).getNextStartedActivity();
        assertEquals(file.getAbsolutePath(), ((CollectBook) read.getSerializableExtra("collectBook")).getIcon());
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, read).setup().get();
        ReaderTest.until(() -> ReaderTest.page(reader) != null);
        assertTrue(ReaderTest.page(reader).getValues().toString().contains("林北川"));
        until(() -> texts(row(rows, "1001.txt")).contains("下载完成"));

        shadowOf(list).clickMenuItem(R.id.activity_toolbar_download_more_item);
        popup(1);
        until(() -> texts(row(rows, "slow.txt")).contains("已暂停"));
        shadowOf(list).clickMenuItem(R.id.activity_toolbar_download_more_item);
        popup(0);
        until(() -> texts(row(rows, "slow.txt")).contains("下载中"));
        shadowOf(list).clickMenuItem(R.id.activity_toolbar_download_more_item);
        popup(2);
        until(() -> tabs(tabs).equals("[全部, 下载中, 已完成]") && rows.getAdapter().getItemCount() == 0);
        assertEquals(0, DataSupport.count(TaskInfo.class));
        assertTrue(file.exists());
        hang.close();
    }
}
