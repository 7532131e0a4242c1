/*
 * Binds recent-activity records of four view types: file and audio rows show a name and icon,
 * while picture and video rows show up to four thumbnails fetched from the device. Each row opens
 * with a time line built from the record's creation time, client and action. Selection mode,
 * switched by setSelectMode, shows a checkbox per row whose state comes from the caller-owned
 * selected list. The session held here builds the thumbnail URLs and can be replaced through
 * setLoginSession.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.ActionRecord;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.MultipleRecent;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.glide.EliCacheGlideUrl;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends BaseMultiItemQuickAdapter<MultipleRecent, BaseViewHolder> {

    private boolean isSelectMode = false;
    /**
     * Owned by the caller; the adapter only reads it to decide which checkboxes are checked.
     */
    private final List<MultipleRecent> mSelectedList;
    private LoginEliSt mLoginEliSt;
    private final Context mContext;

    public RecentAdapter(Context context, LoginEliSt loginEliSt, List<MultipleRecent> lists, List<MultipleRecent> selectList) {
        super(lists);
        this.mContext = context;
        this.mLoginEliSt = loginEliSt;
        this.mSelectedList = selectList;
        // File and audio share one layout and picture and video share another, so convert branches
        // on view type to fill them.
        addItemType(MultipleRecent.FILE, R.layout.layout_recent_file);
        addItemType(MultipleRecent.AUDIO, R.layout.layout_recent_file);
        addItemType(MultipleRecent.PIC, R.layout.layout_recent_pic);
        addItemType(MultipleRecent.VIDEO, R.layout.layout_recent_pic);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MultipleRecent item) {
        ActionRecord record = item.getRecord();
        ArrayList<OneFile> fileList = item.getRecord().getFileList();
        // An empty file list still binds time and selection; each type clears what it cannot
        // fill.
        int act = item.getRecord().getAction();
        // "ios" in any case becomes "iPhone", other values get an upper-case first letter
        // ("android" becomes "Android"), and a missing client becomes "unknown".
        String client = item.getRecord().getClient();
        String clientName ="";
        if (!EmptyUtils.isEmpty(client)){
            clientName = "ios".equalsIgnoreCase(client) ? "iPhone": client.substring(0,1).toUpperCase() + client.substring(1);
        }
        if(EmptyUtils.isEmpty(clientName)){
            clientName ="unknown";
        }
        // Creation time is in seconds, scaled to milliseconds; the action value is passed to
        // getString as a string resource id.
        helper.setText(R.id.tv_time, FileUtils.formatTime(record.getCtime() * 1000L) + "  " + clientName + mContext.getResources().getString(act));
        // In select mode the checkbox replaces the select button, and outside it the reverse.
        if (isSelectMode) {
            helper.setGone(R.id.cb_select, false);
            helper.setGone(R.id.ibtn_select, true);
            CheckBox checkBox = helper.getView(R.id.cb_select);
            // When the selected list is as large as the data, every row is checked without a
            // lookup.
            if (isSelectedAll()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(mSelectedList.contains(item));
            }
        } else {
            helper.setGone(R.id.cb_select, true);
            helper.setGone(R.id.ibtn_select, false);
        }
        switch (helper.getItemViewType()) {
            // A total above 1 shows the first file's quoted name with the count, a total of 1
            // shows the name alone, and an empty list clears name and icon; a non-empty list with
            // a total below 1 matches no branch and keeps the row's earlier content.
            case MultipleRecent.AUDIO:
                int count = item.getTotal();
                if (!EmptyUtils.isEmpty(fileList) && count > 1) {
                    OneFile data = fileList.get(0);
                    helper.setText(R.id.tv_name, String.format(mContext.getString(R.string.txt_recent_audio), "“" + data.getName() + "”", count));
                    helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(data.getName()));
                } else if (!EmptyUtils.isEmpty(fileList) && count == 1) {
                    OneFile data = fileList.get(0);
                    helper.setText(R.id.tv_name, data.getName());
                    helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(data.getName()));
                } else if (EmptyUtils.isEmpty(fileList)) {
                    helper.setText(R.id.tv_name, "");
                    helper.setImageDrawable(R.id.iv_icon, null);
                }
                break;
            case MultipleRecent.FILE:
                // count was declared in the audio case; the shared switch scope lets this case
                // assign and reuse it.
                count = item.getTotal();
                if (!EmptyUtils.isEmpty(fileList) && count > 1) {
                    OneFile data = fileList.get(0);
                    helper.setText(R.id.tv_name, String.format(mContext.getString(R.string.txt_file), "“" + data.getName() + "”", count));
                    helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(data.getName()));
                } else if (!EmptyUtils.isEmpty(fileList) && count == 1) {
                    OneFile data = fileList.get(0);
                    helper.setText(R.id.tv_name, data.getName());
                    helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(data.getName()));
                } else if (EmptyUtils.isEmpty(fileList)) {
                    helper.setText(R.id.tv_name, "");
                    helper.setImageDrawable(R.id.iv_icon, null);
                }
                break;
            case MultipleRecent.PIC:
                // All four slots and the overflow counter are hidden first, so a recycled row
                // shows only the thumbnails bound now.
                helper.setVisible(R.id.pic_one, false);
                helper.setVisible(R.id.pic_two, false);
                helper.setVisible(R.id.pic_three, false);
                helper.setVisible(R.id.pic_four, false);
                helper.setVisible(R.id.more_count, false);
                if (fileList != null) {
                    count = item.getTotal();
                    // Only the first four entries fill slots, and later entries build a URL but
                    // load nothing; a total of 7 with five entries shows four thumbnails and the
                    // overflow counter.
                    for (int i = 0; i < fileList.size(); i++) {
                        OneFile data = fileList.get(i);
                        String url = OneDeviceApi.genThumbnailUrl(mLoginEliSt, data);
                        // A failure while loading one thumbnail is swallowed, leaving the other
                        // slots as they are.
                        try {
                            if (i == 0) {
                                helper.setVisible(R.id.pic_one, true);
                                Glide.with(mContext).load(new EliCacheGlideUrl(url, data.getSize())).
                                        apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop()).into((ImageView) helper.getView(R.id.pic_one));
                            } else if (i == 1) {
                                helper.setVisible(R.id.pic_two, true);
                                Glide.with(mContext).load(new EliCacheGlideUrl(url, data.getSize())).
                                        apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop()).into((ImageView) helper.getView(R.id.pic_two));
                            } else if (i == 2) {
                                helper.setVisible(R.id.pic_three, true);
                                Glide.with(mContext).load(new EliCacheGlideUrl(url, data.getSize())).
                                        apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop()).into((ImageView) helper.getView(R.id.pic_three));
                            } else if (i == 3) {
                                helper.setVisible(R.id.pic_four, true);
                                Glide.with(mContext).load(new EliCacheGlideUrl(url, data.getSize())).
                                        apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop()).into((ImageView) helper.getView(R.id.pic_four));
                            }
                        } catch (Exception e) {
                        }
                        // Set on each pass to the same value, so the counter shows whenever the
                        // total exceeds 4 and the list is non-empty.
                        helper.setVisible(R.id.more_count, count > 4);
                    }

                }
                break;
            case MultipleRecent.VIDEO:
                // Same flow as pictures, with the video icon as placeholder and error image.
                helper.setVisible(R.id.pic_one, false);
                helper.setVisible(R.id.pic_two, false);
                helper.setVisible(R.id.pic_three, false);
                helper.setVisible(R.id.pic_four, false);
                helper.setVisible(R.id.more_count, false);
                if (fileList != null) {
                    count = item.getTotal();
                    for (int i = 0; i < fileList.size(); i++) {
                        OneFile data = fileList.get(i);
                        String url = OneDeviceApi.genThumbnailUrl(mLoginEliSt, data);
                        try {
                            if (i == 0) {
                                helper.setVisible(R.id.pic_one, true);
                                Glide.with(mContext).load(new EliCacheGlideUrl(url, data.getSize())).
                                        apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop()).into((ImageView) helper.getView(R.id.pic_one));
                            } else if (i == 1) {
                                helper.setVisible(R.id.pic_two, true);
                                Glide.with(mContext).load(new EliCacheGlideUrl(url, data.getSize())).
                                        apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop()).into((ImageView) helper.getView(R.id.pic_two));
                            } else if (i == 2) {
                                helper.setVisible(R.id.pic_three, true);
                                Glide.with(mContext).load(new EliCacheGlideUrl(url, data.getSize())).
                                        apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop()).into((ImageView) helper.getView(R.id.pic_three));
                            } else if (i == 3) {
                                helper.setVisible(R.id.pic_four, true);
                                Glide.with(mContext).load(new EliCacheGlideUrl(url, data.getSize())).
                                        apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop()).into((ImageView) helper.getView(R.id.pic_four));
                            }
                        } catch (Exception e) {
                        }
                        helper.setVisible(R.id.more_count, count > 4);
                    }

                }
                break;
            default:
                break;
        }
    }

    private boolean isSelectedAll() {
        // Compares sizes only, so it is true whenever both lists hold the same number of items.
        return mSelectedList.size() == getData().size();
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    public void setLoginSession(LoginEliSt loginEliSt) {
        // Rows bound after this use the new session for thumbnail URLs; rows already on screen
        // keep their images until rebound.
        this.mLoginEliSt = loginEliSt;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        // Rebinds every row so that checkboxes and select buttons switch at once.
        notifyDataSetChanged();
    }
}
