/*
 * Binds each HomeType entry's text and icon resource into the caller-supplied item layout, with no
 * selection, click or other state of its own.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.HomeType;

import java.util.List;

public class HomeFileTypeAdapter extends BaseQuickAdapter<HomeType, BaseViewHolder> {

    public HomeFileTypeAdapter(int layoutResId, @Nullable List<HomeType> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeType item) {
        helper.setText(R.id.tv_item_name, item.getItemText());
        helper.setImageResource(R.id.iv_icon, item.getItemIcon());
    }
}
