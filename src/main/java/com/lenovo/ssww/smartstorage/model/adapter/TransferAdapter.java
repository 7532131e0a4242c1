/*
 * Shows transfer tasks in a sectioned list. Header rows carry a section title and sometimes a
 * control. Item rows show one BaseTransferElement, either as a live task with state, speed and
 * progress or as a finished history record with its time and size. Every item row also gets a
 * thumbnail: a warning icon for file-check errors, a device thumbnail for downloaded pictures and
 * videos, the local file for uploaded ones, or a type icon. Header controls open confirm dialogs
 * that either pause or resume all tasks through OneSpaceService or clear stored history through
 * TransferHistoryDao for the side chosen by setUpload.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TransferSection;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferElement;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.io.File;
import java.util.List;

public class TransferAdapter extends BaseSectionQuickAdapter<TransferSection,
        BaseViewHolder> {
    private static final String TAG = "TransferAdapter";
    private final Context context;
    /**
     * Receives the pause and continue calls for both directions when a header control is
     * confirmed.
     */
    private final OneSpaceService mService;
    /**
     * Read once from LoginManage when the adapter is built and used only for download thumbnail
     * URLs; clearAllRecord reads LoginManage again instead.
     */
    private final LoginEliSt mLoginEliSt;
    /**
     * Selects which history clearAllRecord deletes; true, the default, means uploads.
     */
    private boolean isUpload = true;

    public TransferAdapter(Context context, OneSpaceService service, List<TransferSection> data) {
        // Header rows inflate layout_transfer_header and item rows inflate
        // item_recyclerview_transfer.
        super(R.layout.layout_transfer_header, R.layout.item_recyclerview_transfer, data);
        this.context = context;
        this.mService = service;
        this.mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
    }

    /**
     * Live tasks (isRecord false) show a state icon, colored status text, speed and a progress
     * bar. Records show their formatted time and size and hide the bar. The thumbnail step after
     * that runs for both kinds.
     */
    @Override
    protected void convert(BaseViewHolder holder, TransferSection item) {
        ProgressBar progressBar = holder.getView(R.id.progress_speed);
        BaseTransferElement element = item.getTransferElement();
        String filename = element.getSrcName();
        String itemSpace = Utils.formatSize(element.getSize());
        ImageView iv = holder.getView(R.id.iv_icon);
        ImageView ctrlType = holder.getView(R.id.icon_status);
        String statusText;
        int resId = 0;
        String speed = "";
        // Live tasks first get the generic downloading or uploading text; the state switch below
        // may then replace it.
        if (!element.isRecord()) {
            statusText = element.isDownload() ? context.getString(R.string.downloading) : context.getString
                    (R.string.uploading);
            holder.setText(R.id.tv_status_action, statusText);
            TransferState state = element.getState();
            // Each state sets the control icon, its accessibility text and the status color. speed
            // stays empty unless START fills it with a per-second rate or FAILED fills it with a
            // failure message.
            switch (state) {
                case START:
                    resId = R.drawable.icon_task_pause;
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context,
                            R.drawable.bg_progressbar_speed));

                    ctrlType.setContentDescription(context.getString(R.string.txt_stop));
                    int res;
                    res = element.isDownload() ? R.string.downloading : R.string.uploading;
                    holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color
                            .color_666666));
                    statusText = context.getString(res);
                    holder.setText(R.id.tv_status_action, statusText);
                    // Appends "/s" to the formatted byte rate so the speed line reads as a
                    // per-second figure.
                    speed = FileUtils.fmtFileSize(element.getSpeed()) + "/s";
                    break;
                case PAUSE:
                    // A paused task shows the start icon and the paused-style progress drawable.
                    resId = R.drawable.icon_task_start;
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context,
                            R.drawable.bg_progressbar_speed_pause));
                    holder.setText(R.id.tv_status_action, context.getString(R.string.txt_stopped));
                    holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context,
                            R.color.main_color));
                    ctrlType.setContentDescription(context.getString(R.string.tips_not_wifi_confirm));
                    break;
                case FAILED:
                    resId = R.drawable.icon_task_try;
                    ctrlType.setContentDescription(context.getString(R.string.txt_try_again));
                    res = element.isDownload() ? R.string.download_failed : R.string.upload_failed;
                    statusText = context.getString(res);
                    holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context,
                            R.color.red));
                    // May be null when no message applies. getFailedInfo can also overwrite the
                    // element's exception with WIFI_UNAVAILABLE.
                    speed = getFailedInfo(element);
                    holder.setText(R.id.tv_status_action, statusText);
                    break;
                case WAIT:
                    resId = R.drawable.icon_task_pause;
                    holder.setText(R.id.tv_status_action, context.getString(R.string.waiting));
                    holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context,
                            R.color.color_666666));
                    ctrlType.setContentDescription(context.getString(R.string.txt_stop));
                    break;
                case CHECKING:
                    resId = R.drawable.icon_task_pause;
                    holder.setText(R.id.tv_status_action, context.getString(R.string.checking));
                    holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context,
                            R.color.color_666666));
                    ctrlType.setContentDescription(context.getString(R.string.txt_stop));
                    break;
                // Any other state only gets the pause icon; the status text stays as set before
                // the switch.
                default:
                    resId = R.drawable.icon_task_pause;
                    break;
            }
            holder.setText(R.id.tv_filename, filename);
            holder.setText(R.id.tv_item_space, itemSpace);
            // The speed line is shown even when speed is empty, so the row keeps the same layout
            // in every state.
            holder.setGone(R.id.tv_speed, false);
            holder.setText(R.id.tv_speed, speed);
            holder.setImageResource(R.id.icon_status, resId);
            // A 0 to 100 percentage from getLoadRatio.
            int ratio = getLoadRatio(element);
            progressBar.setProgress(ratio);
            holder.setGone(R.id.progress_speed, false);
            holder.setVisible(R.id.icon_status, true);
            holder.setGone(R.id.tv_status_action, false);
        } else {
            // In records the status icon is shown only for file-check failures, as a warning
            // marker; otherwise it is hidden.
            if (element.getException().equals(TransferException.FILE_CHECK_EXCEPTION)) {
                holder.setImageResource(R.id.icon_status, R.drawable.icon_jing_mange);
                holder.setVisible(R.id.icon_status, true);
            } else {
                holder.setVisible(R.id.icon_status, false);
            }
            // Records reuse the status line for the transfer time, formatted yyyy-MM-dd HH:mm, and
            // the speed line for the size.
            statusText = FileUtils.formatTime(element.getTime(), "yyyy-MM-dd HH:mm");
            holder.setText(R.id.tv_filename, filename);
            holder.setText(R.id.tv_status_action, statusText);
            holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
            holder.setText(R.id.tv_speed, itemSpace);
            holder.setGone(R.id.tv_speed, false);
            holder.setGone(R.id.progress_speed, true);

        }
        // Clearing first cancels any request still bound to this reused ImageView, so an image
        // loading for an earlier row cannot land on this one.
        Glide.with(context).clear(iv);
        if (element.getException().equals(TransferException.FILE_CHECK_EXCEPTION)) {
            Glide.with(context)
                    .load(R.drawable.icon_jing)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.icon_jing)
                            .error(R.drawable.icon_jing)
                            .centerCrop())
                    .into(iv);
            return;
        } else if (FileUtils.isPictureOrVideo(element.getSrcName())) {
            // A download's source is on the device, so its thumbnail comes from the device URL; an
            // upload's source path is local, so showFileIcon loads the file directly.
            if (element.isDownload()) {
                String url = OneDeviceApi.genThumbnailUrl(mLoginEliSt,
                        element.getSrcPath());
                if (FileUtils.isPictureFile(element.getSrcName())) {
                    Glide.with(context)
                            .load(url)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.file_icon_pic)
                                    .error(R.drawable.file_icon_pic)
                                    .centerCrop())
                            .into(iv);
                    return;
                } else if (FileUtils.isVideoFile(element.getSrcName())) {
                    Glide.with(context)
                            .load(url)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.file_icon_video)
                                    .error(R.drawable.file_icon_video)
                                    .centerCrop())
                            .into(iv);
                    return;
                }
                return;
            } else {
                showFileIcon(iv, element.getSrcPath());
                return;
            }

        }
        // Reached only when there is no file-check error and the name is neither a picture nor a
        // video.
        iv.setImageResource(FileUtils.fmtFileIcon(filename));
    }

    /**
     * Sets the header title. When the section enables a control, a click opens either the
     * pause/resume confirmation or the clear confirmation. Headers with no control also drop their
     * click listener, so a reused header view cannot keep an old action.
     */
    @Override
    protected void convertHeader(BaseViewHolder holder, TransferSection t) {
        TextView tvHeaderCtrl = holder.getView(R.id.tv_header_right);
        holder.setText(R.id.tv_header_left, t.getHeader());
        // Only record headers show their control. Headers without control get empty text and a
        // hidden control.
        if (t.isEnableHeaderControl()) {
            holder.setGone(R.id.tv_header_right, !t.isRecordHeader());
            holder.setText(R.id.tv_header_right, t.getCtrlTitle());
            // The lambda checks isRecordHeader when clicked: task sections go to pause/resume,
            // record sections go to clearing.
            tvHeaderCtrl.setOnClickListener(v -> {
                if (!t.isRecordHeader()) {
                    pauseOrResumeAllTask(t);
                } else {
                    clearAllRecord();
                }
            });
        } else {
            holder.setText(R.id.tv_header_right, "");
            holder.setGone(R.id.tv_header_right, true);
            tvHeaderCtrl.setOnClickListener(null);
        }
    }

    /**
     * Must be set before the clear control is confirmed, because clearAllRecord reads isUpload
     * only inside the dialog callback.
     */
    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    /**
     * Asks for confirmation, then deletes the current user's history for the current device
     * serial. For uploads an extra argument, String.valueOf(TransferException.NONE), is passed;
     * downloads use the shorter overload. A toast reports the DAO's boolean result.
     */
    private void clearAllRecord() {
        new LenovoDialog.Builder(context)
                .title(R.string.confirm_clear_all)
                .positive(R.string.confirm)
                .onPositive((dialog, action) -> {
                    dialog.dismiss();
                    // The uid and serial are read from LoginManage at confirmation time, not taken
                    // from mLoginEliSt.
                    long uId = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid().intValue();
                    String sn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();
                    // history filter type: 2 for uploads, 1 for downloads
                    int type;
                    if (isUpload) {
                        type = 2;
                    } else {
                        type = 1;
                    }
                    boolean ret;
                    if (isUpload) {
                        ret = TransferHistoryDao.clear(uId, sn, type, true, String.valueOf
                                (TransferException.NONE));
                    } else {
                        ret = TransferHistoryDao.clear(uId, sn, type, true);
                    }
                    if (ret) {
                        ToastHelper.showToast(R.string.tip_clear_success);
                    } else {
                        ToastHelper.showToast(R.string.tip_clear_failed);
                    }
                })
                .negative(R.string.cancel)
                .show();
    }

    /**
     * Maps the element's exception to a message. If Wi-Fi is unavailable, WIFI_UNAVAILABLE is
     * written onto the element first, whatever was recorded before, so the no-network text is
     * shown and the element keeps that value afterwards. NONE and any value not listed return
     * null.
     */
    private String getFailedInfo(BaseTransferElement element) {
        if (!NetCheckUtil.isWifiAvailable(context)) {
            element.setException(TransferException.WIFI_UNAVAILABLE);
        }
        TransferException exception = element.getException();
        String result = null;
        if (exception == TransferException.NONE) {
            return null;
        }
        if (exception == TransferException.LOCAL_SPACE_INSUFFICIENT) {
            return context.getResources().getString(R.string.trans_local_space_insufficient);
        } else if (exception == TransferException.SERVER_SPACE_INSUFFICIENT) {
            return context.getResources().getString(R.string.tip_server_space_insufficient);
        } else if (exception == TransferException.FAILED_REQUEST_SERVER) {
            return context.getResources().getString(R.string.tip_request_failed);
        } else if (exception == TransferException.ENCODING_EXCEPTION) {
            return context.getResources().getString(R.string.trans_decoding_exception);
        } else if (exception == TransferException.IO_EXCEPTION) {
            return context.getResources().getString(R.string.trans_io_exception);
        } else if (exception == TransferException.FILE_NOT_FOUND) {
            // A missing file reads differently by direction: downloads get the touch-file failure
            // text and uploads get the plain not-found text.
            if (element.isDownload()) {
                return context.getResources().getString(R.string.trans_touch_file_failed);
            } else {
                return context.getResources().getString(R.string.file_not_found);
            }

        } else if (exception == TransferException.SERVER_FILE_NOT_FOUND) {
            return context.getResources().getString(R.string.file_not_found);
        } else if (exception == TransferException.UNKNOWN_EXCEPTION) {
            return context.getResources().getString(R.string.trans_unknown_exception);
        } else if (exception == TransferException.SOCKET_TIMEOUT) {
            return context.getResources().getString(R.string.trans_socket_timeout);
        } else if (exception == TransferException.WIFI_UNAVAILABLE) {
            return context.getResources().getString(R.string.txt_backup_no_network);
        }
        return result;
    }

    /**
     * Percentage of bytes done: length / size * 100 in float, then truncated. Example: 512 of 2048
     * bytes gives 25. Values above 100 are capped. With size 0, a length of 0 gives NaN, which
     * casts to 0; a positive length gives Infinity, which casts to Integer.MAX_VALUE and is capped
     * to 100.
     */
    private int getLoadRatio(BaseTransferElement element) {
        int ratio = 0;
        ratio = (int) ((float) element.getLength() / element.getSize() * 100);
        if (ratio > 100) {
            ratio = 100;
        }
        return ratio;
    }

    /**
     * Decides whether tasks are running by comparing the header's control title with the txt_stop
     * string. If it matches, confirming pauses both downloads and uploads; otherwise confirming
     * resumes both. Cancelling the dialog changes nothing.
     */
    private void pauseOrResumeAllTask(TransferSection transferSection) {
        // Because the check compares displayed text, the control title must have been set from
        // that same string resource for the pause branch to be taken.
        boolean isRunning = transferSection.getCtrlTitle().equals(context.getString(R
                .string.txt_stop));
        int tipResId;
        if (isRunning) {
            tipResId = R.string.tip_pause_all_transfer_task;
        } else {
            tipResId = R.string.tip_resume_all_transfer_task;
        }
        new LenovoDialog.Builder(context)
                .title(tipResId)
                .positive(R.string.confirm)
                .onPositive((dialog, action) -> {
                    dialog.dismiss();
                    if (isRunning) {
                        mService.pauseDownload();
                        mService.pauseUpload();
                    } else {
                        mService.continueDownload();
                        mService.continueUpload();
                    }
                })
                .negative(R.string.cancel)
                .show();
    }

    /**
     * Loads a thumbnail straight from the local file for GIFs, pictures and videos; GIF is checked
     * first, and the branches differ only in their placeholder icon. Any other path gets the
     * folder icon if it is a directory, or else an icon chosen from its name.
     */
    private void showFileIcon(ImageView iv, String path) {
        LocalFile file = new LocalFile(new File(path));
        if (FileUtils.isGifFile(file.getName())) {
            Glide.with(context)
                    .load(Uri.fromFile(file.getFile()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.file_icon_pic)
                            .error(R.drawable.file_icon_pic)
                            .centerCrop())
                    .into(iv);
        } else if (FileUtils.isPictureFile(file.getName())) {
            Glide.with(context)
                    .load(Uri.fromFile(file.getFile()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.file_icon_pic)
                            .error(R.drawable.file_icon_pic)
                            .centerCrop())
                    .into(iv);
        } else if (FileUtils.isVideoFile(file.getName())) {
            Glide.with(context)
                    .load(Uri.fromFile(file.getFile()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.file_icon_video)
                            .error(R.drawable.file_icon_video)
                            .centerCrop())
                    .into(iv);
        } else {
            if (file.isDirectory()) {
                iv.setImageResource(R.drawable.file_icon_folder);
            } else {
                iv.setImageResource(FileUtils.fmtFileIcon(file.getName()));
            }
        }
    }
}
