/*
 * Reports new files in a backup folder once their length stops changing. startWatching puts a
 * SingleFileObserver on the root path; each CREATE or MOVED_TO event it forwards is resolved to a
 * full path. A new folder gets its own observer, and a new non-hidden file is polled on the main
 * thread until its length holds, then passed to the callback with the folder's BackupFile record.
 * The outer FileObserver itself is never started, since startWatching and stopWatching are
 * overridden.
 */
package com.lenovo.ssww.smartstorage.model.backup.file;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RecursiveFileObserver extends FileObserver {

	private static final String TAG = RecursiveFileObserver.class.getSimpleName();

	/**
	 * CREATE covers new files and folders; MOVED_TO covers items moved into the folder.
	 */
	public static final int EVENTS_BACKUP_PHOTOS = CREATE | MOVED_TO;

	/**
	 * 监听类
	 */
	class SingleFileObserver extends FileObserver {

		private String mRootPath;

		public SingleFileObserver(String mRootPath, int mask) {
			super(mRootPath, mask);
			this.mRootPath = mRootPath;
		}

		@Override
		public void onEvent(int event, String path) {
			// FileObserver reports names relative to the watched folder, so the folder path is
			// prefixed to give a full path.
			path = mRootPath + "/" + path;
			RecursiveFileObserver.this.onEvent(event, path);
		}

	}

	public interface OnObserverCallback{
		/**
		 * 添加移动文件
		 * @param backup
		 * @param file
		 */
		void onAdd(BackupFile backup, File file);
	}

	private String mPath;
	private final int mMask;
	private List<SingleFileObserver> mObservers = null;
	private final OnObserverCallback mCallback;
	private BackupFile backupInfo;

	public RecursiveFileObserver(BackupFile backupInfo, String path, int mask, OnObserverCallback listener) {
		super(path, mask);
		this.backupInfo = backupInfo;
		mPath = path;
		mMask = mask;
		mCallback = listener;
	}

	// 添加要监控的文件
	private void addSingleFileObserver(List<SingleFileObserver> observers, String currPath, boolean isCallback) {
		List<SingleFileObserver> addObservers = new ArrayList<SingleFileObserver>();

		// Nothing else is pushed, so each call watches at most currPath itself (the root, or a new
		// folder), never its subfolders; a new file gets no watch.
		Stack<String> dirsToWatch = new Stack<String>();
		dirsToWatch.push(currPath);
		while (!dirsToWatch.isEmpty()) {
			String dir = dirsToWatch.pop();
			File diFile = new File(dir);
			// The first call from startWatching watches the root without checking it; calls from
			// events watch only directories.
			if (!isCallback || diFile.isDirectory()) {
				addObservers.add(new SingleFileObserver(dir, mMask));
			}

			if(isCallback) {
				// Names starting with "." are skipped, which excludes hidden and temporary files.
				if (diFile.isFile() && !diFile.getName().startsWith(".")
						&& !"..".equals(diFile.getName())) {
					callback(diFile);
				}
			}
		}

		for (SingleFileObserver elm : addObservers) {
			elm.startWatching();
		}

		observers.addAll(addObservers);
	}

	// 回调检测
	private void callback(File file) {
		if (mCallback != null && file != null && file.isFile()) {
			checkFileLen(file, 0);
		}
	}

	// 文件长度稳定后再回调,最多检测15次
	private void checkFileLen(File file, int count) {
		int maxTime = 15;
		if (count >= maxTime) {
			return;
		}

		final long length = file.length();
		new Handler(Looper.getMainLooper()).postDelayed(()->{
			try {
				long l = file.length();
				if (length == l) {
					mCallback.onAdd(backupInfo, file);
				} else {
					checkFileLen(file, count + 1);
				}
			} catch (Exception e) {
				return;
			}
		}, Constants.POST_DELAY_TIME_10);
	}

	// 添加要监控的文件夹
	private synchronized void onCreateDir(String dir) {
		if (mObservers == null) {
			return;
		}
		addSingleFileObserver(mObservers, dir, true);
	}

	public String getmPath() {
		return mPath;
	}

	@Override
	public void onEvent(int event, String path) {
		// Masking with ALL_EVENTS removes extra flag bits so the case labels match.
		switch (event & FileObserver.ALL_EVENTS) {
		case FileObserver.CREATE:
		case FileObserver.MOVED_TO: {
			onCreateDir(path);
			break;
		}

		default:
			break;
		}

	}

	@Override
	public synchronized void startWatching() {
		// A second call keeps the current observers, so startWatching can be called more than
		// once.
		if (mObservers != null) {
			return;
		}

		mObservers = new ArrayList<SingleFileObserver>();
		// 开始监听
		addSingleFileObserver(mObservers, mPath, false);
	}

	@Override
	public synchronized void stopWatching() {
		if (mObservers == null) {
			return;
		}

		for (SingleFileObserver observer : mObservers) {
			observer.stopWatching();
		}

		mObservers.clear();
		// Setting the list to null makes later events ignored by onCreateDir and lets
		// startWatching start again.
		mObservers = null;
	}

}
