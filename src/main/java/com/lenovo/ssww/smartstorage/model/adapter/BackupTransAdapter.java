/*
 * Binds backup tasks and section headers in a sectioned transfer list. convert takes a BackupTrans
 * from each section item and picks an icon from its backup type. It then shows either a completed
 * state, when no items remain, or a layout chosen by TransferState: progress-bar drawable,
 * done/total text, status label and colour, and a start or pause icon. getLoadRatio turns the
 * remaining count and the total into the bar's percentage. convertHeader fills in the header title
 * and blanks the right-hand text when header controls are off.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.backup.BackupType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.BackupTrans;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TransBackupSection;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;

import java.util.List;

/**
 * 类描述：传输 表格Adapter
 */
public class BackupTransAdapter extends BaseSectionQuickAdapter<TransBackupSection, BaseViewHolder> {

    private final Context context;

    public BackupTransAdapter(Context context, List<TransBackupSection> data) {
        super(R.layout.layout_transfer_header, R.layout.item_recyclerview_transfer, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, TransBackupSection item) {
        // The bar is fetched directly because its drawable and progress are set on the view, not
        // through helper setters.
        ProgressBar progressBar = helper.getView(R.id.progress_speed);

        BackupTrans backupTrans = item.getBackupTrans();
        String name = backupTrans.getBackupName();
        // The spacer view is hidden on every row.
        helper.setGone(R.id.tv_item_space, true);
        // The folder icon is kept for any backup type that none of the cases below match.
        int iconId = R.drawable.icon_trans_folder;
        switch (backupTrans.getBackupType()){
            case BackupType.ALBUM:
                iconId = R.drawable.icon_trans_pic;
                break;
            case BackupType.VIDEO: {
                iconId = R.drawable.icon_trans_video;
            }
            break;
            case BackupType.AUDIO:
                iconId = R.drawable.icon_trans_yinpin;
                break;
            case BackupType.DOC:
                iconId = R.drawable.icon_trans_file;
                break;

        }

        helper.setImageResource(R.id.iv_icon, iconId);
        // This default label is overwritten below in the completed branch and in every listed
        // state.
        helper.setText(R.id.tv_status_action, R.string.txt_backup_ing);
        // getCount is the number still left, so the text shows done over total: total 10 and count
        // 3 give "7/10". Math.max keeps the done part at 0 if count ever exceeds total.
        String txtStatus = Math.max(backupTrans.getTotal() - backupTrans.getCount(), 0) + "/" + backupTrans.getTotal();
        // Zero remaining items marks the task as finished, and all progress widgets and the action
        // icon are hidden whatever the state is.
        if (backupTrans.getCount() == 0) {//已经完成
            helper.setText(R.id.tv_status_action, R.string.completed);
            helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
            helper.setGone(R.id.tv_speed, true);
            helper.setGone(R.id.progress_speed, true);
            helper.setGone(R.id.icon_status, true);
            helper.setGone(R.id.layout_icon_status, true);
        } else {
            TransferState transferState = backupTrans.getState();
            // The pause icon is the default action, shown while running. Paused and offline states
            // switch it to the start icon.
            int progressIconRes = R.drawable.icon_task_pause;
            // Both status views are made visible again because a recycled row may have hidden them
            // in the completed branch.
            helper.setGone(R.id.icon_status, false);
            helper.setGone(R.id.layout_icon_status, false);
            switch (transferState) {
                case START:
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_progressbar_speed));
                    helper.setGone(R.id.progress_speed, false);
                    progressBar.setProgress(getLoadRatio(backupTrans));
                    helper.setText(R.id.tv_speed, txtStatus);
                    helper.setGone(R.id.tv_speed, false);

                    helper.setText(R.id.tv_status_action, R.string.txt_backup_ing);
                    helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
                    break;
                case PAUSE:
                    // Pause swaps in a different bar drawable and uses the main colour for the
                    // stopped label, to set it apart from running and offline rows.
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_progressbar_speed_pause));
                    helper.setGone(R.id.progress_speed, false);
                    progressBar.setProgress(getLoadRatio(backupTrans));
                    helper.setGone(R.id.tv_speed, true);
                    helper.setText(R.id.tv_status_action, R.string.txt_stopped);
                    helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.main_color));
                    progressIconRes = R.drawable.icon_task_start;
                    break;
                case NOT_WIFI:
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_progressbar_speed));
                    helper.setGone(R.id.progress_speed, false);
                    progressBar.setProgress(getLoadRatio(backupTrans));
                    helper.setText(R.id.tv_speed, txtStatus);
                    // The done/total text is still set here, but the view stays hidden, so only
                    // the no-Wi-Fi label shows.
                    helper.setGone(R.id.tv_speed, true);
                    helper.setText(R.id.tv_status_action, R.string.txt_backup_no_wifi);
                    helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
                    progressIconRes = R.drawable.icon_task_start;
                    break;
                case NOT_NETWORK:
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_progressbar_speed));
                    helper.setGone(R.id.progress_speed, false);
                    progressBar.setProgress(getLoadRatio(backupTrans));
                    helper.setText(R.id.tv_speed, txtStatus);
                    helper.setGone(R.id.tv_speed, true);
                    helper.setText(R.id.tv_status_action, R.string.txt_backup_no_network);
                    helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.color_666666));
                    progressIconRes = R.drawable.icon_task_start;
                    break;


            }
            // Applied after the switch so that the icon reflects whichever state case changed
            // progressIconRes.
            helper.setImageResource(R.id.icon_status, progressIconRes);

        }
        helper.setText(R.id.tv_filename, name);
    }

    /**
     * Returns the completed share as 0–100. For total 8 and 2 remaining, (8 − 2) / 8 × 100 = 75.
     * Float math keeps the fraction before the cast truncates it.
     */
    private int getLoadRatio(BackupTrans backupTrans) {
        float leftCount = backupTrans.getCount();
        float max = backupTrans.getTotal();
        // A zero total counts as fully done and also avoids dividing by zero.
        if (max == 0) return 100;
        int ratio = (int) (((max - leftCount) / max) * 100);
        // Caps the result at 100. When the remaining count exceeds the total, the result goes
        // negative and is passed through as is.
        return ratio > 100 ? 100 : ratio;
    }

    /**
     * Header rows only get the section title. The right-hand text is cleared when the section says
     * its header controls are disabled.
     */
    @Override
    protected void convertHeader(BaseViewHolder helper, TransBackupSection item) {
        helper.setText(R.id.tv_header_left, item.getHeader());
        // When controls are enabled, the right-hand text is left as the layout or an earlier bind
        // set it.
        if (!item.isEnableHeaderControl()){
            helper.setText(R.id.tv_header_right,"");
        }
    }
}
