/*
 * Downloads one file from a device over HTTP into a temporary file in the target folder, resuming
 * from the element's saved offset with a Range request. download stores the history flag, notifies
 * the listener, then runs doHttpDownload, which sends the request, checks the status and free
 * space and passes the body stream to saveData. saveData writes the stream and reports progress,
 * then completeDownload checks the size and renames the temporary file to a name not yet taken.
 * Each outcome is written into the shared DownloadElement as a state plus an exception rather than
 * thrown, and history rows are saved through updateDb.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import android.annotation.SuppressLint;

import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadElement;
import com.lenovo.ssww.smartstorage.model.transfer.OnTransferFileListener;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.SdCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载文件
 */
public class DownloadFileOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = DownloadFileOneDeviceApi.class.getSimpleName();

    /**
     * Serves as both input (file, paths, offset, expected size, check flag) and output (state,
     * exception, length, speed, final name) of every step.
     */
    private final DownloadElement downloadElement;

    /**
     * Optional; while null, no start, progress or completion callbacks are made.
     */
    private OnTransferFileListener<DownloadElement> listener;

    private static final int HTTP_BUFFER_SIZE = 16384;

    /**
     * Volatile because stopDownload is called from another thread while the read loop in saveData
     * polls this flag before each read.
     */
    private volatile boolean isInterrupt = false;

    private final LoginEliSt loginEliSt;

    /**
     * Set by each download call; while false, updateDb writes nothing.
     */
    private boolean isAddTaskDb = false;

    /**
     * Counts one-second speed samples between progress writes; as a field it carries over between
     * download calls on the same instance.
     */
    private int sqlTimes = 0;

    public DownloadFileOneDeviceApi(LoginEliSt loginEliSt, DownloadElement downloadElement) {
        super(loginEliSt);
        this.loginEliSt = loginEliSt;
        this.downloadElement = downloadElement;
    }

    /**
     * Decides the final state once the read loop ends: PAUSE if stopped, FAILED if the byte count
     * does not match, otherwise COMPLETE after moving the temporary file to a free name.
     */
    @SuppressLint("DefaultLocale")
    private void completeDownload(String file, long completeLen) {
        if (isInterrupt) {
            // 中断下载
            downloadElement.setState(TransferState.PAUSE);
        } else {
            // A mismatch marks the transfer failed but leaves the temporary file in place.
            if (isSizeMismatch(completeLen)) {
                // 文件下载失败
                downloadElement.setState(TransferState.FAILED);
                // 未知异常
                downloadElement.setException(TransferException.UNKNOWN_EXCEPTION);
            } else {
                // 下载成功
                File f = new File(downloadElement.getToPath()
                        + File.separator
                        + downloadElement.getSrcName());

                // 获取文件名
                String toName = downloadElement.getSrcName();
                // 下载后重命名增加后缀
                int num = 1;
                // Chooses a name not already taken, e.g. with "photo.tar.gz" present this tries
                // "photo_1.tar.gz", then "photo_2.tar.gz"; each try is built from the source name,
                // so suffixes never pile up.
                while (f.exists()) {
                    String fName = downloadElement.getSrcName();
                    // The first dot is used, so everything after it is kept as the extension.
                    int dotIndex = fName.indexOf(".");

                    if (dotIndex >= 0) {
                        toName = fName.substring(0, dotIndex) + "_"
                                + (num) + fName.substring(dotIndex);
                    } else {
                        // A name with no dot, such as "readme", becomes "readme_1".
                        toName = fName + "_" + (num);
                    }
                    f = new File(downloadElement.getToPath()
                            + File.separator
                            + toName);
                    num++;
                }
                // Recorded before the rename so a completed history row gets the name actually
                // used.
                downloadElement.setToName(toName);
                // 下载重命名为正式名称
                if (new File(file).renameTo(f)) {
                    downloadElement.setState(TransferState.COMPLETE);
                    // The history row is marked complete only after the rename succeeds.
                    updateDb(true);
                } else {
                    downloadElement.setState(TransferState.FAILED);
                    downloadElement.setException(TransferException.IO_EXCEPTION);
                }
            }
        }
    }

    /**
     * Builds the request from the element's state and runs it; every failure becomes FAILED plus a
     * matching TransferException, and success or pause is decided later in saveData.
     */
    private void doHttpDownload() {
        // 下载Url
        url = OneDeviceApi.genDownloadUrl(loginEliSt, downloadElement.getFile());
        downloadElement.setState(TransferState.START);

        // Cleared at the start of each attempt so a stop from a previous run does not pause this
        // one.
        isInterrupt = false;
        String eliSt = loginEliSt.getEliSt();
        HttpClient httpClient = null;
        try {
            // 创建请求
            HttpGet httpRequest = new HttpGet(url);
            // A negative offset is treated as zero, so no Range header is sent.
            if (downloadElement.getOffset() < 0) {
                downloadElement.setOffset(0);
            }
            // 添加身份信息
            httpRequest.setHeader("Cookie", "session=" + eliSt);
            // E.g. an offset of 1048576 sends "bytes=1048576-", asking only for the rest of the
            // file.
            if (downloadElement.getOffset() > 0) {
                // 断点续传，从offset开始下载
                httpRequest.setHeader("Range", "bytes=" + downloadElement.getOffset() + "-");
            }
            httpClient = new DefaultHttpClient();
            // Connecting and each read of the body wait 10 seconds at most, so a stalled reply
            // ends as SOCKET_TIMEOUT.
            httpClient.getParams().setIntParameter("http.connection.timeout", 10000);
            httpClient.getParams().setIntParameter("http.socket.timeout", 10000);
            // 执行请求
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity httpEntity = httpResponse.getEntity();
            final int code = httpResponse.getStatusLine().getStatusCode();
            // 206 means the server honoured the Range; 200 means it sent the whole file.
            if (code == HttpStatus.SC_OK || code == HttpStatus.SC_PARTIAL_CONTENT) {
                // A full body starts at byte 0, so the transfer restarts from there.
                if (code == HttpStatus.SC_OK) {
                    downloadElement.setOffset(0);
                }
                // 获取下载文件大小
                long size = httpEntity.getContentLength();
                // getContentLength returns a negative value when the length is unknown, and such
                // replies are rejected.
                if (size < 0) {
                    // 请求出错
                    downloadElement.setState(TransferState.FAILED);
                    downloadElement.setException(TransferException.FAILED_REQUEST_SERVER);
                } else {
                    // For a 206 reply the length is only the remaining bytes, so only those must
                    // fit in the free space; the check runs only when the element asks for it.
                    if (downloadElement.isCheck() && size > SdCardUtils.getDeviceAvailableSize(downloadElement.getToPath())) {
                        // 本地剩余空间不足
                        downloadElement.setState(TransferState.FAILED);
                        downloadElement.setException(TransferException.LOCAL_SPACE_INSUFFICIENT);
                    } else {
                        // The client is handed over so saveData can shut it down once the body is
                        // read.
                        saveData(httpEntity.getContent(), httpClient);
                    }
                }
            } else {
                downloadElement.setState(TransferState.FAILED);
                // Any status other than 200, 206 or 404 is reported as a server request failure.
                if (code == HttpStatus.SC_NOT_FOUND) {
                    // 文件不存在
                    downloadElement.setException(TransferException.SERVER_FILE_NOT_FOUND);
                } else {
                    // 请求服务器失败
                    downloadElement.setException(TransferException.FAILED_REQUEST_SERVER);
                }
            }
        } catch (HttpHostConnectException e) {
            // 请求服务器失败
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.FAILED_REQUEST_SERVER);
        } catch (UnsupportedEncodingException
                | IllegalArgumentException e) {
            // 编码异常
            downloadElement.setState(TransferState.FAILED);
            // HttpGet throws IllegalArgumentException for a malformed URL, so that case is
            // reported as an encoding problem too.
            downloadElement.setException(TransferException.ENCODING_EXCEPTION);
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            // 连接超时
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.SOCKET_TIMEOUT);
        } catch (IOException e) {
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.IO_EXCEPTION);
        } catch (Exception e) {
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.UNKNOWN_EXCEPTION);
        } finally {
            // Runs on every path, releasing the connection even when execute or saveData threw.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Returns true when the byte count differs from a known positive size. Paths containing
     * "safebox\\" allow a shortfall of up to 4096 bytes: with size 10,000,000 and 9,998,000
     * received, the shortfall of 2,000 is accepted there but rejected elsewhere. A size of 0 or
     * less is never a mismatch.
     */
    private boolean isSizeMismatch(long completeLen) {
        return !(downloadElement.getSrcPath().contains("safebox\\")
                && downloadElement.getSize() - completeLen <= 4 * 1024) && downloadElement.getSize() > 0 && completeLen != downloadElement.getSize();
    }

    /**
     * Streams the body into the temporary file from the saved offset, updating length, speed and
     * progress as it goes, then calls completeDownload.
     */
    private void saveData(InputStream inputStream, HttpClient httpClient) {
        RandomAccessFile randomAccessFile = null;
        try {
            // 上一次下载好的文件大小
            long completed = downloadElement.getOffset();
            // 临时文件路径
            String file;
            // 下载目录
            File destinateFile = new File(downloadElement.getToPath());
            // The target folder is created if missing; otherwise opening the file would fail with
            // FileNotFoundException.
            if (!destinateFile.exists()) {
                destinateFile.mkdirs();
            }
            file = downloadElement.getToPath()
                    + File.separator
                    + downloadElement.getTmpName();

            // "rw" opens an existing temporary file without discarding it, so bytes before the
            // offset from an earlier attempt stay in place.
            randomAccessFile = new RandomAccessFile(file, "rw");
            // 移动文件指针到offset，续写上次未完成的文件
            randomAccessFile.seek(downloadElement.getOffset());

            byte[] buf = new byte[HTTP_BUFFER_SIZE];
            int len = 0;

            long lastTime = System.currentTimeMillis();
            int num = 0;
            long numByte = 0;
            double seconds;
            // The loop ends at end of stream (read returns -1) or when stopDownload sets the flag;
            // a stop is seen only between reads.
            while (!isInterrupt && (len = inputStream.read(buf, 0, HTTP_BUFFER_SIZE)) >= 0) {
                // 每次读取后写入文件
                randomAccessFile.write(buf, 0, len);
                // 完成的大小
                completed += len;
                downloadElement.setLength(completed);

                // 更新进度条
                num++;
                // Progress is reported once every 32 reads, at most 32 × 16384 = 524,288 bytes
                // apart, since a read can return fewer bytes.
                if (listener != null && num == 32) {
                    listener.onTransmission(url, downloadElement);
                    num = 0;
                }

                numByte += len;
                // E.g. 3,000,000 bytes over 1.5 seconds gives a speed of 2,000,000 bytes per
                // second.
                seconds = (System.currentTimeMillis() - lastTime) / 1000D;
                if (seconds >= 1) {
                    downloadElement.setSpeed((long) (numByte / seconds));
                    lastTime = System.currentTimeMillis();
                    numByte = 0;
                    // A partial history row is written on every fifth sample: sqlTimes goes 0 to 4
                    // over four samples, and the fifth resets it and writes, so roughly every five
                    // seconds.
                    if (sqlTimes >= 4) {
                        sqlTimes = 0;
                        updateDb(false);
                    } else {
                        sqlTimes++;
                    }
                }
            }

            // The offset moves to the bytes written only after the loop ends without an exception,
            // so a pause resumes from here.
            downloadElement.setOffset(downloadElement.getLength());
            completeDownload(file, completed);
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (FileNotFoundException e) {
            // 文件不存在
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.FILE_NOT_FOUND);
        } catch (SocketTimeoutException | SocketException e) {
            // 网络超时
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.SOCKET_TIMEOUT);
        } catch (IOException e) {
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.IO_EXCEPTION);
        } catch (Exception e) {
            // 未知错误
            downloadElement.setOffset(0);
            // Only this branch clears the offset, so the next attempt starts from byte 0; the
            // other failures keep the offset this attempt began with.
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.UNKNOWN_EXCEPTION);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }
    }

    /**
     * A finished record takes the name the file was saved under, so the finished list shows and
     * opens that file.
     */
    private void updateDb(boolean isComplete) {
        // Looks up the current login rather than the one passed to the constructor, and quietly
        // does nothing while user or device is unknown.
        if (isAddTaskDb) {
            LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
            if (loginEliSt == null || loginEliSt.getUserInfo() == null || loginEliSt.getDevice() == null) return;
            long uid = loginEliSt.getUserInfo().getUid();
            String sn = loginEliSt.getDevice().getSn();
            // Paths starting with "safebox\\" go to the safe box transfer table, all others to the
            // general history table.
            if (downloadElement.getSrcPath().startsWith("safebox\\")) {
                List<SafeBoxTrans> results = SafeBoxTransferDao.query(uid, sn, downloadElement.getSrcPath(), downloadElement.getToPath(), false);
                // With no matching row a new one is inserted; partial rows take the source name
                // and completed rows the saved name.
                if (EmptyUtils.isEmpty(results)) {
                    // 插入新数据
                    SafeBoxTrans tran = new SafeBoxTrans(
                            null,
                            uid,
                            sn,
                            SafeBoxTransferDao.getTransferType(true),
                            isComplete ? downloadElement.getToName() : downloadElement.getSrcName(),
                            downloadElement.getSrcPath(),
                            downloadElement.getToPath(),
                            downloadElement.getSize(),
                            downloadElement.getLength(),
                            0L,
                            System.currentTimeMillis(),
                            isComplete);
                    SafeBoxTransferDao.insert(tran);
                } else {
                    // With matching rows, only the first is updated.
                    SafeBoxTrans tran = results.get(0);
                    tran.setLength(downloadElement.getLength());
                    tran.setTime(System.currentTimeMillis());
                    tran.setIsComplete(isComplete);
                    if (isComplete) {
                        tran.setName(downloadElement.getToName());
                    }
                    SafeBoxTransferDao.update(tran);
                }
            } else {
                // Rows are matched on user, device serial, source path and target path.
                List<TransferHistory> results = TransferHistoryDao.query(uid, sn, downloadElement.getSrcPath(), downloadElement.getToPath(), false);
                if (EmptyUtils.isEmpty(results)) {
                    TransferHistory tran = new TransferHistory(
                            null,
                            uid,
                            sn,
                            TransferHistoryDao.getTransferType(true),
                            isComplete ? downloadElement.getToName() : downloadElement.getSrcName(),
                            downloadElement.getSrcPath(),
                            downloadElement.getToPath(),
                            downloadElement.getSize(),
                            downloadElement.getLength(),
                            0L,
                            System.currentTimeMillis(),
                            isComplete,
                            false);
                    TransferHistoryDao.insert(tran);
                } else {
                    TransferHistory tran = results.get(0);
                    tran.setLength(downloadElement.getLength());
                    tran.setTime(System.currentTimeMillis());
                    tran.setIsComplete(isComplete);
                    // Status is set to 2, and the name to the saved file's, only when the transfer
                    // completes; partial updates keep the stored ones.
                    if (isComplete) {
                        tran.setStatus(2);
                        tran.setName(downloadElement.getToName());
                    }
                    TransferHistoryDao.update(tran);
                }
            }
        }
    }

    /**
     * Runs the whole transfer on the calling thread and returns true only if the state ends as
     * COMPLETE; onComplete fires for every outcome, including failure and pause.
     */
    public boolean download(boolean isAddTaskDb) {
        this.isAddTaskDb = isAddTaskDb;
        if (listener != null) {
            listener.onStart(url, downloadElement);
        }
        doHttpDownload();
        if (listener != null) {
            listener.onComplete(url, downloadElement);
        }
        return downloadElement.getState() == TransferState.COMPLETE;
    }

    public void setOnDownloadFileListener(OnTransferFileListener<DownloadElement> listener) {
        this.listener = listener;
    }

    /**
     * Takes effect at the next check of the read loop, which then ends with state PAUSE.
     */
    public void stopDownload() {
        isInterrupt = true;
    }
}
