/*
 * Routes taps on device-side and phone-side files to the right viewer, downloader or external app,
 * and keeps one shared floating audio player; the rest are stateless helpers for file-type checks,
 * icons, time formats, paths, downloads and block reads. openOneFile checks the network and device
 * link, then branches by safe-box flag, extension and type, handing pictures and videos to in-app
 * screens through sticky EventBus messages and other files to ACTION_VIEW intents. The audio
 * player lives in static fields: initPlayerPopWindow builds the popup once and binds its views,
 * the player listener fills them, and exitPlayerPopWindow tears the player, focus and window down
 * and nulls them so the next use rebuilds them. The time helpers differ in units: formatTime takes
 * milliseconds, while fmtTimeByZone and fmtDownloadTime take seconds.
 */
package com.lenovo.ssww.smartstorage.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.eventbus.EventFileMsg;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.media.PictureViewActivity;
import com.lenovo.ssww.smartstorage.ui.media.VideoPlayerActivity;
import com.lenovo.ssww.smartstorage.widget.audioPlayer.AudioFocusManager;
import com.lenovo.ssww.smartstorage.widget.audioPlayer.MediaPlayerHelper;
import com.lenovo.ssww.smartstorage.widget.audioPlayer.MediaPopWindow;
import com.lenovo.ssww.smartstorage.widget.audioPlayer.PlaybackInfoListener;
import com.lenovo.ssww.smartstorage.widget.popupview.DownloadView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String DEFAULT_TIME_FMT = "yyyy-MM-dd HH:mm";
    private static final String DOWNLOAD_TIME_FMT = "yyyy-MM-dd-HH-mm";


    /**
     * Player state lives in static fields, so one player, focus manager and popup are shared by
     * every activity that calls these methods; in this class only exitPlayerPopWindow sets them
     * back to null.
     */
    public static MediaPlayerHelper mMediaPlayerHelper;
    public static AudioFocusManager audioFocusManager;
    public static MediaPopWindow mediaPopWindow;
    /**
     * Views inside the popup, bound by initPlayerPopWindow and written by the player listener;
     * exitPlayerPopWindow does not clear them, and they are bound again whenever a new popup is
     * built.
     */
    public static TextView leftTime;
    public static TextView rightTime;
    public static TextView name;
    public static TextView cancel;
    public static ProgressBar progressBar;

    /**
     * Releases in the order player, audio focus, window, and nulls each reference so the null
     * checks in openAudioPlayer and initPlayerPopWindow create fresh instances next time. Each
     * step is guarded, so calling this twice, or before anything was opened, does nothing.
     */
    public static void exitPlayerPopWindow() {
        if (mMediaPlayerHelper != null) {
            mMediaPlayerHelper.release();
            mMediaPlayerHelper = null;
        }
        if (audioFocusManager != null) {
            audioFocusManager.releaseTheAudioFocus();
            audioFocusManager = null;
        }
        if (mediaPopWindow != null) {
            mediaPopWindow.dismiss();
            mediaPopWindow = null;
        }
    }

    /**
     * Builds the popup only when none exists, so a later call reuses the earlier window and its
     * listeners, including the activity captured by the dismiss listener that restores that
     * activity's window alpha.
     */
    public static void initPlayerPopWindow(final Activity activity) {
        if (mediaPopWindow == null) {
            mediaPopWindow = new MediaPopWindow(activity);
            leftTime = mediaPopWindow.getContentView().findViewById(R.id.pop_tv_current_time);
            rightTime = mediaPopWindow.getContentView().findViewById(R.id.pop_tv_time);
            name = mediaPopWindow.getContentView().findViewById(R.id.pop_tv_name);
            cancel = mediaPopWindow.getContentView().findViewById(R.id.pop_tv_close);
            // The close button runs the full teardown rather than a plain dismiss, so playback and
            // audio focus end with the window.
            cancel.setOnClickListener(view -> {
                exitPlayerPopWindow();
            });
            progressBar = mediaPopWindow.getContentView().findViewById(R.id.pop_progressBar);

            // Undoes the 0.4 dimming set in showPopWindow; it fires on every dismiss, including
            // the one made inside exitPlayerPopWindow.
            mediaPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                    layoutParams.alpha = 1.0f;
                    activity.getWindow().setAttributes(layoutParams);
                }
            });
        }
    }

    /**
     * Streams a device file through the single shared player. The listener is attached only when
     * the player is first created, so it keeps the activity and file of that first call until
     * exitPlayerPopWindow nulls the player. Each call shows loading, loads the file's open URL and
     * makes sure the popup exists; the popup is shown and playback starts only after the prepared
     * state and a granted focus request.
     */
    private static void openAudioPlayer(MyBaseActivity activity, OneFile oneFile, LoginEliSt model) {
        if (mMediaPlayerHelper == null) {

            mMediaPlayerHelper = new MediaPlayerHelper();

            mMediaPlayerHelper.setPlaybackInfoListener(new PlaybackInfoListener() {

                @Override
                public void onStateChanged(int state) {
                    // Prepared leads to the focus request in preparedCompled, completed tears
                    // everything down, and error dismisses the loading view before tearing down.
                    if (state == MediaPlayerHelper.STATE_PREPARED) {
                        preparedCompled();
                    } else if (state == MediaPlayerHelper.STATE_COMPLETED) {
                        onPlaybackCompleted();
                    } else if (state == MediaPlayerHelper.STATE_ERROR) {
                        activity.dismissLoading();
                        exitPlayerPopWindow();
                    }
                }

                @Override
                public void onPositionChanged(int position) {
                    // View writes are posted with runOnUiThread; the bar's progress and max take
                    // the same values that convert formats as milliseconds, so position and
                    // duration stay on one scale.
                    activity.runOnUiThread(() -> {
                        name.requestFocus();
                        progressBar.setProgress(position);
                        leftTime.setText(convert(position));
                    });

                }

                @Override
                public void onDurationChanged(int duration) {

                    activity.runOnUiThread(() -> {
                        progressBar.setMax(duration);
                        rightTime.setText(convert(duration));
                    });
                }

                @Override
                public void onPlaybackCompleted() {
                    exitPlayerPopWindow();
                }

                @Override
                public void onError(int errorMessageId, int code) {
                    // This callback only shows a toast; teardown happens in the STATE_ERROR branch
                    // of onStateChanged.
                    ToastHelper.showToast(String.format(activity.getString(R.string.tips_audio_loading_failed), oneFile.getName()));
                }


                @Override
                public void preparedCompled() {

                    // The focus manager is created once and reused until exitPlayerPopWindow; its
                    // callbacks read the static player each time, so they do nothing once the
                    // player has been released and nulled.
                    if (audioFocusManager == null) {
                        audioFocusManager = new AudioFocusManager();
                        audioFocusManager.setAudioListener(new AudioFocusManager.AudioListener() {

                            @Override
                            public void start() {

                                if (mMediaPlayerHelper != null) {
                                    mMediaPlayerHelper.play();
                                }
                            }

                            @Override
                            public void pause() {
                                // Pausing only while playing means a focus loss when nothing is
                                // playing leaves the player untouched.
                                if (mMediaPlayerHelper != null && mMediaPlayerHelper.isPlaying()) {
                                    mMediaPlayerHelper.pause();
                                }

                            }
                        });
                    }

                    int focusResult = audioFocusManager.requestTheAudioFocus();

                    // Loading is dismissed and the popup shown only once focus is granted; a
                    // refused request releases the player, focus and window without playing.
                    if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        activity.dismissLoading();

                        showPopWindow(activity, oneFile.getName());
                        mMediaPlayerHelper.play();
                    } else {
                        exitPlayerPopWindow();
                    }
                }
            });


        }

        // initPlayerPopWindow runs after loadMedia has been called; showPopWindow does nothing if
        // the popup is still null when preparation finishes.
        if (mMediaPlayerHelper != null) {
            activity.showLoading(R.string.loading, true);
            mMediaPlayerHelper.loadMedia(OneDeviceApi.genOpenUrl(model, oneFile));
            initPlayerPopWindow(activity);

        }


    }

    /**
     * Formats a millisecond count as zero-padded mm:ss with no hour field, so minutes grow past
     * 59: 125000 gives second 125, minute 2, remainder 5 and "02:05", while 3725000 gives "62:05".
     * Anything under 1000 gives "00:00".
     */
    public static String convert(int millis) {
        StringBuilder str;
        int second = millis / 1000;//计算秒
        int minute = second / 60;//计算分
        second = second % 60;//最后剩余的秒
        String strMinute = minute < 10 ? "0" + minute : String.valueOf(minute);
        String strSecond = second < 10 ? "0" + second : String.valueOf(second);
        str = new StringBuilder(strMinute);
        str.append(":").append(strSecond);

        return str.toString();
    }

    /**
     * Does nothing until initPlayerPopWindow has built the popup. Dims the activity window to
     * alpha 0.4 and centres the popup on the decor view; the dismiss listener sets alpha back to
     * 1.0.
     */
    public static void showPopWindow(Activity activity, String mName) {
        if (mediaPopWindow != null) {
            name.setText(mName);
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            layoutParams.alpha = 0.4f;
            activity.getWindow().setAttributes(layoutParams);

            mediaPopWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        }
    }

    /**
     * Opens the device file at position in oneFiles. A negative position returns silently, and a
     * missing network or device link returns with a toast. Branches are tried in order: safe-box
     * files, documents, pictures, videos, files whose type is audio, then everything else, and the
     * first match decides, so a safe-box picture is downloaded rather than shown in the viewer.
     */
    public static void openOneFile(LoginEliSt model, MyBaseActivity activity, int position, ArrayList<OneFile> oneFiles, OneFileType type) {
        if (position < 0) {
            return;
        }

        // Network availability is checked before the device link, so with no network at all the
        // user sees the network message, not the link one.
        if (!NetCheckUtil.isNetworkAvailable(MyApplication.getAppContext())) {
            ToastHelper.showToast(R.string.network_not_available);
            return;
        } else if (!EliNetHelper.getInstance().isConnected()) {
            ToastHelper.showToast(R.string.m2m_not_available);
            return;
        }

        OneFile file = oneFiles.get(position);
        if (file.isSafeBox()) {    //文件在箱子中
            // Larger safe box files get the big file dialog instead of an in-app download.
            if (file.getSize() > Constants.MB_100) {   //文件大于100MB
                activity.showBigFileDownloadDialog();
                return;
            }

            // Safe-box files at or under the limit are downloaded through a DownloadView built for
            // the single file; its middle button only dismisses the view.
            DownloadView downloadView = new DownloadView(activity, file);
            downloadView.setOnItemClickListener(view -> {
                if (view.getId() == R.id.btn_dialog_mid) {
                    downloadView.dismiss();
                }
            });
            downloadView.doDownload();
            return;
        }

        // Documents get a DownloadView built from the whole list and position, unlike the
        // single-file view used for safe-box files.
        if (isDoc(file.getName())) {  //查看文档类型

            DownloadView downloadView = new DownloadView(activity, oneFiles, position);
            downloadView.setOnItemClickListener(view -> {
                if (view.getId() == R.id.btn_dialog_mid) {
                    downloadView.dismiss();
                }
            });
            downloadView.doDownload();
            return;
        }

        if (file.isPicture()) {   //图片
            // Builds a picture-only list and maps position into it by reference identity, because
            // the viewer indexes that filtered list. Example: [doc, picture A, video, picture B]
            // with position 3 gives pictureFiles [A, B] and position 1.
            ArrayList<OneFile> pictureFiles = new ArrayList<>();
            for (int i = 0; i < oneFiles.size(); i++) {
                OneFile f = oneFiles.get(i);
                if (f.isPicture()) {
                    pictureFiles.add(f);
                    if (f == file) {
                        position = pictureFiles.size() - 1;
                    }
                }
            }
            // The last argument turns on the viewer's manage view for device files;
            // openLocalPicture passes false for phone files.
            openOnePicture(activity, position, pictureFiles, type, true);
            return;
        }
        if (file.isVideo()) {   //视频

            if (file.isSafeBox()) {
                if (file.getSize() > Constants.MB_100) {
                    activity.showBigFileDownloadDialog();
                    return;
                }
                DownloadView downloadView = new DownloadView(activity, file);
                downloadView.setOnItemClickListener(view -> {
                    if (view.getId() == R.id.btn_dialog_mid) {
                        downloadView.dismiss();
                    }
                });
                downloadView.doDownload();
            } else {
                // Only names ending in mp4, mkv, mov or 3gp play in the in-app player; any other
                // video gets the download dialog. The suffix tests carry no leading dot, so a name
                // such as "clipmp4" also plays.
                String name = file.getName();
                if (name.toLowerCase().endsWith("mp4") || name.toLowerCase().endsWith("mkv") || name.toLowerCase().endsWith("mov") || name.toLowerCase().endsWith("3gp")) {
                    Intent intent = new Intent(activity, VideoPlayerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The file reaches the player as a sticky EventBus event posted before
                    // startActivity, so the event is still held when the new activity subscribes.
                    EventBus.getDefault().postSticky(new EventFileMsg(file));
                    activity.startActivity(intent);
                } else {
                    activity.showFileDownloadDialog();
                    return;
                }

            }
            return;
        }

        // This branch is chosen by the file's type string, not its extension, and only mp3, m4a
        // and wav names are streamed; other audio names get the download dialog.
        if ("audio".equalsIgnoreCase(file.getType())) {

            String name = file.getName();
            if (name.toLowerCase().endsWith("mp3") || name.toLowerCase().endsWith("m4a") || name.toLowerCase().endsWith("wav")) {

                // The remote open URL goes straight to an external player with a MIME type taken
                // from the file name; FLAG_ACTIVITY_NEW_TASK is required because the intent is
                // started from the application context, not an activity.
                String url = OneDeviceApi.genOpenUrl(model, file);
                try {
                    Intent intent = new Intent();
                    String mimeType = MIMETypeUtils.getMIMEType(file.getName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setDataAndType(uri, mimeType);
                    MyApplication.getAppContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastHelper.showToast(R.string.error_app_not_found_to_open_file);
                }

            } else {
                activity.showFileDownloadDialog();
                return;
            }
        } else {
            // 检测是否能打开，根据后缀名
            if (!canOpenFile(file.getName().toLowerCase())) {
                ToastHelper.showToast(R.string.error_app_not_found_to_open_file);

                return;
            }
            // Every remaining file is handed to an external app as its remote URL with a MIME type
            // guessed from the name; when no app handles that type, a toast is shown and the
            // exception goes no further.
            String url = OneDeviceApi.genOpenUrl(model, file);
            try {
                Intent intent = new Intent();
                String mimeType = MIMETypeUtils.getMIMEType(file.getName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimeType);
                MyApplication.getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastHelper.showToast(R.string.error_app_not_found_to_open_file);
            }
        }
    }

    /**
     * Opens a phone-side file: pictures go to the in-app viewer with a picture-only list,
     * everything else to openLocalFile(File). position is remapped as in openOneFile but matched
     * by File reference, so each LocalFile must return the same File instance from getFile on
     * every call for the match to hit.
     */
    public static void openLocalFile(MyBaseActivity activity, int position, ArrayList<LocalFile> localFiles) {
        File file = localFiles.get(position).getFile();
        if (isPictureFile(file.getName())) {  //图片

            ArrayList<File> pictureFiles = new ArrayList<>();
            for (int i = 0; i < localFiles.size(); i++) {
                LocalFile f = localFiles.get(i);
                if (isPictureFile(f.getName())) {
                    pictureFiles.add(f.getFile());
                    if (f.getFile() == file) {
                        position = pictureFiles.size() - 1;
                    }
                }
            }
            openLocalPicture(activity, position, pictureFiles);
        } else {
            openLocalFile(file);
        }
    }

    // 去掉路径中的 #数字# 标记
    public static String getShowPath(String path) {
        // Removes every #digits# marker anywhere in the path, so "docs#12#/a.txt" becomes
        // "docs/a.txt"; a marker needs at least one digit, so "##" stays.
        return path.replaceAll("#(\\d{1,})#", "");
    }

    public static boolean isGifFile(String filename) {
        if (filename != null) {
            filename = filename.toLowerCase();
            return filename.endsWith(".gif");
        }
        return false;
    }

    /**
     * Matching is by lower-cased suffix including the dot, so "A.JPG" counts as a picture, "jpg"
     * alone does not, and a null name returns false; the other is*File checks follow the same
     * rule.
     */
    public static boolean isPictureFile(String filename) {
        if (filename != null) {
            filename = filename.toLowerCase();
            return filename.endsWith(".png")
                    || filename.endsWith(".jpg")
                    || filename.endsWith(".gif")
                    || filename.endsWith(".jpeg")
                    || filename.endsWith(".bmp")
                    || filename.endsWith(".heic")
                    || filename.endsWith(".tif")
                    || filename.endsWith(".tiff");
        }
        return false;
    }


    public static boolean isPictureOrVideo(String filename) {
        return isPictureFile(filename) || isVideoFile(filename);
    }


    /**
     * The ".ts" test also catches any name ending in ".ts"; ".3gp" does not match ".3gpp", which
     * isAudioFile lists, so the two sets do not overlap on that name.
     */
    public static boolean isVideoFile(String filename) {
        if (filename != null) {
            filename = filename.toLowerCase();

            return filename.endsWith(".m2ts")
                    || filename.endsWith(".divx")
                    || filename.endsWith(".mpeg")
                    || filename.endsWith(".mpg")
                    || filename.endsWith(".vob")
                    || filename.endsWith(".webm")
                    || filename.endsWith(".m4v")
                    || filename.endsWith(".mts")
                    || filename.endsWith(".ts")
                    || filename.endsWith(".tivo")
                    || filename.endsWith(".f4v")
                    || filename.endsWith(".hevc")
                    || filename.endsWith(".mp4")
                    || filename.endsWith(".avi")
                    || filename.endsWith(".rmvb")
                    || filename.endsWith(".3gp")
                    || filename.endsWith(".rm")
                    || filename.endsWith(".asf")
                    || filename.endsWith(".wmv")
                    || filename.endsWith(".flv")
                    || filename.endsWith(".mov")
                    || filename.endsWith(".mkv")
                    || filename.endsWith(".mpe");
        }
        return false;
    }

    public static boolean isAudioFile(String filename) {
        if (filename != null) {
            filename = filename.toLowerCase();
            return filename.endsWith(".mp3")
                    || filename.endsWith(".m4a")
                    || filename.endsWith(".flac")
                    || filename.endsWith(".ape")
                    || filename.endsWith(".fla")
                    || filename.endsWith(".flc")
                    || filename.endsWith(".aac")
                    || filename.endsWith(".wav")
                    || filename.endsWith(".amr")
                    || filename.endsWith(".awm")
                    || filename.endsWith(".wma")
                    || filename.endsWith(".ogg")
                    || filename.endsWith(".xmf")
                    || filename.endsWith(".mid")
                    || filename.endsWith(".3gpp");
        }
        return false;
    }

    /**
     * Covers office, WPS-style, pdf, txt and csv names; openOneFile sends these to a DownloadView
     * rather than an external app.
     */
    public static boolean isDoc(String filename) {
        if (filename != null) {
            filename = filename.toLowerCase();
            return filename.endsWith(".doc")
                    || filename.endsWith(".xls")
                    || filename.endsWith(".ppt")
                    || filename.endsWith(".wps")
                    || filename.endsWith(".wpt")
                    || filename.endsWith(".dps")
                    || filename.endsWith(".dpt")
                    || filename.endsWith(".pps")
                    || filename.endsWith(".pot")
                    || filename.endsWith(".docx")
                    || filename.endsWith(".xlsx")
                    || filename.endsWith(".pptx")
                    || filename.endsWith(".pdf")
                    || filename.endsWith(".txt")
                    || filename.endsWith(".csv");
        }
        return false;
    }

    /**
     * Expects an already lower-cased name, as openOneFile passes; returns false only for names
     * ending in .log, .msix or .dll.
     */
    private static boolean canOpenFile(String filename) {
        if ((!filename.endsWith(".log")) && (!filename.endsWith(".msix")) && (!filename.endsWith(".dll"))) {
            return true;
        }
        return false;
    }

    /**
     * Decodes a drawable resource and writes it as a PNG. The path is dirPath and fileName joined
     * with no separator, so dirPath needs a trailing slash: "/x/y/" and "a.png" give "/x/y/a.png".
     * Any failure is swallowed and the File is returned whether or not it was written.
     */
    public static File drawableToFile(Context context, int resId, String fileName, String dirPath) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);

        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        String filePath = dirPath + fileName;
        File filePic = new File(filePath);

        try {
            filePic.createNewFile();
            FileOutputStream fos = new FileOutputStream(filePic);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

        } catch (Exception e) {
        }
        return filePic;
    }

    /**
     * Downloads downLoadpath to path on the calling thread, reporting progress in kilobytes on pd,
     * and returns the written file. Any status other than 200, or any exception, returns null, and
     * the connection is disconnected on every path through the finally block.
     */
    public static File downLoad(String downLoadpath, String path, ProgressDialog pd) {
        HttpURLConnection conn = null;
        try {

            URL url = new URL(downLoadpath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            int code = conn.getResponseCode();
            if (code == 200) {

                int lengh = conn.getContentLength();
                fmtFileSize(lengh);
                // The dialog counts in kilobytes: for a content length of 2,048,000 bytes the max
                // is 2000.
                pd.setProgressNumberFormat("%1d kb/%2d kb");
                pd.setMax(lengh / 1024);
                File file = new File(path);            //创建文件
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    // Missing parent folders are created before the output stream opens the file.
                    parentFile.mkdirs();
                }
                try (InputStream is = conn.getInputStream();    //获取流
                     FileOutputStream fos = new FileOutputStream(file)) {
                    // Copies in 1024-byte chunks and updates the dialog only when the whole-number
                    // percentage rises above the last one shown, so at most 100 updates are made.
                    byte[] b = new byte[1024];
                    int len1 = 0;
                    int total = 0;
                    int pre = 0;
                    while ((len1 = is.read(b)) != -1) {
                        fos.write(b, 0, len1);
                        total += len1;

                        // The 100L keeps the product in long arithmetic: at 30,000,000 bytes,
                        // total * 100 in int would pass 2,147,483,647. Example: with length
                        // 2,048,000, after 20,480 bytes the percent is 1, above pre 0, so progress
                        // becomes 20.
                        if ((total * 100L / lengh) > pre) {
                            pre = (int) (total * 100L / lengh);
                            pd.setProgress(total / 1024);
                        }
                    }
                    fos.flush();
                }
                return file;
            }
        } catch (Exception e) {

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


    public static String fmtFileSize(long size) {
        return Utils.formatSize(size);
    }

    /**
     * Maps a name to a list icon by lower-cased, trimmed suffix; branches run in order and the
     * first match wins, so ".log" gets the text icon. Empty names get the default icon, while
     * unmatched names, .bin and .exe get the unknown icon. The doc test checks "wps" with no dot,
     * so any name ending in those letters gets the doc icon.
     */
    public static int fmtFileIcon(String filename) {
        if (EmptyUtils.isEmpty(filename)) {
            return R.drawable.icon_file_default;
        }
        filename = filename.toLowerCase().trim();
        if (filename.endsWith(".mp3") || filename.endsWith(".wma") || filename.endsWith(".fla") || filename.endsWith(".wav") || filename.endsWith(".aac") || filename.endsWith(".ape") || filename.endsWith(".m4a") || filename.endsWith(".flac") || filename.endsWith(".ogg")) {
            return R.drawable.file_icon_music;
        } else if (filename.endsWith(".mp4") || filename.endsWith(".avi") || filename.endsWith(".rmvb") || filename.endsWith(".3gp") || filename.endsWith(".rm") || filename.endsWith(".asf") || filename.endsWith(".wmv") || filename.endsWith(".flv") || filename.endsWith(".mov") || filename.endsWith(".mkv") || filename.endsWith(".webm") || filename.endsWith(".mpe")) {
            return R.drawable.file_icon_video;
        } else if (filename.endsWith(".txt") || filename.endsWith(".log")) {
            return R.drawable.file_icon_txt;
        } else if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".gif") || filename.endsWith(".jpeg") || filename.endsWith(".bmp") || filename.endsWith(".heic") || filename.endsWith(".tif")) {
            return R.drawable.file_icon_pic;
        } else if (filename.endsWith(".apk")) {
            return R.drawable.file_icon_apk;
        } else if (filename.endsWith(".zip") || filename.endsWith(".rar") || filename.endsWith(".tar") || filename.endsWith(".jar") || filename.endsWith(".tar.gz") || filename.endsWith(".7z")) {
            return R.drawable.file_icon_zip;
        } else if (filename.endsWith(".xls") || filename.endsWith(".xlsx") || filename.endsWith(".et") || filename.endsWith(".ett") || filename.endsWith(".xlt")) {
            return R.drawable.file_icon_exl;
        } else if (filename.endsWith(".ppt") || filename.endsWith(".pptx") || filename.endsWith(".wpt") || filename.endsWith(".dps") || filename.endsWith(".dpt") || filename.endsWith(".pps") || filename.endsWith(".pot")) {
            return R.drawable.file_icon_ppt;
        } else if (filename.endsWith(".doc") || filename.endsWith(".docx") || filename.endsWith("wps")) {
            return R.drawable.file_icon_doc;
        } else if (filename.endsWith(".pdf")) {
            return R.drawable.file_icon_pdf;
        } else if (filename.endsWith(".bin")) {

        } else if (filename.endsWith(".exe")) {

        } else if (filename.endsWith(".torrent")) {
            return R.drawable.file_icon_bt;
        }
        return R.drawable.file_icon_unknown;
    }


    /**
     * pc共享
     */
    public static int fmtPcShareFileIcon(String filename) {
        // Uses the same suffix groups as fmtFileIcon with share variants, but has no apk or
        // torrent branch, so those names, .bin, .exe and empty names all get the unknown share
        // icon.
        if (EmptyUtils.isEmpty(filename)) {
            return R.drawable.file_icon_unknown_share;
        }
        filename = filename.toLowerCase().trim();
        if (filename.endsWith(".mp3") || filename.endsWith(".wma") || filename.endsWith(".fla") || filename.endsWith(".wav") || filename.endsWith(".aac") || filename.endsWith(".ape") || filename.endsWith(".m4a") || filename.endsWith(".flac") || filename.endsWith(".ogg")) {
            return R.drawable.file_icon_music_share;
        } else if (filename.endsWith(".mp4") || filename.endsWith(".avi") || filename.endsWith(".rmvb") || filename.endsWith(".3gp") || filename.endsWith(".rm") || filename.endsWith(".asf") || filename.endsWith(".wmv") || filename.endsWith(".flv") || filename.endsWith(".mov") || filename.endsWith(".mkv") || filename.endsWith(".webm") || filename.endsWith(".mpe")) {
            return R.drawable.file_icon_video_share;
        } else if (filename.endsWith(".txt") || filename.endsWith(".log")) {
            return R.drawable.file_icon_txt_share;
        } else if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".gif") || filename.endsWith(".jpeg") || filename.endsWith(".bmp") || filename.endsWith(".heic") || filename.endsWith(".tif")) {
            return R.drawable.file_icon_pic_share;
        } else if (filename.endsWith(".zip") || filename.endsWith(".rar") || filename.endsWith(".tar") || filename.endsWith(".jar") || filename.endsWith(".tar.gz") || filename.endsWith(".7z")) {
            return R.drawable.file_icon_zip_share;
        } else if (filename.endsWith(".xls") || filename.endsWith(".xlsx") || filename.endsWith(".et") || filename.endsWith(".ett") || filename.endsWith(".xlt")) {
            return R.drawable.file_icon_exl_share;
        } else if (filename.endsWith(".ppt") || filename.endsWith(".pptx") || filename.endsWith(".wpt") || filename.endsWith(".dps") || filename.endsWith(".dpt") || filename.endsWith(".pps") || filename.endsWith(".pot")) {
            return R.drawable.file_icon_ppt_share;
        } else if (filename.endsWith(".doc") || filename.endsWith(".docx") || filename.endsWith("wps")) {
            return R.drawable.file_icon_doc_share;
        } else if (filename.endsWith(".pdf")) {
            return R.drawable.file_icon_pdf_share;
        } else if (filename.endsWith(".bin")) {

        } else if (filename.endsWith(".exe")) {

        }
        return R.drawable.file_icon_unknown_share;
    }

    /**
     * Returns the duration in whole seconds, truncated: metadata "125430" gives 125. An unreadable
     * source or missing duration gives 0, and the retriever is released on every path.
     */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(path);
        } catch (Exception e) {
            releaseRetriever(media);
            return 0;
        }
        String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        releaseRetriever(media);
        if (!EmptyUtils.isEmpty(duration)) {
            return Long.parseLong(duration) / 1000;
        }
        return 0;
    }

    /**
     * Errors from release are ignored so cleanup never replaces the caller's result.
     */
    private static void releaseRetriever(MediaMetadataRetriever media) {
        try {
            media.release();
        } catch (Exception ignored) {
        }
    }


    /**
     * Returns the EXIF DateTime as epoch seconds, parsed with yyyy:MM:dd HH:mm:ss in the current
     * default zone; files larger than Constants.MB_30 are skipped with 0. A missing tag or a bad
     * value ends in the catch blocks and also gives 0, and Math.max turns a time before 1970 into
     * 0.
     */
    public static long getPhotoDate(File f) {
        if (f.length() > Constants.MB_30) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            return Math.max(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(date).getTime() / 1000, 0);
        } catch (IOException ignored) {
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Formats the last-modified time as yyyy-MM-dd HH:mm in the default zone; lastModified is 0
     * for a missing file, which gives the epoch.
     */
    public static String getFileTime(File file) {
        long modtime = file.lastModified();
        return new SimpleDateFormat(DEFAULT_TIME_FMT).format(new Date(modtime));
    }

    /**
     * Resolves a URI to a file path: no scheme or the file scheme uses the URI path, the content
     * scheme reads the MediaStore DATA column from the first row, and any other scheme, an empty
     * cursor or a missing column gives null.
     */
    public static String getRealFilePathFromUri(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Swaps a leading storage prefix for a display label. For public\docs\a.txt the literal
     * "public\" becomes the PC-share label plus a backslash and then #digits# markers are
     * stripped; for /photos/a.jpg the first slash becomes the backup label plus a slash and
     * markers are kept. Other paths come back unchanged.
     */
    public static String formatPath(String path) {
        if (path.startsWith("public\\")) {
            // Both arguments are regular-expression strings: the pattern is escaped to match one
            // backslash, and the doubled backslash in the replacement inserts one literal
            // backslash.
            return getShowPath(path.replaceFirst("public\\\\", MyApplication.getAppContext().getString(R.string.item_pc_share) + "\\\\"));
        } else if (path.startsWith("/")) {
            return path.replaceFirst("/", MyApplication.getAppContext().getString(R.string.home_backup) + "/");
        }

        return path;
    }

    /**
     * Reads up to blockSize bytes from offset with a single read call. Reading at or past the end
     * gives an empty array, a short read gives a trimmed copy, and an IOException gives null.
     * Example: a 10-byte file with offset 8 and blockSize 4 reads 2 bytes and returns a 2-byte
     * array.
     */
    public static byte[] getBlock(long offset, File file, int blockSize) {
        byte[] result = new byte[blockSize];
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            accessFile.seek(offset);
            int readSize = accessFile.read(result);
            if (readSize == -1) {
                return new byte[0];
            } else if (readSize == blockSize) {
                return result;
            } else {
                byte[] bytes = new byte[readSize];
                System.arraycopy(result, 0, bytes, 0, readSize);
                return bytes;
            }
        } catch (IOException ignored) {
        } finally {
            // The file is closed on every path, including the early returns above.
            try {
                if (accessFile != null) {
                    accessFile.close();
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }


    //上海时区时间
    public static String fmtTimeByZone(long time) {
        // Takes seconds, not milliseconds, and uses the yyyy-MM-dd HH:mm pattern.
        return fmtTimeByZone(time, FileUtils.DEFAULT_TIME_FMT);
    }

    public static String fmtTimeByZone(long time, String format) {
        // Setting the default zone changes it for the whole process, so once this has run, later
        // formatting that relies on the default zone, such as formatTime, getFileTime and
        // getPhotoDate, also uses Asia/Shanghai.
        System.setProperty("user.timezone", "Asia/Shanghai");
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        TimeZone.setDefault(tz);
        // time is in seconds, so 1000 becomes 1,000,000 milliseconds.
        Date date = new Date(time * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    public static void openLocalFile(File file) {
        // Only an existing regular file is opened; a directory or missing path shows the not-found
        // toast.
        if (file.exists() && file.isFile()) {
            try {
                Intent intent = new Intent();
                String type = MIMETypeUtils.getMIMEType(file.getName());
                // The read grant lets the receiving app open the content URI built below.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(Intent.ACTION_VIEW);
                // A content address, as Android 7 and later refuse to hand a file address to
                // another app.
                Uri uri = FileProvider.getUriForFile(MyApplication.getAppContext(), Constants.FILE_PROVIDER_AUTHORITY, file);
                intent.setDataAndType(uri, type);
                MyApplication.getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastHelper.showToast(R.string.error_app_not_found_to_open_file);
            }
        } else {
            ToastHelper.showToast(R.string.file_not_found);
        }
    }

    /**
     * Takes milliseconds, unlike fmtTimeByZone, and formats in whatever default zone is current.
     */
    public static String formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat(DEFAULT_TIME_FMT);
        Date date = new Date(time);
        return format.format(date);
    }

    public static String formatTime(long time, String fmt) {
        // An empty or null pattern returns null instead of a formatted string.
        if (EmptyUtils.isEmpty(fmt)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(fmt);
        Date date = new Date(time);
        return format.format(date);
    }

    /**
     * Creates the folder tree when missing and returns the input unchanged even if creation fails;
     * an empty or null path returns an empty string.
     */
    public static String checkDirPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }


    /**
     * Passes the file list and index to the viewer as a sticky event with the local flag set to
     * true, and starts it with the manage view hidden.
     */
    public static void openLocalPicture(Context context, int position, ArrayList<File> files) {
        Intent intent = new Intent(context, PictureViewActivity.class);
        intent.putExtra("showManageView", false);
        EventBus.getDefault().postSticky(new EventFileMsg(position, true, files));
        context.startActivity(intent);
    }

    /**
     * Same sticky-event hand-off for device files, adding the listing type and letting the caller
     * choose whether the manage view shows.
     */
    public static void openOnePicture(Context context, int position, ArrayList<OneFile> files, OneFileType type, boolean showManageView) {
        Intent intent = new Intent(context, PictureViewActivity.class);
        intent.putExtra("showManageView", showManageView);
        EventBus.getDefault().postSticky(new EventFileMsg(position, false, files, type));
        context.startActivity(intent);
    }

    /**
     * Uses hyphens instead of the space and colon, giving the shape yyyy-MM-dd-HH-mm; like
     * fmtTimeByZone it takes seconds and sets the Shanghai default zone.
     */
    public static String fmtDownloadTime(long time) {
        return fmtTimeByZone(time, DOWNLOAD_TIME_FMT);
    }

}
