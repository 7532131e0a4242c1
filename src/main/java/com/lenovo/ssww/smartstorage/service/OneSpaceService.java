/*
 * Runs as an Android service that clients bind to in-process, giving them one place to drive file
 * transfers and automatic backups. Four transfer managers (download, upload, box download, box
 * upload) are fetched once as singletons in onCreate, and most public methods hand off to one of
 * them by source path, by pid, or for the whole queue. The album, audio, doc and video backup
 * managers are built by the startBackup methods and cancelled and cleared by the no-argument
 * stopBackup methods, so backup calls are guarded and their getters fall back to 0 or false. On
 * login every task is cancelled and a delayed handler task later reloads transfer records and
 * restarts backups; logout removes that pending task and cancels everything again.
 */
package com.lenovo.ssww.smartstorage.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.EventMsgManager;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.backup.BackupType;
import com.lenovo.ssww.smartstorage.model.backup.file.BackupAlbumManager;
import com.lenovo.ssww.smartstorage.model.backup.file.BackupAudioManager;
import com.lenovo.ssww.smartstorage.model.backup.file.BackupDocManager;
import com.lenovo.ssww.smartstorage.model.backup.file.BackupVideoManager;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadBoxManager;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadElement;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadManager;
import com.lenovo.ssww.smartstorage.model.transfer.UploadBoxManager;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.model.transfer.UploadManager;
import com.lenovo.ssww.smartstorage.widget.multilanguage.MultiLanguages;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns START_STICKY, and each ServiceBinder hands back this same instance, so bound clients
 * call the public methods directly on the service object.
 */
public class OneSpaceService extends Service {

    private static final String TAG = "OneSpaceService";

    /**
     * Created on the first onBind and reused afterwards, so every bind gets the same binder.
     */
    private ServiceBinder mBinder;
    /**
     * The application context from onCreate; each backup manager constructor receives it.
     */
    private Context context;

    /**
     * Null until the matching startBackup method builds a manager, and set back to null by the
     * no-argument stopBackup method, so every method that uses one checks for null first.
     */
    private BackupAlbumManager mBackupAlbumManager;
    private BackupAudioManager mBackupAudioManager;
    private BackupDocManager mBackupDocManager;
    private BackupVideoManager mBackupVideoManager;
    private EventMsgManager mEventMsgManager;

    /**
     * Set once in onCreate from getInstance and never cleared here, so the methods that delegate
     * to them skip the null check and need onCreate to have run.
     */
    private DownloadManager mDownloadManager;
    private UploadManager mUploadManager;

    private DownloadBoxManager mDownloadBoxManager;
    private UploadBoxManager mUploadBoxManager;

    /**
     * Switched on by refreshing() at login and off by stop() at logout.
     */
    private EliVtManage mEliVtManage;

    /**
     * Replaced on each notifyUserLogin; cancelPendingInit clears whatever is still queued on the
     * current instance.
     */
    private Handler mInitHandler;

    /**
     * Local binder whose only job is to expose the outer service to clients in the same process.
     */
    public class ServiceBinder extends Binder {

        public OneSpaceService getService() {
            return OneSpaceService.this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Handles no custom transaction codes and passes every call through to Binder
            // unchanged.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * 取消泉盒下载
     */
    public void cancelBoxDownload(String srcPath) {
        // Cancels one task by source path. The no-argument overload cancels the whole box download queue.
        mDownloadBoxManager.cancel(srcPath);
    }

    /**
     * 取消泉盒上传
     */
    public void cancelBoxUpload(String srcPath) {
        // Cancels one task by source path. The no-argument overload cancels the whole box upload queue.
        mUploadBoxManager.cancel(srcPath);
    }

    /**
     * 取消根据srcPath下载文件
     */
    public void cancelDownload(String srcPath) {
        // Cancels one task by source path. The no-argument overload cancels the whole download queue.
        mDownloadManager.cancel(srcPath);
    }

    /**
     * 取消根据srcPath上传文件
     */
    public void cancelUpload(String srcPath) {
        // Same per-path cancel on the regular upload manager; the no-argument overload empties the
        // whole upload queue.
        mUploadManager.cancel(srcPath);
    }

    /**
     * 继续泉盒下载
     */
    public void continueBoxDownload(String srcPath) {
        // Resumes one box download picked by source path; continueBoxDownload() with no argument
        // resumes the whole queue.
        mDownloadBoxManager.resume(srcPath);
    }

    /**
     * 继续泉盒上传
     */
    public void continueBoxUpload(String srcPath) {
        mUploadBoxManager.resume(srcPath);
    }

    /**
     * 继续下载任务
     */
    public void continueDownload(String srcPath) {
        mDownloadManager.resume(srcPath);
    }

    /**
     * 继续上传任务
     */
    public void continueUpload(String srcPath) {
        mUploadManager.resume(srcPath);
    }

    /**
     * 暂停泉盒下载
     */
    public void pauseBoxDownload(String srcPath) {
        mDownloadBoxManager.pause(srcPath);
    }

    /**
     * 暂停泉盒上传
     */
    public void pauseBoxUpload(String srcPath) {
        mUploadBoxManager.pause(srcPath);
    }

    /**
     * 暂停下载任务
     */
    public void pauseDownload(String srcPath) {
        mDownloadManager.pause(srcPath);
    }

    /**
     * 暂停上传，根据srcPath
     */
    public void pauseUpload(String srcPath) {
        mUploadManager.pause(srcPath);
    }

    /**
     * 停止备份相册
     */
    public void stopBackupAlbum() {
        // Cancelling and then clearing the field turns later add, pause, continue and stop-file
        // calls for albums into no-ops, and makes the album getters return 0, until
        // startBackupAlbum builds a new manager.
        if (mBackupAlbumManager != null) {
            mBackupAlbumManager.cancel();
            mBackupAlbumManager = null;
        }
    }

    /**
     * 停止备份音频文件
     */
    public void stopBackupAudio() {
        if (mBackupAudioManager != null) {
            mBackupAudioManager.cancel();
            mBackupAudioManager = null;
        }
    }

    /**
     * 停止备份文档
     */
    public void stopBackupDoc() {
        if (mBackupDocManager != null) {
            mBackupDocManager.cancel();
            mBackupDocManager = null;
        }
    }

    /**
     * 停止备份视频文件
     */
    public void stopBackupVideo() {
        if (mBackupVideoManager != null) {
            mBackupVideoManager.cancel();
            mBackupVideoManager = null;
        }
    }

    /**
     * 取消泉盒下载
     */
    public void cancelBoxDownload() {
        mDownloadBoxManager.cancel();
    }

    /**
     * 取消泉盒上传队列
     */
    public void cancelBoxUpload() {
        mUploadBoxManager.cancel();
    }

    /**
     * 取消下载队列
     */
    public void cancelDownload() {
        mDownloadManager.cancel();
    }

    /**
     * 取消上传队列
     */
    public void cancelUpload() {
        mUploadManager.cancel();
    }

    /**
     * 继续泉盒下载
     */
    public void continueBoxDownload() {
        mDownloadBoxManager.resume();
    }

    /**
     * 继续泉盒上传
     */
    public void continueBoxUpload() {
        mUploadBoxManager.resume();
    }

    /**
     * 继续下载任务
     */
    public void continueDownload() {
        mDownloadManager.resume();
    }

    /**
     * 继续上传任务
     */
    public void continueUpload() {
        mUploadManager.resume();
    }

    /**
     * 暂停泉盒下载
     */
    public void pauseBoxDownload() {
        mDownloadBoxManager.pause();
    }

    /**
     * 暂停泉盒上传
     */
    public void pauseBoxUpload() {
        mUploadBoxManager.pause();
    }

    /**
     * 暂停下载任务
     */
    public void pauseDownload() {
        mDownloadManager.pause();
    }

    /**
     * 暂停上传
     */
    public void pauseUpload() {
        mUploadManager.pause();
    }

    /**
     * 停止备份指定相册文件
     */
    public void stopBackupAlbum(BackupFile backupFile) {
        // Unlike stopBackupAlbum(), this keeps the manager and the rest of its work running and
        // only stops the given file.
        if (null != mBackupAlbumManager) {
            mBackupAlbumManager.stopBackup(backupFile);
        }
    }

    /**
     * 停止备份指定音频文件
     */
    public void stopBackupAudio(BackupFile backupFile) {
        if (null != mBackupAudioManager) {
            mBackupAudioManager.stopBackup(backupFile);
        }
    }

    /**
     * 停止备份指定文档
     */
    public void stopBackupDoc(BackupFile backupFile) {
        if (null != mBackupDocManager) {
            mBackupDocManager.stopBackup(backupFile);
        }
    }

    /**
     * 停止备份指定视频文件
     */
    public void stopBackupVideo(BackupFile backupFile) {
        if (null != mBackupVideoManager) {
            mBackupVideoManager.stopBackup(backupFile);
        }
    }

    /**
     * 添加备份记录并驱动备份任务
     */
    public void addBackupAlbum(String filePath) {
        // When no album manager exists, because auto backup is off or backup was stopped, the path
        // is dropped without an error.
        if (mBackupAlbumManager != null) {
            mBackupAlbumManager.addBackup(filePath);
        }
    }

    /**
     * 添加备份记录并驱动备份任务
     */
    public void addBackupAudio(String filePath) {
        if (mBackupAudioManager != null) {
            mBackupAudioManager.addBackup(filePath);
        }
    }

    /**
     * 添加备份记录并驱动备份任务
     */
    public void addBackupDoc(String filePath) {
        if (mBackupDocManager != null) {
            mBackupDocManager.addBackup(filePath);
        }
    }

    /**
     * 添加备份记录并驱动备份任务
     */
    public void addBackupVideo(String filePath) {
        if (mBackupVideoManager != null) {
            mBackupVideoManager.addBackup(filePath);
        }
    }

    /**
     * 添加泉盒下载任务
     */
    public long addBoxDownloadTask(OneFile oneFile, String savePath) {
        // Pairs the remote file with its local save path and returns whatever id or count enqueue
        // reports.
        DownloadElement element = new DownloadElement(oneFile, savePath);
        return mDownloadBoxManager.enqueue(element);
    }

    /**
     * 添加泉盒上传任务，支持多文件批次上传
     */
    public long addBoxUploadTask(ArrayList<UploadElement> uploadElements) {
        // The whole list goes to enqueue as one batch, so the returned value is for that batch,
        // not for each element.
        return mUploadBoxManager.enqueue(uploadElements);
    }

    /**
     * 添加下载任务
     */
    public long addDownloadTask(OneFile oneFile, String savePath) {
        DownloadElement element = new DownloadElement(oneFile, savePath);
        return mDownloadManager.enqueue(element);
    }

    /**
     * 监听事件消息
     */
    public void addOnEventMsgListener(EventMsgManager.OnEventMsgListener onEventMsgListener) {
        // Hands the listener to setOnEventMsgListener; the field is set in onCreate, so the null
        // check only matters if this is called before that.
        if (mEventMsgManager != null) {
            mEventMsgManager.setOnEventMsgListener(onEventMsgListener);
        }
    }

    /**
     * 添加上传任务，支持多文件批次上传
     */
    public long addUploadTask(ArrayList<UploadElement> uploadElements) {
        return mUploadManager.enqueue(uploadElements);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before it is attached, so the service resolves resources with the
        // language chosen by MultiLanguages.
        super.attachBaseContext(MultiLanguages.attach(newBase));
    }

    /**
     * 取消根据pid上传文件
     */
    public void cancelBoxUploadByPid(String pid) {
        // Cancels the box upload entries that match this pid, rather than a task matched by source path.
        mUploadBoxManager.cancelByPid(pid);
    }

    /**
     * 取消根据pid上传文件
     */
    public void cancelUploadByPid(String pid) {
        // Works like cancelBoxUploadByPid but on the regular upload manager.
        mUploadManager.cancelByPid(pid);
    }

    /**
     * 切换用户
     */
    public void changeUser() {

        //停止下载、上传和备份
        cancelDownload();
        // Transfer queues are cancelled first and the four backup managers after; each stopBackup
        // call leaves its field null. Nothing is restarted here, which is why notifyUserLogin
        // schedules the restart itself.
        cancelUpload();
        cancelBoxDownload();
        cancelBoxUpload();
        stopBackupAlbum();
        stopBackupVideo();
        stopBackupAudio();
        stopBackupDoc();
    }

    /**
     * 清除泉盒下载队列记录
     */
    public void clearBoxDownload() {
        // clearDownload and clear are two separate operations on the manager, as their Javadocs
        // describe; the upload and non-box variants below follow the same split.
        mDownloadBoxManager.clearDownload();
    }

    /**
     * 清除泉盒下载队列失败数据
     */
    public void clearBoxErrorDownload() {
        mDownloadBoxManager.clear();
    }

    /**
     * 清除泉盒上传队列失败数据
     */
    public void clearBoxErrorUpload() {
        mUploadBoxManager.clear();
    }

    /**
     * 清除泉盒上传队列记录
     */
    public void clearBoxUpload() {
        mUploadBoxManager.clearUpload();
    }

    /**
     * 清除下载队列记录
     */
    public void clearDownload() {
        mDownloadManager.clearDownload();
    }

    /**
     * 清除下载队列失败数据
     */
    public void clearErrorDownload() {
        mDownloadManager.clear();
    }

    /**
     * 清除上传队列失败数据
     */
    public void clearErrorUpload() {
        mUploadManager.clear();
    }

    /**
     * 清除上传队列记录
     */
    public void clearUpload() {
        mUploadManager.clearUpload();
    }

    /**
     * 继续备份任务
     */
    public void continueBackup() {
        // Only the album manager is resumed; audio, doc and video each have their own continue
        // method.
        if (mBackupAlbumManager != null) {
            mBackupAlbumManager.resume();
        }
    }

    /**
     * 继续备份音频文件
     */
    public void continueBackupAudio() {
        if (mBackupAudioManager != null) {
            mBackupAudioManager.resume();
        }
    }

    /**
     * 继续备份文档
     */
    public void continueBackupDoc() {
        if (null != mBackupDocManager) {
            mBackupDocManager.resume();
        }
    }

    /**
     * 继续备份视频任务
     */
    public void continueBackupVideo() {
        if (null != mBackupVideoManager) {
            // Unlike the other continue methods, video does not call resume: it sets status 1 on
            // the current manager and then rebuilds video backup through resetBackupVideo.
            mBackupVideoManager.setBackupStatus(1);
            resetBackupVideo();
        }
    }

    /**
     * 继续泉盒上传单文件
     */
    public void continueBoxUploadByPid(String pid) {
        mUploadBoxManager.resumeByPid(pid);
    }

    /**
     * 继续上传指定任务
     */
    public void continueUploadByPid(String pid) {
        mUploadManager.resumeByPid(pid);
    }

    /**
     * Returns 0 when album backup has not been started or has been stopped.
     */
    public int getAblumBackupTotal() {
        if (mBackupAlbumManager == null) {
            return 0;
        }
        return mBackupAlbumManager.getTaskTotal();
    }

    public int getAlbumBackupListSize() {
        if (mBackupAlbumManager == null) {
            return 0;
        }
        // Counts the entries in the manager's transfer list, which can differ from getTaskTotal.
        return mBackupAlbumManager.getTransferList().size();
    }

    public long getAlbumBackupSpeed() {
        if (mBackupAlbumManager == null) {
            return 0;
        }
        return mBackupAlbumManager.getSpeedBackup();
    }

    /**
     * Despite the name, returns the number of entries in the transfer list, not the list, and 0
     * when there is no audio manager.
     */
    public int getBackupAudioList() {
        if (null == mBackupAudioManager) {
            return 0;
        }
        return mBackupAudioManager.getTransferList().size();
    }

    public long getBackupAudioSpeed() {
        if (null == mBackupAudioManager) {
            return 0;
        }
        return mBackupAudioManager.getSpeedBackup();
    }

    public int getBackupAudioTotal() {
        if (null == mBackupAudioManager) {
            return 0;
        }
        return mBackupAudioManager.getTaskTotal();
    }

    public long getBackupDocSpeed() {
        if (null == mBackupDocManager) {
            return 0;
        }
        return mBackupDocManager.getSpeedBackup();
    }

    public int getBackupVideoList() {
        if (null == mBackupVideoManager) {
            return 0;
        }
        return mBackupVideoManager.getTransferList().size();
    }

    public long getBackupVideoSpeed() {
        if (null == mBackupVideoManager) {
            return 0;
        }
        return mBackupVideoManager.getSpeedBackup();
    }

    public int getBackupVideoTotal() {
        if (null == mBackupVideoManager) {
            return 0;
        }
        return mBackupVideoManager.getTaskTotal();
    }

    /**
     * Returns the manager's own list from getTransferList without wrapping it.
     */
    public List<DownloadElement> getBoxDownloadList() {
        return mDownloadBoxManager.getTransferList();
    }

    public List<UploadElement> getBoxUploadList() {
        return mUploadBoxManager.getTransferList();
    }

    public int getDocBackupListSize() {
        if (null == mBackupDocManager) {
            return 0;
        }
        return mBackupDocManager.getTransferList().size();
    }

    public int getDocBackupTotal() {
        if (null == mBackupDocManager) {
            return 0;
        }
        return mBackupDocManager.getTaskTotal();
    }

    public List<DownloadElement> getDownloadList() {
        return mDownloadManager.getTransferList();
    }

    public List<UploadElement> getUploadList() {
        return mUploadManager.getTransferList();
    }

    public boolean isAlbumBackingUp() {
        if (mBackupAlbumManager != null) {
            return mBackupAlbumManager.isBackingUp();
        }
        return false;
    }

    public boolean isBackingUpAudio() {
        if (null != mBackupAudioManager) {
            return mBackupAudioManager.isBackingUp();
        }
        return false;
    }

    public boolean isBackingUpVideo() {
        if (null != mBackupVideoManager) {
            return mBackupVideoManager.isBackingUp();
        }
        return false;
    }

    /**
     * Short-circuits in the order album, audio, video, doc; true if any one manager reports that
     * it is backing up.
     */
    public boolean isBackupping() {
        return isAlbumBackingUp() || isBackingUpAudio() || isBackingUpVideo() || isDocBackingUp();
    }

    public boolean isDocBackingUp() {
        if (null != mBackupDocManager) {
            return mBackupDocManager.isBackingUp();
        }
        return false;
    }

    /**
     * 通知定时器刷新
     */
    public void notifyUserLogin() {

        //开启定时刷新
        mEliVtManage.refreshing();
        //开启事件消息接收
        mEventMsgManager.startReceive();
        //停止所有任务
        changeUser();
        //延时3秒后初始化任务
        OneSpaceService service = this;
        // By this point every queue has been cancelled and every backup manager nulled by
        // changeUser(), so this delayed task is what brings the transfers and backups back for the
        // new login. The handler posts to the looper of the calling thread, which must have one.
        // The delay is POST_DELAY_TIME_30 = 3000 ms. A logout or destroy within those 3 seconds removes the
        // posted task.
        cancelPendingInit();
        mInitHandler = new Handler();
        // The lambda captures this service and, after the delay, reloads records in a fixed order:
        // regular upload, box upload, regular download, box download. It then starts the four
        // backups, and each start re-checks its auto-backup setting.
        mInitHandler.postDelayed(() -> {
            //初始化任务，继续未完成任务
            service.mUploadManager.initUploadRecord();
            service.mUploadBoxManager.initUploadRecord();
            service.mDownloadManager.initDownloadRecord();
            service.mDownloadBoxManager.initDownloadRecord();
            //启动备份
            service.startBackupAlbum();
            service.startBackupVideo();
            service.startBackupAudio();
            service.startBackupDoc();

        }, Constants.POST_DELAY_TIME_30);
    }

    /**
     * 通知定时器不刷新
     */
    public void notifyUserLogout() {

        cancelPendingInit();
        // The pending init is cancelled before anything else, so a delayed restart already queued
        // cannot bring transfers or backups back after logout.
        mEliVtManage.stop();
        changeUser();
        stopOnEventMsgListener();
    }

    private void cancelPendingInit() {
        // Before the first login the handler is null, so there is nothing to remove;
        // removeCallbacksAndMessages(null) removes every callback and message still queued on it.
        if (mInitHandler != null) {
            mInitHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The binder is created lazily and then returned for every later bind.
        if (mBinder == null) {
            mBinder = new ServiceBinder();
        }
        return mBinder;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Uses the application context, not the service itself, for the context later handed to
        // backup managers.
        context = MyApplication.getAppContext();
        mEventMsgManager = EventMsgManager.getInstance();
        mDownloadManager = DownloadManager.getInstance();
        mUploadManager = UploadManager.getInstance();
        mDownloadBoxManager = DownloadBoxManager.getInstance();
        mUploadBoxManager = UploadBoxManager.getInstance();
        mEliVtManage = EliVtManage.getInstance();
    }

    @Override
    public void onDestroy() {

        // Removes the pending init, then calls onDestroy on the event manager and the four
        // transfer managers. The backup managers and mEliVtManage are not called here.
        super.onDestroy();
        cancelPendingInit();
        mEventMsgManager.onDestroy();
        mDownloadManager.onDestroy();
        mUploadManager.onDestroy();
        mUploadBoxManager.onDestroy();
        mDownloadBoxManager.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //返回START_STICKY类型onStartCommand不会重传Intent
        return START_STICKY;
    }

    /**
     * 暂停备份任务
     */
    public void pauseBackup() {
        // Pauses only the album manager, in step with continueBackup.
        if (mBackupAlbumManager != null) {
            mBackupAlbumManager.pause();
        }
    }

    /**
     * 暂停备份音频文件
     */
    public void pauseBackupAudio() {
        if (null != mBackupAudioManager) {
            mBackupAudioManager.pause();
        }
    }

    /**
     * 暂停备份文档
     */
    public void pauseBackupDoc() {
        if (null != mBackupDocManager) {
            mBackupDocManager.pause();
        }
    }

    /**
     * 暂停备份视频任务
     */
    public void pauseBackupVideo() {
        if (null != mBackupVideoManager) {
            mBackupVideoManager.pause();
        }
    }

    /**
     * 暂停上传单文件
     */
    public void pauseBoxUploadByPid(String pid) {
        // Pauses the box upload entries that match this pid instead of a task picked by source
        // path.
        mUploadBoxManager.pauseByPid(pid);
    }

    /**
     * Same as pauseBoxUploadByPid but on the regular upload manager.
     */
    public void pauseUploadByPid(String pid) {
        mUploadManager.pauseByPid(pid);
    }

    /**
     * 移除事件消息监听
     */
    public void removeOnEventMsgListener(EventMsgManager.OnEventMsgListener eventMsgListener) {
        if (mEventMsgManager != null) {
            mEventMsgManager.removeOnEventMsgListener(eventMsgListener);
        }
    }

    /**
     * 重置并重新启动视频备份
     */
    public void resetBackupVideo() {
        //停止视频备份
        stopBackupVideo();
        //重置备份记录
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        // The login state, its user info and its device are used without null checks, so unlike
        // the startBackup methods this needs a logged-in state.
        int uid = loginEliSt.getUserInfo().getUid();
        String sn = loginEliSt.getDevice().getSn();
        // The reset runs after the old video manager is cancelled and before startBackupVideo
        // creates a new one, and it is scoped to this uid, device serial number and the VIDEO
        // type.
        BackupFileDao.resetBackup(uid, sn, BackupType.VIDEO);

        //开启备份
        startBackupVideo();
    }

    /**
     * 重试所有失败任务
     */
    public void retryBoxDownload() {
        mDownloadBoxManager.retry();
    }

    /**
     * 重试所有失败任务
     */
    public void retryBoxUpload() {
        mUploadBoxManager.retry();
    }

    /**
     * 重试所有失败任务
     */
    public void retryDownload() {
        mDownloadManager.retry();
    }

    /**
     * 重试所有失败任务
     */
    public void retryUpload() {
        mUploadManager.retry();
    }

    /**
     * 开始备份相册
     */
    public void startBackupAlbum() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        // Only an explicit false setting stops the start. When the login state or its settings are
        // null the check is skipped and backup still starts, for example with a null settings
        // object.
        if (loginEliSt != null && loginEliSt.getBackupSettings() != null) {
            if (!loginEliSt.getBackupSettings().getAutoBackupAlbum()) {
                // 没有开启自动备份
                return;
            }
        }
        // The old manager is cancelled before the field is overwritten, so calling start twice
        // leaves one manager running, not two.
        if (mBackupAlbumManager != null) {
            mBackupAlbumManager.cancel();
        }
        // The same login state that was just checked, even when null, is passed into the new
        // manager with the application context.
        mBackupAlbumManager = new BackupAlbumManager(loginEliSt, context);
        mBackupAlbumManager.startBackup();
    }

    /**
     * 开始备份音频文件
     */
    public void startBackupAudio() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getBackupSettings() != null) {
            if (!loginEliSt.getBackupSettings().getAutoBackupAudio()) {
                // 没有开启自动备份
                return;
            }
        }
        if (null != mBackupAudioManager) {
            mBackupAudioManager.cancel();
        }
        mBackupAudioManager = new BackupAudioManager(loginEliSt, context);
        mBackupAudioManager.startBackup();
    }

    /**
     * 开始备份文档
     */
    public void startBackupDoc() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getBackupSettings() != null) {
            if (!loginEliSt.getBackupSettings().getAutoBackupDoc()) {
                // 没有开启自动备份
                return;
            }
        }

        if (null != mBackupDocManager) {
            mBackupDocManager.cancel();
        }
        mBackupDocManager = new BackupDocManager(loginEliSt, context);
        mBackupDocManager.startBackup();
    }

    /**
     * 开始备份视频
     */
    public void startBackupVideo() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getBackupSettings() != null) {
            if (!loginEliSt.getBackupSettings().getAutoBackupVideo()) {
                // 没有开启自动备份
                return;
            }
        }
        if (null != mBackupVideoManager) {
            mBackupVideoManager.cancel();
        }
        mBackupVideoManager = new BackupVideoManager(loginEliSt, context);
        mBackupVideoManager.startBackup();
    }

    /**
     * 关闭事件消息接收
     */
    public void stopOnEventMsgListener() {
        if (mEventMsgManager != null) {
            // Called by notifyUserLogout after changeUser; it closes message receipt, which the
            // next notifyUserLogin restarts with startReceive.
            mEventMsgManager.close();
        }
    }
}
