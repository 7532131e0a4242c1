/*
 * Shows a list of menu items in a dialog anchored at the bottom-left of the screen, sized from a
 * given view's measured width and lifted above its bottom edge. The dialog is built and shown
 * inside the constructor, and the caller attaches a listener afterwards through the chaining
 * setter. Tapping a row closes the dialog and reports the chosen item only while a listener is
 * set.
 */
package com.lenovo.ssww.smartstorage.widget.popupview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Function: 列表类型弹出框选项
 */
public class ListPopupView {

    private Dialog dialog;
    private OnItemClickListener mListener;

    /**
     * itemView is not null-checked and should already be measured and laid out; otherwise its
     * width and bottom read as 0.
     */
    public ListPopupView(Context context, final List<MenuItem> list, View itemView) {
        if (context == null || list == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_listview_popupview, null);

        RecyclerView mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        BaseQuickAdapter<MenuItem, BaseViewHolder> adapter = new ListAdapter(context, list);
        mRecyclerView.setAdapter(adapter);
        // Without a listener a tap does nothing and the dialog stays open.
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            MenuItem menuItem = list.get(position);
            if (mListener != null) {
                ListPopupView.this.dismiss();
                mListener.onSelectListener(menuItem);
            }
        });

        int width = itemView.getMeasuredWidth();
        int bottom = itemView.getBottom();
        dialog = new Dialog(context, R.style.MyDialogStyle);
        Window window = dialog.getWindow();
        // The bottom padding lifts the content above the anchor, e.g. an anchor bottom of 200px
        // gives 210px of padding; the 12dp left padding matches the extra 12dp added to the width.
        window.getDecorView().setPadding(DisplayUtil.dip2px(12), 0, 0, bottom + 10);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width + DisplayUtil.dip2px(12);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // No dimming of the screen behind the popup.
        lp.dimAmount = 0f;
        window.setAttributes(lp);

        dialog.setContentView(v);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setGravity(Gravity.START | Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * Binds each MenuItem's title and icon into one row layout.
     */
    private static class ListAdapter extends BaseQuickAdapter<MenuItem, BaseViewHolder> {

        private Context mContext;

        public ListAdapter(Context context, List<MenuItem> data) {
            super(R.layout.item_popupview_list, data);
            mContext = context;
        }

        @Override
        protected void convert(BaseViewHolder helper, MenuItem item) {
            TextView txtTitle = helper.getView(R.id.txt_title);
            ImageView ivIcon = helper.getView(R.id.iv_icon);
            txtTitle.setText(item.getItemTitle());
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
            // not an icon shows.
            ivIcon.setVisibility(item.mIsShowIcon ? View.VISIBLE : View.INVISIBLE);
            ivIcon.setImageResource(item.iconResId);
            ivIcon.setContentDescription(mContext.getString(item.iconDesc));
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public ListPopupView setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onSelectListener(MenuItem selectedItem);
    }
}
