/*
 * Builds a horizontal row of tab views from CustomTabEntity data and keeps exactly one index
 * selected. setTabData rebuilds the views, a tap goes through onTabClick to setCurrentTab, and
 * updateTabs repaints every tab and, once fragments are given, shows the selected fragment and
 * hides the rest in one transaction. mTabEntities and mTabs are kept in step by index, which
 * updateTabs relies on. With fragments, the four-argument setTabData sets the fragment manager
 * before the first updateTabs runs. Each tab owns a hidden badge that showMsg, hideMsg and
 * setMsgMargin drive.
 */
package com.lenovo.ssww.smartstorage.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.widget.BadgeView;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.CustomTabEntity;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * A row of equal-width tabs (icon over title, or title alone). With fragments, the selected tab's
 * fragment is shown in the container and the others are hidden. Each tab can carry a count badge.
 */
public class CommonTabLayout extends LinearLayout {

    /**
     * Entities in tab order; entry i describes the view at index i of mTabs, and updateTabs reads
     * both lists with the same index.
     */
    private final ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private final ArrayList<Tab> mTabs = new ArrayList<>();
    /**
     * Index of the selected tab; setTabData resets it to 0 and setCurrentTab stores the value as
     * given.
     */
    private int mCurrentTab;
    private OnTabSelectListener mListener;

    /**
     * Stays null until the four-argument setTabData runs, and updateTabs touches fragments only
     * when it is set.
     */
    private FragmentManager mFragmentManager;
    private ArrayList<Fragment> mFragments;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /**
     * Copies the entities, drops every old tab view and builds one Tab per entity with width 0 and
     * weight 1, so three tabs split the width into thirds. Selection then returns to tab 0 and
     * updateTabs repaints.
     */
    public void setTabData(ArrayList<CustomTabEntity> tabEntities) {
        mTabEntities.clear();
        mTabEntities.addAll(tabEntities);
        removeAllViews();
        mTabs.clear();
        for (int i = 0; i < mTabEntities.size(); i++) {
            Tab tab = new Tab(getContext(), mTabEntities.get(i));
            // Final copy so each click lambda keeps its own tab index.
            final int position = i;
            tab.setOnClickListener(v -> onTabClick(position));
            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            mTabs.add(tab);
        }
        mCurrentTab = 0;
        updateTabs();
    }

    /**
     * Adds every fragment to the container, hidden, and shows the first one.
     */
    public void setTabData(ArrayList<CustomTabEntity> tabEntities, FragmentActivity activity,
                           int containerViewId, ArrayList<Fragment> fragments) {
        // These fields must be set before the setTabData call below, because its updateTabs is
        // what shows fragment 0, in a second transaction after this commit.
        mFragmentManager = activity.getSupportFragmentManager();
        mFragments = fragments;
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (Fragment fragment : fragments) {
            // A fragment that is already added is only hidden, so passing the same fragments again
            // does not add them twice.
            if (!fragment.isAdded()) {
                transaction.add(containerViewId, fragment);
            }
            transaction.hide(fragment);
        }
        transaction.commit();
        setTabData(tabEntities);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    /**
     * Selects a tab without calling the listener.
     */
    public void setCurrentTab(int position) {
        mCurrentTab = position;
        updateTabs();
    }

    /**
     * Shows num in the badge of tab position.
     */
    public void showMsg(int position, int num) {
        // Positions at or beyond the tab count are ignored.
        if (position < mTabs.size()) {
            mTabs.get(position).badge.setText(String.valueOf(num));
            mTabs.get(position).badge.setVisibility(VISIBLE);
        }
    }

    public void hideMsg(int position) {
        if (position < mTabs.size()) {
            mTabs.get(position).badge.setVisibility(GONE);
        }
    }

    /**
     * Moves the badge of tab position, in dp: left from the right edge of the icon or title, and up
     * from its top.
     */
    public void setMsgMargin(int position, float leftPadding, float bottomPadding) {
        if (position < mTabs.size()) {
            BadgeView badge = mTabs.get(position).badge;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badge.getLayoutParams();
            // Example at density 2: leftPadding 4 gives an 8 px gap after the right edge of the
            // block, and bottomPadding 3 gives a top margin of -6 px, lifting the badge 6 px above
            // the block's top.
            params.leftMargin = dip(leftPadding);
            params.topMargin = -dip(bottomPadding);
            badge.setLayoutParams(params);
        }
    }

    private void onTabClick(int position) {
        // A tap on the selected tab only reports a reselect and leaves the selection and fragments
        // as they are.
        if (position == mCurrentTab) {
            if (mListener != null) {
                mListener.onTabReselect(position);
            }
            return;
        }
        // The selection and repaint happen before onTabSelect, so the listener already sees the
        // new getCurrentTab.
        setCurrentTab(position);
        if (mListener != null) {
            mListener.onTabSelect(position);
        }
    }

    private void updateTabs() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.main_color);
        int normalColor = ContextCompat.getColor(getContext(), R.color.color_707070);
        for (int i = 0; i < mTabs.size(); i++) {
            Tab tab = mTabs.get(i);
            CustomTabEntity entity = mTabEntities.get(i);
            boolean selected = i == mCurrentTab;
            tab.setSelected(selected);
            tab.title.setTextColor(selected ? selectedColor : normalColor);
            // The icon follows the selection state; an id of 0 leaves the image unchanged, so a
            // title-only tab keeps its hidden, empty icon.
            int icon = selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon();
            if (icon != 0) {
                tab.icon.setImageResource(icon);
            }
        }
        // The bound check skips the fragment switch when the selected tab has no matching
        // fragment; otherwise each fragment is shown or hidden in one commit, leaving only the
        // selected one visible.
        if (mFragmentManager != null && mCurrentTab < mFragments.size()) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            for (int i = 0; i < mFragments.size(); i++) {
                if (i == mCurrentTab) {
                    transaction.show(mFragments.get(i));
                } else {
                    transaction.hide(mFragments.get(i));
                }
            }
            transaction.commit();
        }
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest: 1.5 dp at density 2 gives 3 px.
     */
    private int dip(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /**
     * Icon over title, centred, with the badge at the top right of that block.
     */
    private static final class Tab extends RelativeLayout {
        final ImageView icon;
        final TextView title;
        final BadgeView badge;

        Tab(Context context, CustomTabEntity entity) {
            super(context);
            // The block gets a generated id so the badge's RIGHT_OF and ALIGN_TOP rules can refer
            // to it.
            LinearLayout block = new LinearLayout(context);
            block.setId(View.generateViewId());
            block.setOrientation(LinearLayout.VERTICAL);
            block.setGravity(Gravity.CENTER_HORIZONTAL);
            icon = new ImageView(context);
            // One nonzero icon id is enough to show the icon view; the title then shrinks from 14
            // sp to 11 sp to fit under it.
            boolean hasIcon = entity.getTabUnselectedIcon() != 0 || entity.getTabSelectedIcon() != 0;
            icon.setVisibility(hasIcon ? VISIBLE : GONE);
            block.addView(icon);
            title = new TextView(context);
            title.setText(entity.getTabTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, hasIcon ? 11 : 14);
            title.setSingleLine();
            block.addView(title);
            RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blockParams.addRule(CENTER_IN_PARENT);
            addView(block, blockParams);

            // The badge starts hidden until showMsg gives it a number.
            badge = new BadgeView(context);
            badge.setVisibility(GONE);
            RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.addRule(RIGHT_OF, block.getId());
            badgeParams.addRule(ALIGN_TOP, block.getId());
            addView(badge, badgeParams);
        }
    }
}
