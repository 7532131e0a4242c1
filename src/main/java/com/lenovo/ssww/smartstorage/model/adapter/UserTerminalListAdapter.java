/*
 * Binds terminal entries to checkable rows that show a terminal name and an icon chosen by client
 * type. The checkbox state of each row comes from a selection list the caller passes in and the
 * adapter keeps by reference. Changes the caller makes to that list therefore show up the next
 * time rows are bound.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.serverapi.bean.BoxTerminalBean;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.util.ArrayList;

public class UserTerminalListAdapter extends BaseQuickAdapter<BoxTerminalBean, BaseViewHolder> {

    private final ArrayList<BoxTerminalBean> mSelectedList;
    private final Context context;
    public boolean isSelectMode;

    @Override
    protected void convert(BaseViewHolder baseViewHolder, BoxTerminalBean entry) {
        ViewHolder holder = new ViewHolder();
        holder.mClientIcon = baseViewHolder.getView(R.id.iv_client_icon);
        holder.mClientName = baseViewHolder.getView(R.id.txt_terminal_name);
        holder.checkBox = baseViewHolder.getView(R.id.cb_select);

        String displayName = entry.getDisplayName();
        String client = entry.getClient();
        // An empty or missing name is set to "" explicitly, so a recycled row does not keep the
        // previous terminal's name.
        if (!EmptyUtils.isEmpty(displayName)) {
            holder.mClientName.setText(displayName);
        } else {
            holder.mClientName.setText("");
        }

        // contains relies on BoxTerminalBean.equals, so matching is by identity unless that class
        // overrides equals.
        holder.checkBox.setChecked(mSelectedList.contains(entry));

        // Only the exact string "win" gets the PC icon. Any other value, including null, gets the
        // phone icon, and calling equals on the literal avoids a null dereference.
        if ("win".equals(client)) {//win
            Glide.with(context).load(R.drawable.icon_client_pc)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(holder.mClientIcon);
        } else {//mobile
            Glide.with(context).load(R.drawable.icon_client_phone)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(holder.mClientIcon);
        }

    }

    /**
     * Ids equal list position, so they change when entries move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The selection list is stored as given, not copied, and it must be non-null because every
     * bind calls contains on it.
     */
    public UserTerminalListAdapter(Context context, ArrayList<BoxTerminalBean> data, ArrayList<BoxTerminalBean> mSelectedList) {
        super(R.layout.item_listview_user_terminal, data);
        this.isSelectMode = false;
        this.context = context;
        this.mSelectedList = mSelectedList;
    }

    static class ViewHolder {
        ImageView mClientIcon;              //终端图标
        TextView mClientName;             //终端名称
        CheckBox checkBox;               //选择框
    }

}
