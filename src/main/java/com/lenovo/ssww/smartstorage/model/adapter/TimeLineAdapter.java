/*
 * Binds TimeLineInfo entries to timeline rows. Each row gets a styled label built from the entry's
 * time string and count, plus a cover image chosen by the entry's path. convert builds the label
 * from spans, then sends the path to showPicturePreview, showVideoPreview or a static icon. Both
 * preview methods load a device thumbnail through Glide, using the URL that
 * OneDeviceApi.genThumbnailUrl builds from the LoginEliSt given to the constructor. When that
 * LoginEliSt is null, no load is started and only the static icons appear.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TimeLineInfo;
import com.lenovo.ssww.smartstorage.model.glide.EliCacheGlideUrl;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.util.List;

public class TimeLineAdapter extends BaseQuickAdapter<TimeLineInfo,
        BaseViewHolder> {
    /**
     * Used for string and color lookups and as the scope for Glide requests.
     */
    private final Context mContext;
    /**
     * Session handed to the thumbnail URL builder; null makes both previews fall back to static
     * icons.
     */
    private final LoginEliSt mLoginEliSt;

    /**
     * Splits item.getTime() on '-': two parts are read as year then month, one part as a year
     * alone. Example: time "2021-05" with count 12 gives "05" plus the month suffix at 16sp, then
     * "2021" at 12sp, then "  (12)" at 12sp in the lighter color. With any other part count the
     * label is not set, so a reused row keeps whatever text it had.
     */
    @Override
    protected void convert(BaseViewHolder helper, TimeLineInfo item) {
        // A new holder is made on every bind and carries only the cover view; nothing is cached
        // between binds.
        ViewHolder holder = new ViewHolder();
        holder.mIconView = helper.getView(R.id.iv_cover);
        String temp = item.getTime();
        String[] t = temp.split("-");
        // Two leading spaces separate the count from the date text, e.g. count 12 becomes "
        // (12)".
        String group = "  (" + item.getCount() + ")";
        if (t.length == 2) {
            String month = t[1]+mContext.getString(R.string.txt_month);
            String year = t[0];
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(month);
            int end = spannableStringBuilder.length();
            // Each span covers only the piece just appended, [start, end), and is exclusive at
            // both ends, so every piece keeps its own color and size; the true flag makes the
            // sizes dip rather than pixels.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_271C0C)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(16, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = spannableStringBuilder.length();
            spannableStringBuilder.append(year);
            end = spannableStringBuilder.length();
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_271C0C)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = spannableStringBuilder.length();
            spannableStringBuilder.append(group);
            end = spannableStringBuilder.length();
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_50_271C0C)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            helper.setText(R.id.tv_timeline_info, spannableStringBuilder);
        } else if (t.length == 1) {
            String year = t[0];
            // A year containing the txt_1970 string is treated as an unknown date and replaced by
            // the unknown-date text, with no year suffix added.
            if (year.contains(mContext.getString(R.string.txt_1970))){
                year = mContext.getString(R.string.unknown_photo_date);
            }else{
                year = year + mContext.getString(R.string.common_year);
            }
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(year);
            int end = spannableStringBuilder.length();
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_271C0C)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(16, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = spannableStringBuilder.length();
            spannableStringBuilder.append(group);
            end = spannableStringBuilder.length();
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_50_271C0C)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            helper.setText(R.id.tv_timeline_info, spannableStringBuilder);
        }

        String path = item.getPath();
        // The picture check runs before the video check; a path that is neither gets the generic
        // picture icon.
        if (FileUtils.isPictureFile(item.getPath())) {
            showPicturePreview(holder.mIconView, path);
        } else if (FileUtils.isVideoFile(item.getPath())) {
            showVideoPreview(holder.mIconView, path);
        } else {
            holder.mIconView.setImageResource(R.drawable.file_icon_pic);
        }
    }


    public TimeLineAdapter(Context context, @Nullable List<TimeLineInfo> data,
                           LoginEliSt loginEliSt) {
        super(R.layout.item_listview_timeline, data);
        this.mContext = context;
        this.mLoginEliSt = loginEliSt;
    }

    /**
     * Holds the cover view for one bind; convert fills it from the BaseViewHolder each time.
     */
    static class ViewHolder {
        ImageView mIconView;
    }

    /**
     * Loads url into iv with centre crop and uses placeHolderId both while loading and on failure.
     * DiskCacheStrategy.RESOURCE keeps the decoded, transformed image on disk rather than the
     * source bytes. Both listener callbacks return false, so Glide still sets the loaded or error
     * drawable on the view itself.
     */
    private void loadView(String url, int placeHolderId, ImageView iv) {
        RequestOptions mOptions = new RequestOptions()
                .placeholder(placeHolderId)
                .error(placeHolderId)
                .centerCrop();
        mOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        Glide.with(mContext)
                .load(new EliCacheGlideUrl(url))
                .apply(mOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable>
                            target, boolean b) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target,
                                                   DataSource dataSource, boolean b) {
                        return false;
                    }
                })
                .into(iv);
    }

    /**
     * Requests the device thumbnail for path. With no session it shows the picture icon and
     * returns before any URL is built. Any exception from building the URL or starting the load is
     * swallowed.
     */
    private void showPicturePreview(ImageView iv, String path) {
        if (mLoginEliSt == null) {
            iv.setImageResource(R.drawable.file_icon_pic);
            return;
        }

        String url = OneDeviceApi.genThumbnailUrl(mLoginEliSt, path);
        try {
            loadView(url, R.drawable.file_icon_pic, iv);
        } catch (Exception ignore) {

        }
    }

    /**
     * Does the same work as loadView inline, but with no listener and with the video icon as
     * placeholder and error image. Here the try block also wraps the null-session check.
     */
    private void showVideoPreview(ImageView iv, String path) {
        try {
            if (mLoginEliSt == null) {
                iv.setImageResource(R.drawable.file_icon_video);
                return;
            }

            String url = OneDeviceApi.genThumbnailUrl(mLoginEliSt, path);
            RequestOptions mOptions = new RequestOptions()
                    .placeholder(R.drawable.file_icon_video)
                    .error(R.drawable.file_icon_video)
                    .centerCrop();
            mOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);

            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url))
                    .apply(mOptions)
                    .into(iv);
        } catch (Exception ignore) {

        }
    }

}
