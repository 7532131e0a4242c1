/*
 * Binds LocalFile entries from the phone into rows for an upload picker. The list layout shows
 * name, time and size, while the grid layout shows only an icon and a checkbox. Each bind loads an
 * icon through showFileIcon and, in select mode, ticks the checkbox when the caller-owned selected
 * list holds the item. setSelectMode switches the mode and redraws every row, and getSelectedList
 * exposes the shared list only while selecting.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.util.ArrayList;

public class LocalFileUploadAdapter extends BaseQuickAdapter<LocalFile, BaseViewHolder> {

    /**
     * Owned by the caller and shared by reference; this adapter only reads it, so the caller adds
     * and removes items as the user taps.
     */
    private final ArrayList<LocalFile> mSelectedList;
    /**
     * Fixed at construction and must match the layout id passed in, since the list branch looks up
     * text views that only the list layout needs.
     */
    private final boolean isListView;
    /**
     * Writing this field directly does not redraw any rows; setSelectMode does.
     */
    public boolean isSelectMode = false;

    public LocalFileUploadAdapter(int layoutResId, ArrayList<LocalFile> data, ArrayList<LocalFile> selectedList, boolean isListView) {
        super(layoutResId, data);
        this.mSelectedList = selectedList;
        this.isListView = isListView;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, LocalFile item) {
        CheckBox checkBox = baseViewHolder.getView(R.id.cb_select);
        if (isListView) {
            baseViewHolder.setText(R.id.txt_name, item.getName());
            baseViewHolder.setText(R.id.txt_time, FileUtils.formatTime(item.lastModified()));
            // Directories get an empty size string instead of a formatted length.
            baseViewHolder.setText(R.id.txt_size, item.isDirectory() ? "" : FileUtils.fmtFileSize(item.length()));
            ImageView iv = baseViewHolder.getView(R.id.iv_icon);
            showFileIcon(iv, item);
            if (isSelectMode) {
                baseViewHolder.setVisible(R.id.ibtn_select, false);
                baseViewHolder.setVisible(R.id.cb_select, true);
                // getSelectedList cannot be null here, because it returns the list whenever
                // isSelectMode is true, which this branch has checked.
                checkBox.setChecked(getSelectedList().contains(item));
            } else {
                baseViewHolder.setVisible(R.id.ibtn_select, true);
                baseViewHolder.setVisible(R.id.cb_select, false);
            }
            // Runs after the mode branch, so directories lose both controls in either mode and
            // cannot be picked.
            if (item.isDirectory()) {
                baseViewHolder.setGone(R.id.ibtn_select, true);
                baseViewHolder.setGone(R.id.cb_select, true);
            }
        } else {
            ImageView iv = baseViewHolder.getView(R.id.iv_icon);
            showFileIcon(iv, item);
            if (isSelectMode) {
                baseViewHolder.setVisible(R.id.cb_select, true);
                checkBox.setChecked(getSelectedList().contains(item));
            } else {
                baseViewHolder.setVisible(R.id.cb_select, false);
            }
        }
    }

    private void showFileIcon(ImageView iv, LocalFile item) {
        // Clearing first cancels any Glide request still bound to this recycled view, so an image
        // for a previous item cannot land after the new icon is set.
        Glide.with(MyApplication.getAppContext()).clear(iv);
        // GIFs and pictures share the picture placeholder; the checks run in order, so a name
        // matching several types takes the first branch.
        if (FileUtils.isGifFile(item.getName()) || FileUtils.isPictureFile(item.getName())) {
            //加载图片预览
            Glide.with(MyApplication.getAppContext())
                    .load(Uri.fromFile(item.getFile()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.file_icon_pic)
                            .error(R.drawable.file_icon_pic)
                            .centerCrop()
                    )
                    .into(iv);
        } else if (FileUtils.isVideoFile(item.getName())) {
            //加载视频预览
            Glide.with(MyApplication.getAppContext())
                    .load(Uri.fromFile(item.getFile()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.file_icon_video)
                            .error(R.drawable.file_icon_video)
                            .centerCrop()
                    )
                    .into(iv);
        } else if (item.isDirectory()) {
            //加载文件夹
            iv.setImageResource(R.drawable.file_icon_folder);
        } else {
            //加载文件类型
            iv.setImageResource(FileUtils.fmtFileIcon(item.getName()));
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change when rows are inserted or removed above an item.
        return position;
    }

    public ArrayList<LocalFile> getSelectedList() {
        return isSelectMode ? mSelectedList : null;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }
}
