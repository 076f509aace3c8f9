/*
 * Covers local import, reached from the shelf's import button. The screen has two tabs:
 * TxtScanFragment lists .txt books found on storage, and FilePickerFragment browses the download
 * directory. book() writes headed chapter files in a chosen charset. The scan test imports two of
 * them, reopens the screen to see the last scan restored, and opens one in the reader to check
 * chapter splitting and decoding. ShelfTest supplies the main screen, the shelf list and the
 * passing of time.
 */
package com.nornenix.ebook.app;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.net.manager.DownloadDirManager;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ChapterFileCache;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.ui.fragment.FilePickerFragment;
import com.nornenix.ebook.app.ui.fragment.TxtScanFragment;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local import: the smart scan and the directory browser, import to the shelf, reading the file. */
public class ImportTest extends AppTest {

    /** A book of two headed chapters, padded to about size bytes. */
    private static File book(File dir, String name, String charset, int size) throws Exception {
        // The length is counted in chars and doubled as a byte estimate. With size 1200000 the
        // first chapter grows until the text reaches 300000 chars and the second until 600000,
        // which is about 1.2 MB in GBK at two bytes per Chinese character and more in UTF-8.
        StringBuilder text = new StringBuilder("第一章 出山\n");
        while (text.length() * 2 < size / 2) {
            text.append("山路很长，少年一直向前走。\n");
        }
        text.append("第二章 归来\n");
        while (text.length() * 2 < size) {
            text.append("他回到了村口的老槐树下。\n");
        }
        File file = new File(dir, name);
        // The parent folder is made before the stream opens, since FileOutputStream does not
        // create directories. A false result for an existing folder is ignored.
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Each file is encoded in the charset given, so the reader has to cope with both GBK and
        // UTF-8 files.
        out.write(text.toString().getBytes(charset));
        out.close();
        return file;
    }

    /** Opens the import screen with the shelf's import button: the intent the app builds. */
    private static ActivityController<ImportFileActivity> openImport(MainActivity main) {
        // External storage is marked mounted so that the import screen treats it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 600 ms passes before the click, the same interval MainScreenTest waits to get past the
        // click guard.
        ShelfTest.pass(600);
        main.findViewById(R.id.shelf_import_txt).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportFileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImportFileActivity.class, intent).setup();
    }

    private static RecyclerView rows(ImportFileActivity activity, Class<?> page) {
        // The fragment of the given class is looked up among those the activity's manager holds.
        // If that tab's fragment is not there, the helper fails with an AssertionError instead of
        // returning null.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return ((EasyRecyclerView) fragment.getView().findViewById(R.id.easy_recyclerview)).getRecyclerView();
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's first text is taken as its file or folder name.
            out.add(texts(list.getChildAt(i)).get(0));
        }
        return out;
    }

    @Test
    public void scanImportsToShelfAndReads() throws Exception {
        // The media store stand-in finds these on storage, the latest modified first.
        File dir = new File(Environment.getExternalStorageDirectory(), "books");
        // The expected list is [山路.txt, 归途.txt]: latest modified first, and 200000 is later than
        // 100000. short.txt, the file under the app's own package folder and the .doc are left
        // out, even though they were modified later.
        File gbk = book(dir, "山路.txt", "GBK", 1200000);
        File utf8 = book(dir, "归途.txt", "UTF-8", 1300000);
        gbk.setLastModified(200000);
        utf8.setLastModified(100000);
        book(dir, "short.txt", "UTF-8", 4000).setLastModified(300000);
        book(new File(dir, "com.nornenix.ebook.app"), "own.txt", "UTF-8", 1200000).setLastModified(400000);
        book(dir, "notes.doc", "UTF-8", 1200000).setLastModified(500000);

        MainActivity main = ShelfTest.startMain();
        ShelfTest.shelf(main, 0);
        ActivityController<ImportFileActivity> controller = openImport(main);
        final ImportFileActivity importer = controller.get();
        // Clicking the scan layout starts the smart scan and shows its tab.
        importer.findViewById(R.id.scan_book_layout).performClick();
        final RecyclerView list = rows(importer, TxtScanFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        List<String> shown = names(list);
        assertEquals("[山路.txt, 归途.txt]", shown.toString());

        TextView button = (TextView) importer.findViewById(R.id.scan_file_import_bt);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        // The button shows the ticked count in brackets, with a space before the digit.
        assertEquals("加入书架( 2)", button.getText().toString());
        button.performClick();
        // Imported local books are stored as CollectBook rows with fileType "1", and the wait ends
        // when both are there.
        waitFor(() -> DataSupport.where("fileType = ?", "1").count(CollectBook.class) == 2);
        // Once imported, the books leave the scan list and the button drops the count.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("加入书架", button.getText().toString());

        // The last scan comes back when the page opens again.
        final ImportFileActivity again = openImport(main).get();
        final RecyclerView restored = rows(again, TxtScanFragment.class);
        // The restored list still holds the two books, so a reopened screen shows the saved scan
        // rather than the list left after the import.
        waitFor(() -> restored.getAdapter().getItemCount() == 2);

        // The first import screen is taken through pause, stop and destroy before the shelf is
        // read. Row 1 of the two shelf rows must be the GBK book, marked as a local import.
        controller.pause().stop().destroy();
        RecyclerView shelf = ShelfTest.shelf(main, 2);
        List<String> row = texts(shelf.getChildAt(1));
        assertTrue(row.toString(), row.contains("山路") && row.contains("本地导入"));

        shelf.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        final BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, open).setup().get();
        // A local book's id is the string form of its path's hashCode, and that id keys both the
        // chapter list and the chapter cache.
        final String id = String.valueOf(gbk.getPath().hashCode());
        waitFor(() -> ReadSettings.getInstance().getChapters(id) != null);
        List<String> chapters = new ArrayList<>();
        for (ChapterBean chapter : ReadSettings.getInstance().getChapters(id)) {
            chapters.add(chapter.getName());
        }
        assertEquals("[第一章 出山, 第二章 归来]", chapters.toString());
        // The chapter with id "1" holds the second chapter's body without its heading line, and
        // the GBK text decodes back to the written Chinese.
        waitFor(() -> ChapterFileCache.hasChapter(id, "1"));
        assertTrue(ChapterFileCache.readChapter(id, "1").startsWith("他回到了村口的老槐树下。"));
        // Each poll lets 100 ms pass, until the reader's window shows the first chapter's heading.
        waitFor(() -> { ShelfTest.pass(100); return texts(reader.getWindow().getDecorView()).toString().contains("第一章 出山"); });
    }

    @Test
    public void directoryBrowserWalksAndTicks() throws Exception {
        // The download directory gets a folder holding a book, a .txt file and a .jpg file.
        File download = new File(DownloadDirManager.getInstance().getDownloadDir());
        book(new File(download, "小说"), "旧梦.txt", "UTF-8", 3000);
        book(download, "札记.txt", "UTF-8", 3000);
        book(download, "cover.jpg", "UTF-8", 3000);
        ImportFileActivity importer = openImport(ShelfTest.startMain()).get();
        ((TabLayout) importer.findViewById(R.id.scan_file_tablayout)).getTabAt(1).select();
        TextView path = (TextView) importer.findViewById(R.id.tv_path);
        final RecyclerView list = rows(importer, FilePickerFragment.class);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(download.getAbsolutePath(), path.getText().toString());
        // The .jpg is not listed, the folder comes before the .txt, and the path line shows the
        // starting directory.
        assertEquals("[小说, 札记.txt]", names(list).toString());

        // Import with nothing ticked does nothing.
        TextView button = (TextView) importer.findViewById(R.id.scan_file_import_bt);
        button.performClick();
        waitFor(() -> true);
        assertEquals(0, DataSupport.count(CollectBook.class));
        assertEquals("加入书架", button.getText().toString());

        // Ticking the .txt raises the count to one, and clicking the folder row then opens that
        // folder.
        list.getChildAt(1).performClick();
        assertEquals("加入书架( 1)", button.getText().toString());
        list.getChildAt(0).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(new File(download, "小说").getAbsolutePath(), path.getText().toString());
        assertEquals("[旧梦.txt]", names(list).toString());
        importer.findViewById(R.id.tv_back).performClick();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(download.getAbsolutePath(), path.getText().toString());
        // Going back from the download directory moves to its parent, and the count is gone from
        // the button.
        importer.findViewById(R.id.tv_back).performClick();
        assertEquals(download.getParent(), path.getText().toString());
        assertEquals("加入书架", button.getText().toString());
    }
}
