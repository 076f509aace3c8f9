/*
 * Lists the download tasks stored in the database that match this tab's type. The database is read
 * on BookTaskExecutor and the rows are filled through handler. A tap looks up the live download
 * task by the hash of the entry's URL. A finished task opens in the reader; otherwise the tap
 * starts or stops the task and then notifies the optional callback. progressTicker redraws the
 * rows every second from onResume until onPause.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TxtDownloadListAdapter;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.callback.DataCallback;
import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.downloader.task.DownloadTask;
import com.nornenix.ebook.app.ui.BaseListFragment;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.litepal.crud.DataSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Txt download tasks of one tab: "1" all, "2" downloading, "3" finished. A tap pauses or resumes
 * the task, or opens a finished one in the reader; rows are redrawn every second for the live progress.
 */
public class TaskListFragment extends BaseListFragment<TaskInfo> {

    private TxtDownloadListAdapter adapter;
    /**
     * Optional; after a start or stop it gets onResult(null), and it is skipped when unset.
     */
    private DataCallback callback;

    /**
     * Reposts itself each second; onPause removes it, which ends the loop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Only redraws the current rows; it does not reread the task list, which needs
            // refreshData.
            adapter.notifyDataSetChanged();
            handler.postDelayed(this, 1000);
        }
    };

    public static TaskListFragment newInstance(String type) {
        TaskListFragment fragment = new TaskListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCallback(DataCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booklist_recommend, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new TxtDownloadListAdapter(getActivity());
        setupRecyclerView((EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview), adapter, false, false);
        adapter.setOnItemClickListener(this);
        refreshData();
    }

    public void refreshData() {
        // Calls made before onActivityCreated find no adapter and are ignored.
        if (adapter == null) {
            return;
        }
        // The type is read on the calling thread before the background task starts.
        final String type = getArguments().getString("type");
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<TaskInfo> tasks = new ArrayList<>();
                for (TaskInfo task : DataSupport.findAll(TaskInfo.class)) {
                    boolean finished = task.isFinishTask(task.getFinish());
                    // A type other than "1", "2" or "3" matches nothing, giving an empty list.
                    if ("1".equals(type) || ("2".equals(type) && !finished) || ("3".equals(type) && finished)) {
                        tasks.add(task);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clear();
                        adapter.addAll(tasks);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        TaskInfo info = adapter.getItem(position);
        // Looks up the task by the hashCode of the entry's URL; null means the manager holds no
        // task for that id.
        DownloadTask task = DownloadService.getDownloadManager(getActivity().getApplicationContext())
                .getTask(info.getUrl().hashCode());
        if (task != null && task.getState() == DownloadTask.STATE_FINISHED) {
            openRead(task.getFile(), info.getName());
            return;
        }
        // A missing or stopped task is started, and a running one is stopped. Finished tasks
        // already returned above.
        if (task == null || task.isStopped()) {
            AppService.startTask(info);
        } else {
            AppService.stopTask(info);
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * A finished file opens in the reader as a local book, as an imported one does.
     */
    private void openRead(File file, String name) {
        CollectBook book = new CollectBook();
        // The id is the hash of the file path, so the same file gets the same id each time it is
        // opened.
        book.setCollectId(String.valueOf(file.getPath().hashCode()));
        book.setName(name);
        book.setIcon(file.getAbsolutePath());
        // The book starts at chapter "0", with no chapter read yet, on page 1.
        book.setFirstChapterId("0");
        book.setReadChapterId("");
        book.setReadPage(1);
        book.setBookType(getString(R.string.import_book_title_txt));
        // File type 1 marks a local book; ShelfFragment's update check skips books with this type.
        book.setFileType(1);
        startActivity(new Intent(getActivity(), BookReadActivity.class).putExtra("collectBook", book));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting without a delay starts the first redraw right away.
        handler.post(progressTicker);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(progressTicker);
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }
}
