/*
 * Lets the user pick .txt books from shared storage for import. On start it shows the file list
 * from the last scan, read from AppSettings on BookTaskExecutor. Tapping the tips row runs a fresh
 * MediaStore query in an AsyncTask, keeps files of at least 1 MiB whose paths do not contain this
 * app's package name, shows them and saves them back to AppSettings. Tapping a file toggles it in
 * selectedFiles and calls importListener, and callers read or trim the selection through the
 * public methods.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.ui.BaseListFragment;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.FileSizeFormatter;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.file.ExtensionFileFilter;
import com.nornenix.ebook.app.widget.file.FileListAdapter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TxtScanFragment extends BaseListFragment<File> implements View.OnClickListener{

    private View emptyView;
    private LinearLayout tipsLayout;
    private FileListAdapter adapter;
    private EasyRecyclerView recyclerView;
    private ImportFileActivity.RefreshCallback importListener;

    /**
     * Keyed by absolute path, so a file is selected at most once, and kept in the order the files
     * were tapped. getSelectedFiles returns this map itself, so callers see and change the live
     * selection.
     */
    private LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_scan_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        initList();

    }

    private void initViews() {
        tipsLayout = (LinearLayout) getView().findViewById(R.id.scan_book_layout);
        tipsLayout.setOnClickListener(this);
        emptyView = getView().findViewById(R.id.empty_view);
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);

        TextView tipsTxt = (TextView) getView().findViewById(R.id.scan_book_tips_txt);
        // The size shown in the tip is the same 1048576-byte (1 MiB) minimum that queryTxtFiles
        // applies.
        tipsTxt.setText(ResourceUtils.getFormatString(R.string.import_book_scan_book_txt,
                FileSizeFormatter.format(1048576L)));
    }

    private void initList() {
        adapter = new FileListAdapter(getActivity(), new ExtensionFileFilter(new String[]{"txt"}));
        setupRecyclerView(recyclerView, adapter, false, false);
        adapter.setOnItemClickListener(this);

        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Reads the list saved by the last non-empty scan in showFiles. When there is
                // none, the tips row stays visible and the list stays empty. The views are touched
                // only in the runnable posted to handler.
                final List<File> books = (List<File>) AppSettings.getInstance()
                        .get(AppConstants.SCANNED_TXT_FILES_KEY);
                if(books != null && books.size() > 0){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tipsLayout.setVisibility(View.GONE);
                            adapter.setData(books);
                        }
                    });
                }
            }
        });
    }

    public void scanTxtFiles(){
        // onPreExecute shows the progress view on the UI thread, doInBackground runs the
        // MediaStore query, and onPostExecute hands the result to showFiles back on the UI thread.
        AsyncTask<Void, Void, List<File>> scanTask = new AsyncTask<Void, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... nothing) {
                return loadFiles();
            }

            @Override
            protected void onPostExecute(List<File> files) {
                showFiles(files);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.showProgress();
            }

            protected List<File> loadFiles() {
                return queryTxtFiles();
            }

            protected void showFiles(List<File> files) {
                super.onPostExecute(files);

                try {
                    recyclerView.showRecycler();
                    // An empty result shows the empty view and leaves both the shown list and the
                    // saved result unchanged, so the previous scan comes back on the next start.
                    if(files == null || files.size() == 0){
                        emptyView.setVisibility(View.VISIBLE);
                        return;
                    }
                    adapter.setData(files);

                    // Returns to the top, where the most recently modified file is.
                    recyclerView.getRecyclerView().scrollToPosition(0);

                    // Saved only after a non-empty scan has been shown, for initList to read on
                    // the next start.
                    AppSettings.getInstance().put(AppConstants.SCANNED_TXT_FILES_KEY, files);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets the scan run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops only the selection entry; removeFile and notifyAdapter act on the shown list
     * separately.
     */
    public void removeSelected(String path){
        selectedFiles.remove(path);
    }

    public void removeFile(String path){
        adapter.remove(path);
    }

    public void notifyAdapter(){
        adapter.notifyDataSetChanged();
    }

    public int getSelectedCount(){
        return selectedFiles.size();
    }

    public LinkedHashMap<String, File> getSelectedFiles(){
        return selectedFiles;
    }

    /**
     * Runs on the background thread. It asks MediaStore for paths ending in ".txt", most recently
     * modified first, through the application context, so a page left meanwhile does not matter.
     */
    private List<File> queryTxtFiles(){
        String[] projection = new String[]{MediaStore.Files.FileColumns.DATA };
        Uri uri = Uri.parse("content://media/external/file");
        ContentResolver resolver = AppContext.getContext().getContentResolver();
        Cursor cursor = resolver.query(uri, projection, MediaStore.Files.FileColumns.DATA + " like ?",
                new String[]{"%.txt"},
                MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC");
        List<File> files = new ArrayList<>();
        if(cursor != null){
            try {
                String myPkgName = AppContext.getContext().getPackageName();
                while (cursor.moveToNext()) {
                    try {
                        String path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        File file = new File(path);
                        // Files under 1 MiB are skipped: a 500 KB file is dropped and a 2 MB one
                        // kept. File.length() returns 0 for a path that no longer exists, so such
                        // stale entries are skipped too.
                        if(file.length() < 1048576L){
                            continue;
                        }
                        // Skips paths that contain this app's package name, such as files in its
                        // own storage directories.
                        if(path.contains(myPkgName)){
                            continue;
                        }
                        files.add(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after either catch, since both swallow the error, so the cursor is closed in
        // every case.
        if(cursor != null){
            cursor.close();
        }

        return files;
    }

    public void setImportListener(ImportFileActivity.RefreshCallback importListener) {
        this.importListener = importListener;
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }

    @Override
    public void onClick(View v) {
        // Each tap on the tips row hides it and starts a new scan.
        tipsLayout.setVisibility(View.GONE);
        scanTxtFiles();
    }

    @Override
    public void onItemClick(int position) {
        try {
            File bookFile = adapter.getItem(position);
            // A second tap on a selected file removes it again; importListener.refresh is called
            // after every toggle.
            if(selectedFiles.containsKey(bookFile.getAbsolutePath())){
                selectedFiles.remove(bookFile.getAbsolutePath());
            }else{
                selectedFiles.put(bookFile.getAbsolutePath(), bookFile);
            }
            if(importListener != null){
                importListener.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
