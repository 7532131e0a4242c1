/*
 * Renders a photo timeline as a sectioned grid. Header entries show a date label, and item entries
 * show a picture or video thumbnail loaded with Glide from OneDeviceApi URLs, or a type icon. The
 * caller owns both the section list used as data and the selected list; convert ticks checkboxes
 * from the selected list, and selectAllItem fills it from every section. Without login info,
 * thumbnails fall back to fixed icons.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.GridPhotoSection;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.glide.EliCacheGlideUrl;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.util.ArrayList;

public class OneGridPhotoAdapter extends BaseSectionQuickAdapter<GridPhotoSection, BaseViewHolder> {

    private final Context mContext;
    private final ArrayList<GridPhotoSection> mGridPhotoSectionList;
    /**
     * Caller-owned, and holds GridPhotoSection entries, including headers when filled by
     * selectAllItem.
     */
    private final ArrayList<GridPhotoSection> mSelectedGridPhotoSectionList;
    private final LoginEliSt mLoginEliSt;
    public boolean isSelectMode = false;
    private static final String TAG = "OneGridPhotoAdapter";

    public OneGridPhotoAdapter(Context context, LoginEliSt loginInfo, ArrayList<GridPhotoSection> sectionList, ArrayList<GridPhotoSection> selectedList) {
        // The first layout inflates header entries and the second inflates photo cells, both drawn
        // from the same sectionList.
        super(R.layout.layout_timeline_header, R.layout.item_gridview_filelist_photo, sectionList);
        this.mContext = context;
        this.mGridPhotoSectionList = sectionList;
        this.mLoginEliSt = loginInfo;
        this.mSelectedGridPhotoSectionList = selectedList;
    }

    @Override
    protected void convertHeader(@NonNull BaseViewHolder helper, GridPhotoSection item) {
        // A header containing the txt_1970 string is shown as unknown_photo_date; other headers
        // show their text as is.
        if (item.getHeader().contains(mContext.getString(R.string.txt_1970))) {
            helper.setText(R.id.header, mContext.getString(R.string.unknown_photo_date));
        } else {
            helper.setText(R.id.header, item.getHeader());
        }
    }

    /**
     * 带缓存的图片预览
     */
    private void showPicturePreview(ImageView imageView, OneFile item) {
        // Without login info no thumbnail URL can be built, so the static picture icon is shown.
        if (mLoginEliSt == null) {
            imageView.setImageResource(R.drawable.file_icon_pic);
            return;
        }
        String thumbUrl = OneDeviceApi.genThumbnailUrl(mLoginEliSt, item);
        try {
            loadView(thumbUrl, R.drawable.file_icon_pic, imageView, item.getSize());
        } catch (Exception e) {

        }
    }

    /**
     * Exceptions from this request are caught by showPicturePreview. Both listener callbacks
     * return false, which lets Glide go on to set the loaded image or the error icon itself.
     */
    private void loadView(final String url, int icon, ImageView imageView, final long size) {
        Glide.with(mContext)
                .load(new EliCacheGlideUrl(url, size))
                .apply(new RequestOptions()
                .placeholder(icon)
                .error(icon).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(
                            Drawable resource, Object model, Target<Drawable> target,
                            DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(
                            @Nullable GlideException e, Object model, Target<Drawable> target,
                            boolean isFirstResource) {
                        new EliCacheGlideUrl(url, size).getCacheKey();
                        return false;
                    }
                }).into(imageView);

    }

    /**
     * Uses the same fallback as pictures but with the video icon. The whole request sits inside a
     * try, so a failure while starting it is dropped.
     */
    private void showVideoPreview(ImageView imageView, OneFile item) {
        try {
            if (mLoginEliSt == null) {
                imageView.setImageResource(R.drawable.file_icon_video);
                return;
            }
            String thumbUrl = OneDeviceApi.genThumbnailUrl(mLoginEliSt, item);
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(thumbUrl, item.getSize()))
                    .apply(new RequestOptions()
                    .placeholder(R.drawable.file_icon_video)
                    .error(R.drawable.file_icon_video)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            )
                    .into(imageView);
        } catch (Exception e) {

        }
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, GridPhotoSection item) {
        // A new holder is made on each bind only to name the two views; nothing is stored on the
        // item view.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mIconView = baseViewHolder.getView(R.id.iv_icon);
        viewHolder.mSelectCb = baseViewHolder.getView(R.id.cb_select);
        // Skips binding entirely when the shared section list has been emptied.
        if (mGridPhotoSectionList.size() > 0) {
            OneFile oneFile = item.getOneFile();
            // Picture and video are decided from the name through FileUtils, not by
            // OneFile.isVideo.
            if (FileUtils.isPictureFile(oneFile.getName())) {
                showPicturePreview(viewHolder.mIconView, oneFile);
            } else if (FileUtils.isVideoFile(oneFile.getName())) {
                showVideoPreview(viewHolder.mIconView, oneFile);
            } else {
                viewHolder.mIconView.setImageResource(oneFile.getIcon());
            }
            if (isSelectMode) {
                baseViewHolder.setVisible(R.id.cb_select, true);
                // Counts are compared, not contents. With 2 headers and 8 photos in the data,
                // selectAllItem(true) copies all 10 entries, the sizes match and every box is
                // ticked.
                if (isSelectedAll()) {
                    viewHolder.mSelectCb.setChecked(true);
                } else {
                    viewHolder.mSelectCb.setChecked(mSelectedGridPhotoSectionList.contains(item));
                }
            } else {
                baseViewHolder.setVisible(R.id.cb_select, false);
            }
        }
    }

    /**
     * 是否全选
     */
    private boolean isSelectedAll() {
        return mSelectedGridPhotoSectionList.size() == getData().size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal row positions, with headers included.
        return position;
    }

    public ArrayList<GridPhotoSection> getSelectedList() {
        return isSelectMode ? mSelectedGridPhotoSectionList : null;
    }

    /**
     * Acts only in select mode. It empties the shared list and, for true, copies every section
     * including headers. No redraw is sent.
     */
    public void selectAllItem(boolean selectedAll) {
        if (isSelectMode && mSelectedGridPhotoSectionList != null) {
            mSelectedGridPhotoSectionList.clear();
            if (selectedAll) {
                mSelectedGridPhotoSectionList.addAll(mGridPhotoSectionList);
            }
        }
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Plain holder for the icon and checkbox looked up in convert.
     */
    static class ViewHolder {
        ImageView mIconView;
        CheckBox mSelectCb;
    }
}
