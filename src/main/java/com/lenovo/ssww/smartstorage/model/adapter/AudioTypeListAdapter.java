/*
 * Binds each AudioDbType row to a name, an icon and a track-count line, showing either the item's
 * artist or its album name. Which one is shown depends on a mode flag that setIsArtist sets and
 * convert reads each time a row is bound.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.AudioDbType;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.util.ArrayList;

/**
 * 媒体收拾歌手适配
 */

public class AudioTypeListAdapter extends BaseQuickAdapter<AudioDbType, BaseViewHolder> {

    private final Context mContext;

    public ArrayList<AudioDbType> mAudioDbTypeList;   
	public boolean isSelectMode = false;	//选择模式
    /**
     * Picks the field that convert shows: true, the default, for the artist and false for the
     * album name.
     */
    private boolean isArtist = true;

    public AudioTypeListAdapter(Context context, @Nullable ArrayList<AudioDbType> audioDbTypeList) {
        super(R.layout.item_listview_audio_type_db, audioDbTypeList);
        mContext = context;
        mAudioDbTypeList = audioDbTypeList;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, AudioDbType item) {
        String artist = item.getArtist();
        String albumName = item.getAlbumName();
        if (isArtist) {
            // A blank artist and the placeholder "#" both fall back to the localized
            // unknown-artist label, so such groups never show an empty or "#" name.
            boolean isEmpty = EmptyUtils.isEmpty(artist) || "#".equals(artist);
            helper.setText(R.id.txt_name, isEmpty ? mContext.getString(R.string.txt_unknow_artist) : item.getArtist());
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_artist);
        } else {
            boolean isEmpty = EmptyUtils.isEmpty(albumName) || "#".equals(albumName);
            helper.setText(R.id.txt_name, isEmpty ? mContext.getString(R.string.txt_unknow_album) : item.getAlbumName());
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_album);
        }
        // The count is joined straight to the suffix string, so a count of 12 gives "12" followed
        // by the txt_audio_end text, with no separator added here.
        helper.setText(R.id.txt_size, item.getCount() + mContext.getString(R.string.txt_audio_end));
    }

    /**
     * Only stores the flag, so rows already bound keep their old text and icon until the adapter
     * binds them again.
     */
    public void setIsArtist(boolean isArtist) {
        this.isArtist = isArtist;
    }


}
