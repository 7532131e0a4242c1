/*
 * Binds each server user entry to one row of the user list, showing an admin badge, an edit
 * button, a display name and a round avatar. The constructor fixes the row layout, whether the
 * current login is an admin, and the login session read once from LoginManage. convert reads those
 * values for every row it binds. The display name falls back from platform name to username to
 * uid. The avatar comes from a URL built from the session and the entry's uid, or from a local
 * default image.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.util.ArrayList;

public class UserAdapter extends BaseQuickAdapter<OneServerUserDevice, BaseViewHolder> {

    private final Context context;
    public boolean isSelectMode;
    private final boolean isAdminLogin;
    private final LoginEliSt loginEliSt;

    @Override
    protected void convert(BaseViewHolder baseViewHolder, OneServerUserDevice oneServerUserDevice) {
        ViewHolder holder = new ViewHolder();
        holder.mLayoutItem = baseViewHolder.getView(R.id.layout_item_user_list);
        holder.mUserAvatar = baseViewHolder.getView(R.id.iv_user_avatar);
        holder.mUserClientBtn = baseViewHolder.getView(R.id.btn_user_client);
        holder.mUserName = baseViewHolder.getView(R.id.tv_user_name);
        holder.mIsAdminTag = baseViewHolder.getView(R.id.tv_is_admin);

        // Built from the session captured in the constructor. When this comes back empty, the
        // local default avatar is loaded instead.
        String avatarFullPath = OneDeviceApi.getAvatarUrl(this.loginEliSt, oneServerUserDevice.getUid());

        String platName = oneServerUserDevice.getPlatName();
        // getUserInfo() is dereferenced without a check, so each entry must carry user info or
        // binding throws.
        String name = oneServerUserDevice.getUserInfo().getUsername();
        String uid = oneServerUserDevice.getUid();
        boolean isAdmin = oneServerUserDevice.isAdmin();
        boolean delete = oneServerUserDevice.isDelete();

        // Both branches set the badge and button visibility in every case, so a recycled row never
        // keeps the state of a previous entry. Admin logins see the edit button on every row. The
        // badge appears only on admin entries, whichever way the user logged in.
        if (this.isAdminLogin) {//管理员登录
            holder.mIsAdminTag.setVisibility(View.VISIBLE);
            holder.mUserClientBtn.setVisibility(View.VISIBLE);
            if (isAdmin) {
                holder.mIsAdminTag.setText(R.string.txt_admin);
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.selector_radius_23_orange);
                holder.mIsAdminTag.setBackground(drawable);
            } else {
                holder.mIsAdminTag.setVisibility(View.GONE);
            }
        } else {//普通用户登录
            holder.mUserClientBtn.setVisibility(View.GONE);
            if (isAdmin) {
                holder.mIsAdminTag.setVisibility(View.VISIBLE);
                holder.mIsAdminTag.setText(R.string.txt_admin);
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.selector_radius_23_orange);
                holder.mIsAdminTag.setBackground(drawable);
            } else {
                holder.mIsAdminTag.setVisibility(View.GONE);
            }
        }

        // First non-empty of platName, username, uid wins. Deleted entries get the logged-out
        // suffix. For example, empty platName, username "alice" and delete true give "alice"
        // followed by the txt_has_logout text.
        if (!EmptyUtils.isEmpty(platName)) {
            holder.mUserName.setText(delete ? platName + context.getString(R.string.txt_has_logout) : platName);
        } else if (!EmptyUtils.isEmpty(name)) {
            holder.mUserName.setText(delete ? name + context.getString(R.string.txt_has_logout) : name);
        } else {
            holder.mUserName.setText(delete ? uid + context.getString(R.string.txt_has_logout) : uid);
        }

        // CircleCrop rounds the image, and avatar_1 is shown if the load fails. With
        // DiskCacheStrategy.NONE the image is not kept in the disk cache, so a changed avatar at
        // the same URL is fetched again rather than read from disk.
        if (!EmptyUtils.isEmpty(avatarFullPath)) {//尝试加载头像，失败时使用本地默认头像
            Glide.with(context).load(avatarFullPath)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()).error(R.drawable.avatar_1)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.mUserAvatar);

        } else {
            Glide.with(context).load(R.drawable.avatar_1)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(holder.mUserAvatar);
        }
    }

    /**
     * Ids follow list position, not the user, so an entry that moves to another position gets a
     * different id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The login session is read once here, so a session change after construction is not seen by
     * this adapter.
     */
    public UserAdapter(Context context, ArrayList<OneServerUserDevice> data, boolean isAdminLogin) {
        super(R.layout.item_listview_user, data);
        this.isSelectMode = false;
        this.context = context;
        this.isAdminLogin = isAdminLogin;
        this.loginEliSt = LoginManage.getInstance().getLoginEliSt();
    }

    static class ViewHolder {
        RelativeLayout mLayoutItem;         //内容布局
        ImageView mUserAvatar;              //用户头像
        ImageView mUserClientBtn;            //编辑Client
        TextView mUserName;             //用户昵称
        TextView mIsAdminTag;            //管理员标签
    }

}
