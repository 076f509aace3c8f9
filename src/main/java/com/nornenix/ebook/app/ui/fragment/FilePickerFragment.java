/*
 * Lets the user browse folders and pick files for import, starting in /sdcard/Download or, if that
 * is missing, in the DownloadDirManager directory, with entries filtered by an ExtensionFileFilter
 * for "txt". Tapping a directory enters it, tapping a file toggles it in a map keyed by absolute
 * path, and the back button moves up one level and clears that map. The host activity reads the
 * selection through getSelectedCount and getSelectedFiles and is told of selection changes through
 * the RefreshCallback set with setListener. The first listing runs on BookTaskExecutor and is
 * handed to the adapter through handler; later listings run on the calling thread.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.net.manager.DownloadDirManager;
import com.nornenix.ebook.app.ui.BaseListFragment;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.widget.file.ExtensionFileFilter;
import com.nornenix.ebook.app.widget.file.FileListAdapter;
import com.nornenix.ebook.app.widget.file.FileNameComparator;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 导入本地文件Item
 */
public class FilePickerFragment extends BaseListFragment<File> {

	private EasyRecyclerView recyclerView;
	private View emptyView;
	private TextView pathText,backButton;
	private ExtensionFileFilter fileFilter;
	private FileListAdapter adapter;
	private String currentPath;
	/**
	 * Insertion order is kept, so the selection comes back in tap order; keying by absolute path
	 * means a file can appear at most once.
	 */
	private LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();
	private ImportFileActivity.RefreshCallback listener;


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_picker, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		// Without mounted storage initData is skipped, leaving adapter and fileFilter null and no
		// listeners attached.
		if (isStorageMounted()) {
			initData();
		}
	}

	private void bindViews() {
		pathText = (TextView) getView().findViewById(R.id.tv_path);
		backButton = (TextView) getView().findViewById(R.id.tv_back);
		emptyView = getView().findViewById(R.id.empty_view);
		recyclerView = (EasyRecyclerView)getView().findViewById(R.id.easy_recyclerview);
	}

	private void initData() {

		currentPath = "/sdcard/Download";
        if(!(new File(currentPath)).exists()) {
            currentPath = DownloadDirManager.getInstance().getDownloadDir();
        }
		pathText.setText(currentPath);

		fileFilter = new ExtensionFileFilter(new String[]{"txt"});
		adapter = new FileListAdapter(getActivity(), fileFilter);
		setupRecyclerView(recyclerView, adapter, false, false);

		setListeners();

		BookTaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; only the adapter update is posted back through
				// handler.
				final List<File> files = loadFiles(currentPath);
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.setData(files);
					}
				});
			}
		});

	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToParent();
			}
		});
		adapter.setOnItemClickListener(this);
	}

	public void goToParent() {
		String parentDir = new File(currentPath).getParent();
		// Stops one level below the root: from /sdcard/Download the parent is /sdcard, but from
		// /sdcard the parent is "/", so nothing happens.
		if (parentDir != null && !parentDir.equals("/")) {
			currentPath = parentDir;
			adapter.setData(loadFiles(currentPath));
			recyclerView.scrollToPosition(0);
			showPath(currentPath);
			// Files picked in the directory being left are dropped, and the listener is told so
			// the host sees the new count.
			selectedFiles.clear();
			if (listener != null) {
				listener.refresh();
			}
		}
	}

	/**
	 * The key is the absolute path, matching the keys that onItemClick stores.
	 */
	public void removeSelected(String key) {
		selectedFiles.remove(key);
	}

	public void removeFromAdapter(String key) {
		adapter.remove(key);
	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return selectedFiles.size();
	}

	/**
	 * Hands out the live map rather than a copy, so changes made by the caller change this
	 * fragment's selection.
	 */
	public LinkedHashMap<String, File> getSelectedFiles() {
		return selectedFiles;
	}

	/**
	 * Unlike goToParent, this keeps the current selection and does not notify the listener.
	 */
	private void enterDirectory(int position) {
		currentPath = adapter.getItem(position).getAbsolutePath();
		if (!TextUtils.isEmpty(currentPath)) {
			showPath(currentPath);
			adapter.setData(loadFiles(currentPath));
			recyclerView.scrollToPosition(0);
		}
	}

	private List<File> loadFiles(String path) {
		final List<File> files = listFiles(path, fileFilter);
		// The empty view shows when the listing has no entries. It is set through handler, as the
		// first listing runs on the executor.
		handler.post(new Runnable() {
			@Override
			public void run() {
				emptyView.setVisibility(files != null && files.size() > 0 ? View.GONE : View.VISIBLE);
			}
		});
		return files;
	}

	public static List<File> listFiles(String path, FileFilter filter) {
		// java.io.File.listFiles returns null when the path is not a readable directory; that case
		// becomes an empty list, so the empty view shows.
		final File[] files = new File(path).listFiles(filter);
		if (files == null) {
			return new ArrayList<File>();
		} else {
			final List<File> fileList = Arrays.asList(files);
			List<File> newList = new ArrayList<>();
            for (File file : fileList) {
                // Drops any entry whose name equals the app's package name, for example a folder
                // named after the package in the download directory.
                if (!file.getName().equals(AppContext.getContext().getPackageName())) {
                    newList.add(file);
                }
            }
			// Sorted into a new ArrayList because the list from Arrays.asList is fixed-size and
			// only filtered copies are returned.
			Collections.sort(newList, new FileNameComparator());
			return newList;
		}
	}

	private boolean isStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return storageState.equals(Environment.MEDIA_MOUNTED);
	}

	private void showPath(String path){
		pathText.setText(path);
	}

	public void setListener(ImportFileActivity.RefreshCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPageStateChanged(EventMessage eventMessage) {

	}

	@Override
	public void onItemClick(int position) {
		// Any exception, such as one from a stale position, is printed and the tap is ignored.
		try{
			if (adapter.getItem(position).isDirectory()) {
				enterDirectory(position);
			} else {
				File file = adapter.getItem(position);
				// A second tap on the same file removes it, so every tap on a file toggles its
				// selection.
				if ((selectedFiles.containsKey(file.getAbsolutePath()))) {
					selectedFiles.remove(file.getAbsolutePath());
				} else {
					selectedFiles.put(file.getAbsolutePath(), file);
				}
				if (listener != null) {
					listener.refresh();
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
