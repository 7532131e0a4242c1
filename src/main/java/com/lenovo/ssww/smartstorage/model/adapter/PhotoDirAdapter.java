/*
 * Binds photo or media folders to list rows, loading a cover image or a folder icon by media type
 * and showing the folder name and item count. In backup mode each row shows a switch that is
 * checked when the cover's parent folder is in backUpList; otherwise a right-side button shows
 * instead.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.phone.PhotoDirectory;
import com.lenovo.ssww.smartstorage.widget.SwitchButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoDirAdapter extends BaseQuickAdapter<PhotoDirectory, BaseViewHolder> {
    private final Context mContext;
    /**
     * Parent-folder paths of albums chosen for backup; it stays empty with the three-argument
     * constructor, so every switch starts unchecked.
     */
    private ArrayList<String> backUpList = new ArrayList<>();

    public PhotoDirAdapter(Context context, List<PhotoDirectory> data, boolean isBackup) {
        super(R.layout.item_listview_photo, data);
        mContext = context;
        this.isBackup = isBackup;
    }

    private final boolean isBackup;

    @Override
    protected void convert(BaseViewHolder helper, PhotoDirectory item) {
        String path = item.getCoverPath();
        // The cover path needs a "/"; "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM", the key looked up
        // in backUpList.
        String folder = path.substring(0, path.lastIndexOf("/"));
        File file = new File(item.getCoverPath());
        int mediaType = item.getMediaType();
        // Types 1 and 2 load the cover file and types 3 and 4 load a folder drawable; any other
        // type leaves the image view untouched.
        switch (mediaType) {
            case 1:
            case 2:
                RequestOptions options = new RequestOptions()
                        .error(R.drawable.icon_file_pic_default)
                        .centerCrop();
                Glide.with(mContext).load(Uri.fromFile(file)).apply(options).into((ImageView) helper.getView(R.id.photo_cover));
                break;

            case 3:
            case 4:
                RequestOptions folderoptions = new RequestOptions()
                        .error(R.drawable.icon_file_default)
                        .centerInside();
                Glide.with(mContext).load(R.drawable.file_icon_folder).apply(folderoptions).into((ImageView) helper.getView(R.id.photo_cover));
                break;

            default:
                break;
        }
        SwitchButton switchButton = helper.getView(R.id.btn_state);
        switchButton.setChecked(backUpList.contains(folder));
        if (isBackup) {//相册备份有滑动按钮
            helper.setVisible(R.id.btn_state, true);
            helper.setVisible(R.id.btn_right, false);
        } else {//浏览无滑动按钮
            helper.setVisible(R.id.btn_state, false);
            helper.setVisible(R.id.btn_right, true);
        }
        helper.setText(R.id.photo_name, item.getName());
        helper.setText(R.id.photo_num, String.valueOf(item.getPhotos().size()));
    }

    public PhotoDirAdapter(Context mContext, List<PhotoDirectory> allAlbum, ArrayList<String> selectedAlbum, boolean isBackup) {
        super(R.layout.item_listview_photo, allAlbum);
        this.mContext = mContext;
        this.isBackup = isBackup;
        // The caller's list object itself is kept, so the caller's later changes appear on the
        // next bind.
        this.backUpList = selectedAlbum;
    }
}
