/*
 * Binds File rows for a file picker and keeps a selection set keyed by absolute path. The set
 * survives rebinding and scrolling but is cleared by setData. The wrapped click listener toggles a
 * file's path in the set, refreshes that row, and then calls the caller's listener. Directories
 * show the number of filter-accepted entries and never get a check box.
 */
package com.nornenix.ebook.app.widget.file;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.utils.FileSizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of files and directories: name, then size (files) or the number of entries the filter
 * accepts (directories). A tap on a file toggles its check mark, as the pages toggle their
 * selection.
 */
public class FileListAdapter extends RecyclerArrayAdapter<File> {

    private final ExtensionFileFilter filter;
    /**
     * Absolute paths rather than positions, so selection stays with the file when rows move or are
     * rebound.
     */
    private final Set<String> checkedPaths = new HashSet<>();

    public FileListAdapter(Context context, ExtensionFileFilter filter) {
        super(context);
        this.filter = filter;
    }

    public void setData(List<File> files) {
        // A new listing starts with nothing checked.
        checkedPaths.clear();
        clear();
        addAll(files);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the list without the matching entry; if no entry matches, the list stays the same
     * except that it is refilled.
     */
    public void remove(String absolutePath) {
        checkedPaths.remove(absolutePath);
        List<File> files = new ArrayList<>();
        for (File file : getAllData()) {
            if (!file.getAbsolutePath().equals(absolutePath)) {
                files.add(file);
            }
        }
        clear();
        addAll(files);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                File file = getItem(position);
                // remove returns true when the path was checked, which unchecks it; otherwise it
                // is added. For example, a first tap checks a file and a second tap unchecks it.
                // Directories skip the toggle but are still passed to the listener.
                if (file.isFile() && !checkedPaths.remove(file.getAbsolutePath())) {
                    checkedPaths.add(file.getAbsolutePath());
                }
                // The position is shifted by the header count because adapter positions include
                // header rows.
                notifyItemChanged(position + getHeaderCount());
                listener.onItemClick(position);
            }
        });
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<File>(parent, R.layout.widget_file_item) {
            @Override
            public void setData(File file) {
                super.setData(file);
                holder.setText(R.id.widget_file_name_txt, file.getName());
                String info;
                if (file.isDirectory()) {
                    // listFiles returns null on an I/O error or when the path is not a readable
                    // directory, shown here as 0 entries.
                    File[] children = file.listFiles(filter);
                    info = getContext().getString(R.string.widget_file_count_txt, children == null ? 0 : children.length);
                } else {
                    info = FileSizeFormatter.format(file.length());
                }
                holder.setText(R.id.widget_file_info_txt, info);
                CheckBox checkBox = (CheckBox) holder.getView(R.id.widget_file_check);
                checkBox.setVisibility(file.isDirectory() ? android.view.View.GONE : android.view.View.VISIBLE);
                // Set on every bind because recycled holders keep the previous row's check state.
                checkBox.setChecked(checkedPaths.contains(file.getAbsolutePath()));
            }
        };
    }
}
