/*
 * Imports local files into the bookshelf from two tabs: a smart-scan list (TxtScanFragment) and a
 * directory browser (FilePickerFragment). Both fragments report selection changes through
 * refreshCallback, which redraws the import button with the selected count of the current tab.
 * Pressing the button copies that tab's selection, builds one CollectBook per existing file in an
 * AsyncTask, then on the UI thread adds the books to the shelf one at a time and removes each
 * added file from both fragments. The scan menu item shows only on the first tab while the
 * KEY_SHOW_SCAN flag is set, and onDestroy announces a shelf change if an import was started.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.FilePickerFragment;
import com.nornenix.ebook.app.ui.fragment.TxtScanFragment;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.date.DateFormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 导入文件
 */

public class ImportFileActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView importButton;
    private String[] tabTitles;
    /**
     * Read once in initData; it decides whether the scan menu item can appear at all.
     */
    private boolean searchEnabled;
    private String scanButtonTitle;
    private TxtScanFragment smartScanFragment;
    private FilePickerFragment directoryFragment;
    private TabPagerAdapter pagerAdapter;

    private LoadingDialog loadingDialog;

    private BookShelfManager bookStore;

    /**
     * Set when an import starts and never cleared, so onDestroy announces a shelf change even if
     * no book was actually added.
     */
    private boolean importing;

    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Passed to both fragments; it always recounts for the currently selected tab, whichever
     * fragment fired it.
     */
    private RefreshCallback refreshCallback = new RefreshCallback() {
        @Override
        public void refresh() {
            updateImportCount(tabLayout.getSelectedTabPosition());
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_file);
        initViews();
        initData();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.scan_file_actionbar, R.string.import_book_title_txt);
        importButton = (TextView) findViewById(R.id.scan_file_import_bt);
        tabLayout = (TabLayout) findViewById(R.id.scan_file_tablayout);
        ResourceUtils.adjustTabLayout(tabLayout, 50);

        viewPager = (ViewPager) findViewById(R.id.scan_file_viewpager);
        // A limit of 2 keeps both pages alive, so neither fragment loses its selection when the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The button switches to the new tab's count, because only that tab's selection is
                // imported.
                updateImportCount(position);
                // The menu is rebuilt only when scanning is enabled; otherwise
                // onPrepareOptionsMenu hides the scan item on both tabs anyway.
                if (searchEnabled) {
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        importButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Copied into a new map so the import works on a snapshot while the fragments' own
                // selections are edited afterwards; LinkedHashMap keeps the selection order.
                LinkedHashMap<String, File> files = new LinkedHashMap<>();
                if (tabLayout.getSelectedTabPosition() == 0) {
                    files.putAll(smartScanFragment.getSelectedFiles());
                } else {
                    files.putAll(directoryFragment.getSelectedFiles());
                }
                // An empty selection does nothing, so no loading dialog appears.
                if (files.size() > 0) {
                    importFiles(files);
                }
            }
        });
    }

    private void initData() {
        tabTitles = new String[]{ResourceUtils.getString(R.string.import_book_smart_scan_txt), ResourceUtils.getString(R.string.import_book_phone_directory_txt)};
        smartScanFragment = new TxtScanFragment();
        smartScanFragment.setImportListener(refreshCallback);
        directoryFragment = new FilePickerFragment();
        directoryFragment.setListener(refreshCallback);
        fragments.add(smartScanFragment);
        fragments.add(directoryFragment);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, tabTitles, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        bookStore = new BookShelfManager();
        // Sets the button's text and background for the tab that is selected after setup.
        updateImportCount(tabLayout.getSelectedTabPosition());

        // The scan item's title is cached here and applied in onPrepareOptionsMenu.
        scanButtonTitle = ResourceUtils.getString(R.string.import_book_scan_txt);
        // whether the scan menu item is shown
        searchEnabled = AppSettings.getInstance().getFlag(AppConstants.KEY_SHOW_SCAN);
    }

    /**
     * Sets the button text and style from the selected count of the tab at position. Example: 3
     * selected on tab 0 gives the suffix "( 3)" and the active background; 0 selected, or a
     * position other than 0 or 1, gives an empty suffix and the gray background.
     */
    private void updateImportCount(int position) {
        int count = 0;
        switch (position) {
            case 0:
                if (smartScanFragment != null) {
                    count = smartScanFragment.getSelectedCount();
                }
                break;
            case 1:
                if (directoryFragment != null) {
                    count = directoryFragment.getSelectedCount();
                }
                break;
            default:
                break;
        }
        if (count == 0) {
            importButton.setText(ResourceUtils.getFormatString(R.string.import_book_imported_count_txt, ""));
            importButton.setBackgroundResource(R.drawable.shape_gray_bg);
        } else {
            importButton.setText(ResourceUtils.getFormatString(R.string.import_book_imported_count_txt, "( " + count + ")"));
            importButton.setBackgroundResource(R.drawable.selector_register_bg);
        }
    }


    private void importFiles(final LinkedHashMap<String, File> files) {
        // Set before the task starts, so the flag holds even if the activity is destroyed
        // mid-import.
        importing = true;

        new AsyncTask<Void, Void, LinkedList<CollectBook>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected LinkedList<CollectBook> doInBackground(Void... voids) {
                LinkedList<CollectBook> books = new LinkedList<>();
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    try {
                        File tempFile = entry.getValue();
                        // Files that no longer exist are skipped without notice.
                        if (tempFile.exists()) {
                            CollectBook detailBean = new CollectBook();
                            // The id comes from the path's hashCode, so importing the same path
                            // again yields the same id.
                            detailBean.setCollectId(String.valueOf(tempFile.getPath().hashCode()));

                            String name = tempFile.getName();
                            // Drops the extension after the last dot: "novel.txt" becomes "novel"
                            // and "a.b.txt" becomes "a.b". With no dot, lastIndexOf returns -1,
                            // substring throws, and the full name "README" is kept.
                            try {
                                name = name.substring(0, name.lastIndexOf("."));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            detailBean.setName(name);
                            detailBean.setReadChapterId("");
                            detailBean.setReadChapterName("");
                            detailBean.setReadPage(1);
                            // The file's absolute path is stored as the icon; onPostExecute later
                            // uses it as the key to remove the file from both fragments.
                            detailBean.setIcon(tempFile.getAbsolutePath());
                            detailBean.setLastCapterName("");
                            detailBean.setLastCapterId("");
                            detailBean.setFirstChapterId("0");
                            detailBean.setLastUpdateTime(DateFormatUtils.getCurrentTime());
                            detailBean.setSaveTime(String.valueOf(System.currentTimeMillis()));
                            detailBean.setStickTime("");
                            detailBean.setNew(false);
                            detailBean.setAuthor("");
                            detailBean.setDesc("");
                            detailBean.setBookType("本地导入");
                            detailBean.setLoginName("");
                            detailBean.setFileType(1);
                            books.add(detailBean);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return books;
            }

            @Override
            protected void onPostExecute(LinkedList<CollectBook> books) {
                super.onPostExecute(books);
                if (books != null) {
                    for (CollectBook detailBean : books) {
                        // A true result from addBook ends the loop: later books are not added, and
                        // their files stay selected in both fragments.
                        boolean shelfFull = bookStore.addBook(ImportFileActivity.this, detailBean);
                        if (shelfFull) {
                            break;
                        }
                        // Removal is attempted in both fragments, because the same file can be
                        // listed in either tab.
                        if (smartScanFragment != null) {
                            smartScanFragment.removeSelected(detailBean.getIcon());
                            smartScanFragment.removeFile(detailBean.getIcon());
                        }
                        if (directoryFragment != null) {
                            directoryFragment.removeSelected(detailBean.getIcon());
                            directoryFragment.removeFromAdapter(detailBean.getIcon());
                        }
                    }
                    // Adapters are refreshed once after the loop instead of after each removal.
                    if (smartScanFragment != null) {
                        smartScanFragment.notifyAdapter();
                    }
                    if (directoryFragment != null) {
                        directoryFragment.refreshList();
                    }
                    updateImportCount(tabLayout.getSelectedTabPosition());
                }

                // Runs whether or not books were produced, so the dialog never stays up after the
                // task.
                hideLoading();
            }
        }.execute();

    }

    /**
     * The dialog is created once and reused; show failures are logged and ignored so the import
     * can still proceed.
     */
    private void showLoading() {
        try {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(this, false);
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onEventCallback(EventMessage message) {

    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_activity_toolbar_search_bt:
                if (smartScanFragment != null) {
                    // The flag is updated before the scan starts; searchEnabled itself is not
                    // re-read here.
                    AppSettings.getInstance().updateFlag(AppConstants.KEY_SHOW_SCAN);
                    smartScanFragment.scanTxtFiles();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The generic search item from the shared menu resource is always hidden on this screen.
        menu.findItem(R.id.action_search).setVisible(false);
        MenuItem scanItem = menu.findItem(R.id.search_activity_toolbar_search_bt);
        // The scan item shows only on the smart-scan page and only when scanning is enabled.
        if ((viewPager.getCurrentItem() == 0) && searchEnabled) {
            scanItem.setTitle(scanButtonTitle);
            scanItem.setVisible(true);
        } else {
            scanItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A shelf-change notice goes out only if an import was started during this activity's
        // life.
        if (importing) {
            ResourceUtils.notifyBookShelfChanged();
        }
    }

    /**
     * Fragments call refresh whenever their selection changes, so the import button count stays
     * current.
     */
    public interface RefreshCallback {
        /**
         * refresh import count
         */
        void refresh();
    }

}
