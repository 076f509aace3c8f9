/*
 * Tests the TXT download list opened from a web search with no hits: tasks are created through the
 * create screen, and their progress is read from the tab labels and row texts. create returns
 * whether the create screen accepted the URL, handing RESULT_OK back to the list when it did.
 * Local ServerSockets stand in for slow or held answers, so tasks can be seen downloading, paused
 * and resumed. popup drives the toolbar's more menu and confirms its tip dialog. Polling uses
 * until, and rows are found by file name with row, both from WebSearchTest.
 */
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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.nornenix.ebook.app.WebSearchTest.click;
import static com.nornenix.ebook.app.WebSearchTest.row;
import static com.nornenix.ebook.app.WebSearchTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TXT download tasks, created, listed by state, paused, resumed and removed. */
public class TxtTaskTest extends AppTest {

    /**
     * Builds the List.toString form, for example "[全部(1), 下载中, 已完成(1)]", so the counts inside the
     * labels are compared as part of one string.
     */
    private static String tabs(TabLayout tabs) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return out.toString();
    }

    private static boolean create(DownloadTxtListActivity list, String url) throws Exception {
        shadowOf(list).clickMenuItem(R.id.activity_toolbar_download_create_item);
        // The create screen is started for a result, so its intent is taken from the for-result
        // record.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateTxtDownloadActivity create = Robolectric.buildActivity(CreateTxtDownloadActivity.class, intent).setup().get();
        ((EditText) create.findViewById(R.id.create_txt_url_et)).setText(url);
        click(create.findViewById(R.id.create_txt_submit_bt));
        // Only a finished create screen has accepted the URL; a rejected URL leaves it open, and
        // no result is passed back.
        if (create.isFinishing()) {
            shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
        }
        return create.isFinishing();
    }

    /** The TXT download list, opened from the web search's results. */
    private static DownloadTxtListActivity openList() throws Exception {
        // A query with no results brings up the entry to the download list.
        BookSearchActivity search = WebSearchTest.openWebSearch("无此书");
        click(search.findViewById(R.id.txt_download_list_view));
        return Robolectric.buildActivity(DownloadTxtListActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks the item at that position in the latest popup, then confirms the tip dialog; in the
     * tests, 1 leads to "已暂停", 0 back to "下载中", and 2 removes every task.
     */
    private static void popup(int position) {
        ((ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
    }

    @Test
    public void tasksDownloadPauseResumeAndGo() throws Exception {
        // A server that accepts and never answers keeps a task downloading.
        ServerSocket hang = new ServerSocket(0);
        // Accepted sockets are kept here so they stay open and unanswered until the end of the
        // test.
        List<Socket> held = new ArrayList<>();
        // The accept loop ends when hang.close() makes accept throw.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    held.add(hang.accept());
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon thread, the loop cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();

        DownloadTxtListActivity list = openList();
        TabLayout tabs = (TabLayout) list.findViewById(R.id.activity_download_txt_tablayout);
        assertEquals("[全部, 下载中, 已完成]", tabs(tabs));

        // A rejected URL stores no TaskInfo.
        assertFalse(create(list, "not a url"));
        assertEquals(0, DataSupport.count(TaskInfo.class));
        String url = server.baseUrl() + "/txt/1001.txt";
        assertTrue(create(list, url));
        // The task finishes quickly, so the label with no count is already clear, the downloading
        // one.
        until(() -> tabs(tabs).equals("[全部(1), 下载中, 已完成(1)]"));
        RecyclerView rows = ((com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView) list.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        View done = row(rows, "1001.txt");
        until(() -> texts(done).contains("下载完成"));
        assertEquals(View.VISIBLE, done.findViewById(R.id.item_download_finish_openread).getVisibility());
        // Tasks are looked up by the URL's hashCode, the key the download manager is queried with
        // here.
        File file = DownloadService.getDownloadManager(list).getTask(url.hashCode()).getFile();
        // The file starts with two CRLF-terminated lines taken from the server's text.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("青锋录\r\n林北川\r\n"));

        // The port belongs to the accepting server that never answers, so this task stays
        // downloading.
        assertTrue(create(list, "http://127.0.0.1:" + hang.getLocalPort() + "/slow.txt"));
        until(() -> tabs(tabs).equals("[全部(2), 下载中(1), 已完成(1)]"));
        View slow = row(rows, "slow.txt");
        until(() -> texts(slow).contains("下载中"));
        // Tapping a downloading row pauses it and tapping again resumes it; the row is looked up
        // again each time because the list may rebind its views.
        click(slow);
        until(() -> texts(row(rows, "slow.txt")).contains("已暂停"));
        click(row(rows, "slow.txt"));
        until(() -> texts(row(rows, "slow.txt")).contains("下载中"));
        click(done);
        Intent read = shadowOf(list).getNextStartedActivity();
        // The reader gets a CollectBook whose icon field holds the downloaded file's absolute
        // path.
        assertEquals(file.getAbsolutePath(), ((CollectBook) read.getSerializableExtra("collectBook")).getIcon());
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, read).setup().get();
        ReaderTest.until(() -> ReaderTest.page(reader) != null);
        assertTrue(ReaderTest.page(reader).getValues().toString().contains("林北川"));
        // Opening the reader leaves the finished row's label as it was.
        until(() -> texts(row(rows, "1001.txt")).contains("下载完成"));

        shadowOf(list).clickMenuItem(R.id.activity_toolbar_download_more_item);
        popup(1);
        until(() -> texts(row(rows, "slow.txt")).contains("已暂停"));
        shadowOf(list).clickMenuItem(R.id.activity_toolbar_download_more_item);
        popup(0);
        until(() -> texts(row(rows, "slow.txt")).contains("下载中"));
        shadowOf(list).clickMenuItem(R.id.activity_toolbar_download_more_item);
        popup(2);
        // Removing all tasks clears the tab counts, the adapter and the TaskInfo table.
        until(() -> tabs(tabs).equals("[全部, 下载中, 已完成]") && rows.getAdapter().getItemCount() == 0);
        assertEquals(0, DataSupport.count(TaskInfo.class));
        // The removal leaves the downloaded file on disk.
        assertTrue(file.exists());
        hang.close();
        for (Socket s : held) {
            s.close(); // ends the runs it held, which would keep the download threads
        }
    }

    @Test
    public void resumeWhileTheOldAnswerIsOpenKeepsOneWriter() throws Exception {
        // A Range server that sends 1 KB of each answer and holds the rest until released.
        byte[] served = new byte[20000];
        // Bytes cycle through the digits '0' to '9', so any chunk written at the wrong offset, or
        // written twice, makes the final comparison fail.
        for (int i = 0; i < served.length; i++) {
            served[i] = (byte) ('0' + i % 10);
        }
        // The latch holds back every answer after its first 1024 bytes until it is counted down.
        CountDownLatch release = new CountDownLatch(1);
        // Counts the connection handlers that have ended, whether normally or by exception.
        AtomicInteger closed = new AtomicInteger();
        ServerSocket held = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = held.accept();
                    new Thread(() -> {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                            int from = 0;
                            // Reads headers up to the blank line; "range: bytes=" has 13
                            // characters, so "Range: bytes=1024-" gives from = 1024.
                            for (String line; !(line = in.readLine()).isEmpty(); ) {
                                if (line.toLowerCase().startsWith("range: bytes=")) {
                                    from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                                }
                            }
                            OutputStream out = s.getOutputStream();
                            // A resumed request gets 206 and the rest of the body; for example,
                            // from = 1024 gives Content-Length 18976.
                            out.write(((from > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                                    + (served.length - from) + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                            // The first 1024 bytes of the remaining body are sent before the
                            // handler blocks on the latch.
                            out.write(served, from, 1024);
                            out.flush();
                            release.await();
                            out.write(served, from + 1024, served.length - from - 1024);
                            out.flush();
                            // Drains the input until the app closes the connection, so the handler
                            // counts as closed only after the client hangs up.
                            while (in.read() != -1) {
                                // until the app closes the answer
                            }
                        } catch (Exception ignored) {
                        }
                        closed.incrementAndGet();
                    }).start();
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();

        DownloadTxtListActivity list = openList();
        String url = "http://127.0.0.1:" + held.getLocalPort() + "/held.txt";
        assertTrue(create(list, url));
        RecyclerView rows = ((com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView) list.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        File file = DownloadService.getDownloadManager(list).getTask(url.hashCode()).getFile();
        // 1024 bytes on disk means the first answer's sent part has been written.
        until(() -> file.length() == 1024);
        // Pause and start again while the first answer is still open: the new run resumes from 1 KB.
        click(row(rows, "held.txt"));
        until(() -> texts(row(rows, "held.txt")).contains("已暂停"));
        click(row(rows, "held.txt"));
        // The second run asks from byte 1024 and receives 1024 more bytes, making 2048, while the
        // first answer is still open.
        until(() -> file.length() == 2048);
        // Releasing the latch lets both answers send their remainder; closed must reach 2 for both
        // connections.
        release.countDown();
        until(() -> closed.get() == 2 && texts(row(rows, "held.txt")).contains("下载完成"));
        // An exact match with served shows that the remainder was written once, at the right
        // offsets.
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        held.close();
    }
}
