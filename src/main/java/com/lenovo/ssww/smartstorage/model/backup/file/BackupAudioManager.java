/*
 * Keeps audio files from the user's backup folders uploaded to the device's audio backup path.
 * startBackup() reads the folder records for the logged-in user and device, starts a scanning
 * thread whose results go into the shared transfer list, and starts file observers that queue new
 * audio files as they appear. One HandlerQueueThread waits on that list and on its own monitor,
 * and starts an UploadFileThread for each WAIT element up to the limit of one set in the
 * constructor. Upload callbacks update the per-file speed list, move the folder's stored time
 * forward and remove finished elements, which frees the slot for the next one.
 */
package com.lenovo.ssww.smartstorage.model.backup.file;

import android.content.Context;
import android.os.FileObserver;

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

/**
 * <pre>
 *     desc   : 音频备份
 * </pre>
 */
public class BackupAudioManager extends BaseTransferManager<UploadElement> {
  private static final String TAG = "BackupAudioManager";
  /**
   * Login passed to the constructor. Its user id and device serial key every BackupFileDao lookup
   * here, and its settings supply the Wi-Fi-only flag.
   */
  private LoginEliSt mLoginEliSt = null;
  /**
   * Set by startBackup(). addBackup() passes new folders to it, and cancel() stops it and drops
   * the reference.
   */
  private ScanningFileThread mScanFileThread = null;
  /**
   * Sum of the totals reported by each scan completion. cancel() resets it to zero.
   */
  private int mTaskTotal = 0;
  /**
   * Takes a finished scan's elements into the queue. The short sleep runs after the list lock is
   * released and before the queue thread is woken.
   */
  private final ScanningFileThread.OnScanFileListener mScanListener =
      new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(final ArrayList<UploadElement> listToUpload, int total) {
          synchronized (transferList) {
            transferList.addAll(listToUpload);
            mTaskTotal += total;

            if (!EmptyUtils.isEmpty(listToUpload)) {
              BaseTransferElement element = listToUpload.get(0);
              // The first element's state sets the flag, so a scan whose elements come back paused
              // leaves the manager paused. An empty result leaves the flag as it was.
              handlerQueueThread.isBackingUp =
                  (element.getState() != TransferState.PAUSE) ? true : false;
            }
          }
          try {
            Thread.sleep(10);
          } catch (InterruptedException ex) {
          }

          handlerQueueThread.notifyNewUploadTask();
          notifyTransferCount();
        }
      };

  /**
   * One observer per watched backup folder, filled by startBackup() and addBackup(). cancel()
   * stops and empties it.
   */
  private final List<RecursiveFileObserver> mFileObserverList = new ArrayList<RecursiveFileObserver>();

  private final RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {
    @Override
    public void onAdd(BackupFile backup, File file) {
      // Only regular files need an audio name. Anything that is not a regular file, such as a new
      // directory, passes this test and is queued too.
      if (file.isFile() && !FileUtils.isAudioFile(file.getName())) {
        return;
      }

      String targetDir = Constants.getAudioBackupPath();
      UploadElement element = new UploadElement(file, targetDir, true, "backup");
      synchronized (transferList) {
        // While backup is paused, newly seen files are queued in PAUSE. The queue thread starts
        // only WAIT elements, so these wait until a resume.
        if (!handlerQueueThread.isBackingUp) {
          element.setState(TransferState.PAUSE);
        }
        transferList.add(element);
        handlerQueueThread.notifyNewUploadTask();
        notifyTransferCount();
      }
    }
  };


  /**
   * Callbacks from each UploadFileThread. Start and progress reports go to updateElement() with
   * status 0 and 1, and completion goes with -1 after the element has left the queue.
   */
  private final OnTransferFileListener<UploadElement> mUploadProgressListener =
      new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(final String url, final UploadElement element) {
          updateElement(0, element);
        }

        @Override
        public void onTransmission(final String url, final UploadElement element) {
          updateElement(1, element);
        }

        @Override
        public void onComplete(final String url, final UploadElement element) {
          // Frees the thread slot and wakes the queue thread's slot wait first, then settles the
          // element under the list lock.
          handlerQueueThread.notifyStopUploadTask(element);
          synchronized (transferList) {
            element.setTime(System.currentTimeMillis());
            if (element.getState() == TransferState.COMPLETE) {
              long fileTime = element.getFile().lastModified();
              // Strips the file name and the separator before it to get the folder path that the
              // backup record is keyed by. For example, srcPath "/sdcard/Music/a.mp3" with srcName
              // "a.mp3" gives endIndex 14 and folder "/sdcard/Music". This expects srcName to
              // follow exactly one separator character in srcPath.
              String srcPath = element.getSrcPath();
              int endIndex = srcPath.lastIndexOf(element.getSrcName());
              srcPath = srcPath.substring(0, endIndex - 1);
              BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(), srcPath, BackupType.AUDIO);

              // The folder's stored time only moves forward. With a stored 1000 and a file
              // modified at 1500, it becomes 1500; a file at 900 leaves it at 1000.
              if (backupFile != null && fileTime > backupFile.getTime()) {
                backupFile.setTime(fileTime);
                // If the update fails, the stored folder time stays as it was, and the element
                // still leaves the queue below.
                BackupFileDao.update(backupFile);
              }

              transferList.remove(element);
              notifyTransferComplete(element);
              notifyTransferCount();
            } else {
              transferList.remove(element);
              notifyTransferComplete(element);
              notifyTransferCount();
            }
          }
          try {
            Thread.sleep(10);
          } catch (InterruptedException ex) {
          }
          // Drops the element from the speed list after it has left the queue, then wakes the
          // queue thread so it picks the next WAIT element.
          updateElement(-1, element);

          handlerQueueThread.notifyNewUploadTask();
        }
      };

  /**
   * Declared after mUploadProgressListener so that field is already set when this initializer
   * runs. The thread keeps transferList itself as mUploadList, so its locks on mUploadList and the
   * locks on transferList here use the same monitor.
   */
  private final HandlerQueueThread handlerQueueThread =
      new HandlerQueueThread(transferList, mUploadProgressListener);

  /**
   * Elements that are currently uploading, matched by source name in updateElement() and summed by
   * getSpeed().
   */
  private ArrayList<BaseTransferElement> mCurElementList = null;
  /**
   * Speed total last computed by updateElement() on a progress or finish report. getSpeedBackup()
   * returns it.
   */
  private long speedSum = 0;
  private Context context;


  @Override
  public int cancel(String path) {
    // Returns the element's hash code as its id, or -1 when no element has this path or it was
    // already gone from the list. A running upload is stopped before removal, and then the queue
    // thread is woken to fill the freed slot.
    UploadElement element = findElement(path);
    if (element != null) {
      boolean isRunning = false;
      if (element.getState() == TransferState.START) {
        isRunning = true;
      }

      if (isRunning && handlerQueueThread != null) {
        handlerQueueThread.stopUploadThread(element);
      }

      synchronized (transferList) {
        boolean ret = transferList.remove(element);
        if (!ret) {
          return -1;
        }

        if (isRunning) {
          handlerQueueThread.notifyNewUploadTask();
        }

        notifyTransferCount();

        return element.hashCode();
      }
    }

    return -1;
  }

  @Override
  public boolean pause(String path) {
    UploadElement element = findElement(path);
    if (element == null) {
      return false;
    }

    boolean isRunning = false;
    if (element.getState() == TransferState.START) {
      isRunning = true;
    }

    if (isRunning && handlerQueueThread != null) {
      handlerQueueThread.stopUploadThread(element);
    }

    element.setOffset(element.getOffset());
    // The element stays in the queue. Because only WAIT elements are started, PAUSE keeps it out
    // until resume(path) sets WAIT again.
    element.setState(TransferState.PAUSE);

    if (isRunning) {
      handlerQueueThread.notifyNewUploadTask();
    }

    return true;
  }

  @Override
  public boolean resume(String path) {
    BaseTransferElement element = findElement(path);
    if (element == null) {
      return false;
    }

    // Any state, including FAILED or PAUSE, becomes WAIT. The queue thread checks the concurrency
    // limit itself.
    element.setState(TransferState.WAIT);
    handlerQueueThread.notifyNewUploadTask();

    return true;
  }

  @Override
  public int enqueue(UploadElement element) {
    // Returns the element's hash code as its id, or -1 for null. Nothing here checks whether the
    // element is already queued.
    if (element == null) {
      return -1;
    }

    synchronized (transferList) {
      boolean ret = transferList.add(element);
      if (ret) {
        handlerQueueThread.notifyNewUploadTask();
        notifyTransferCount();
        return element.hashCode();
      }
    }

    return -1;
  }

  @Override
  public UploadElement findElement(String localPath) {
    // Returns the first queued element whose source path equals the argument exactly, or null.
    synchronized (transferList) {
      for (UploadElement element : transferList) {
        if (element.getSrcPath().equals(localPath)) {
          return element;
        }
      }
    }

    return null;
  }

  @Override
  public boolean resume() {
    if (transferList != null) {
      // Persists status 1 for this user's audio backup before requeuing.
      setBackupStatus(1);

      synchronized (transferList) {
        handlerQueueThread.isBackingUp = true;
        int count = 0;
        for (UploadElement element : transferList) {

          // Every element that is not uploading goes back to WAIT, whatever its state.
          element.setOffset(element.getOffset());

          if (element.getState() == TransferState.START) {
            count++;
          } else {
            element.setState(TransferState.WAIT);
          }
        }

        // With one slot, the queue thread is woken only when no element is uploading.
        if (count < getConcurrent()) {
          handlerQueueThread.notifyNewUploadTask();
        }
      }
    }

    return true;
  }

  @Override
  public boolean pause() {
    // Stops every upload, marks all queued elements PAUSE through stopAllUploadThread(), and
    // persists status 0.
    if (handlerQueueThread != null) {
      handlerQueueThread.stopAllUploadThread();
      setBackupStatus(0);
    }
    return true;
  }

  @Override
  public boolean cancel() {
    // Uploads are stopped first, so elements from stopped threads reach the list before it is
    // cleared. After that, the scan thread, the queue and the observers are dropped.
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

  public BackupAudioManager(LoginEliSt mLoginEliSt, Context context) {
    super(true);
    // Uploads run one at a time. On a new instance the queue thread is not yet running, so the
    // login and context are stored before it starts; the thread reads both once it runs.
    setConcurrent(1);

    if (!handlerQueueThread.isRunning) {
      this.mLoginEliSt = mLoginEliSt;
      this.context = context;
      handlerQueueThread.start();
    }
  }


  /**
   * Status 0 adds a started element, 1 records a progress report and -1 removes a finished one,
   * matching by source name without regard to case. For 1 and -1, the field speedSum is rebuilt
   * from the list. For example, entries a.mp3 at 100 and b.mp3 at 200, with a progress report for
   * a.mp3 at 150, give 350. A null or empty list is replaced by one holding the element, whatever
   * the status.
   */
  private synchronized void updateElement(int status, BaseTransferElement element) {

    if (EmptyUtils.isEmpty(mCurElementList)) {
      mCurElementList = new ArrayList<BaseTransferElement>();
      mCurElementList.add(element);
    } else {
      synchronized (mCurElementList) {
        if (status != 0) {
          speedSum = 0;
          Iterator<BaseTransferElement> iterator = mCurElementList.iterator();
          while (iterator.hasNext()) {
            BaseTransferElement baseTrans = iterator.next();
            if (baseTrans.getSrcName().equalsIgnoreCase(element.getSrcName())) {
              if (status == -1) {
                iterator.remove();
              } else if (status == 1) {
                speedSum += element.getSpeed();
                baseTrans.setSpeed(element.getSpeed());
              }
            } else {
              speedSum += baseTrans.getSpeed();
            }
          }
        } else {
          // Appends without looking for a match, so the same file name can appear more than once.
          mCurElementList.add(element);
        }
      }
    }
  }

  /**
   * Watches the folder only when a backup record for it already exists for this user and device.
   * Otherwise only the scan thread is told about it.
   */
  public void addBackup(String path) {

    if (handlerQueueThread != null) {


      if (mScanFileThread != null) {
        mScanFileThread.setBackupFile(path);
      }
      BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(), path, BackupType.AUDIO);
      if (backupFile != null) {

        RecursiveFileObserver observer = new RecursiveFileObserver(backupFile, backupFile.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO, mObserverListener);
        mFileObserverList.add(observer);
        observer.startWatching();
      }
    }
  }


  @Override
  public boolean clear() {
    // Removes only FAILED elements, and the count listeners are not notified.
    if (transferList != null) {
      synchronized (transferList) {
        Iterator<UploadElement> iterator = transferList.iterator();
        while (iterator.hasNext()) {
          if (iterator.next().getState() == TransferState.FAILED) {
            iterator.remove();
          }
        }
      }
    }
    return true;
  }

  /**
   * Sums the speeds in the current list afresh. getSpeedBackup() instead returns the total from
   * the last progress or finish report.
   */
  public synchronized long getSpeed() {
    if (EmptyUtils.isEmpty(mCurElementList)) {
      return 0;
    }

    long speedSum = 0;
    synchronized (mCurElementList) {
      for (BaseTransferElement element : mCurElementList) {
        speedSum += element.getSpeed();
      }
    }
    return speedSum;
  }

  public long getSpeedBackup() {
    if (handlerQueueThread != null) {
      return speedSum;
    }

    return 0;
  }

  public int getTaskTotal() {
    return mTaskTotal;
  }

  @Override
  public List<UploadElement> getTransferList() {
    synchronized (transferList) {
      // Collections.copy needs a destination at least as long as the source, so the new list is
      // first filled with nulls up to the same size. Callers get a new list that holds the same
      // element objects.
      List<UploadElement> retList = new ArrayList<UploadElement>(Arrays.asList(new UploadElement[transferList.size()]));
      Collections.copy(retList, transferList);
      return retList;
    }
  }

  public boolean isBackingUp() {
    if (handlerQueueThread != null) {
      return handlerQueueThread.isBackingUp();
    }
    return false;
  }

  @Override
  public void onDestroy() {
    // cancel() empties the queue and stops the observers. stopThread() then ends the queue
    // thread's loop and interrupts its waits.
    cancel();
    notifyTransferCount();
    handlerQueueThread.stopThread();
  }


  @Override
  public boolean retry() {
    // Only FAILED elements go back to WAIT; paused ones stay paused.
    if (transferList != null) {
      synchronized (transferList) {
        int count = 0;
        for (UploadElement element : transferList) {
          if (element.getState() == TransferState.START) {
            ++count;
          } else if (element.getState() == TransferState.FAILED) {
            element.setOffset(element.getOffset());
            element.setState(TransferState.WAIT);
          }
        }

        if (count < getConcurrent()) {
          handlerQueueThread.notifyNewUploadTask();
        }
      }
    }

    return true;
  }


  /**
   * Single dispatcher for uploads. It waits on its own monitor, which notifyStopUploadTask()
   * signals when an upload ends, and on the shared list, which notifyNewUploadTask() signals.
   * mThreadList holds the threads still counted against the concurrency limit.
   */
  private class HandlerQueueThread extends Thread {
    private final String TAG = HandlerQueueThread.class.getSimpleName();
    private boolean isRunning = false;
    /**
     * When false, newly observed files are queued paused. stopAllUploadThread() and stopThread()
     * clear it; start(), scan results, resume() and startBackup() set it.
     */
    private boolean isBackingUp = true;
    private final List<UploadElement> mUploadList;
    private final List<UploadFileThread> mThreadList;
    private OnTransferFileListener<UploadElement> progressListener;

    public HandlerQueueThread(final List<UploadElement> uploadList,
                              final OnTransferFileListener<UploadElement> listener) {
      mUploadList = uploadList;
      mThreadList = new ArrayList<UploadFileThread>();
      this.progressListener = listener;
    }

    /**
     * Puts the elements of all running threads at the head of the list, then marks every queued
     * element PAUSE, so nothing starts again until a resume sets WAIT.
     */
    private synchronized void stopAllUploadThread() {
      isBackingUp = false;
      ArrayList<UploadElement> elementList = new ArrayList<UploadElement>();

      synchronized (mThreadList) {
        Iterator<UploadFileThread> iterator = mThreadList.iterator();
        while (iterator.hasNext()) {
          UploadFileThread thread = iterator.next();
          elementList.add(thread.getElement());
          thread.stopUpload();
          iterator.remove();
        }
      }

      synchronized (mUploadList) {
        mUploadList.addAll(0, elementList);
        Iterator<UploadElement> iterator = mUploadList.iterator();
        while (iterator.hasNext()) {
          BaseTransferElement element = iterator.next();
          element.setOffset(element.getLength());
          element.setState(TransferState.PAUSE);
        }
      }
    }

    /**
     * Matches threads by identity and stops only the first one for the element. Nothing happens if
     * no thread is running it.
     */
    private synchronized void stopUploadThread(UploadElement deleElement) {
      synchronized (mThreadList) {
        Iterator<UploadFileThread> iterator = mThreadList.iterator();
        while (iterator.hasNext()) {
          UploadFileThread thread = iterator.next();
          if (thread.getElement() == deleElement) {
            thread.stopUpload();
            iterator.remove();
            break;
          }
        }
      }
    }

    public boolean isBackingUp() {
      if (isBackingUp) {
        return true;
      }
      return false;
    }

    /**
     * Wakes one thread waiting on the list, such as the run loop's second wait.
     */
    public void notifyNewUploadTask() {
      synchronized (mUploadList) {
        mUploadList.notify();
      }
    }

    /**
     * Called when an upload ends. It removes the thread without stopping it, which frees a slot,
     * and then wakes the run loop's slot wait.
     */
    public void notifyStopUploadTask(UploadElement element) {
      synchronized (this) {
        synchronized (mThreadList) {
          Iterator<UploadFileThread> iterator = mThreadList.iterator();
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
        UploadElement element;

        // First wait for a free slot: notifyStopUploadTask() notifies this monitor when an upload
        // thread ends. Then, unless a WAIT element is queued, wait on mUploadList for
        // notifyNewUploadTask().
        try {
          synchronized (this) {
            if (mThreadList.size() >= getConcurrent()) {
              wait();
            }
          }
        } catch (InterruptedException ex) {
          // An interrupt here, such as the one stopThread() sends, ends the thread.
          return;
        }

        try {
          synchronized (mUploadList) {
            if (mUploadList.stream().noneMatch(queued -> queued.getState() == TransferState.WAIT)) {
              mUploadList.wait();
            }
          }
        } catch (InterruptedException ex) {
        }

        // Checked again after the waits, because a wake-up on the list does not mean a slot is
        // free.
        if (mThreadList.size() >= getConcurrent()) {
          continue;
        }

        // Read on every pass, so a changed setting applies at the next dispatch. With Wi-Fi-only
        // on and no Wi-Fi, the loop checks once a minute, rereading the setting, until Wi-Fi
        // appears, the setting is off, or stopThread() clears isRunning.
        boolean isWifiOnly = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();

        while (isRunning && isWifiOnly && !NetCheckUtil.isWifiAvailable(context)) {
          try {
            Thread.sleep(60000);
            isWifiOnly = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
          } catch (InterruptedException ex) {
          }
        }

        if (!isRunning) {
          break;
        }

        // Starts WAIT elements in list order, marking each START before its thread is added, until
        // the limit is reached. Started elements stay in the list until their completion callback
        // removes them. Each thread gets the login that LoginManage holds at that moment.
        synchronized (mUploadList) {
          Iterator<UploadElement> iterator = mUploadList.iterator();
          synchronized (mThreadList) {
            while (iterator.hasNext()) {
              element = iterator.next();

              if (element.getState() != TransferState.WAIT) {
                continue;
              }

              UploadFileThread thread = new UploadFileThread(element,
                  LoginManage.getInstance().getLoginEliSt(), progressListener);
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
      // Starts the thread at most once per instance; a later call does nothing.
      if (!isRunning) {
        isRunning = true;
        isBackingUp = true;
        super.start();
      }
    }


    public void stopThread() {
      isRunning = false;
      isBackingUp = false;
      stopAllUploadThread();
      // The interrupt breaks any wait or sleep, and with isRunning false the loop then exits.
      interrupt();
    }
  }

  public void setBackupStatus(int status) {
    // Persists the backup status for this user, device and the AUDIO type. resume() writes 1 and
    // pause() writes 0.
    BackupFileDao.update(mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(), BackupType.AUDIO, status);
  }

  public void startBackup() {
    // Reads the user and device from LoginManage, not from the constructor's login. Each audio
    // folder record gets a new observer, every observer in the list is started, and a scan thread
    // walks the same records. When the login is incomplete or the record list is null, only
    // isBackingUp changes.
    handlerQueueThread.isBackingUp = true;
    LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();

    if (loginEliSt != null && loginEliSt.getUserInfo() != null && loginEliSt.getDevice() != null) {

      List<BackupFile> list = BackupFileDao.all(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), BackupType.AUDIO);

      if (list != null) {

        RecursiveFileObserver observer;
        Iterator<BackupFile> iterator = list.iterator();
        while (iterator.hasNext()) {
          BackupFile file = iterator.next();
          observer = new RecursiveFileObserver(file, file.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO, mObserverListener);

          boolean isExist = false;

          for (RecursiveFileObserver fileObserver : mFileObserverList) {
            if (fileObserver == observer) {
              isExist = true;
              break;
            }
          }
          if (!isExist)
            mFileObserverList.add(observer);
        }

        mScanFileThread = new ScanningFileThread(list, mScanListener, BackupType.AUDIO);

        if (!EmptyUtils.isEmpty(mFileObserverList)) {

          for (RecursiveFileObserver fileObserver : mFileObserverList)
            fileObserver.startWatching();
        }

        if (mScanFileThread != null) {
          mScanFileThread.start();
        }
      }
    }
  }


  public void stopBackup(BackupFile backupFile) {
    // Restarts from the stored records: cancel() drops the queue, the observers and the scan, and
    // startBackup() builds them again.
    cancel();
    startBackup();
  }
}
