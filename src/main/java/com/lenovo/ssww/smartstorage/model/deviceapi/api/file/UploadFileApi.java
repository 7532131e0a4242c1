/*
 * Uploads one local file to the device in fixed-size blocks through a signed HTTP API, then
 * uploads a thumbnail for pictures and videos. upload() is the entry point: it may first ask the
 * server whether the file or its thumbnail already exists, then runs doHttpUpload, which sends
 * block after block and resumes from the offset, length and pid stored on the UploadElement. When
 * all bytes are sent, pictures go through compressImage and videos through videoThumb, and both
 * end in the asynchronous uploadThumb. Progress and the final state go to the transfer database
 * through updateDb and to the listener through complete(). stopUpload sets a volatile flag that
 * the block loop checks so it can pause.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.ReportApi;
import com.lenovo.ssww.smartstorage.model.phone.api.DeleteFileApi;
import com.lenovo.ssww.smartstorage.model.transfer.OnTransferFileListener;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;
import com.lenovo.ssww.smartstorage.widget.luban.Luban;
import com.lenovo.ssww.smartstorage.widget.luban.OnCompressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：上传
 */
public class UploadFileApi extends BaseOneDeviceApi {

    private static final String TAG = "UploadFileApi";
    /**
     * Every block offset, the resume position and the count of blocks are multiples of this size;
     * the speed test also sends one block of it.
     */
    private static final long HTTP_BLOCK_SIZE = Constants.MB_2;//分块大小 2M
    /**
     * Limit on consecutive failed attempts for one block, and also on retries of the thumbnail
     * upload.
     */
    private static final int HTTP_UPLOAD_RETRY_TIMES = 10;//每次上传发生异常重试次数
    /**
     * Number of acknowledged blocks that are skipped between progress writes to the database.
     */
    private static final int UPDATE_SQL_TIMES = 4;//更新数据库次数

    /**
     * Receives start, progress and completion callbacks; complete() does nothing while it is null.
     */
    private OnTransferFileListener<UploadElement> listener;
    /**
     * Volatile so that a stopUpload call from another thread is seen by the block loop on its next
     * check.
     */
    private volatile boolean isInterrupt = false;
    private long startTimeInMillis;
    /**
     * Replaced with the newest session on every block pass, so the thumbnail upload signs with the
     * session the last block used.
     */
    private LoginEliSt loginEliSt;
    private final UploadElement uploadElement;
    /**
     * Starts as the local source name in upload() and is then replaced by the name the server
     * returns for each acknowledged block; thumbnail names are built from it.
     */
    private String uploadFileName = null;
    /**
     * Counts acknowledged blocks since the last progress write; it is shared across the whole
     * transfer.
     */
    private int sqlTimes = 0;

    /**
     * The element carries the resume state (offset, length, pid) and receives the state and
     * exception that callers read after upload().
     */
    public UploadFileApi(LoginEliSt loginEliSt, UploadElement element) {
        super(loginEliSt);
        this.loginEliSt = loginEliSt;
        this.uploadElement = element;
    }

    /**
     * 判断服务端是否存在相同文件 除安全箱外
     * @param path 文件路径
     * @param size 文件Size
     * @return 检查结果: 1存在 -1大小不一致 0不存在或未检查
     */
    private int checkExist(String path, long size) {
        // The request params and the signature params are filled with the same keys because the
        // NAS-Sign header is computed over sigParams; the signature also takes the method and
        // session.
        Map<String, Object> params = new HashMap<>();
        Map<String, String> sigParams = new HashMap<>();

        params.put("cmd", "attributes");
        params.put("path", path);

        sigParams.put("cmd", "attributes");
        sigParams.put("path", path);
        sigParams.put("method", "manage");
        sigParams.put("session", eliSt);

        String sign = PcServerSignUtils.getEndSign(eliSt, sid, sigParams);
        Map<String, String> header = new HashMap<>();
        header.put("NAS-Sign", sign);

        try {
            String apiUrl = genOneDeviceApiUrl("/oneapi/v1/file");
            String result = (String) httpUtils.postSync(apiUrl, header, new RequestBody("manage", eliSt, params));
            JSONObject jsonObject = new JSONObject(result);
            // A false result, a parse failure or any exception all fall through to return 0, so
            // upload() then performs a full upload.
            if (jsonObject.getBoolean("result")) {
                //若安全箱 暂时不进行判断 跳过检查
                if (path.startsWith("safebox\\")) return 0;
                //判断文件的大小
                long serverFileSize = jsonObject.getJSONObject("data").getLong("size");
                //添加路径里有thumb的特殊操作处理
                boolean skipSize = path.startsWith("thumb");
                // Example: server size 1048576 and local size 1048576 gives 1; server size 1000
                // gives -1, unless the path starts with thumb, where only existence counts.
                return (serverFileSize == size || skipSize) ? 1 : -1;
            }
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Ends the transfer for the listener with whatever state and exception the element holds at
     * that moment.
     */
    private void complete() {
        if (listener != null) {
            long now = Calendar.getInstance().getTimeInMillis();
            long costTime = Math.abs(now - startTimeInMillis);
            listener.onComplete(url, uploadElement);
        }
    }

    /**
     * Only images from 100 KB up to below 20 MB get a compressed thumbnail; any other size is
     * marked complete with no thumbnail.
     */
    private void compressImage() {
        long size = uploadElement.getSize();
        if (size >= Constants.KB_100 && size < Constants.MB_20) {
            try {
                File cacheDir = context.getExternalCacheDir();
                // Compression results are written to the external cache directory; GIF paths and
                // empty paths are filtered out of compression.
                Luban.with(context)
                        .load(uploadElement.getFile())
                        .ignoreBy(100)//忽略不压缩图片的大小 单位 kb
                        .setTargetDir(cacheDir.getPath())
                        .filter(path -> !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif"))
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(File file) {
                                // The compressed file becomes the thumbnail, and the thumbnail
                                // upload starts with a retry count of 0.
                                uploadThumb(file, uploadElement.isOverwrite(), 0);
                            }

                            @Override
                            public void onError(Throwable e) {
                                uploadElement.setException(TransferException.UNKNOWN_EXCEPTION);
                                uploadElement.setState(TransferState.FAILED);
                                complete();
                            }
                        }).launch();//启动压缩
            } catch (Exception e) {
                // A failure while setting up compression, such as a null cache directory, fails
                // the whole element even though its data blocks are already uploaded.
                uploadElement.setException(TransferException.UNKNOWN_EXCEPTION);
                uploadElement.setState(TransferState.FAILED);
                complete();
            }
        } else {
            uploadElement.setState(TransferState.COMPLETE);
            updateDb(true);
        }
    }

    /**
     * Uploads the remaining blocks synchronously on the calling thread and ends in exactly one of:
     * thumbnail step, COMPLETE with database write, PAUSE or FAILED.
     */
    private void doHttpUpload() {
        // Set before anything else so the listener callbacks and the failure paths already carry
        // the upload URL.
        url = genOneDeviceApiUrl("/oneapi/v1/file/upload");
        uploadElement.setState(TransferState.START);
        String toPath = uploadElement.getToPath();
        String pid = uploadElement.getPid();
        File file;
        String filePath = uploadElement.getSrcPath();

        file = new File(filePath);

        // A missing source file returns right away with FAILED and FILE_NOT_FOUND, without calling
        // complete().
        if (!file.exists()) {
            uploadElement.setState(TransferState.FAILED);
            uploadElement.setException(TransferException.FILE_NOT_FOUND);
            return;
        }

        long fileSize = file.length();
        long blockNumber = 0;
        // A zero-byte file still needs one request, so the loop runs once.
        if (fileSize == 0) {
            blockNumber = 1;
        } else {
            // Example: a 5 MB file gives ceil(5 / 2) = 3 blocks of 2 MB, 2 MB and 1 MB.
            blockNumber = (long) Math.ceil((double) fileSize / HTTP_BLOCK_SIZE);//向上取整
        }

        // A stored length equal to the file's length means every byte was sent earlier, so the
        // loop is skipped and only the thumbnail or completion step runs.
        if (uploadElement.getFile().length() == uploadElement.getLength() && uploadElement.getFile().length() != 0) {
            if (FileUtils.isPictureFile(uploadElement.getSrcName())) {
                compressImage();
            } else {
                if (FileUtils.isVideoFile(uploadElement.getSrcName())) {
                    videoThumb();
                } else {
                    uploadElement.setState(TransferState.COMPLETE);
                    updateDb(true);
                }
            }
            return;
        }

        long alreadyUploadSize = 0;//已上传文件大小
        long offset = 0;
        // The stored offset is the index of the last acknowledged block, so the upload resumes at
        // the block after it. Example: a stored offset of 3 resumes at block 4 with 8 MB counted
        // as sent.
        if (uploadElement.getOffset() > 0) {
            offset = uploadElement.getOffset() + 1;
            alreadyUploadSize = HTTP_BLOCK_SIZE * offset;
            uploadElement.setLength(alreadyUploadSize);
        } else {
            if (uploadElement.getLength() >= 0) {
                // Without a stored offset the length is rounded down to a block boundary. Example:
                // a length of 5 MB gives block 2 and 4 MB counted as sent.
                offset = uploadElement.getLength() / HTTP_BLOCK_SIZE;
                alreadyUploadSize = offset * HTTP_BLOCK_SIZE;
                uploadElement.setLength(alreadyUploadSize);
            }
        }

        // i is the index of the block being sent; retryCount counts consecutive failures and goes
        // back to 0 on each acknowledged block.
        long i = offset;
        long retryCount = 0;//重试次数
        while (i < blockNumber) {
            long startTime = System.currentTimeMillis();//当前时间

            // The session is read again on every pass, so a token that was refreshed after a login
            // error is used for the next request.
            LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();//获取最新eliSt
            this.loginEliSt = loginEliSt;
            // Without a session the method returns at once and leaves the element's state and the
            // listener as they are.
            if (loginEliSt == null) return;

            String eliSt = this.loginEliSt.getEliSt();//获取上传所带的eliStToken
            port = this.loginEliSt.getPort();//获取上传所带的port
            // The port and URL are rebuilt every pass so they follow the refreshed session.
            url = genOneDeviceApiUrl("/oneapi/v1/file/upload");//获取上传的url

            Map<String, Object> params = new HashMap<>();//上传接口请求参数
            Map<String, String> signParams = new HashMap<>();//上传接口签名参数

            // The byte offset sent is the running total before this block's bytes are added.
            params.put("offset", alreadyUploadSize + "");
            signParams.put("offset", alreadyUploadSize + "");
            if (uploadElement.getUploadAction().equals("upload")) {
                params.put("check_type", "1");
                signParams.put("check_type", "1");
            }
            // Once the server has assigned a pid, later blocks send only the offset, session and
            // pid; the first request of a task also sends the name, target directory, size,
            // action, client and overwrite flag.
            if (!EmptyUtils.isEmpty(pid)) {
                //使用pid标识的
                params.put("session", eliSt);
                params.put("pid", pid);
                signParams.put("session", eliSt);
                signParams.put("pid", pid);
            } else {
                params.put("session", eliSt);
                params.put("name", uploadFileName);
                params.put("todir", toPath + "");

                params.put("size", uploadElement.getSize() + "");
                params.put("action", uploadElement.getUploadAction());
                params.put("client", "android");
                params.put("overwrite", uploadElement.isOverwrite() ? "1" : "0");

                signParams.put("session", eliSt);
                signParams.put("name", uploadFileName);
                signParams.put("todir", toPath + "");
                signParams.put("size", uploadElement.getSize() + "");
                signParams.put("action", uploadElement.getUploadAction());
                signParams.put("client", "android");
                signParams.put("overwrite", uploadElement.isOverwrite() ? "1" : "0");

                uploadElement.setState(TransferState.START);
                //判断文件类型做操作
                if (FileUtils.isPictureFile(uploadElement.getSrcName())) {
                    // Pictures over 100 KB ask the server to make a large thumbnail.
                    if (uploadElement.getSize() > Constants.KB_100) {//大于100kb的时候
                        params.put("thumb", "max");
                        signParams.put("thumb", "max");
                    }
                    // The capture time is sent in seconds; when the photo date reads as 0, the
                    // file's modification time divided by 1000 is used instead.
                    long photoDate = FileUtils.getPhotoDate(uploadElement.getFile());
                    if (photoDate == 0) {
                        photoDate = uploadElement.getFile().lastModified() / 1000;
                    }
                    params.put("cttime", photoDate + "");
                    signParams.put("cttime", photoDate + "");
                } else if (FileUtils.isVideoFile(uploadElement.getSrcName())) {
                    // A video's duration is sent only when positive, and its cttime is the raw
                    // lastModified value in milliseconds.
                    long duration = FileUtils.getVideoDuration(uploadElement.getSrcPath());
                    if (duration > 0) {
                        params.put("duration", duration + "");
                        signParams.put("duration", duration + "");
                    }
                    params.put("cttime", uploadElement.getFile().lastModified() + "");
                    signParams.put("cttime", uploadElement.getFile().lastModified() + "");
                }
            }
            // Holds the bytes this pass added to alreadyUploadSize, so the finally block can take
            // them back off when the block must be resent.
            long blockSize = 0;//本次已计入的块大小，重试时回退
            try {
                // A break here skips the rest of the loop; the state is decided after the loop
                // from the flag and the byte count.
                if (isInterrupt) break;

                // Reads up to one block starting at byte i * HTTP_BLOCK_SIZE of the source file.
                byte[] buffer = FileUtils.getBlock(i * HTTP_BLOCK_SIZE, file, (int) HTTP_BLOCK_SIZE);

                //判断文件是否存在
                boolean fileExists = file.exists();
                if (fileExists) {
                    // An unreadable block restarts the whole transfer: the pid and the stored
                    // progress are cleared so the server opens a new task.
                    if (buffer == null && uploadElement.getSize() != 0) {
                        alreadyUploadSize = 0;
                        // Setting i to 0 with retryCount raised makes the finally block step back to -1
                        // and then forward to 0, so the next pass restarts at block 0.
                        i = 0;
                        pid = "";
                        uploadElement.setPid("");
                        uploadElement.setOffset(0L);
                        uploadElement.setLength(0L);
                        uploadElement.setException(TransferException.IO_EXCEPTION);
                        retryCount++;
                    } else {
                        // On interrupt, continue passes through finally, and the next pass breaks
                        // at the check above.
                        if (isInterrupt) continue;
                        //发送http请求
                        alreadyUploadSize += buffer.length;
                        blockSize = buffer.length;
                        uploadElement.setLength(alreadyUploadSize);
                        listener.onTransmission(url, uploadElement);
                        String sid = this.loginEliSt.getDevice().getSid();
                        // The signature is made over signParams with the current session and the
                        // device's sid, and goes in the NAS-Sign header.
                        String sign = PcServerSignUtils.getEndSign(this.loginEliSt.getEliSt(), sid, signParams);
                        Map<String, String> header = new HashMap<>();
                        header.put("NAS-Sign", sign);

                        String result = (String) httpUtils.uploadFile(url, header, params, uploadFileName, buffer);

                        // An empty response is treated as lost connectivity and the overwrite flag
                        // is turned on, so a restarted task may replace the partial server file.
                        if (EmptyUtils.isEmpty(result)) {
                            uploadElement.setException(TransferException.WIFI_UNAVAILABLE);
                            uploadElement.setOverwrite(true);
                            // For backups retryCount is reset before the increment, so it stays at 1 and
                            // a lost connection is retried every 2 s without limit. Other actions
                            // stop at the retry cap.
                            if (uploadElement.getUploadAction().equals("backup")) {
                                retryCount = 0;
                            }
                            retryCount++;
                        } else {
                            JSONObject jsonObject = new JSONObject(result);
                            // Speed is this block's bytes divided by the seconds since the pass
                            // began. Example: 2097152 bytes in 0.5 s gives 4194304 B/s.
                            if (jsonObject.getBoolean("result")) {//上传成功
                                listener.onTransmission(url, uploadElement);
                                double costTime = (System.currentTimeMillis() - startTime) / 1000d;
                                uploadElement.setSpeed((long) (buffer.length / costTime));
                                retryCount = 0;
                                // A FILE_CHECK_EXCEPTION set earlier stays on the element through
                                // later successful blocks; any other exception is cleared.
                                if (uploadElement.getException() != TransferException.FILE_CHECK_EXCEPTION) {
                                    uploadElement.setException(TransferException.NONE);
                                }

                                // The returned pid makes the next pass take the short pid-only
                                // branch; tmp_name and the block index are stored so a later run
                                // can resume.
                                JSONObject data = jsonObject.getJSONObject("data");
                                uploadFileName = data.getString("name");
                                pid = data.getString("pid");
                                String tmp_name = data.getString("tmp_name");

                                //如果上传成功则更新数据库进度
                                uploadElement.setTmpName(tmp_name);
                                uploadElement.setOffset(i);//索引
                                uploadElement.setPid(pid);
                                boolean isComplete = uploadElement.getSize() == uploadElement.getLength();
                                //限制数据库更新的频率
                                if (sqlTimes < UPDATE_SQL_TIMES && !isComplete) {
                                    if (i == 0) {
                                        updateDb(isComplete);
                                    } else {
                                        sqlTimes++;
                                    }
                                } else {
                                    sqlTimes = 0;
                                    // This write always stores isComplete as false; the completed
                                    // state is written later by the completion step.
                                    updateDb(false);
                                }
                            } else {//上传失败 有error
                                if (jsonObject.has("error")) {//出错则重试次数加一
                                    int errorId = jsonObject.getJSONObject("error").getInt("code");
                                    switch (errorId) {
                                        // A full disk on the device pauses every transfer type in
                                        // the service and resets this element to block 0 with no
                                        // pid.
                                        case HttpErrorNo.ERR_ONE_DISK_SPACE:
                                            OneSpaceService service = MyApplication.getService();
                                            if (service != null) {
                                                service.pauseDownload();//暂停下载
                                                service.pauseUpload();//暂停上传
                                                service.pauseBackup();//暂停备份
                                                service.pauseBackupVideo();//暂停视频备份
                                                service.pauseBackupAudio();//暂停音频备份
                                                service.pauseBackupDoc();//暂停文档备份
                                            }
                                            uploadElement.setException(TransferException.SERVER_SPACE_INSUFFICIENT);
                                            pid = "";
                                            alreadyUploadSize = 0;
                                            i = 0;
                                            uploadElement.setOffset(i);
                                            uploadElement.setLength(alreadyUploadSize);
                                            uploadElement.setPid(pid);
                                            break;
                                        // A session error asks for a new token, and the next pass
                                        // reads the session again from LoginManage.
                                        case HttpErrorNo.ERR_ONE_NO_LOGIN:
                                            EliVtManage.getInstance().refreshEliVt();
                                            break;
                                        // These errors mean the server no longer has a usable task
                                        // or offset, so the upload restarts from block 0 with
                                        // overwrite on; the step back to -1 in finally and forward
                                        // again lands on block 0.
                                        case HttpErrorNo.ERR_TASK_PID:
                                        case HttpErrorNo.ERR_ONE_UPLOAD_TMP_NOT_EXIST:
                                        case HttpErrorNo.ERR_TRANS_OFFSET_ERROR:
                                        case HttpErrorNo.ERR_TRANS_OFFSET_OVER_ERROR:
                                            pid = "";
                                            alreadyUploadSize = 0;
                                            i = 0;
                                            uploadElement.setPid(pid);
                                            uploadElement.setOffset(i);
                                            uploadElement.setLength(alreadyUploadSize);
                                            uploadElement.setException(TransferException.IO_EXCEPTION);
                                            uploadElement.setOverwrite(true);
                                            break;
                                        // The server reports a task exception with a pid; the pid
                                        // is kept, the element is marked FILE_CHECK_EXCEPTION and
                                        // no retry is counted, so the loop moves on with this
                                        // block counted as sent.
                                        case HttpErrorNo.ERR_ONE_TASK_EXCEPT:
                                            pid = jsonObject.getJSONObject("data").getString("pid");
                                            uploadElement.setPid(pid);
                                            uploadElement.setException(TransferException.FILE_CHECK_EXCEPTION);
                                            break;
                                    }
                                    // Every other error code, including ones not listed, counts as
                                    // a failed attempt.
                                    if (errorId != HttpErrorNo.ERR_ONE_TASK_EXCEPT) {
                                        retryCount++;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A source file that disappears during the upload counts as a failed attempt
                    // rather than ending the loop.
                    uploadElement.setException(TransferException.FILE_NOT_FOUND);
                    retryCount++;
                }
            } catch (JSONException e) {
                // A malformed or unexpected JSON response counts as a failed attempt.
                uploadElement.setException(TransferException.UNKNOWN_EXCEPTION);
                retryCount++;
            } catch (IllegalArgumentException e) {
                uploadElement.setException(TransferException.WIFI_UNAVAILABLE);
                retryCount++;
            } finally {
                //需要重试时回退到当前块
                if (!isInterrupt && retryCount > 0) {
                    // Decrementing here and incrementing at the end of finally resends the same
                    // block on the next pass.
                    i--;
                    // blockSize is 0 on the reset paths, so a reset total of 0 stays 0.
                    if (alreadyUploadSize > 0) {
                        alreadyUploadSize -= blockSize;
                    }
                    try {
                        uploadElement.setLength(alreadyUploadSize);
                        // Lost connectivity waits a fixed 2 s; other failures wait retryCount
                        // squared times 100 ms, for example 100 ms, 400 ms, 900 ms, and up to 10 s
                        // on the tenth retry.
                        if (uploadElement.getException().equals(TransferException.WIFI_UNAVAILABLE)) {
                            Thread.sleep(2000);
                        } else {
                            Thread.sleep(retryCount * retryCount * 100);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                // Gives up after 11 consecutive failures, since retryCount is reset to 0 on every
                // acknowledged block.
                if (!isInterrupt && retryCount > HTTP_UPLOAD_RETRY_TIMES) break;
                i++;
            }
        }

        //文件大小相同则认为上传成功了
        if (fileSize == alreadyUploadSize) {
            // A paused element keeps its stored pid, offset and length, so the next upload() call
            // resumes from them.
            if (isInterrupt) {
                uploadElement.setState(TransferState.PAUSE);
                complete();
            } else {
                //进行文件缩略图的压缩上传
                if (FileUtils.isPictureFile(uploadElement.getSrcName())) {
                    compressImage();
                } else if (FileUtils.isVideoFile(uploadElement.getSrcName())) {
                    videoThumb();
                } else {
                    uploadElement.setState(TransferState.COMPLETE);
                    updateDb(true);
                }
            }
        } else {//认为上传失败了
            if (isInterrupt) {
                uploadElement.setState(TransferState.PAUSE);
            } else {
                //已上传大小超出文件大小时重置断点信息
                if (alreadyUploadSize > fileSize) {
                    uploadElement.setLength(0L);
                    uploadElement.setPid("");
                    uploadElement.setOffset(0L);
                }
                uploadElement.setState(TransferState.FAILED);
            }
            complete();
        }
    }

    /**
     * Writes transfer records only for the upload action, and every action still gets complete()
     * when isComplete is true; safebox targets go to the safebox table and all others to the
     * history table.
     */
    private void updateDb(boolean isComplete) {
        if (uploadElement.getUploadAction().equalsIgnoreCase("upload")) {
            LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
            if (loginEliSt != null && loginEliSt.getUserInfo() != null && loginEliSt.getDevice() != null) {
                // The uid is taken as the int value of the user's uid and widened back to long for
                // the queries.
                long uid = loginEliSt.getUserInfo().getUid().intValue();
                String sn = loginEliSt.getDevice().getSn();
                long count = uploadElement.getOffset();
                String pid = uploadElement.getPid();

                //检查是否是安全箱资源
                if (uploadElement.getToPath().startsWith("safebox\\")) {
                    List<SafeBoxTrans> list;
                    //查询数据库中是否存在这条数据
                    if (count > 1) {
                        list = SafeBoxTransferDao.query(uid, sn, uploadElement.getPid(), false);
                    } else {
                        list = SafeBoxTransferDao.query(uid, sn, uploadElement.getSrcPath(), uploadElement.getToPath(), false);
                    }
                    //数据库不存在添加 存在则修改
                    if (EmptyUtils.isEmpty(list)) {
                        // A new record starts with the current length, a value of 0 in the next
                        // field and the current time; later writes update only the length, pid,
                        // time, completion flag and exception.
                        SafeBoxTrans trans = new SafeBoxTrans(null,
                                uid, sn,
                                SafeBoxTransferDao.getTransferType(false),
                                uploadElement.getSrcName(),
                                uploadElement.getSrcPath(),
                                uploadElement.getToPath(),
                                uploadElement.getSize(),
                                uploadElement.getLength(),
                                0L,
                                System.currentTimeMillis(),
                                isComplete);
                        trans.setPid(pid);
                        SafeBoxTransferDao.insert(trans);
                    } else {
                        SafeBoxTrans trans = list.get(0);
                        trans.setLength(uploadElement.getLength());
                        trans.setPid(pid);
                        trans.setTime(System.currentTimeMillis());
                        trans.setIsComplete(isComplete);
                        trans.setException(String.valueOf(uploadElement.getException()));
                        SafeBoxTransferDao.update(trans);
                    }
                } else {
                    List<TransferHistory> list;
                    //查询数据库中是否存在这条数据
                    if (count > 1) {
                        list = TransferHistoryDao.query(uid, sn, uploadElement.getPid(), false);
                    } else {
                        list = TransferHistoryDao.query(uid, sn, uploadElement.getSrcPath(), uploadElement.getToPath(), false);
                    }
                    //数据库不存在添加 存在则修改
                    if (EmptyUtils.isEmpty(list)) {
                        TransferHistory history = new TransferHistory(null,
                                uid, sn,
                                TransferHistoryDao.getTransferType(false),
                                uploadElement.getSrcName(),
                                uploadElement.getSrcPath(),
                                uploadElement.getToPath(),
                                uploadElement.getSize(),
                                uploadElement.getLength(),
                                0L,
                                System.currentTimeMillis(),
                                isComplete,
                                false);
                        history.setPid(pid);
                        TransferHistoryDao.insert(history);
                    } else {
                        TransferHistory history = list.get(0);
                        history.setLength(uploadElement.getLength());
                        history.setPid(pid);
                        history.setTime(System.currentTimeMillis());
                        history.setIsComplete(isComplete);
                        if (isComplete) {
                            // Only the history table gets status 2 on completion; the safebox
                            // record changes only its completion flag.
                            history.setStatus(2);//传输完成
                        }
                        history.setException(String.valueOf(uploadElement.getException()));
                        TransferHistoryDao.update(history);
                    }
                }
            }
        }

        // Every path that marks the element COMPLETE through updateDb(true) reaches the listener
        // here.
        if (isComplete) complete();//上传完成调用 complete
    }

    /**
     * 上传缩略图
     *
     * @param file        缩略图 file
     * @param isOverwrite 是否覆盖
     * @param retryCount  已重试次数
     */
    private void uploadThumb(final File file, final boolean isOverwrite, final int retryCount) {
        // Uses the session field that doHttpUpload refreshed on its last pass, together with the
        // inherited sid.
        String eliSt = loginEliSt.getEliSt();
        String toPath = uploadElement.getToPath();
        port = loginEliSt.getPort();
        // With no target directory, no thumbnail is sent and the listener is told at once, with
        // the element's state left as it was.
        if (EmptyUtils.isEmpty(toPath)) {
            complete();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        Map<String, String> signParams = new HashMap<>();
        params.put("session", eliSt);
        params.put("todir", toPath);
        // The request params carry raw values and the file itself, while the signed params hold
        // the same fields as strings without the file, because the signature is computed only over
        // string fields.
        params.put("overwrite", isOverwrite);
        params.put("offset", 0);
        params.put("size", file.length());
        // The thumbnail name is .tb_ + the server file name + .jpg, which is the same form
        // upload() checks for under the thumb path.
        params.put("name", ".tb_" + uploadFileName + ".jpg");
        params.put("file", file);
        signParams.put("session", eliSt);
        signParams.put("todir", toPath);
        signParams.put("overwrite", isOverwrite + "");
        signParams.put("offset", "0");
        signParams.put("size", file.length() + "");
        signParams.put("name", ".tb_" + uploadFileName + ".jpg");
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signParams);
        Map<String, String> header = new HashMap<>();
        header.put("NAS-Sign", sign);
        String uploadThumbUrl = genOneDeviceApiUrl("/oneapi/v1/file/uploadthumb");
        // The result comes back through the callback, so the completion or failure of the element
        // is decided there and not on return.
        httpUtils.uploadFile(uploadThumbUrl, header, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object result) {
                uploadElement.setState(TransferState.COMPLETE);
                updateDb(true);
                // The thumbnail is deleted only when it is a separate file, so the user's source
                // file is never removed here.
                if (uploadElement.getSrcPath().equals(file.getAbsolutePath())) return;
                //暂时提供默认，应该加上考虑，删除是否成功并一做处理
                new DeleteFileApi().delete(file);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Each failure waits 2 s and calls this method again with a higher count, giving
                // at most 11 attempts in all.
                if (retryCount < HTTP_UPLOAD_RETRY_TIMES) {
                    try {
                        Thread.sleep(2000);
                        uploadThumb(file, isOverwrite, retryCount + 1);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // After the last attempt fails, the state depends on whether the thumbnail
                    // file's name counts as a video; otherwise the element fails even though its
                    // data was fully uploaded.
                    if (FileUtils.isVideoFile(file.getName())) {
                        uploadElement.setState(TransferState.COMPLETE);
                    } else {
                        uploadElement.setState(TransferState.FAILED);
                    }
                    complete();
                }
            }
        });
    }

    /**
     * Takes one frame from the uploaded video, writes it to the cache directory and uploads it as
     * the thumbnail; when there is no duration, no cache directory or no frame, the element is
     * simply marked COMPLETE.
     */
    private void videoThumb() {
        Bitmap b = null;//初始化空
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A failure to open the source is ignored here; the missing duration below then
            // catches it.
            retriever.setDataSource(uploadElement.getSrcPath());
        } catch (Exception e) {
        }
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (EmptyUtils.isEmpty(duration)) {
            releaseRetriever(retriever);
            uploadElement.setState(TransferState.COMPLETE);
            updateDb(true);
            return;
        }
        // The duration is in milliseconds and is turned into whole seconds. Example: "95000" gives
        // 95.
        int time = Integer.parseInt(duration) / 1000;
        File file = context.getExternalCacheDir();
        // The cache file takes the server name with its last extension replaced by .png, with
        // backslashes and ".." removed so the name cannot leave the cache directory.
        String fileName = uploadFileName.substring(0, uploadFileName.lastIndexOf(".")) + ".png";
        fileName = fileName.replace("\\", "").replace("..", "");
        //文件的最终路径
        if (file != null) {
            file = new File(file.getAbsolutePath() + "/" + fileName);
        } else {
            releaseRetriever(retriever);
            uploadElement.setState(TransferState.COMPLETE);
            updateDb(true);
            return;
        }
        // An old file with the same name is removed first so a stale frame is not uploaded.
        if (file.exists()) file.delete();//存在则删除

        // getFrameAtTime takes microseconds: a 95 s video uses the frame at 30 s (30000000 µs),
        // and a 20 s video uses its midpoint, 10 s (10000000 µs).
        if (time > 30) {
            b = retriever.getFrameAtTime(30 * 1000000);
        } else {
            b = retriever.getFrameAtTime((time / 2) * 1000000);
        }
        // The retriever is released before the file is written, on every path that reaches this
        // point.
        releaseRetriever(retriever);

        try (FileOutputStream out = new FileOutputStream(file)) {
            // The frame is compressed as JPEG at quality 40, and the upload starts only when the
            // compression reports success.
            if (null != b && b.compress(Bitmap.CompressFormat.JPEG, 40, out)) {
                out.flush();
                out.close();
                if (file.exists()) {
                    uploadThumb(file, uploadElement.isOverwrite(), 0);
                }
            } else {
                uploadElement.setState(TransferState.COMPLETE);
                updateDb(true);
            }
        } catch (IOException e) {
            uploadElement.setException(TransferException.IO_EXCEPTION);
            uploadElement.setState(TransferState.FAILED);
            complete();
        }
    }


    /**
     * Release errors are ignored, so the cleanup can never end the thumbnail step early.
     */
    private void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }

    public void setOnUploadFileListener(OnTransferFileListener<UploadElement> listener) {
        this.listener = listener;
    }

    /**
     * Only sets the flag; the block loop sees it on its next check and leaves the element in
     * PAUSE.
     */
    public void stopUpload() {
        isInterrupt = true;
    }

    /**
     * 测试上传速度
     */
    public void testSpeed() {
        // Uses the session given at construction, not the newest one from LoginManage.
        port = loginEliSt.getPort();
        // A newly allocated Java array is all zeros, so the test sends one block of zero bytes.
        byte[] buffer = new byte[(int) HTTP_BLOCK_SIZE];
        url = genOneDeviceApiUrl("/oneapi/v1/file/upload/speed");
        Map<String, Object> params = new HashMap<>();
        Map<String, String> signParams = new HashMap<>();
        String eliSt = this.loginEliSt.getEliSt();
        params.put("session", eliSt);
        signParams.put("session", eliSt);
        String sign = PcServerSignUtils.getEndSign(eliSt, this.loginEliSt.getDevice().getSid(), signParams);
        Map<String, String> header = new HashMap<>();
        header.put("NAS-Sign", sign);

        long startTime = System.currentTimeMillis();//当前时间
        String result = (String) httpUtils.uploadFile(url, header, params, "test", buffer);
        if (!EmptyUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("result")) {
                    long endTime = System.currentTimeMillis();
                    // The time the test ended is stored under TESTSPEED, and only after a
                    // successful response.
                    SharedPreferencesHelper.put("TESTSPEED", endTime);
                    double costTime = (endTime - startTime) / 1000d;//花的时间 秒s 总B
                    // Example: 2097152 bytes in 0.8 s gives 2621440 B/s, which is then reported.
                    int speed = (int) (buffer.length / costTime);//网速B/s
                    //上报测试速度
                    new ReportApi().reportSpeed(speed);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 上传
     */
    public boolean upload() {
        // Runs the whole transfer synchronously and returns true only when the element is COMPLETE
        // at the moment the data upload or the existence check returns.
        startTimeInMillis = Calendar.getInstance().getTimeInMillis();
        if (listener != null) {
            listener.onStart(url, uploadElement);
        }
        //用本地的destName上传 需要判断服务端和本地的名称是否一致
        uploadFileName = uploadElement.getSrcName();
        // Documents being backed up skip the existence check and are always uploaded.
        if (uploadElement.getUploadAction().equals("backup") && FileUtils.isDoc(uploadFileName)) {
            doHttpUpload();
        } else {
            if (uploadElement.isCheck()) {
                String fullSrcName;
                String destPath = uploadElement.getToPath();
                // The target path is stored with a trailing separator, so later writes and checks
                // use the same form.
                if (!destPath.endsWith(File.separator)) {
                    destPath += File.separator;
                }
                uploadElement.setToPath(destPath);
                fullSrcName = destPath + uploadElement.getSrcName();
                String check = fullSrcName;
                // For pictures and videos the existence check looks at the server's thumbnail
                // path, so a finished thumbnail means the whole upload is treated as done, with no
                // size comparison.
                if (FileUtils.isPictureOrVideo(uploadFileName)) {
                    check = "thumb\\" + destPath + ".tb_" + uploadElement.getSrcName() + ".jpg";
                }
                int state = checkExist(check, uploadElement.getSize());
                // Only a result of 1 skips the upload; a size mismatch (-1) and "not checked" (0)
                // both lead to a full upload.
                if (state == 1) {
                    uploadElement.setState(TransferState.COMPLETE);
                    updateDb(true);
                } else {
                    doHttpUpload();
                }
            } else {
                doHttpUpload();
            }
        }
        return uploadElement.getState() == TransferState.COMPLETE;
    }
}
