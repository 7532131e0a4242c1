/*
 * Lists devices, each row showing its name, or the app name when the name is empty, and a login
 * button whose text, colour, background and clickability depend on two caller-set values. In
 * change mode, set by setIsChange, the row whose serial equals mCurDeviceSn is shown as the
 * current login and made unclickable, and every other row offers a switch; outside change mode all
 * rows offer plain login.
 */
package com.lenovo.ssww.smartstorage.model.adapter;

import android.content.Context;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.util.List;

public class DeviceListAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {
    /**
     * False by default, so a new adapter shows plain login on every row.
     */
    private boolean isChange = false;
    private String mCurDeviceSn;

    private final Context mContext;

    public DeviceListAdapter(Context context, int itemLayoutId, @Nullable List<Device> data) {
        super(itemLayoutId, data);
        mContext = context;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, Device item) {
        int mainColor = ContextCompat.getColor(mContext, R.color.new_main_color);
        int whiteColor = ContextCompat.getColor(mContext, R.color.white);

        String name = item.getName();
        name = EmptyUtils.isEmpty(name) ? mContext.getString(R.string.app_name) : name;
        helper.setText(R.id.tv_device_name, name);

        Button btn_login = helper.getView(R.id.btn_login_device);

        // When isChange is false, every row offers plain login and is clickable.
        if (!isChange) {
            btn_login.setClickable(true);
            helper.setText(R.id.btn_login_device, R.string.device_user_login);
            helper.setTextColor(R.id.btn_login_device, mainColor);
            helper.setBackgroundResource(R.id.btn_login_device, R.drawable.bg_radius_20_white_stroke_orange);
        } else {
            // item.getSn() is the receiver, so a null mCurDeviceSn matches no row and every row
            // offers the switch.
            if (item.getSn().equals(mCurDeviceSn)) {
                btn_login.setClickable(false);
                helper.setText(R.id.btn_login_device, R.string.device_cur_login);
                helper.setTextColor(R.id.btn_login_device, whiteColor);
                helper.setBackgroundResource(R.id.btn_login_device, R.drawable.bg_radius_20_gray);
            } else {
                btn_login.setClickable(true);
                helper.setText(R.id.btn_login_device, R.string.device_change_login);
                helper.setTextColor(R.id.btn_login_device, mainColor);
                helper.setBackgroundResource(R.id.btn_login_device, R.drawable.bg_radius_20_white_stroke_orange);
            }
        }
    }

    /**
     * Neither setter refreshes rows; the caller must notify the adapter for the change to appear.
     */
    public void setIsChange(boolean change) {
        this.isChange = change;
    }

    public void setmCurDeviceSn(String mCurDeviceSn) {
        this.mCurDeviceSn = mCurDeviceSn;
    }
}
