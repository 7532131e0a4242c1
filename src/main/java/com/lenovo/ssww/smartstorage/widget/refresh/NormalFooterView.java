/*
 * Shows a pull-up footer made of a tip text and a state icon. The constructors chain to the
 * three-argument one, which inflates a shared layout into the view and caches its two children.
 * onStateChange then maps each state code to a tip text and an icon. getLayoutType reports the
 * normal layout type, and getSpanHeight reports the view's full height.
 */
package com.lenovo.ssww.smartstorage.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.BaseFooterView;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.support.type.LayoutType;

/**
 * 普通模式的底部简单实现
 * @see BaseFooterView
 */
public class NormalFooterView extends BaseFooterView {

    private TextView mTipsTv;
    private ImageView mStateIv;

    public NormalFooterView(Context context) {
        this(context, null);
    }

    public NormalFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NormalFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs only after super returns, so both view fields stay null while the base
        // constructor runs.
        init();
    }

    private void init() {
        // Passing true for attachToRoot adds the inflated views as children of this footer, which
        // is why findViewById on this finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_header_footer_normal, this, true);
        mTipsTv = this.findViewById(R.id.tips_info);
        mStateIv = this.findViewById(R.id.iv_state);
    }

    @Override
    protected void onStateChange(int state) {
        // Both views are made visible on every change, so each state shows them even if they were
        // hidden before.
        mTipsTv.setVisibility(VISIBLE);
        mStateIv.setVisibility(VISIBLE);
        switch (state) {
            case BaseFooterView.PULL:
                // Pulling up shows an upward arrow, and RELEASE flips it to a downward one.
                mTipsTv.setText(R.string.pull_up_to_refresh_pull_label);
                mStateIv.setImageResource(R.drawable.ic_pull_arrow_up);
                break;
            case BaseFooterView.RELEASE:
                mTipsTv.setText(R.string.pull_up_to_refresh_release_label);
                mStateIv.setImageResource(R.drawable.ic_pull_arrow_down);
                break;
            case BaseFooterView.LOADING:
                mTipsTv.setText(R.string.loading);
                // Glide loads the animated GIF into the icon, keeps the decoded resource in its
                // disk cache, and shows the same drawable if loading fails.
                Glide.with(getContext()).asGif().load(R.drawable.loading).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter().error(R.drawable.loading)).into(mStateIv);
                break;
            case BaseFooterView.COMPLETE:
                // Only the text changes here, so the icon keeps whatever was set last, such as the
                // loading GIF.
                mTipsTv.setText(R.string.pull_up_to_refresh_refreshing_completed);
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutType() {
        return LayoutType.LAYOUT_NORMAL;
    }

    @Override
    public float getSpanHeight() {
        // This is the laid-out height, so it is 0 until the footer has been laid out.
        return getHeight();
    }
}
