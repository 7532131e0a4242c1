/*
 * Manages video backup uploads for the logged-in user and device. Folders recorded as video
 * backups are scanned by a ScanningFileThread and watched by RecursiveFileObserver instances, and
 * both feed UploadElement items into the inherited transferList. The inner HandlerQueueThread uses
 * that same list as its queue and its lock, and starts one UploadFileThread per WAIT element while
 * fewer threads run than getConcurrent() allows. Upload callbacks come back through
 * mUploadProgressListener, which moves the folder's stored backup time forward, drops completed
 * elements and keeps a per-file speed list. The constructor stores the login and context that the
 * queue thread and addBackup read later.
 */
package com.lenovo.ssww.smartstorage.model.backup.file;

import android.content.Context;

import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.backup.BackupType;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferElement;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferManager;
import com.lenovo.ssww.smartstorage.model.transfer.OnTransferFileListener;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.model.transfer.UploadFileThread;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BackupVideoManager extends BaseTransferManager<UploadElement> {

	private static final String TAG = BackupVideoManager.class.getSimpleName();

	private Context context;
	/**
	 * 当前的登录信息
	 */
	private LoginEliSt mLoginEliSt = null;

	/**
	 * 历史文件扫描线程
	 */
	private ScanningFileThread mScanFileThread = null;

	/**
	 * 待传任务总数
	 */
	private int mTaskTotal = 0;
	/**
	 * speed总和
	 */
	private long speedSum = 0;

	/**
	 * Receives a finished scan: appends its elements and file count under the transferList lock,
	 * then wakes the queue thread and reports the new count.
	 */
	private final ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
		@Override
		public void onComplete(ArrayList<UploadElement> uploadList, int fileNum) {
			synchronized (transferList) {
				transferList.addAll(uploadList);
				mTaskTotal += fileNum;

				if (!EmptyUtils.isEmpty(uploadList)) {
					TransferState state = uploadList.get(0).getState();
					// The first scanned element's state decides the backup flag, so a scan built
					// while paused keeps the queue paused.
					handlerQueueThread.isBackingUp = state != TransferState.PAUSE;
				}
			}

			handlerQueueThread.notifyNewUploadTask();
			notifyTransferCount();
		}
	};

	private final List<RecursiveFileObserver> mFileObserverList = new ArrayList<RecursiveFileObserver>();

	/**
	 * Called for each new, length-stable file in a watched folder; anything that is not a regular
	 * video file is ignored.
	 */
	private final RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {
		@Override
		public void onAdd(BackupFile backup, File file) {
            String targetPath = Constants.getVideoBackupPath();
            if (!file.isFile() || !FileUtils.isVideoFile(file.getName())) {
                return;
            }
            UploadElement element = new UploadElement(file, targetPath, true, "backup");
            // While backup is off, a new file is queued as PAUSE so the queue thread, which only
            // starts WAIT elements, leaves it alone.
            if (!handlerQueueThread.isBackingUp) {
                element.setState(TransferState.PAUSE);
            }
            synchronized (transferList) {
                transferList.add(element);
                mTaskTotal++;
            }
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }

	};

	private final OnTransferFileListener<UploadElement> mUploadProgressListener = new OnTransferFileListener<UploadElement>() {
		@Override
		public void onStart(String url, UploadElement element) {
			// 维护BackupList运行列表
			updateElement(UPDATE_START, element);
		}

		@Override
		public void onComplete(final String url, UploadElement element) {
			// Removes the finished thread from the running list first, so its slot counts as free
			// when the queue thread is woken at the end.
			handlerQueueThread.notifyStopUploadTask(element);

			synchronized (transferList) {
				element.setTime(System.currentTimeMillis());
				if (element.getState() == TransferState.COMPLETE) {
					long timestamp = element.getFile().lastModified();
					String localPath = element.getSrcPath();
					// Cuts "/name" off the source path to get the folder key: "/sdcard/DCIM/a.mp4"
					// with name "a.mp4" gives lastIndexOf 13, so substring(0, 12) is
					// "/sdcard/DCIM".
					localPath = localPath.substring(0, localPath.lastIndexOf(element.getSrcName()) - 1);

					BackupFile backupFile = BackupFileDao.getBackupInfo(
							mLoginEliSt.getUserInfo().getUid(),
							mLoginEliSt.getDevice().getSn(),
							localPath,
							BackupType.VIDEO);
					// The record's time only moves forward to a newer modification time. A failed
					// save does not keep the completed element in the list.
					if (backupFile != null && timestamp > backupFile.getTime()) {
						backupFile.setTime(timestamp);
						BackupFileDao.update(backupFile);
					}

					// Only COMPLETE elements leave the queue here; failed or paused ones stay for
					// retry, clear or resume.
					transferList.remove(element);

					notifyTransferComplete(element);
					notifyTransferCount();
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// The stop update takes the element out of the speed list, then the queue is signalled
			// to start the next WAIT element.
			updateElement(UPDATE_STOP, element);
			handlerQueueThread.notifyNewUploadTask();
		}

		@Override
		public void onTransmission(String url, UploadElement element) {
				updateElement(UPDATE_SPEED, element);
		}
	};

	private static final int UPDATE_START = 0;
	private static final int UPDATE_SPEED = 1;
	private static final int UPDATE_STOP = -1;
	/**
	 * Elements seen uploading, kept with their last speed so speedSum can be summed across all of
	 * them; entries are matched by source name.
	 */
	private ArrayList<BaseTransferElement> mCurElementList = null;

	/**
	 * A null or empty list is replaced by a new list holding only the element, whatever the
	 * status. Otherwise START appends, and SPEED or STOP rebuilds speedSum from scratch over every
	 * tracked entry.
	 */
	private synchronized void updateElement(int status, BaseTransferElement newElement) {
		if (EmptyUtils.isEmpty(mCurElementList)) {
			mCurElementList = new ArrayList<BaseTransferElement>();
			mCurElementList.add(newElement);

		} else {
			synchronized (mCurElementList) {
				if (status == UPDATE_START) {
					mCurElementList.add(newElement);
				} else {
					// Example: tracked A at 100 and B at 50, SPEED update for B at 70 gives
					// speedSum 100 + 70 = 170 and stores 70 on B.
					speedSum = 0;

					Iterator<BaseTransferElement> iterator = mCurElementList.iterator();
					while (iterator.hasNext()) {
						BaseTransferElement tracked = iterator.next();
						if (tracked.getSrcName().equalsIgnoreCase(newElement.getSrcName())) {

							// STOP still adds the removed entry's last speed into this round's sum
							// before dropping it.
							if (status == UPDATE_STOP) {
								speedSum += tracked.getSpeed();
								iterator.remove();
							} else if (status == UPDATE_SPEED) {
								speedSum += newElement.getSpeed();
								tracked.setSpeed(newElement.getSpeed());
							}
						} else {
							speedSum += tracked.getSpeed();
						}
					}
				}
			}
		}
	}

	private final HandlerQueueThread handlerQueueThread;

	/**
	 * A freshly built thread is never running, so the login and context are always stored here and
	 * the queue thread is started.
	 */
	public BackupVideoManager(LoginEliSt loginEliSt, Context context) {
		super(true);

		handlerQueueThread = new HandlerQueueThread(transferList, mUploadProgressListener);

		if (!handlerQueueThread.isRunning) {
			this.mLoginEliSt = loginEliSt;
			this.context = context;
			handlerQueueThread.start();
		}
	}

	public int getTaskTotal() {
		return mTaskTotal;
	}

	public long getSpeedBackup() {
		return 0;
	}

	/**
	 * Turns backup on, registers an observer for each recorded video folder, builds a scan thread
	 * over the same records and starts it.
	 */
	public void startBackup() {
		handlerQueueThread.isBackingUp = true;

		// Reads the current login from LoginManage rather than the stored one; with no user or
		// device it returns after setting the flag.
		LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
		if (loginEliSt == null
				|| loginEliSt.getUserInfo() == null
				|| loginEliSt.getDevice() == null) {
			return;
		}

		List<BackupFile> fileList = BackupFileDao.all(loginEliSt.getUserInfo().getUid()
				, loginEliSt.getDevice().getSn()
				, BackupType.VIDEO);
		if (fileList != null) {
			for (BackupFile backupFile : fileList) {
				RecursiveFileObserver observer = new RecursiveFileObserver(backupFile,
						backupFile.getPath(), RecursiveFileObserver.EVENTS_BACKUP_PHOTOS, mObserverListener);
				boolean isContain = false;
				for (RecursiveFileObserver temp : mFileObserverList) {
					if (temp == observer) {
						isContain = true;
						break;
					}
				}
				if (!isContain) {
					mFileObserverList.add(observer);
				}
			}

			// The scan thread is built only when records were found; otherwise a scan thread left
			// from an earlier call is started again below.
			mScanFileThread = new ScanningFileThread(fileList, mScanListener, BackupType.VIDEO);
			for (RecursiveFileObserver observer : mFileObserverList) {
				observer.startWatching();
			}
		}

		if (mScanFileThread != null) {
			mScanFileThread.start();
		}
	}

	/**
	 * Rebuilds the whole backup: cancel clears the queue, scan thread and observers, and
	 * startBackup rescans every recorded folder.
	 */
	public void stopBackup(BackupFile backupFile) {
		cancel();
		startBackup();
	}

	/**
	 * Starts watching the added folder at once. It uses the login stored at construction.
	 */
	public void addBackup(String path) {
		// The queue thread is assigned once in the constructor and is never null here. The folder
		// record is looked up with the stored login, not LoginManage's current one.
		if (handlerQueueThread != null) {
			if (mScanFileThread != null) {
				// A running scan is told about the new folder as well, so its existing files are
				// picked up besides the new files reported by the watch.
				mScanFileThread.setBackupFile(path);
			}
			BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginEliSt.getUserInfo().getUid()
					, mLoginEliSt.getDevice().getSn()
					, path, BackupType.VIDEO);
			if (backupFile != null) {
				RecursiveFileObserver observer = new RecursiveFileObserver(backupFile
						, backupFile.getPath()
						, RecursiveFileObserver.EVENTS_BACKUP_PHOTOS
						, mObserverListener);
				mFileObserverList.add(observer);
				observer.startWatching();
			}

		}
	}

	public boolean isBackingUp() {
		return handlerQueueThread != null ? handlerQueueThread.isBackingUp() : false;
	}

	/**
	 * Stops the queue thread, which pauses every element, then stops the scan and every folder
	 * watch.
	 */
	@Override
	public void onDestroy() {
		notifyTransferCount();
		handlerQueueThread.stopThread();
		if (mScanFileThread != null && mScanFileThread.isAlive()) {
			mScanFileThread.stopScanThread();
		}
		mScanFileThread = null;
		synchronized (transferList) {
			for (RecursiveFileObserver observer : mFileObserverList) {
				observer.stopWatching();
			}
			mFileObserverList.clear();
		}
	}

	/**
	 * Writes the status for all video backup records of the stored user and device; pause() passes
	 * 0 and resume() passes 1.
	 */
	public void setBackupStatus(int status) {
		BackupFileDao.update(mLoginEliSt.getUserInfo().getUid()
				, mLoginEliSt.getDevice().getSn()
				, BackupType.VIDEO
				, status);
	}

	/**
	 * Returns false when no element has that exact path. A running upload is stopped first, and
	 * only then is the queue woken, because only then has a slot been freed.
	 */
	@Override
	public boolean pause(String srcPath) {
		UploadElement element = findElement(srcPath);
		if (element == null) {
			return false;
		}

		boolean isStart = (element.getState() == TransferState.START);
		if (isStart && handlerQueueThread != null) {
			handlerQueueThread.stopUploadThread(element);
		}

		element.setOffset(element.getOffset());
		element.setState(TransferState.PAUSE);
		if (isStart) {
			handlerQueueThread.notifyNewUploadTask();
		}

		return true;
	}

	@Override
	public boolean resume(String srcPath) {
		BaseTransferElement element = findElement(srcPath);
		if (element == null) {
			return false;
		}

		element.setState(TransferState.WAIT);
		handlerQueueThread.notifyNewUploadTask();
		return true;
	}

	@Override
	public boolean pause() {
		if (handlerQueueThread != null) {
			setBackupStatus(0);
			handlerQueueThread.stopAllUploadThread();
		}
		return true;
	}

	@Override
	public boolean resume() {
		if (!EmptyUtils.isEmpty(transferList)) {
			setBackupStatus(1);

			synchronized (transferList) {
				handlerQueueThread.isBackingUp = true;

				int startCount = 0;
				for (UploadElement element : transferList) {
					element.setOffset(element.getOffset());

					if (element.getState() == TransferState.START) {
						startCount++;
					} else {
						element.setState(TransferState.WAIT);
					}
				}

				// The queue thread is woken only if a slot is free; when all slots are busy it
				// wakes on its own as uploads finish.
				if (startCount < getConcurrent()) {
					handlerQueueThread.notifyNewUploadTask();
				}
			}
		}
		return true;
	}

	@Override
	public boolean cancel() {
		if (handlerQueueThread != null) {
			handlerQueueThread.stopAllUploadThread();
		}

		if (mScanFileThread != null && mScanFileThread.isAlive()) {
			mScanFileThread.stopScanThread();
			mScanFileThread = null;
		}

		synchronized (transferList) {
			transferList.clear();
			mTaskTotal = 0;
			if (mFileObserverList != null) {
				for (RecursiveFileObserver observer : mFileObserverList) {
					observer.stopWatching();
				}
				mFileObserverList.clear();
			}
		}

		notifyTransferCount();
		return true;
	}

	@Override
	public boolean retry() {
		if (transferList != null) {
			synchronized (transferList) {
				int startCount = 0;
				for (UploadElement element : transferList) {
					if (element.getState() == TransferState.START) {
						startCount++;
					} else if (element.getState() == TransferState.FAILED) {
						element.setOffset(element.getOffset());
						element.setState(TransferState.WAIT);
					}
				}

				if (startCount < getConcurrent()) {
					handlerQueueThread.notifyNewUploadTask();
				}
			}
		}
		return true;
	}

	@Override
	public boolean clear() {
		if (transferList != null) {
			synchronized (this.transferList) {
				Iterator<UploadElement> iterator = transferList.iterator();
				while (iterator.hasNext()) {
					UploadElement element = iterator.next();
					if (element.getState() == TransferState.FAILED) {
						iterator.remove();
					}
				}
			}
		}
		return true;
	}

	@Override
	public int cancel(String srcPath) {
		UploadElement element = findElement(srcPath);
		if (element == null) {
			return -1;
		}

		boolean isStart = (element.getState() == TransferState.START);
		if (isStart) {
			handlerQueueThread.stopUploadThread(element);
		}
		synchronized (transferList) {
			if (transferList.remove(element)) {
				if (isStart) {
					handlerQueueThread.notifyNewUploadTask();
				}
				notifyTransferCount();
				return element.hashCode();
			}
		}
		return -1;
	}

	@Override
	public int enqueue(UploadElement element) {
		if (element == null) {
			return -1;
		}

		synchronized (transferList) {
			if (!transferList.add((element))) {
				return -1;
			}

			handlerQueueThread.notifyNewUploadTask();
			notifyTransferCount();

			return element.hashCode();
		}
	}

	@Override
	public UploadElement findElement(String srcPath) {
		for (UploadElement element : transferList) {
			if (element.getSrcPath().equals(srcPath)) {
				return element;
			}
		}

		return null;
	}

	@Override
	public List<UploadElement> getTransferList() {
		synchronized (transferList) {
			List<UploadElement> cloneUploadList = new ArrayList<UploadElement>(
					Arrays.asList(new UploadElement[transferList.size()]));
			Collections.copy(cloneUploadList, transferList);
			return cloneUploadList;
		}
	}


	/**
	 * 待传队列
	 */
	private class HandlerQueueThread extends Thread {

		private static final String TAG = "Backup HandlerQueue";

		private boolean isRunning = false;
		/**
		 * Starts true; both pausing and stopping the thread clear it, and startBackup, resume and
		 * scan results set it again.
		 */
		private boolean isBackingUp = true;

		/**
		 * The same object as the manager's transferList, so the manager's synchronized blocks and
		 * this thread's wait and notify share one lock.
		 */
		private final List<UploadElement> mUploadList;
		/**
		 * Upload threads currently running; its size against getConcurrent() limits parallel
		 * uploads.
		 */
		private final List<UploadFileThread> mThreadList;

		private OnTransferFileListener<UploadElement> progressListener;

		public HandlerQueueThread(List<UploadElement> taskList, OnTransferFileListener<UploadElement> progressListener) {
			this.mUploadList = taskList;
			this.mThreadList = new ArrayList<UploadFileThread>();
			this.progressListener = progressListener;
		}

		public boolean isBackingUp() {
			return isBackingUp ? true : false;
		}

		// 停止全部上传线程
		private synchronized void stopAllUploadThread() {
			isBackingUp = false;
			ArrayList<UploadElement> resumeBackup = new ArrayList<UploadElement>();

			synchronized (mThreadList) {
				Iterator<UploadFileThread> iterator = mThreadList.iterator();
				while (iterator.hasNext()) {
					UploadFileThread thread = iterator.next();

					resumeBackup.add(thread.getElement());
					thread.stopUpload();
					iterator.remove();
				}
			}

			synchronized (mUploadList) {
				// 将上传的文件存回原来的数组
				mUploadList.removeAll(resumeBackup);
				mUploadList.addAll(0, resumeBackup);
				Iterator<UploadElement> iterator = mUploadList.iterator();
				while (iterator.hasNext()) {
					UploadElement element = iterator.next();

					element.setOffset(element.getLength());
					element.setState(TransferState.PAUSE);
				}
			}
		}

		// 停止单个上传线程
		private synchronized void stopUploadThread(UploadElement element) {
			synchronized (mThreadList) {
				Iterator<UploadFileThread> iterator = mThreadList.iterator();
				while (iterator.hasNext()) {
					UploadFileThread thread = iterator.next();
					if (thread.getElement() == element) {
						thread.stopUpload();
						iterator.remove();
						break;
					}
				}
			}
		}

		/**
		 * notify wakes at most one thread waiting on the list, which is the run loop's second
		 * wait.
		 */
		public void notifyNewUploadTask() {
			synchronized (mUploadList) {
				mUploadList.notify();
			}
		}

		/**
		 * Called when an upload ends; removing the thread frees a slot, and notify on this wakes
		 * the run loop's first wait.
		 */
		public void notifyStopUploadTask(UploadElement element) {
			synchronized (this) {

				synchronized (mThreadList) {
					Iterator<UploadFileThread> iterator = mThreadList
							.iterator();
					while (iterator.hasNext()) {
						UploadFileThread thread = iterator.next();
						if (thread.getElement() == element) {
							iterator.remove();
							break;
						}
					}
				}

				synchronized (this) {
					this.notify();
				}
			}
		}

		@Override
		public void run() {
			while (isRunning) {
				// Two waits per round: first on this while every slot is busy, then on mUploadList
				// for a new-task signal unless a WAIT element is already queued.
				try {
					synchronized (this) {
						// Waits only while every slot is taken; notifyStopUploadTask and the
						// interrupt from stopThread end the wait, and an interrupt here ends the
						// thread.
						if (mThreadList.size() >= getConcurrent()) {
							this.wait();
						}
					}
				} catch (InterruptedException e) {
					return;
				}

				try {
					synchronized (mUploadList) {
						if (mUploadList.stream().noneMatch(queued -> queued.getState() == TransferState.WAIT)) {
							mUploadList.wait();
						}
					}
				} catch (InterruptedException e) {

				}

				// A slot may still be taken after a new-task signal, so the round restarts instead
				// of starting more uploads.
				if (mThreadList.size() >= getConcurrent()) {
					continue;
				}

				// With the Wi-Fi-only setting on, polls every 60 seconds until Wi-Fi is available,
				// the setting is turned off, or the thread is stopped.
				boolean isOnlyWifi = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
				while (isOnlyWifi && isRunning) {
					if (NetCheckUtil.isWifiAvailable(context)) {
						break;
					} else {
						try {
							Thread.sleep(60 * 1000);
							isOnlyWifi = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
						} catch (InterruptedException e) {
						}
					}
				}

				// Starts WAIT elements in queue order until the slots are full: with a limit of 2
				// and one upload running, at most one more starts this round.
				synchronized (mUploadList) {
					Iterator<UploadElement> itrQueue = mUploadList.iterator();
					synchronized (mThreadList) {
						while (itrQueue.hasNext()) {
							UploadElement element = itrQueue.next();
							// Only WAIT elements start; each is set to START right before its
							// thread starts.
							if (element.getState() != TransferState.WAIT) {
								continue;
							}

							UploadFileThread thread = new UploadFileThread(element,
									LoginManage.getInstance().getLoginEliSt(),
									progressListener);

							element.setState(TransferState.START);
							thread.start();
							mThreadList.add(thread);

							if (mThreadList.size() >= getConcurrent()) {
								break;
							}
						}
					}
				}
			}
		}

		@Override
		public synchronized void start() {
			if (!isRunning) {
				isRunning = true;
				isBackingUp = true;
				super.start();
			}
		}

		/**
		 * Flags go false first so the loop ends, then the interrupt breaks it out of wait or
		 * sleep.
		 */
		public void stopThread() {
			isRunning = false;
			isBackingUp = false;
			stopAllUploadThread();
			interrupt();
		}

	}

}
