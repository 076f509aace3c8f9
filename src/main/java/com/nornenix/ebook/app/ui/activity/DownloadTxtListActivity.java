/*
 * Shows text download tasks in three tabs (all, downloading, finished), each a TaskListFragment,
 * with tab titles that carry per-group counts. taskChangeCallback is the one refresh path: the
 * fragments call it, onEventCallback calls it for EVENT_TASK_CHANGED, and the remove-all action
 * calls it, and each call reloads every fragment and then recounts the tab titles. The toolbar
 * opens a create screen, whose OK result recounts the titles, and a popup menu whose start, stop
 * and remove-all actions each pass through a confirmation dialog before calling AppService.
 * initViews must run before initData, because initData binds the adapter to the tabLayout and
 * viewPager that initViews finds.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.callback.DataCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.fragment.TaskListFragment;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.DialogTips;
import com.nornenix.ebook.app.widget.popup.ListPopupMenu;
import com.nornenix.ebook.app.widget.popup.MenuItemData;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 下载TxtActivity
 */
public class DownloadTxtListActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String[] tabTitles;
    /**
     * Anchor view for the "more" popup menu; the toolbar menu item itself is not used as the
     * anchor.
     */
    private View moreTagView;
    private TabPagerAdapter pagerAdapter;
    /**
     * The three page fragments, kept as fields so the shared callback can refresh each one
     * directly.
     */
    private TaskListFragment allTaskFragment;
    private TaskListFragment downloadingFragment;
    private TaskListFragment finishedFragment;

    /**
     * List order sets tab positions 0, 1, 2 and must match tabTitles and the tab indexes that
     * refreshTabTitles writes to.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    /**
     * Shared by all three fragments and by event and menu handling, so a change seen in one tab
     * refreshes every tab and the counts in the titles.
     */
    private DataCallback taskChangeCallback=new DataCallback() {
        @Override
        public void onResult(Object obj) {
            // Null checks cover a call that arrives before initData has assigned the fragments.
            if (allTaskFragment != null) {
                allTaskFragment.refreshData();
            }
            if (downloadingFragment != null) {
                downloadingFragment.refreshData();
            }
            if (finishedFragment != null) {
                finishedFragment.refreshData();
            }
            refreshTabTitles();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_txt_list);
        initViews();
        initData();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_download_txt_actionbar, R.string.download_task_txt);
        moreTagView = findViewById(R.id.activity_txt_download_toolbar_more_tag);
        tabLayout = (TabLayout) findViewById(R.id.activity_download_txt_tablayout);
        ResourceUtils.adjustTabLayout(tabLayout, 20);

        viewPager = (ViewPager) findViewById(R.id.activity_download_txt_viewPager);
        // A limit of 3 covers all three pages, so no page is torn down while swiping between tabs.
        viewPager.setOffscreenPageLimit(3);
    }

    private void initData() {
        // Titles start with an empty count suffix; refreshTabTitles fills in the numbers once the
        // tasks have been counted.
        tabTitles = new String[]{
                ResourceUtils.getFormatString(R.string.txt_download_task_all_txt, ""),
                ResourceUtils.getFormatString(R.string.txt_download_task_downloading_txt, ""),
                ResourceUtils.getFormatString(R.string.txt_download_task_finish_txt, "")
        };
        allTaskFragment = TaskListFragment.newInstance("1");
        downloadingFragment = TaskListFragment.newInstance("2");
        finishedFragment = TaskListFragment.newInstance("3");
        // Each fragment gets the same callback, so any of them can trigger a refresh of all three.
        allTaskFragment.setCallback(taskChangeCallback);
        downloadingFragment.setCallback(taskChangeCallback);
        finishedFragment.setCallback(taskChangeCallback);
        fragmentList.add(allTaskFragment);
        fragmentList.add(downloadingFragment);
        fragmentList.add(finishedFragment);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, tabTitles, fragmentList);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Called after setupWithViewPager so the tabs are rebuilt from the adapter's titles;
        // refreshTabTitles then relies on tabs 0 to 2 existing.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        refreshTabTitles();
    }

    /**
     * Counts all TaskInfo rows through the task executor, then sets the tab text inside
     * runOnUiThread. Example: 5 tasks with 2 finished gives "(5)" on All, "(3)" on Downloading and
     * "(2)" on Finished; a count of 0 shows the bare title.
     */
    private void refreshTabTitles() {
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<TaskInfo> tasks = DataSupport.findAll(TaskInfo.class);
                // A null result leaves the titles as they were.
                if (tasks != null) {
                    final int total = tasks.size();
                    int finished = 0;
                    for (TaskInfo task : tasks) {
                        // Whether a task is finished is decided by isFinishTask applied to that
                        // task's own getFinish value.
                        if (task.isFinishTask(task.getFinish())) {
                            finished += 1;
                        }
                    }
                    // Every task that is not finished counts as downloading, so the two group
                    // counts always add up to the total.
                    final int download = total - finished;
                    // Copied to a final local so the inner UI-thread Runnable can read it.
                    final int finishedCount = finished;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (total>0) {
                                tabLayout.getTabAt(0).setText(ResourceUtils.getFormatString(R.string.txt_download_task_all_txt, "(" + total + ")"));
                            } else {
                                tabLayout.getTabAt(0).setText(ResourceUtils.getFormatString(R.string.txt_download_task_all_txt, ""));
                            }
                            if (download>0) {
                                tabLayout.getTabAt(1).setText(ResourceUtils.getFormatString(R.string.txt_download_task_downloading_txt, "(" + download + ")"));
                            } else {
                                tabLayout.getTabAt(1).setText(ResourceUtils.getFormatString(R.string.txt_download_task_downloading_txt, ""));
                            }
                            if (finishedCount>0) {
                                tabLayout.getTabAt(2).setText(ResourceUtils.getFormatString(R.string.txt_download_task_finish_txt, "(" + finishedCount + ")"));
                            } else {
                                tabLayout.getTabAt(2).setText(ResourceUtils.getFormatString(R.string.txt_download_task_finish_txt, ""));
                            }
                        }
                    });
                }

            }
        });
    }

    @Override
    protected void onEventCallback(EventMessage message) {
        String event = message.getAction();
        if (AppConstants.EVENT_TASK_CHANGED.equals(event)) {
            taskChangeCallback.onResult(null);
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_download_txt_file;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.activity_toolbar_download_create_item:
                Intent createIntent = new Intent(this, CreateTxtDownloadActivity.class);
                // 8080 is the request code that onActivityResult matches to recount the titles
                // after a task is created.
                AppNavigator.getInstance().startActivityForResult(this, createIntent, 8080);
                break;
            case R.id.activity_toolbar_download_more_item:
                showMoreMenu(moreTagView);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a three-item popup in the order start all, stop all, remove all; the position
     * switches below depend on that order.
     */
    private void showMoreMenu(View tagView) {
        List<MenuItemData> data = new ArrayList<>();
        MenuItemData startData = new MenuItemData();
        startData.setTitle(ResourceUtils.getString(R.string.txt_download_task_all_start_txt));
        data.add(startData);
        MenuItemData stopData = new MenuItemData();
        stopData.setTitle(ResourceUtils.getString(R.string.txt_download_task_all_stop_txt));
        data.add(stopData);
        MenuItemData removeData = new MenuItemData();
        removeData.setTitle(ResourceUtils.getString(R.string.txt_download_task_all_remove_txt));
        data.add(removeData);
        ListPopupMenu menu = new ListPopupMenu(this, data, new ListPopupMenu.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // An unexpected position leaves the tip empty, and confirming it does nothing.
                String tip = "";
                switch (position) {
                    case 0:
                        tip = ResourceUtils.getFormatString(R.string.txt_download_task_select_txt, ResourceUtils.getString(R.string.txt_download_task_all_start_txt));
                        break;
                    case 1:
                        tip = ResourceUtils.getFormatString(R.string.txt_download_task_select_txt, ResourceUtils.getString(R.string.txt_download_task_all_stop_txt));
                        break;
                    case 2:
                        tip = ResourceUtils.getFormatString(R.string.txt_download_task_select_txt, ResourceUtils.getString(R.string.txt_download_task_all_remove_txt));
                        break;
                    default:
                        break;
                }
                // The chosen action runs only inside onConfirm, so dismissing the dialog changes
                // nothing.
                showTipsDialog(DownloadTxtListActivity.this, tip, new DialogTips.DialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        switch (position) {
                            case 0:
                                AppService.startAllTasks();
                                break;
                            case 1:
                                AppService.stopAllTasks();
                                break;
                            case 2:
                                AppService.removeAllTasks();
                                // Only remove-all refreshes the lists right away here; start and
                                // stop leave refreshing to other callers such as the task-changed
                                // event.
                                taskChangeCallback.onResult(null);
                                break;
                            default:
                                break;
                        }
                    }
                }, null, true);
            }

            @Override
            public void onDismiss() {

            }
        }, false, false);
        // 100dp wide, focusable, right-aligned and shown against moreTagView.
        menu.setWidth(DensityUtils.dp2px(100.0F));
        menu.setFocusable(true);
        menu.setGravity(Gravity.RIGHT);
        menu.show(tagView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the create screen is handled, and it recounts the titles without
        // reloading the fragments.
        if (requestCode == 8080 && resultCode == RESULT_OK) {
            refreshTabTitles();
        }
    }

}
