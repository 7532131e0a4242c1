/*
 * Shows local files with name, modification time, size and a type-based icon, and supports a
 * selection mode. Selection lives in a list supplied by the caller: convert checks each row's box
 * against it, selectAllItem fills or empties it with non-directory files, and setSelectMode
 * toggles the mode and redraws. Outside selection mode a select button shows instead of the
 * checkbox, and directories show neither.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.util.ArrayList;

public class LocalFileListAdapter extends BaseQuickAdapter<LocalFile, BaseViewHolder> {
    /**
     * Public and writable directly; setting it without setSelectMode skips the redraw.
     */
    public boolean isSelectMode = false;
    /**
     * The same list handed to the base adapter as its data, walked by selectAllItem.
     */
    public ArrayList<LocalFile> mFileList;
    /**
     * Supplied by the caller and changed in place; exposed only while selection mode is on.
     */
    private final ArrayList<LocalFile> mSelectedList;
    private final Context mContext;
    private final boolean isUpload;

    /**
     * Groups one row's views; it is rebuilt on every bind rather than cached.
     */
    static class ViewHolder {
        ImageView mIconView;
        TextView mNameTxt;
        CheckBox mSelectCb;
        TextView mTimeTxt;
        TextView mSizeTxt;
        ImageView mSelectBtn;
    }

    public LocalFileListAdapter(Context context, boolean isUpload, ArrayList<LocalFile> filesList, ArrayList<LocalFile> selectedList) {
        super(R.layout.item_listview_filelist, filesList);

        this.mContext = context;
        this.isUpload = isUpload;
        this.mFileList = filesList;
        this.mSelectedList = selectedList;
    }

    @Override
    protected void convert(BaseViewHolder helper, LocalFile localFile) {
        ViewHolder holder = new ViewHolder();
        holder.mIconView = helper.getView(R.id.iv_icon);
        holder.mNameTxt = helper.getView(R.id.txt_name);
        holder.mSelectCb = helper.getView(R.id.cb_select);
        holder.mSizeTxt = helper.getView(R.id.txt_size);
        holder.mTimeTxt = helper.getView(R.id.txt_time);
        holder.mSelectBtn = helper.getView(R.id.ibtn_select);

        holder.mNameTxt.setText(localFile.getName());
        holder.mIconView.setTag(localFile.getName());
        holder.mTimeTxt.setText(FileUtils.formatTime(localFile.lastModified()));
        // Directories show an empty size.
        holder.mSizeTxt.setText(localFile.isDirectory() ? "" : FileUtils.fmtFileSize(localFile.length()));

        // 根据文件类型显示图标
        showFileIcon(holder.mIconView, localFile);

        if (isSelectMode) {
            holder.mSelectBtn.setVisibility(View.GONE);
            holder.mSelectCb.setVisibility(View.VISIBLE);
            // contains uses LocalFile equality, so a row shows as checked only when an equal entry
            // is in the selected list.
            holder.mSelectCb.setChecked(getSelectedList().contains(localFile));
        } else {
            holder.mSelectCb.setVisibility(View.GONE);
            holder.mSelectBtn.setVisibility(View.VISIBLE);
        }

        // 目录不可选中
        if (localFile.isDirectory()) {
            holder.mSelectBtn.setVisibility(View.GONE);
            holder.mSelectCb.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when rows are inserted or removed.
        return position;
    }

    public ArrayList<LocalFile> getSelectedList() {
        // Returns null outside selection mode; convert calls it only while selection mode is on.
        return isSelectMode ? mSelectedList : null;
    }

    /**
     * Does nothing unless selection mode is on and a list is present. It clears the list, then,
     * for select-all, adds only files and never directories. It does not redraw, so the caller
     * must notify the adapter.
     */
    public void selectAllItem(boolean isSelectAll) {
        if (isSelectMode && mSelectedList != null) {
            mSelectedList.clear();
            if (isSelectAll) {
                for (LocalFile item : mFileList) {
                    if (!item.isDirectory())
                        mSelectedList.add(item);
                }
            }
        }
    }

    public void setSelectMode(boolean isSelect) {
        this.isSelectMode = isSelect;
        notifyDataSetChanged();
    }

    private void showFileIcon(ImageView imageView, LocalFile file) {
        if (FileUtils.isGifFile(file.getName())) {
            Glide.with(mContext).load(Uri.fromFile(file.getFile()))
                .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop())
                .into(imageView);
        } else if (FileUtils.isPictureFile(file.getName())) {
            Glide.with(mContext).load(Uri.fromFile(file.getFile()))
                .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop())
                .into(imageView);
        } else if (FileUtils.isVideoFile(file.getName())) {
            Glide.with(mContext).load(Uri.fromFile(file.getFile()))
                .apply(new RequestOptions().placeholder(R.drawable.file_icon_video).error(R.drawable.file_icon_video).centerCrop())
                .into(imageView);
        } else {
            // Cancels any Glide load pending on this recycled view before a plain resource is set,
            // so an earlier image cannot land on top of it.
            Glide.with(mContext).clear(imageView);
            if (file.isDirectory()) {
                imageView.setImageResource(R.drawable.file_icon_folder);
            }else {
                int resId = FileUtils.fmtFileIcon(file.getName());
                imageView.setImageResource(resId);
            }
        }
    }
}
