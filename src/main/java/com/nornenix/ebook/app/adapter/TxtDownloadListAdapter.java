/*
 * Lists TaskInfo downloads, pairing each row with the live DownloadTask that the shared
 * DownloadManager keeps under the hashCode of the item's url. A row with a task shows current and
 * total size and a percent progress. Depending on the task state, it then shows either a finished
 * label with the open-read action, or a toggle whose selected state marks running versus stopped.
 * A row without a task shows zeros and hides both actions. The manager is fetched from
 * DownloadService once, in the constructor.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.downloader.manager.DownloadManager;
import com.nornenix.ebook.app.downloader.task.DownloadTask;
import com.nornenix.ebook.app.utils.FileSizeFormatter;

public class TxtDownloadListAdapter extends RecyclerArrayAdapter<TaskInfo> {

    private final DownloadManager downloadManager;

    public TxtDownloadListAdapter(Context context) {
        super(context);
        // Fetched with the application context and kept for every row this adapter binds.
        downloadManager = DownloadService.getDownloadManager(context.getApplicationContext());
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<TaskInfo>(parent, R.layout.item_txt_download_layout) {
            @Override
            public void setData(TaskInfo item) {
                super.setData(item);
                // Tasks are looked up by url.hashCode(), so two urls with the same hash share one
                // task; a null url throws here.
                DownloadTask task = downloadManager.getTask(item.getUrl().hashCode());
                TextView fileNameTxt = (TextView) holder.getView(R.id.item_download_file_name);
                TextView fileSizeTxt = (TextView) holder.getView(R.id.item_download_file_size);
                TextView stateTxt = (TextView) holder.getView(R.id.item_download_file_state);
                ProgressBar progressBar = (ProgressBar) holder.getView(R.id.item_download_file_progressbar);
                ImageView dowmImage = (ImageView) holder.getView(R.id.item_download_file_download);
                TextView openReadTxt = (TextView) holder.getView(R.id.item_download_finish_openread);
                fileNameTxt.setText(item.getName());
                if (task != null) {
                    fileSizeTxt.setText(FileSizeFormatter.format(task.getCurrentSize()) + "/" + FileSizeFormatter.format(task.getTotalSize()));
                    // The percent is current * 100.0 / total, truncated, so 512 of 2048 gives 25.
                    // A total of 0 gives NaN, which casts to 0, or infinity, which casts to
                    // Integer.MAX_VALUE and is clamped by ProgressBar to its max.
                    progressBar.setProgress((int) (task.getCurrentSize() * 100.0 / task.getTotalSize()));
                    boolean stop = task.isStopped(); // 是否暂停
                    int state = task.getState(); // 状态
                    // 5: download finished
                    if (state == DownloadTask.STATE_FINISHED) {
                        stateTxt.setText(context.getString(R.string.download_success_txt));
                        openReadTxt.setVisibility(View.VISIBLE);
                        dowmImage.setVisibility(View.GONE);
                    } else {
                        openReadTxt.setVisibility(View.GONE);
                        dowmImage.setVisibility(View.VISIBLE);
                        dowmImage.setImageResource(R.drawable.download_checkbox_bg);
                        // A stopped task shows the failed or paused text with the toggle
                        // unselected; a running task shows the downloading text with the toggle
                        // selected.
                        if (stop) {
                            // 6: download failed
                            if (state == DownloadTask.STATE_FAILED) {
                                stateTxt.setText(context.getString(R.string.download_faild_txt));
                            } else {
                                stateTxt.setText(context.getString(R.string.download_pause_txt));
                            }
                            dowmImage.setSelected(false);
                        } else {
                            stateTxt.setText(context.getString(R.string.download_ding_txt));
                            dowmImage.setSelected(true);
                        }
                    }
                } else {
                    // With no task in the manager, the row shows zero size and progress, a blank
                    // state and no open-read action. INVISIBLE hides the toggle, keeping its space.
                    fileSizeTxt.setText("0" + "/" + "0");
                    progressBar.setProgress(0);
                    stateTxt.setText("");
                    openReadTxt.setVisibility(View.GONE);
                    dowmImage.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }

}
