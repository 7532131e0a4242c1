/*
 * Renders a sectioned list of safe-box transfer tasks, where header rows carry a title and an
 * optional control and item rows show either a stored record or a live task. convert splits on
 * isRecord: records show time and size, while live tasks map their state to a status text, colour,
 * action icon, speed or failure text, and a percentage from getLoadRatio. Both branches then pick
 * an icon: a device thumbnail URL for downloads, the local file for uploads, or a type icon.
 * Header clicks open a confirmation dialog that either clears records through SafeBoxTransferDao
 * or pauses or resumes every box transfer through the service, and isUpload, set by setUpload,
 * chooses which records are cleared.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TransferSection;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferElement;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.io.File;
import java.util.List;

public class BoxTransferAdapter extends BaseSectionQuickAdapter<TransferSection, BaseViewHolder> {
    /**
     * Used for every Glide request, colour, drawable and string lookup, and as the host of the
     * confirmation dialogs.
     */
    private final Context context;
    /**
     * Receives the pause and continue calls for box downloads and uploads issued from the header
     * control.
     */
    private final OneSpaceService mService;
    /**
     * Login state read once at construction and used only to build device thumbnail URLs;
     * clearAllRecord reads the user and device afresh from LoginManage instead.
     */
    private final LoginEliSt mLoginEliSt;
    /**
     * Selects the clear dialog title, the type code and the extra filter argument passed to
     * SafeBoxTransferDao.clear; true until setUpload changes it.
     */
    private boolean isUpload = true;


    public BoxTransferAdapter(@NonNull Context context, OneSpaceService service, List<TransferSection> data) {
        // The first layout is inflated for section header rows, the second for ordinary transfer
        // rows.
        super(R.layout.layout_transfer_header, R.layout.item_recyclerview_transfer, data);
        this.context = context;
        this.mService = service;
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
    }

    /**
     * Binds one transfer row. Record rows return early after filling name, time and size; live
     * rows go through the state switch, then share the common binding and icon choice at the end.
     */
    @Override
    protected void convert(@NonNull BaseViewHolder holder, TransferSection item) {
        ProgressBar progress_bar = holder.getView(R.id.progress_speed);
        BaseTransferElement transferElement = item.getTransferElement();

        String srcName = transferElement.getSrcName();
        String fileSpace = Utils.formatSize(transferElement.getSize());
        ImageView iv_icon = holder.getView(R.id.iv_icon);
        ImageView iv_icon_status = holder.getView(R.id.icon_status);
        // Cancels any image load still pending on this recycled view, so a late thumbnail from an
        // earlier row cannot replace the icon chosen below.
        Glide.with(context).clear(iv_icon);

        // Defaults for states that do not set them: WAIT and CHECKING keep the empty speed and the
        // pause icon, and statusDes is assigned only in START and FAILED.
        String speed = "";
        int stateImgId = R.drawable.icon_task_pause;
        int statusDes;

        if (transferElement.isRecord()) {
            // Only a record with FILE_CHECK_EXCEPTION shows the warning badge in the status slot;
            // every other record hides it.
            if(transferElement.getException().equals(TransferException.FILE_CHECK_EXCEPTION)) {
                holder.setImageResource(R.id.icon_status, R.drawable.icon_jing_mange);
                holder.setVisible(R.id.icon_status, true);
            } else {
                holder.setVisible(R.id.icon_status, false);
            }

            // Record rows put the formatted time in the status text and the size in tv_speed, with
            // the progress bar hidden.
            String time = FileUtils.formatTime(transferElement.getTime(), "yyyy-MM-dd HH:mm");

            holder.setText(R.id.tv_filename, srcName);
            holder.setText(R.id.tv_status_action, time);
            holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
            holder.setText(R.id.tv_speed, fileSpace);
            holder.setGone(R.id.tv_speed, false);
            holder.setGone(R.id.progress_speed, true);


            if(transferElement.getException().equals(TransferException.FILE_CHECK_EXCEPTION)) {
                // Icon precedence: the warning image for a failed file check, then a thumbnail for
                // picture or video names, otherwise a type icon from the name.
                Glide.with(context).load(R.drawable.icon_jing)
                    .apply(new RequestOptions().placeholder(R.drawable.icon_jing).error(R.drawable.icon_jing).centerCrop())
                    .into(iv_icon);
            } else if (FileUtils.isPictureOrVideo(transferElement.getSrcName())) {
                if (transferElement.isDownload()) {
                    // Downloaded items live on the device, so their thumbnail comes from a URL
                    // built from the login state and the source path.
                    String url = OneDeviceApi.genThumbnailUrl(mLoginEliSt, transferElement.getSrcPath());
                    if (FileUtils.isPictureFile(transferElement.getSrcName())) {
                        Glide.with(context).load(url)
                            .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop())
                            .into(iv_icon);
                    } else if (FileUtils.isVideoFile(transferElement.getSrcName())) {
                        Glide.with(context).load(url)
                            .apply(new RequestOptions().placeholder(R.drawable.file_icon_video).error(R.drawable.file_icon_video).centerCrop())
                            .into(iv_icon);
                    }
                } else {
                    // Uploads have a local source, so the icon is loaded straight from the file
                    // path.
                    showFileIcon(iv_icon, transferElement.getSrcPath());
                }
            } else {
                holder.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(srcName));
            }

            // Stops here so the live-task binding below never runs for records.
            return;
        }

        // Baseline status text, kept only for a state outside the switch; each listed case
        // overwrites it.
        holder.setText(R.id.tv_status_action, transferElement.isDownload() ? R.string.downloading : R.string.uploading);

        switch (transferElement.getState()) {
            case PAUSE:
                // Paused tasks get the pause-styled progress drawable and the start icon in place
                // of the pause icon.
                progress_bar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_progressbar_speed_pause));
                holder.setText(R.id.tv_status_action, R.string.txt_stopped);
                holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.main_color));
                iv_icon_status.setContentDescription(context.getString(R.string.tips_not_wifi_confirm));
                stateImgId = R.drawable.icon_task_start;
                break;
            case CHECKING:
                holder.setText(R.id.tv_status_action, R.string.checking);
                holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
                iv_icon_status.setContentDescription(context.getString(R.string.txt_stop));
                break;
            case START:
                progress_bar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_progressbar_speed));
                iv_icon_status.setContentDescription(context.getString(R.string.txt_stop));
                // The rate is the formatted byte count per second, for example fmtFileSize of
                // getSpeed followed by "/s".
                speed = FileUtils.fmtFileSize(transferElement.getSpeed()) + "/s";
                statusDes = (transferElement.isDownload() ? R.string.downloading : R.string.uploading);
                stateImgId = R.drawable.icon_task_pause;
                holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
                holder.setText(R.id.tv_status_action, statusDes);
                break;
            case WAIT:
                holder.setText(R.id.tv_status_action, R.string.waiting);
                holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
                iv_icon_status.setContentDescription(context.getString(R.string.txt_stop));
                break;
            case FAILED:
                // Failure shows the retry icon and red status text, and puts the failure reason in
                // the speed slot instead of a rate.
                stateImgId = R.drawable.icon_task_try;
                iv_icon_status.setContentDescription(context.getString(R.string.txt_try_again));
                statusDes = (transferElement.isDownload() ? R.string.download_failed : R.string.upload_failed);
                holder.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.red));
                holder.setText(R.id.tv_status_action, statusDes);
                // getFailedInfo may overwrite the task's stored exception with WIFI_UNAVAILABLE
                // and may return null.
                speed = getFailedInfo(transferElement);
                break;
        }

        holder.setText(R.id.tv_filename, srcName);
        // Live rows show the size in tv_item_space and keep tv_speed for the rate or failure text,
        // unlike record rows, which put the size in tv_speed.
        holder.setText(R.id.tv_item_space, fileSpace);
        holder.setGone(R.id.tv_speed, false);
        holder.setText(R.id.tv_speed, speed);
        holder.setImageResource(R.id.icon_status, stateImgId);
        // The bar is given a percentage from 0 to 100.
        progress_bar.setProgress(getLoadRatio(transferElement));
        // Visibility is set explicitly because a recycled holder may last have shown a record row,
        // with the progress bar gone and the status icon hidden.
        holder.setGone(R.id.progress_speed,false);
        holder.setVisible(R.id.icon_status, true);
        holder.setGone(R.id.tv_status_action, false);

        // Same icon precedence as in the record branch.
        if(transferElement.getException().equals(TransferException.FILE_CHECK_EXCEPTION)) {
            Glide.with(context).load(R.drawable.icon_jing)
                .apply(new RequestOptions().placeholder(R.drawable.icon_jing).error(R.drawable.icon_jing).centerCrop())
                .into(iv_icon);
        } else if (FileUtils.isPictureOrVideo(transferElement.getSrcName())) {
            if (transferElement.isDownload()) {
                String url = OneDeviceApi.genThumbnailUrl(mLoginEliSt, transferElement.getSrcPath());
                if (FileUtils.isPictureFile(transferElement.getSrcName())) {
                    Glide.with(context).load(url)
                        .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop())
                        .into(iv_icon);
                } else if (FileUtils.isVideoFile(transferElement.getSrcName())) {
                    Glide.with(context).load(url)
                        .apply(new RequestOptions().placeholder(R.drawable.file_icon_video).error(R.drawable.file_icon_video).centerCrop())
                        .into(iv_icon);
                }
            } else {
                showFileIcon(iv_icon, transferElement.getSrcPath());
            }
        } else {
            holder.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(srcName));
        }
    }

    /**
     * Fills a section header. With header control enabled, the right-hand text shows the control
     * title and is visible only for record headers; a click clears records for a record header and
     * otherwise pauses or resumes all tasks.
     */
    @Override
    protected void convertHeader(@NonNull BaseViewHolder helper, @NonNull TransferSection item) {
        TextView tv_header_right = helper.getView(R.id.tv_header_right);
        helper.setText(R.id.tv_header_left, item.getHeader());

        if (item.isEnableHeaderControl()) {
            helper.setGone(R.id.tv_header_right, !item.isRecordHeader());
            helper.setText(R.id.tv_header_right, item.getCtrlTitle());

            tv_header_right.setOnClickListener(v -> {
                if (!item.isRecordHeader()) {
                    pauseOrResumeAllTask(item);
                } else {
                    clearAllRecord();
                }
            });
        } else {
            // Blanks the text and drops the listener so a recycled header does not keep the
            // previous section's action.
            helper.setText(R.id.tv_header_right, "");
            tv_header_right.setOnClickListener(null);
        }
    }

    /**
     * Asks for confirmation, then deletes stored records for the current user id and device serial
     * and toasts the boolean outcome. In upload mode it passes type 2 plus the string form of
     * TransferException.NONE as an extra argument; otherwise it passes type 1 without it. Cancel
     * closes the dialog without changes.
     */
    private void clearAllRecord() {
        int title = isUpload ? R.string.confirm_clear_all : R.string.confirm_delete;
        int type = isUpload ? 2 : 1;

        new LenovoDialog.Builder(context)
            .title(title)
            .positive(R.string.confirm).onPositive((dialog, which) -> {
                dialog.dismiss();

                // User and device are read when the dialog is confirmed, not taken from
                // mLoginEliSt.
                long user_id = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid();
                String sn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();

                boolean result = isUpload ?
                    SafeBoxTransferDao.clear(user_id, sn, type, true,
                        String.valueOf(TransferException.NONE)) :
                    SafeBoxTransferDao.clear(user_id, sn, type, true);

                if (result) {
                    ToastHelper.showToast(R.string.tip_clear_success);
                } else {
                    ToastHelper.showToast(R.string.tip_clear_failed);
                }

            })
            .negative(R.string.cancel)
            .show();
    }

    /**
     * Does not refresh any row; it only affects the next clear dialog.
     */
    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    /**
     * Maps the task's exception to a message. It first checks Wi-Fi and, when none is available,
     * overwrites the element's exception with WIFI_UNAVAILABLE, so that message wins over any
     * earlier cause and stays on the element. NONE and any exception not listed give null.
     */
    private String getFailedInfo(BaseTransferElement transferElement) {
        if (!NetCheckUtil.isWifiAvailable(context)) {
            transferElement.setException(TransferException.WIFI_UNAVAILABLE);
        }

        TransferException exception = transferElement.getException();

        if (exception == TransferException.NONE)
            return null;
        if (exception == TransferException.LOCAL_SPACE_INSUFFICIENT)
            return context.getResources().getString(R.string.trans_local_space_insufficient);
        if (exception == TransferException.SERVER_SPACE_INSUFFICIENT)
            return context.getResources().getString(R.string.tip_server_space_insufficient);
        if (exception == TransferException.FAILED_REQUEST_SERVER)
            return context.getResources().getString(R.string.tip_request_failed);
        if (exception == TransferException.ENCODING_EXCEPTION)
            return context.getResources().getString(R.string.trans_decoding_exception);
        if (exception == TransferException.IO_EXCEPTION)
            return context.getResources().getString(R.string.trans_io_exception);
        // The FILE_NOT_FOUND text depends on direction: downloads get the touch-file failure text,
        // uploads the plain not-found text.
        if (exception == TransferException.FILE_NOT_FOUND)
            return transferElement.isDownload() ? context.getResources()
                .getString(R.string.trans_touch_file_failed) : context
                .getResources().getString(R.string.file_not_found);
        if (exception == TransferException.SERVER_FILE_NOT_FOUND)
            return context.getResources().getString(R.string.file_not_found);
        if (exception == TransferException.UNKNOWN_EXCEPTION)
            return context.getResources().getString(R.string.trans_unknown_exception);
        if (exception == TransferException.SOCKET_TIMEOUT)
            return context.getResources().getString(R.string.trans_socket_timeout);
        if (exception == TransferException.WIFI_UNAVAILABLE)
            return context.getResources().getString(R.string.txt_backup_no_network);

        return null;
    }

    /**
     * Percentage of bytes moved: length 512 of size 2048 gives 0.25, so 25. The cast truncates
     * rather than rounds, and a length above the size is capped at 100. Because the division is
     * done in float, a size of 0 gives Infinity, capped to 100, when length is positive, and NaN,
     * cast to 0, when length is 0.
     */
    private int getLoadRatio(BaseTransferElement transferElement) {
        float fraction = (float) transferElement.getLength() / transferElement.getSize();
        int ratio = (int) (fraction * 100);
        if (ratio > 100) {
            ratio = 100;
        }
        return ratio;
    }

    private void pauseOrResumeAllTask(TransferSection item) {
        // Direction comes from comparing the header's control title with the txt_stop string:
        // equal means tasks are running, so confirming pauses them, and anything else resumes
        // them.
        boolean isRunning = item.getCtrlTitle().equals(context.getString(R.string.txt_stop));
        int title = isRunning ? R.string.tip_pause_all_transfer_task :
            R.string.tip_resume_all_transfer_task;
        new LenovoDialog.Builder(context).title(title).positive(R.string.confirm).onPositive(
            (dialog, which) -> {
                dialog.dismiss();

                // Both box downloads and box uploads are affected, whichever section's header was
                // tapped.
                if (isRunning) {
                    mService.pauseBoxDownload();
                    mService.pauseBoxUpload();
                } else {
                    mService.continueBoxDownload();
                    mService.continueBoxUpload();
                }
            }).negative(R.string.cancel).show();
    }

    /**
     * Loads a local GIF, picture or video through Glide from a file URI, with a matching
     * placeholder and error drawable; GIF and picture names are handled the same way. Any other
     * file gets a folder icon or a type icon from its name.
     */
    private void showFileIcon(ImageView imageView, String filePath) {
        LocalFile file = new LocalFile(new File(filePath));

        if (FileUtils.isGifFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile()))
                .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop())
                .into(imageView);
        } else if (FileUtils.isPictureFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile()))
                .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop())
                .into(imageView);
        } else if (FileUtils.isVideoFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile()))
                .apply(new RequestOptions().placeholder(R.drawable.file_icon_video).error(R.drawable.file_icon_video).centerCrop())
                .into(imageView);
        } else {
            int icon = file.isDirectory() ? R.drawable.file_icon_folder : FileUtils.fmtFileIcon(file.getName());
            imageView.setImageResource(icon);
        }
    }
}
