/*
 * Builds upload jobs, on its own thread, for the files in the folders chosen for backup. run sorts
 * the shared folder list by priority and scans each folder in turn. Each scan looks up the stored
 * backup record for the logged-in user, device, folder and file type. It turns matching files into
 * UploadElements, oldest first, and gives them with a file count to the listener, except when no
 * record exists. stopScanThread sets a flag that is checked only between folders, so a scan
 * already under way runs to its end.
 */
package com.lenovo.ssww.smartstorage.model.backup.file;

import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanningFileThread extends Thread {
    private static final String TAG = "ScanningFileThread";


    /**
     * Folder records to scan. run sorts this same list object in place, so the list the caller
     * passed in is reordered too.
     */
    private final List<BackupFile> mBackupList;
    private final OnScanFileListener mListener;
    private final int fileType;
    /**
     * stopScanThread sets this from another thread; volatile makes the change visible to the
     * scanning loop. It is also set at construction when EmptyUtils reports the list empty, which
     * makes run do nothing.
     */
    private volatile boolean isInterrupt = false;
    /**
     * File count of the folder scanned most recently. It is reset to 0 at the start of each scan,
     * so it never adds up across folders.
     */
    private int mFileCount = 0;

    public ScanningFileThread(List<BackupFile> backupList, OnScanFileListener listener, int fileType) {
        mBackupList = backupList;
        mListener = listener;
        this.fileType = fileType;
        if (EmptyUtils.isEmpty(backupList)) {
            isInterrupt = true;
        }
    }

    private void doScanFiles() {
        // Folders are scanned one at a time in the order run sorted them, and the stop flag is
        // read only before each folder.
        for (BackupFile tmp : mBackupList) {
            if (isInterrupt) break;
            String folder = tmp.getPath();
            scanningAndBackupFiles(folder);
            // Raises the record's count after every scan, whether or not any files were found; the
            // change is made only on the in-memory object here.
            tmp.setCount(tmp.getCount() + 1);
        }
    }

    /**
     * 备份文件
     *
     * @param folder 源目录
     */
    private ArrayList<UploadElement> scanningAndBackupFiles(String folder) {
        ArrayList<UploadElement> list = new ArrayList<>();
        // Reset first so that a path that is not a directory reports 0.
        mFileCount = 0;
        File file = new File(folder);
        if (file.isDirectory()) {
            LoginEliSt mLoginEliSt=LoginManage.getInstance().getLoginEliSt();
            // The stored record is found by user id, device serial number, folder path and file
            // type.
            BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(), folder, fileType);
            // With no record this returns before the listener is called, so the listener hears
            // nothing for this folder.
            if (backupFile == null) return list;
            long backupId = backupFile.getId();
            // Only files passed by the filter given the record's stored time become jobs; the
            // second listing, with 0 in place of that time, only supplies the count sent to the
            // listener.
            File[] pendingFiles = file.listFiles(new BackupFileFilter(fileType, backupFile.getTime()));
            File[] allFiles = file.listFiles(new BackupFileFilter(fileType, 0));
            if (allFiles != null) {
                mFileCount = allFiles.length;
            }
            if (pendingFiles != null) {
                for (File f : pendingFiles) {
                    String targetPath = null;
                    UploadElement mUploadElement = null;

                    // A file goes to the backup path of the first category its name matches,
                    // checked as picture, video, audio, then document; directories and unmatched
                    // files get no job.
                    if (f.isFile() && FileUtils.isPictureFile(f.getName())) {
                        targetPath = Constants.getPicBackupPath();
                        mUploadElement = new UploadElement(f, targetPath, true, "backup");
                    } else if (f.isFile() && FileUtils.isVideoFile(f.getName())) {
                        targetPath = Constants.getVideoBackupPath();
                        mUploadElement = new UploadElement(f, targetPath, true, "backup");
                    } else if (f.isFile() && FileUtils.isAudioFile(f.getName())) {
                        targetPath = Constants.getAudioBackupPath();
                        mUploadElement = new UploadElement(f, targetPath, true, "backup");
                    } else if (f.isFile() && FileUtils.isDoc(f.getName())) {
                        targetPath = Constants.getDocBackupPath();
                        mUploadElement = new UploadElement(f, targetPath, true, "backup");
                    }

                    if (mUploadElement != null) {
                        // Record status 1 queues the job as WAIT; any other status creates it as
                        // PAUSE.
                        mUploadElement.setState(backupFile.getStatus()==1? TransferState.WAIT: TransferState.PAUSE);
                        mUploadElement.setBackupId(backupId);
                        list.add(mUploadElement);
                    }
                }

                if (!EmptyUtils.isEmpty(list)) {
                    // Oldest last-modified first: files with times 300, 100, 200 end up ordered
                    // 100, 200, 300.
                    Collections.sort(list, (arg0, arg1) -> {
                        if (arg0.getFile().lastModified() > arg1.getFile().lastModified()) {
                            return 1;
                        } else if (arg0.getFile().lastModified() < arg1.getFile().lastModified()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    });
                }

            }
        }

        // Called once per scan, including with an empty list and count 0 when the path is not a
        // directory.
        if (mListener != null) {
            mListener.onComplete(list, mFileCount);
        }

        return list;
    }

    @Override
    public void run() {
        if (!isInterrupt) {
            // Higher priority first: priorities 1, 3, 2 become 3, 2, 1; equal priorities keep
            // their order because Collections.sort is stable.
            Collections.sort(mBackupList, (arg0, arg1) -> {

                if (arg0.getPriority() < arg1.getPriority()) {
                    return 1;

                } else if (arg0.getPriority() > arg1.getPriority()) {
                    return -1;

                } else {
                    return 0;
                }
            });
            doScanFiles();
        }
    }

    /**
     * Scans one folder synchronously on the calling thread, not the scanning thread, reports
     * through the same listener and overwrites mFileCount.
     */
    public void setBackupFile(String folder) {
        scanningAndBackupFiles(folder);
    }

    public void stopScanThread() {
        // The flag is what stops the loop before the next folder, since the loop reads only this
        // flag and not the thread's interrupt status.
        this.isInterrupt = true;
        interrupt();
    }

    /**
     * Receives each folder's sorted upload jobs and the file count from the listing taken with
     * time 0.
     */
    public interface OnScanFileListener {
        void onComplete(ArrayList<UploadElement> list, int count);
    }
}
