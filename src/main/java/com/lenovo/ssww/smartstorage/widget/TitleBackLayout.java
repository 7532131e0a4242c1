/*
 * A custom title bar that inflates one layout into itself and caches its child views. Thin setters
 * forward text, images, visibility, colors and click listeners to those children. It switches
 * between a navigation bar (mRootLayout) and a selection bar (mSelectedLayout) through
 * showSelectedView, which also records the mode in isSelectView. In selection mode, updateCount
 * stores the total and selected counts. The select button's handler later compares those counts to
 * tell the OnFileSelectListener whether to select everything or clear the selection. Both
 * constructors run initTitleLayout, so the cached child views are filled before any setter that
 * touches them can run.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.ssww.smartstorage.R;

public class TitleBackLayout extends LinearLayout {
    /**
     * Kept for the inflater lookup and for resolving color and string resource ids in the setters.
     */
    private final Context mContext;
    private ImageView mBackBtn;
    private ImageView mPreOneBtn;
    private ImageView mPreTwoBtn;
    private ImageView mUploadBtn;
    private ImageView mTransBtn;
    private ImageView mSortBtn;
    private LinearLayout mRootLayout;
    private TextView mBackTxt;
    private TextView mRightTxt;
    private LinearLayout mContentLayout;
    private ImageView mUserPhoto;
    private TextView mNameTv,mSpaceTv,mDateTv,mPhoneTv,mIsAdminTv;
    private ImageView mArrowIv;
    private ImageView mTurnIcon;
    private TextView mTitleTxt;
    private CardView mFpShadowLayout;
    private ProgressBar mProgress;
    private RelativeLayout mSelectedLayout;
    private LinearLayout mTitleBackLayout;
    private TextView mCountTv;
    private TextView mSelectBtn;
    private TextView mTitleLine1;
    private TextView mTitleLine2;

    private OnFileSelectListener mListener;
    /**
     * Mirrors which bar is on screen. Only showSelectedView changes it.
     */
    private boolean isSelectView = false;

    /**
     * Before the first updateCount these defaults make totalCount > selectCount true (0 > -1), so
     * a press on the select button then asks the listener to select all.
     */
    private int totalCount = 0;
    private int selectCount = -1;

    public TitleBackLayout(Context context) {
        super(context);
        // Assigned before initTitleLayout because inflation reads mContext to get the
        // LayoutInflater.
        mContext = context;
        initTitleLayout();
    }

    public TitleBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initTitleLayout();
    }

    public void addArrButtonClickListener(OnClickListener listener) {
        this.mArrowIv.setOnClickListener(listener);
    }

    public void addBackClickListener(OnClickListener listener) {
        this.mBackBtn.setOnClickListener(listener);
    }

    public void addLayoutListener(OnClickListener listener) {
        this.mContentLayout.setOnClickListener(listener);
    }

    public void addLeftTextOnClickListener(OnClickListener listener) {
        this.mBackTxt.setOnClickListener(listener);
    }

    public void addRightTxtClickListener(OnClickListener listener) {
        this.mRightTxt.setOnClickListener(listener);
    }

    public void addSortClickListener(OnClickListener listener) {
        this.mSortBtn.setOnClickListener(listener);
    }

    public void addTitleClickListener(OnClickListener listener) {
        this.mTitleBackLayout.setOnClickListener(listener);
    }

    public void addTransClickListener(OnClickListener listener) {
        this.mTransBtn.setOnClickListener(listener);
    }

    public void addUploadClickListener(OnClickListener listener) {
        this.mUploadBtn.setOnClickListener(listener);
    }

    public void addUserPhotoListener(OnClickListener listener) {
        this.mUserPhoto.setOnClickListener(listener);
    }

    public boolean isSelectView() {
        return isSelectView;
    }

    public void setArrowButtonRes(int src) {
        this.mArrowIv.setImageResource(src);
    }

    public void setArrowVisible(int visible) {
        this.mArrowIv.setVisibility(visible);
    }

    public void setBackBtnRes(int res) {
        this.mBackBtn.setImageResource(res);
    }

    public void setBackBtnVisible(int visible) {
        this.mBackBtn.setVisibility(visible);
    }

    /**
     * Takes a color resource id, not a color value. It is resolved through ContextCompat and
     * painted only on the navigation bar, not on the selection bar or this view itself.
     */
    public void setBackground(int colorRes) {
        this.mRootLayout.setBackgroundColor(ContextCompat.getColor(mContext, colorRes));
    }

    public void setBackTitle(int res) {
        this.mBackTxt.setText(res);
    }

    /**
     * Shows or hides the back icon and its text as a pair. GONE releases their space in the row
     * instead of leaving a blank gap.
     */
    public void setBackVisible(boolean isVisible) {
        if (isVisible) {
            this.mBackBtn.setVisibility(View.VISIBLE);
            this.mBackTxt.setVisibility(View.VISIBLE);
        } else {
            this.mBackBtn.setVisibility(View.GONE);
            this.mBackTxt.setVisibility(View.GONE);
        }
    }

    public void setContentLayoutVisible(boolean isVisible) {
        if (isVisible) {
            this.mContentLayout.setVisibility(View.VISIBLE);
        } else {
            this.mContentLayout.setVisibility(View.GONE);
        }
    }

    public void setDateTvRes(int res) {
        this.mDateTv.setText(res);
    }

    public void setIsAdminTvRes(int res) {
        this.mIsAdminTv.setText(res);
    }

    /**
     * Targets the same text view as addLeftTextOnClickListener, so whichever of the two is called
     * last wins.
     */
    public void setLeftTextOnClickListener(OnClickListener listener) {
        this.mBackTxt.setOnClickListener(listener);
    }

    public void setNameSize(int size) {
        // COMPLEX_UNIT_PX makes the size raw pixels, so a value of 36 means 36 px regardless of
        // screen density or font scale.
        this.mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setLeftTxt(int res) {
        this.mBackTxt.setText(res);
    }

    public void setDateTvVisible(boolean isVisible) {
        if (isVisible) {
            this.mDateTv.setVisibility(View.VISIBLE);
        } else {
            this.mDateTv.setVisibility(View.GONE);
        }
    }

    public void setLeftTextVisible(boolean isVisible) {
        if (isVisible) {
            this.mBackTxt.setVisibility(View.VISIBLE);
        } else {
            this.mBackTxt.setVisibility(View.GONE);
        }
    }

    public void setLeftTextVisible(int visible) {
        this.mBackTxt.setVisibility(visible);
    }

    public void setNameTvRes(int res) {
        this.mNameTv.setText(res);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        this.mBackBtn.setOnClickListener(listener);
    }

    public void setOnClickBack(final Activity activity) {
        if (activity != null) {
            // Pressing back finishes the given activity. A null activity leaves whatever listener
            // the button already had.
            this.mBackBtn.setOnClickListener(view -> activity.finish());
        }
    }

    public void setOnRightTxtClickListener(OnClickListener listener) {
        this.mRightTxt.setOnClickListener(listener);
    }

    public void setOnSelectListener(OnFileSelectListener listener) {
        this.mListener = listener;
    }

    public void setOnUploadClickListener(OnClickListener listener) {
        this.mUploadBtn.setOnClickListener(listener);
    }

    public void setPhoneTvRes(int res) {
        this.mPhoneTv.setText(res);
    }

    public void setPreOneVisible(int visible) {
        this.mPreOneBtn.setVisibility(visible);
    }

    public void setPreTwoVisible(int visible) {
        this.mPreTwoBtn.setVisibility(visible);
    }

    public void setProgress(int progress) {
        this.mProgress.setProgress(progress);
    }

    public void setRightTxt(int res) {
        this.mRightTxt.setText(res);
    }

    public void setRightTxtColor(int colorRes) {
        this.mRightTxt.setTextColor(ContextCompat.getColor(mContext, colorRes));
    }

    public void setRightTxtVisible(int visible) {
        this.mRightTxt.setVisibility(visible);
    }

    public void setShadowRadius(float radius) {
        // Passes the value to CardView as its elevation, in pixels, which controls how deep the
        // container's shadow is drawn.
        this.mFpShadowLayout.setCardElevation(radius);
    }

    public void setSortBtnClickable(boolean clickable) {
        this.mSortBtn.setClickable(clickable);
    }

    public void setSortBtnVisible(int visible) {
        this.mSortBtn.setVisibility(visible);
    }

    public void setSortButtonDesc(int desc) {
        // desc is a string resource id. It is resolved to text and used as the accessibility label
        // of the sort icon.
        this.mSortBtn.setContentDescription(mContext.getString(desc));
    }

    public void setSortButtonRes(int res) {
        this.mSortBtn.setImageResource(res);
    }

    public void setSpaceProgressVisible(boolean isVisible) {
        if (isVisible) {
            this.mProgress.setVisibility(View.VISIBLE);
        } else {
            this.mProgress.setVisibility(View.GONE);
        }
    }

    public void setSpaceTvColor(int color) {
        this.mSpaceTv.setTextColor(color);
    }

    public void setSpaceTvRes(int res) {
        this.mSpaceTv.setText(res);
    }

    public void setTitle(int res) {
        this.mTitleTxt.setText(res);
    }

    public void setTitleColor(int color) {
        this.mTitleTxt.setTextColor(color);
    }

    public void setTitleLineVisible(boolean isVisible) {
        if (isVisible) {
            this.mTitleLine1.setVisibility(View.VISIBLE);
            this.mTitleLine2.setVisibility(View.VISIBLE);
        } else {
            this.mTitleLine1.setVisibility(View.GONE);
            this.mTitleLine2.setVisibility(View.GONE);
        }
    }

    public void setTransBtnClickable(boolean clickable) {
        this.mTransBtn.setClickable(clickable);
    }

    public void setTransBtnVisible(int visible) {
        this.mTransBtn.setVisibility(visible);
    }

    public void setTransButtonDesc(int desc) {
        this.mTransBtn.setContentDescription(mContext.getString(desc));
    }

    public void setTransButtonRes(int res) {
        this.mTransBtn.setImageResource(res);
    }

    public void setUploadBtnClickable(boolean clickable) {
        this.mUploadBtn.setClickable(clickable);
    }

    public void setUploadBtnVisible(int visible) {
        this.mUploadBtn.setVisibility(visible);
    }

    public void setUploadButtonDesc(int desc) {
        this.mUploadBtn.setContentDescription(mContext.getString(desc));
    }

    public void setUploadButtonRes(int res) {
        this.mUploadBtn.setImageResource(res);
    }

    public void setUserPhoto(boolean isCircle, int res) {
        // Any exception thrown while starting the Glide load is swallowed, so the photo just keeps
        // its previous image.
        try {
            if (isCircle) {
                // The circular variant caches every form of the image on disk. The plain branch
                // uses Glide's default options.
                Glide.with(this).load(res).apply(RequestOptions.bitmapTransform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.ALL)).into(mUserPhoto);
            } else {
                Glide.with(this).load(res).into(mUserPhoto);
            }
        } catch (Exception ignored) {
        }
    }

    public void setUserPhoto(String url) {
        try {
            // Skips the disk cache so a new picture at the same URL is fetched again. Shows
            // avatar_1 if the load fails.
            Glide.with(this).load(url).apply(RequestOptions.bitmapTransform(new CircleCrop()).error(R.drawable.avatar_1).diskCacheStrategy(DiskCacheStrategy.NONE)).into(mUserPhoto);
        } catch (Exception ignored) {
        }
    }

    public void setUserPhoto(Bitmap bitmap) {
        // Unlike the other two overloads, this one has no try/catch, so errors from Glide reach
        // the caller.
        Glide.with(this).load(bitmap).apply(RequestOptions.bitmapTransform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.ALL)).into(mUserPhoto);
    }

    public void setTurnIconVisible(int visible) {
        this.mTurnIcon.setVisibility(visible);
    }

    public void setTurnIconVisible(boolean isVisible) {
        if (isVisible) {
            this.mTurnIcon.setVisibility(View.VISIBLE);
        } else {
            this.mTurnIcon.setVisibility(View.GONE);
        }
    }

    public void showSelectedView(boolean isShow) {
        this.isSelectView = isShow;
        // Showing the selection bar never calls the listener. Hiding it always calls onDismiss
        // when a listener is set.
        if (isShow) {
            this.mRootLayout.setVisibility(View.GONE);
            this.mSelectedLayout.setVisibility(View.VISIBLE);
        } else {
            this.mRootLayout.setVisibility(View.VISIBLE);
            this.mSelectedLayout.setVisibility(View.GONE);
            notifyDismiss(true);
        }
    }

    /**
     * notify only matters when hiding. Showing never notifies the listener.
     */
    public void showSelectedView(boolean isShow, boolean notify) {
        this.isSelectView = isShow;
        if (isShow) {
            this.mRootLayout.setVisibility(View.GONE);
            this.mSelectedLayout.setVisibility(View.VISIBLE);
        } else {
            this.mRootLayout.setVisibility(View.VISIBLE);
            this.mSelectedLayout.setVisibility(View.GONE);
            // The cancel button passes false here because its handler has already called onDismiss
            // itself.
            notifyDismiss(notify);
        }
    }

    public void setTitle(String res) {
        this.mTitleTxt.setText(res);
    }

    public void setNameTvRes(String res) {
        this.mNameTv.setText(res);
    }

    public void setSpaceTvRes(String res) {
        this.mSpaceTv.setText(res);
    }

    public void setDateTvRes(String res) {
        this.mDateTv.setText(res);
    }

    public void setPhoneTvRes(String res) {
        this.mPhoneTv.setText(res);
    }

    public void setIsAdminTvRes(String res) {
        this.mIsAdminTv.setText(res);
    }

    public void setRightTxt(String res) {
        this.mRightTxt.setText(res);
    }

    /**
     * Shows the number of selected items and switches the select button
     * between "select all" and "select none".
     */
    public void updateCount(int totalCount, int selectCount) {

        this.totalCount = totalCount;
        this.selectCount = selectCount;

        // An exact match shows "select none"; for example 5 of 5 selected. Anything else shows
        // "select all"; for example 3 of 5. With 0 of 0 the counts are equal, so "select none"
        // appears.
        if (totalCount == selectCount) {
            mSelectBtn.setText(R.string.panel_select_none);
        } else {
            mSelectBtn.setText(R.string.panel_select_all);
        }

        // Counts of 0 and 1 use the singular string and 2 or more use the plural. The count is
        // passed as a String, so each format string's placeholder must accept a string argument.
        if (selectCount <= 1) {
            mCountTv.setText(String.format(getResources().getString(R.string.panel_selected_item), String.valueOf(selectCount)));
        } else {
            mCountTv.setText(String.format(getResources().getString(R.string.panel_selected_items), String.valueOf(selectCount)));
        }
    }

    /**
     * The callback fires only when notify is true and a listener is registered. Otherwise this
     * does nothing.
     */
    private void notifyDismiss(boolean notify) {
        if (notify) {
            if (mListener != null) {
                mListener.onDismiss();
            }
        }
    }

    private void initTitleLayout() {
        LayoutInflater mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views directly under this
        // LinearLayout, which is why findViewById on this view finds them below.
        mInflater.inflate(R.layout.layout_title_back, this);

        mFpShadowLayout = findViewById(R.id.layout_shadow);

        mTitleTxt = findViewById(R.id.txt_title);
        mBackTxt = findViewById(R.id.txt_tv_back);
        mBackBtn = findViewById(R.id.ibtn_back);
        mPreOneBtn = findViewById(R.id.iv_pre_one);
        mPreTwoBtn = findViewById(R.id.iv_pre_two);
        mUploadBtn = findViewById(R.id.ibtn_title_upload);
        mTransBtn = findViewById(R.id.ibtn_title_trans);
        mSortBtn = findViewById(R.id.ibtn_title_sort);
        mRootLayout = findViewById(R.id.layout_nav);
        mRightTxt = findViewById(R.id.tv_title_right);
        mContentLayout = findViewById(R.id.layout_content);
        // Starts hidden; callers reveal it with setContentLayoutVisible(true).
        mContentLayout.setVisibility(View.GONE);
        mNameTv = findViewById(R.id.tv_name);
        mSpaceTv = findViewById(R.id.tv_space);
        mDateTv = findViewById(R.id.tv_date);
        mUserPhoto = findViewById(R.id.user_photo);
        mPhoneTv = findViewById(R.id.tv_phone);
        mIsAdminTv = findViewById(R.id.tv_is_admin);
        mTurnIcon = findViewById(R.id.iv_icon_turn);
        mProgress = findViewById(R.id.space_progress);
        mArrowIv = findViewById(R.id.iv_right_arrow);
        mSelectedLayout = findViewById(R.id.layout_select);
        mTitleBackLayout = findViewById(R.id.nav_title);
        mTitleLine1 = findViewById(R.id.title_line1);
        mTitleLine2 = findViewById(R.id.title_line2);
        // The turn icon, the date and the selection bar also start hidden, so a fresh view shows
        // only the navigation bar.
        mTurnIcon.setVisibility(View.GONE);
        mDateTv.setVisibility(GONE);
        mSelectedLayout.setVisibility(View.GONE);


        mCountTv = findViewById(R.id.text_count);
        // Only referenced by its click handler, so it needs no field.
        TextView mCancelBtn = findViewById(R.id.btn_select_cancel);
        mSelectBtn = findViewById(R.id.btn_select_all);
        // With no listener, a cancel press does nothing and the selection bar stays on screen.
        // With one, onDismiss runs once here and the bar is hidden with notify false to avoid a
        // second call.
        mCancelBtn.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onDismiss();
                showSelectedView(false, false);
            }
        });
        mSelectBtn.setOnClickListener(v -> {
            if (mListener != null) {
                // Sends true while anything is still unselected (3 of 5 gives true, meaning select
                // all) and false when all are selected (5 of 5 gives false, meaning clear). This
                // matches the label chosen in updateCount.
                mListener.onSelect(totalCount > selectCount);
            }
        });
    }

    /**
     * Receives the selection bar's actions: onDismiss when selection mode ends, and onSelect with
     * true to select all or false to clear.
     */
    public interface OnFileSelectListener {

        void onDismiss();

        void onSelect(boolean select);
    }
}
