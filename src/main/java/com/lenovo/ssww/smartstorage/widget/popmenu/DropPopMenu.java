/*
 * A drop-down menu built again on every show from the current settings. The rows are measured to
 * size the list, and a vertical layout holds the triangle above the list. A focusable PopupWindow
 * shows it below the anchor, with its right edge on the anchor's right edge. A row tap closes the
 * window and passes the row's MenuItem to the listener. The item list is the menu's own copy.
 */
package com.lenovo.ssww.smartstorage.widget.popmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;

/**
 * Drop-down menu under an anchor view: a small triangle pointing at the anchor over a list of
 * {@link MenuItem} rows (icon, title, optional line below). A tap on a row closes the menu and
 * reports the row.
 */
public class DropPopMenu {

    private final Activity mActivity;
    /**
     * setMenuList refills this list, so later changes to the caller's list do not reach the menu.
     */
    private final List<MenuItem> mMenuItems = new ArrayList<>();
    private int mTriangleColor = Color.WHITE;
    private int mBackgroundRes;
    private int mItemTextColor = Color.BLACK;
    private int mMaxItemCount;
    private OnItemClickListener mOnItemClickListener;
    /**
     * The last window shown; kept so the next show can close it and a row click can dismiss it.
     */
    private PopupWindow mPopupWindow;

    public DropPopMenu(Activity activity) {
        mActivity = activity;
    }

    public void setTriangleIndicatorViewColor(int color) {
        mTriangleColor = color;
    }

    /**
     * Background of the list part.
     */
    public void setBackgroundResource(int resId) {
        mBackgroundRes = resId;
    }

    /**
     * Title colour (ARGB) of rows whose item gives no colour of its own.
     */
    public void setItemTextColor(int color) {
        mItemTextColor = color;
    }

    public void setMenuList(List<MenuItem> menuItems) {
        setMenuList(menuItems, 0);
    }

    /**
     * @param maxItemCount rows shown before the list scrolls; 0 shows them all
     */
    public void setMenuList(List<MenuItem> menuItems, int maxItemCount) {
        mMenuItems.clear();
        mMenuItems.addAll(menuItems);
        mMaxItemCount = maxItemCount;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void show(View anchor) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        // Everything is rebuilt here, so settings changed after a show apply to the next show.
        MenuAdapter adapter = new MenuAdapter();
        FixItemListView listView = new FixItemListView(mActivity);
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        if (mBackgroundRes != 0) {
            listView.setBackgroundResource(mBackgroundRes);
        }

        // The list is as wide as its widest row, at most 4/5 of the screen.
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            // measure(0, 0) is UNSPECIFIED in both directions, which gives the natural width of
            // each single-line row.
            row.measure(0, 0);
            width = Math.max(width, row.getMeasuredWidth());
        }
        // For example, a widest row of 300 px and no padding on a 1080 px screen gives min(300,
        // 864) = 300.
        width = Math.min(width + listView.getPaddingLeft() + listView.getPaddingRight(),
                mActivity.getResources().getDisplayMetrics().widthPixels * 4 / 5);

        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        TriangleView triangle = new TriangleView(mActivity, mTriangleColor);
        LinearLayout.LayoutParams triangleParams = new LinearLayout.LayoutParams(DisplayUtil.dip2px(mActivity, 14), DisplayUtil.dip2px(mActivity, 7));
        // Under the anchor's centre, with the menu's right edge on the anchor's right edge.
        triangleParams.leftMargin = Math.max(0, width - anchor.getWidth() / 2 - DisplayUtil.dip2px(mActivity, 7));
        root.addView(triangle, triangleParams);
        root.addView(listView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setAdapter(adapter);
        // Passed after setAdapter, ahead of layout, so the list knows how many rows to show.
        listView.setFixItemCount(mMaxItemCount);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The window is closed before the listener runs; position indexes mMenuItems, which
            // the adapter reads directly.
            mPopupWindow.dismiss();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(parent, view, position, id, mMenuItems.get(position));
            }
        });

        mPopupWindow = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable, even a transparent one, together with focus and outside touch
        // lets a tap outside close the window.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        // The negative x offset moves the menu left so that the right edges line up; a 100 px
        // anchor and a 300 px menu give -200.
        mPopupWindow.showAsDropDown(anchor, anchor.getWidth() - width, 0, Gravity.START);
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id, MenuItem item);
    }

    private final class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mMenuItems.get(position).getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = mMenuItems.get(position);
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(DisplayUtil.dip2px(mActivity, 16), DisplayUtil.dip2px(mActivity, 10), DisplayUtil.dip2px(mActivity, 16), DisplayUtil.dip2px(mActivity, 10));
            // An icon is added only when the item asks for one and gives a resource.
            if (item.mIsShowIcon && item.iconResId != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(item.iconResId);
                // An iconDesc of 0 means no content description.
                if (item.iconDesc != 0) {
                    icon.setContentDescription(context.getString(item.iconDesc));
                }
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DisplayUtil.dip2px(mActivity, 16), DisplayUtil.dip2px(mActivity, 16));
                iconParams.rightMargin = DisplayUtil.dip2px(mActivity, 8);
                content.addView(icon, iconParams);
            }
            TextView title = new TextView(context);
            title.setText(item.getItemTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setSingleLine();
            // An itemColor of 0 falls back to the menu-wide title colour.
            title.setTextColor(item.itemColor != 0 ? item.itemColor : mItemTextColor);
            content.addView(title);
            row.addView(content);

            // The last row never gets a line, even when its item asks for one.
            if (item.mLineShow && position < mMenuItems.size() - 1) {
                View line = new View(context);
                // A 1 px separator in black with alpha 0x0F across the row width.
                line.setBackgroundColor(0x0F000000);
                row.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            return row;
        }
    }

    /**
     * Filled triangle pointing up.
     */
    private static final class TriangleView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        TriangleView(Context context, int color) {
            super(context);
            mPaint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPath.reset();
            // Rebuilt on every draw from the current size: a 28x14 view gives points (14, 0), (28,
            // 14) and (0, 14).
            mPath.moveTo(getWidth() / 2f, 0);
            mPath.lineTo(getWidth(), getHeight());
            mPath.lineTo(0, getHeight());
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
