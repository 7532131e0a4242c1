/*
 * Shows remote OneFile entries as grid cells. Folders get a fixed icon, pictures and videos get a
 * thumbnail fetched with Glide from a URL built by OneDeviceApi, and other files show their own
 * icon. In select mode each cell shows a checkbox, ticked when the caller-owned selected list
 * contains the item; setSelectMode toggles the mode and redraws.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.glide.EliCacheGlideUrl;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.util.ArrayList;

public class OneFileGridAdapter extends BaseQuickAdapter<OneFile, BaseViewHolder> {

    /**
     * Same list instance that is passed to the base adapter as its data.
     */
    public ArrayList<OneFile> mFileList;
    public boolean isSelectMode = false;
    private final Context mContext;
    private final LoginEliSt mLoginEliSt;
    /**
     * Shared with the caller, which fills it; this class only reads it.
     */
    private final ArrayList<OneFile> mSelectedList;

    public OneFileGridAdapter(Context context, ArrayList<OneFile> fileList, ArrayList<OneFile> selectedList, LoginEliSt loginEliSt) {
        super(R.layout.item_gridview_filelist_photo, fileList);
        this.mContext = context;
        this.mLoginEliSt = loginEliSt;
        this.mFileList = fileList;
        this.mSelectedList = selectedList;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, OneFile item) {
        showThumbView(baseViewHolder, item);
        if (isSelectMode) {
            CheckBox checkBox = baseViewHolder.getView(R.id.cb_select);
            baseViewHolder.setGone(R.id.cb_select, false);
            // Safe to dereference, because getSelectedList returns the list whenever isSelectMode
            // is true.
            checkBox.setChecked(getSelectedList().contains(item));
        } else {
            baseViewHolder.setGone(R.id.cb_select, true);
        }
    }

    /**
     * Builds one Glide request with the icon as both placeholder and error image.
     * DiskCacheStrategy.RESOURCE keeps the decoded, cropped thumbnail on disk instead of the
     * source bytes. An exception while starting the request is swallowed, leaving the view as it
     * was after clearing.
     */
    private void loadView(String url, int icon, ImageView imageView, long size) {
        try {
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url, size))
                    .apply(new RequestOptions()
                            .placeholder(icon)
                            .error(icon)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(imageView);
        } catch (Exception e) {

        }
    }

    private void showThumbView(BaseViewHolder baseViewHolder, OneFile item) {
        ImageView iv = baseViewHolder.getView(R.id.iv_icon);
        // Cancels an earlier request on this recycled view before choosing a new icon, so a late
        // thumbnail from another file cannot overwrite it.
        Glide.with(mContext).clear(iv);
        if (item.isDirectory()) {
            baseViewHolder.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);
        } else if (FileUtils.isPictureFile(item.getName())) {
            int icon = R.drawable.file_icon_pic;
            String thumbUrl = OneDeviceApi.genThumbnailUrl(mLoginEliSt, item);
            loadView(thumbUrl, icon, iv, item.getSize());
        } else if (item.isVideo()) {
            int icon = R.drawable.file_icon_video;
            String thumbUrl = OneDeviceApi.genThumbnailUrl(mLoginEliSt, item);
            loadView(thumbUrl, icon, iv, item.getSize());
        } else {
            baseViewHolder.setImageResource(R.id.iv_icon, item.getIcon());
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so they shift when the list changes.
        return position;
    }

    public ArrayList<OneFile> getSelectedList() {
        return isSelectMode ? mSelectedList : null;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }
}
