/*
 * Binds a sectioned list of transfer tasks, turning each task's state, byte counts, error data and
 * source path into a row, and gives section headers an optional clear-all control. convert reads
 * one OtherTransferElement per row: it derives a percent, picks status text and visibility by
 * state code, then sets the end time and a shortened file name. Pids gathered by
 * setFinishedTaskList are the shared state that the header click checks and that clearAllRecord
 * passes to TaskManageOneDeviceApi.delete once the user confirms in a dialog.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.transfer.TaskManageOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.OtherTransferSection;
import com.lenovo.ssww.smartstorage.model.transfer.OtherTransferElement;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class OtherTransferAdapter extends BaseSectionQuickAdapter<OtherTransferSection, BaseViewHolder> {
    private final Context context;
    /**
     * Pids appended by setFinishedTaskList and sent as they are by clearAllRecord; while it is
     * empty the header control shows a toast instead of the dialog.
     */
    private final ArrayList<String> pidList = new ArrayList<>();
    private final LoginEliSt mLoginEliSt;

    public OtherTransferAdapter(Context context, List<OtherTransferSection> data) {
        super(R.layout.layout_transfer_header, R.layout.item_recyclerview_other_transfer, data);
        this.context = context;
        // The session is read once here, so clearAllRecord does not see a later change in
        // LoginManage.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
    }

    @Override
    protected void convert(BaseViewHolder helper, OtherTransferSection item) {

        OtherTransferElement otherTransferElement = item.getTransferElement();
        int state = otherTransferElement.getState();
        long total = otherTransferElement.getSize();
        long progress = otherTransferElement.getLength();
        // Integer percent for the status text, left at 0 when the size is 0 or negative so the
        // division cannot fail; e.g. 50 of 200 bytes gives 50 * 100 / 200 = 25.
        long percent = 0;
        if (total > 0) {
            percent = progress * 100 / total;
        }
        ProgressBar progressBar = helper.getView(R.id.progress_speed);
        progressBar.setVisibility(View.VISIBLE);
        TextView tv_percent = helper.getView(R.id.tv_percent);
        tv_percent.setVisibility(View.VISIBLE);
        progressBar.setProgress(getLoadRatio(otherTransferElement));
        // The color is reset on every bind because a recycled row may still carry the red set for
        // a failed task.
        helper.setTextColor(R.id.tv_percent, ContextCompat.getColor(context, R.color.main_color));
        switch (state) {
            // States 0 and 1 hide the time line; at 100 or more the fixed 100-percent string
            // replaces the computed number.
            case 0:
            case 1:
                helper.setGone(R.id.tv_path, true);
                tv_percent.setVisibility(View.GONE);
                String txt_percent = context.getString(R.string.file_manage_move);
                if (percent >= 100) {
                    tv_percent.setText(MessageFormat.format("{0}{1}", txt_percent, context.getString(R.string.txt_100_percent)));
                } else {
                    tv_percent.setText(MessageFormat.format("{0}{1}%", txt_percent, percent));
                }
                break;
            case -1://失败

                helper.setGone(R.id.tv_path, true);
                tv_percent.setVisibility(View.VISIBLE);
                if (otherTransferElement.getErrCode() != 0) {
                    tv_percent.setText(HttpErrorNo.getDeviceMsg(otherTransferElement.getErrCode(), context.getString(R.string.txt_failed)));
                    progressBar.setVisibility(View.GONE);
                } else if (otherTransferElement.getErrCode() == 0 && !EmptyUtils.isEmpty(otherTransferElement.getTaskFailed())) {
                    try {
                        // Each pass overwrites the text, so only the last failed entry's message
                        // remains; in this branch the progress bar stays visible unless an
                        // exception is thrown.
                        for (int i = 0; i < otherTransferElement.getTaskFailed().size(); i++) {
                            tv_percent.setText(HttpErrorNo.getDeviceMsg(otherTransferElement.getTaskFailed().get(i).getErrno(), otherTransferElement.getTaskFailed().get(i).getErrMsg()));
                        }
                    } catch (Exception e) {
                        tv_percent.setText(context.getString(R.string.txt_failed));
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    tv_percent.setText(context.getString(R.string.txt_failed));
                    progressBar.setVisibility(View.GONE);
                }
                helper.setTextColor(R.id.tv_percent, ContextCompat.getColor(context, R.color.red));
                break;
            case 3:
                helper.setGone(R.id.tv_path, false);
                tv_percent.setText(context.getString(R.string.txt_cancel));
                tv_percent.setVisibility(View.VISIBLE);
                break;
            // State 4 shows only the time line; any state without a case keeps the bar and percent
            // made visible before the switch.
            case 4:

                helper.setGone(R.id.tv_path, false);
                progressBar.setVisibility(View.GONE);
                tv_percent.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Requires at least one source path, and only the first is shown.
        String src = otherTransferElement.getSrcPath().get(0);
        // End time is in seconds, scaled by 1000 to milliseconds.
        helper.setText(R.id.tv_path, FileUtils.formatTime(otherTransferElement.getEndTime() * 1000L ,"yyyy-MM-dd HH:mm"));
        // The regex matches one literal backslash, so "a\b\c.txt" yields "c.txt"; a path with no
        // backslash stays whole.
        String[] split = src.split("\\\\");
        String filename = split[split.length - 1];
        // A 20-character name keeps its first 16 characters plus "...".
        if(filename.length() > 16){
            filename = filename.substring(0, 16) + "...";
        }
        int count = otherTransferElement.getTotal();
        if (count > 1) {
            helper.setText(R.id.tv_filename, String.format(context.getString(R.string.txt_file), "“" + filename + "”", count));
        } else {
            helper.setText(R.id.tv_filename, filename);
        }
    }

    private int getLoadRatio(OtherTransferElement otherTransferElement) {
        // Float ratio times 100, truncated by the cast; 150 of 200 gives 75. A size of 0 gives
        // NaN, cast to 0, when length is 0, or infinity otherwise, cast to Integer.MAX_VALUE and
        // then capped to 100.
        int result = (int) (((float)otherTransferElement.getLength() / otherTransferElement.getSize()) * 100f);
        if (result > 100) return 100;
        return result;
    }

    @Override
    protected void convertHeader(BaseViewHolder helper, OtherTransferSection item) {
        TextView tv_right = helper.getView(R.id.tv_header_right);
        helper.setText(R.id.tv_header_left, item.getHeader());
        // Shown only for headers that enable it and are not record headers; the other branch
        // clears the text, hides it and drops the listener so a recycled header keeps no old click
        // action.
        if (item.isEnableHeaderControl()) {
            helper.setGone(R.id.tv_header_right, !item.isRecordHeader());
            helper.setText(R.id.tv_header_right, item.getCtrlTitle());
            tv_right.setOnClickListener(v -> {
                if (pidList.size() == 0) {
                    ToastHelper.showToast(R.string.tips_record_empty);
                    return;
                }
                showClearAllRecordDialog();
            });
        } else {
            helper.setText(R.id.tv_header_right, "");
            helper.setGone(R.id.tv_header_right, true);
            tv_right.setOnClickListener(null);
        }
    }

    private void showClearAllRecordDialog() {
        new LenovoDialog.Builder(context)
                .title(R.string.confirm_clear_all)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    clearAllRecord();
                })
                .negative(R.string.cancel)
                .show();
    }

    /**
     * A new API object is built per call with the session captured in the constructor; results
     * appear only as toasts, and pidList is left unchanged.
     */
    private void clearAllRecord() {
        TaskManageOneDeviceApi api = new TaskManageOneDeviceApi(mLoginEliSt);
        api.setOnDeleteTaskLisListener(new TaskManageOneDeviceApi.OnDeleteTaskLisListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url) {
                ToastHelper.showToast(R.string.tip_clear_success);
            }

            @Override
            public void onFailure(String url, int error, String msg) {
                ToastHelper.showToast(R.string.tip_clear_failed);
            }
        });
        api.delete(pidList, "delete");
    }

    /**
     * Appends rather than replaces, so pids from earlier calls stay; a null or empty list adds
     * nothing.
     */
    public void setFinishedTaskList(List<OtherTransferSection> otherTransferSections) {
        ArrayList<String> list = new ArrayList<>();
        if (!EmptyUtils.isEmpty(otherTransferSections)) {
            for (int i = 0; i < otherTransferSections.size(); i++) {
                list.add(otherTransferSections.get(i).getTransferElement().getPid());
            }
            pidList.addAll(list);
        }
    }
}
