/*
 * Shows a pull-down header made of a tip text and a state icon. The constructors chain to the
 * three-argument one, which inflates the same layout the footer uses and caches its two children.
 * onStateChange maps each state code to a tip text and an icon, and returns early while those
 * children are not yet found. getLayoutType reports the normal layout type, and getSpanHeight
 * reports the view's full height.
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
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.BaseHeaderView;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.support.type.LayoutType;

/**
 * 普通模式的头部简单实现
 * @see BaseHeaderView
 */
public class NormalHeaderView extends BaseHeaderView {

    private TextView mTipsTv;
    private ImageView mStateIv;


    public NormalHeaderView(Context context) {
        this(context, null);
    }

    public NormalHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NormalHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs only after super returns, so both view fields are null until then.
        init();
    }

    private void init() {
        // With attachToRoot set to true, the layout's views become children of this header, so
        // findViewById on this finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_header_footer_normal, this, true);
        mTipsTv = this.findViewById(R.id.tips_info);
        mStateIv = this.findViewById(R.id.iv_state);
    }

    @Override
    protected void onStateChange(int state) {
        // The views are missing before init has run, for example if a state change arrives during
        // the base constructor. The update is then skipped rather than dereferencing null.
        if (null == mTipsTv || null == mStateIv) {
            return;
        }

        mTipsTv.setVisibility(VISIBLE);
        mStateIv.setVisibility(VISIBLE);

        switch (state) {
            case BaseHeaderView.PULL:
                // Pulling down shows a downward arrow, and RELEASE flips it upward, the reverse of
                // the footer.
                mTipsTv.setText(R.string.pull_down_to_refresh_pull_label);
                mStateIv.setImageResource(R.drawable.ic_pull_arrow_down);
                break;
            case BaseHeaderView.RELEASE:
                mTipsTv.setText(R.string.pull_down_to_refresh_release_label);
                mStateIv.setImageResource(R.drawable.ic_pull_arrow_up);
                break;
            case BaseHeaderView.REFRESHING:
                mTipsTv.setText(R.string.loading);
                // REFRESHING loads the looping GIF through Glide with a resource disk cache and
                // the same drawable as its error fallback.
                Glide.with(getContext()).asGif().load(R.drawable.loading).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter().error(R.drawable.loading)).into(mStateIv);
                break;
            case BaseHeaderView.COMPLETE:
                // Only the text changes, so the icon keeps its last image, such as the refreshing
                // GIF.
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
        // This returns the measured layout height, which is 0 before the first layout pass.
        return getHeight();
    }
}
