/*
 * Binds box terminal entries to rows showing a circular client-type icon, a display name and a
 * partly masked account. convert gathers the row's three views, masks the account value (from
 * getOuname) in one of two ways depending on whether it contains "@", and loads a PC or phone icon
 * through Glide. Item ids are row positions.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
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

/**
 * 盒子终端---适配器
 */

public class BoxTerminalListAdapter extends BaseQuickAdapter<BoxTerminalBean, BaseViewHolder> {

    private final Context context;
    public boolean isSelectMode = false;

    public BoxTerminalListAdapter(Context context, ArrayList<BoxTerminalBean> list) {
        super(R.layout.item_listview_box_terminal, list);
        this.context = context;
    }


    /**
     * Each id is just its position, so it follows the slot in the list and not the terminal stored
     * there.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void convert(BaseViewHolder helper, BoxTerminalBean item) {
        // A new holder is built on every bind and only groups the three looked-up views for this
        // call. It is not cached on the row.
        ViewHolder mHolder = new ViewHolder();
        mHolder.mClientIcon = helper.getView(R.id.iv_client_icon);
        mHolder.mClientName = helper.getView(R.id.txt_terminal_name);
        mHolder.mBoxInitAccount = helper.getView(R.id.txt_box_init_no);
        String devName = item.getDisplayName();
        String boxInitNo = item.getOuname();
        // Mask the middle of the account for display
        String maskedNo;
        // A missing account yields an empty mask, and the account line is cleared further down.
        if (EmptyUtils.isEmpty(boxInitNo)) {
            maskedNo = "";
        } else if (boxInitNo.contains("@")){
            String box = boxInitNo.substring(0,boxInitNo.lastIndexOf("@"));
            maskedNo = box.substring(0,1)+"xxxx"+box.substring(box.length() - 1)+boxInitNo.substring(boxInitNo.lastIndexOf("@"));
        }else{
            // Other accounts keep the first three characters and everything from index 7 on; shorter
            // accounts keep only what exists of the first three, e.g. "13812345678" becomes "138xxxx5678".
            maskedNo = boxInitNo.substring(0, Math.min(3, boxInitNo.length())) + "xxxx" + boxInitNo.substring(Math.min(7, boxInitNo.length()));
        }
        String clientType = item.getClient();
        // An empty display name clears the text so that a recycled row does not keep a previous
        // terminal's name.
        if (!EmptyUtils.isEmpty(devName)) {
            mHolder.mClientName.setText(devName);
        } else {
            mHolder.mClientName.setText("");
        }
        if (!EmptyUtils.isEmpty(boxInitNo)) {
            // The localized prefix label is put in front of the masked account.
            String accountText = context.getResources().getString(R.string.txt_pre_box_init_no) + maskedNo;
            mHolder.mBoxInitAccount.setText(accountText);
        } else {
            mHolder.mBoxInitAccount.setText("");
        }
        // Only the client value "win" gets the PC icon. Any other value, including null, gets the
        // phone icon, and both are circle-cropped.
        if ("win".equals(clientType)) {
            Glide.with(context).load(R.drawable.icon_client_pc).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mHolder.mClientIcon);
        } else {
            Glide.with(context).load(R.drawable.icon_client_phone).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mHolder.mClientIcon);
        }
    }

    /**
     * Holds references to this row's icon, name and account views for use within one convert call.
     */
    static class ViewHolder {
        ImageView mClientIcon;
        TextView mClientName;
        TextView mBoxInitAccount;
    }


}
