/*
 * Binds remote OneFile entries into list rows showing name, time, size, a type icon or thumbnail,
 * and either a select button or a checkbox. Row appearance depends on flags kept on the adapter:
 * isSelectMode, checkAble, and isSearchResult with its filter words, which callers set before a
 * redraw. The caller owns the selected list; selectAllItem fills or empties it from mFileList, and
 * convert reads it to tick checkboxes. Directories hide their selection controls and size, and
 * search mode finally overwrites the name with highlighted matches.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.glide.EliCacheGlideUrl;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OneFileListAdapter extends BaseQuickAdapter<OneFile, BaseViewHolder> {

    public ArrayList<OneFile> mFileList;
    public boolean isSelectMode = false;
    private final Context mContext;
    private final LoginEliSt mLoginEliSt;
    private final ArrayList<OneFile> mSelectedList;
    /**
     * Only switches the select button's drawable between icon_right and icon_selct_enabled; it
     * does not block selection.
     */
    private boolean checkAble = true;
    private boolean isSearchResult = false;
    /**
     * Starts empty, so the highlight loop is skipped until setSearchFilter supplies words.
     */
    private String[] mSearchFilter = new String[]{};

    public void setCheckAble(boolean status) {
        this.checkAble = status;
    }

    public OneFileListAdapter(Context context, LoginEliSt loginEliSt, @Nullable ArrayList<OneFile> fileList, ArrayList<OneFile> selectedList) {
        super(R.layout.item_listview_filelist, fileList);
        this.mContext = context;
        this.mLoginEliSt = loginEliSt;
        this.mFileList = fileList;
        this.mSelectedList = selectedList;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, OneFile item) {
        // Directory names pass through MultiUrlUtils.getBackupDbFileName before display; file
        // names are shown as stored.
        String fileName = item.isDirectory() ? MultiUrlUtils.getBackupDbFileName(item.getName()) : item.getName();
        baseViewHolder.setText(R.id.txt_name, fileName);
        String path = item.getPath();
        // The literal is "safebox" followed by one backslash. A directory under it whose path has
        // no trailing backslash and contains the backup path id gets the current_phone string
        // appended to its name.
        if (item.isDirectory() && path.startsWith("safebox\\") && isTopRoot(path) && path.contains(Constants.getBackupPathId())) {
            String tips = mContext.getResources().getString(R.string.current_phone);
            baseViewHolder.setText(R.id.txt_name, fileName + tips);
        }
        baseViewHolder.setText(R.id.txt_time, item.getFmtTime());
        baseViewHolder.setText(R.id.txt_size, item.getFmtSize());
        // The status icon is shown only for items whose path is empty.
        baseViewHolder.setGone(R.id.iv_status, !EmptyUtils.isEmpty(path));
        if (!checkAble) {
            baseViewHolder.setImageResource(R.id.ibtn_select, R.drawable.icon_right);
        } else {
            baseViewHolder.setImageResource(R.id.ibtn_select, R.drawable.icon_selct_enabled);
        }
        if (isSelectMode) {
            baseViewHolder.setGone(R.id.ibtn_select, true);
            baseViewHolder.setGone(R.id.cb_select, false);
            CheckBox checkBox = baseViewHolder.getView(R.id.cb_select);
            // A size match counts as all selected: with 12 rows and 12 selected entries every box
            // is ticked, without checking which entries those are.
            if (isSelectedAll()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(mSelectedList.contains(item));
            }
        } else {
            baseViewHolder.setGone(R.id.ibtn_select, false);
            baseViewHolder.setGone(R.id.cb_select, true);
        }
        // Applied after the mode block, so directories never show a select button or checkbox.
        // Their time line stays hidden unless getIsUserDelete() is 1, in which case it shows
        // tips_user_delete instead.
        if (item.isDirectory()) {
            baseViewHolder.setGone(R.id.ibtn_select, true);
            baseViewHolder.setGone(R.id.cb_select, true);
            baseViewHolder.setGone(R.id.txt_time, true);
            if (item.getIsUserDelete() == 1) {
                baseViewHolder.setGone(R.id.txt_time, false);
                baseViewHolder.setText(R.id.txt_time, R.string.tips_user_delete);
            }
            baseViewHolder.setGone(R.id.txt_size, true);
        } else {
            // Rows are recycled, so a file row must show again the time and size that an earlier
            // directory bind hid.
            baseViewHolder.setGone(R.id.txt_time, false);
            baseViewHolder.setGone(R.id.txt_size, false);
        }
        showThumbView(baseViewHolder, item);
        // The text is rebuilt from item.getName(), not the adjusted fileName. In search mode it
        // therefore replaces both the backup name and any appended tip.
        if (isSearchResult && mSearchFilter.length > 0) {
            SpannableString spannableString = new SpannableString(item.getName());
            for (String filter : mSearchFilter) {
                if (filter.isEmpty()) continue;
                // Quoting makes characters like "." match literally, and matching ignores case.
                // For the name "Report.PDF" and the filter "pdf", the span covers indices 7 to 10.
                // Empty filters are skipped earlier because they would give only zero-length
                // matches.
                Pattern pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(item.getName());
                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();
                    int color = ContextCompat.getColor(mContext, R.color.main_color);
                    spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            baseViewHolder.setText(R.id.txt_name, spannableString);
        }
    }

    /**
     * 是否全选
     */
    private boolean isSelectedAll() {
        return mSelectedList.size() == getData().size();
    }

    /**
     * A path counts as top level when it does not end with a backslash.
     */
    private boolean isTopRoot(String path) {
        return !path.endsWith("\\");
    }

    public void setSearchResult(boolean searchResult) {
        isSearchResult = searchResult;
    }

    public void setSearchFilter(String[] items) {
        this.mSearchFilter = items;
    }

    private void loadView(String url, int icon, ImageView imageView, long size) {
        try {
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url, size))
                    .apply(new RequestOptions()
                            .placeholder(icon)
                            .error(icon)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    )
                    .into(imageView);
        } catch (Exception e) {

        }
    }

    private void showThumbView(BaseViewHolder baseViewHolder, OneFile item) {
        ImageView iv = baseViewHolder.getView(R.id.iv_icon);
        // Clears any pending Glide load on this recycled view before choosing the icon.
        Glide.with(mContext).clear(iv);
        if (item.isDirectory()) {
            baseViewHolder.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);
            // The checks run in sequence, so a share folder gets the share icon and description. A
            // top-level safe-box folder then has its icon replaced by the safe-box one while
            // keeping any share description.
            if (item.isPcShare()) {
                baseViewHolder.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder_share);
                iv.setContentDescription(mContext.getString(R.string.file_manage_share));
            }
            String path = item.getPath();
            if (item.isSafeBox() && isTopRoot(path)) {
                baseViewHolder.setImageResource(R.id.iv_icon, R.drawable.file_icon_safe_box);
            }
        } else if (FileUtils.isPictureFile(item.getName())) {
            int icon = R.drawable.file_icon_pic;
            if (item.isPcShare()) {
                icon = R.drawable.file_icon_pic_share;
            }
            String thumbUrl = OneDeviceApi.genThumbnailUrl(mLoginEliSt, item);
            // The KB_100 comparison uses item.getSize(), the same size that is passed into the
            // cache URL.
            if (item.isSafeBox() && item.getSize() < Constants.KB_100) {
                // 100kb以下的图片直接用原图加载
                thumbUrl = OneDeviceApi.genDownloadUrl(mLoginEliSt, item);
            }
            loadView(thumbUrl, icon, iv, item.getSize());
        } else if (item.isVideo()) {
            int icon = R.drawable.file_icon_video;
            if (item.isPcShare()) {
                icon = R.drawable.file_icon_video_share;
            }
            String thumbUrl = OneDeviceApi.genThumbnailUrl(mLoginEliSt, item);
            loadView(thumbUrl, icon, iv, item.getSize());
        } else {
            baseViewHolder.setImageResource(R.id.iv_icon, item.getIcon());
        }

        // A positive resource id from the item overrides the description set for share folders
        // above.
        if (item.getContentDescription() > 0) {
            iv.setContentDescription(mContext.getString(item.getContentDescription()));
        }
    }

    @Override
    public long getItemId(int position) {
        // Unlike the grid adapters, ids come from the base adapter and not from the row position.
        return super.getItemId(position);
    }

    public ArrayList<OneFile> getSelectedList() {
        // Returns null outside select mode, so callers must check the mode or the result before
        // using it.
        return isSelectMode ? mSelectedList : null;
    }

    /**
     * Acts only in select mode. It clears the shared list and, for true, copies every entry of
     * mFileList. No notify is sent, so visible checkboxes change only on the next bind.
     */
    public void selectAllItem(boolean selectedAll) {
        if (isSelectMode && mSelectedList != null) {
            mSelectedList.clear();
            if (selectedAll) {
                mSelectedList.addAll(mFileList);
            }
        }
    }

    public void setSelectMode(boolean selectMode) {
        // Redraws every row, so checkboxes and select buttons swap places.
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }
}
