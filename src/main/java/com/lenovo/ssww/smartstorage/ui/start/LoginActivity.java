/*
 * Shows the start screen that comes before web login: creating it deletes the stored server user,
 * device info and user info, and the start button opens WebLoginActivity only while the agreement
 * checkbox is ticked. The agreement text gets two links, to the license PDF and the privacy
 * policy, whose character ranges come from MultiUrlUtils, and bracketed text in the accessibility
 * line becomes a feedback link. The checked state starts from the isNeedCheckClick preference, and
 * when that is true the checkbox layout is hidden. A no-network dialog can appear only while the
 * screen is resumed, since its listener is added in onResume and removed in onPause.
 */
package com.lenovo.ssww.smartstorage.ui.start;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.WebUrlType;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.UserInfoDao;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.receiver.NetworkStateManager;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.media.PdfViewActivity;
import com.lenovo.ssww.smartstorage.ui.mine.WebViewActivity;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.gyf.immersionbar.ImmersionBar;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends MyBaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private LinearLayout mLenovoCheckLayout;
    private Button mLoginBtn;
    /**
     * Mirrors the checkbox: the start button is clickable and orange only while this is true, and
     * gray otherwise.
     */
    private boolean defaultChecked;
    /**
     * Read from the isNeedCheckClick preference, defaulting to false, in initViews and again in
     * onResume.
     */
    private boolean isNeedClick;

    /**
     * Shows a dialog that can't be cancelled when neither Wi-Fi nor cellular is available; skipped
     * once the activity is destroyed, because a dialog needs a live activity window.
     */
    private final NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = (isWifi, isCellular) -> {
        if (!isWifi && !isCellular) {
            if (!isDestroyed()) {
                new LenovoDialog.Builder(LoginActivity.this)
                        .title(R.string.tips)
                        .content(R.string.network_not_available)
                        .neutral(R.string.know)
                        .setCancelable(false)
                        .setTouchCancelable(false)
                        .onNeutral((dialog, which) -> dialog.dismiss())
                        .show();
            }
        }
    };

    /**
     * Does not finish this activity, so back from the web login returns to this screen.
     */
    private void gotoLogin() {
        Intent intent = new Intent(this, WebLoginActivity.class);
        startActivity(intent);
    }

    /**
     * The index array holds four offsets in order: privacy start, privacy end, policy start,
     * policy end. Each pair gets an underline, a click handler and blue text; the first range
     * opens the license PDF and the second the privacy policy page. The offsets must fall within
     * the string's length, or setSpan throws.
     */
    private SpannableString getClickableSpan() {
        int[] indexArray = MultiUrlUtils.getLoginClickIndex();
        int privacyStart = indexArray[0];
        int privacyEnd = indexArray[1];
        int policyStart = indexArray[2];
        int policyEnd = indexArray[3];

        SpannableString string = new SpannableString(getString(R.string.txt_agree_privacy_link_new));
        string.setSpan(new UnderlineSpan(), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                String licenseUrl = MultiUrlUtils.getLicenseUrl();
                Intent intent = new Intent(LoginActivity.this, PdfViewActivity.class);
                intent.putExtra("PDF_FILE_KEY", licenseUrl);
                startActivity(intent);
            }
        }, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(Color.BLUE), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new UnderlineSpan(), policyStart, policyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("mLoadId", WebUrlType.WEB_URL_TYPE_PRIVACY);
                intent.putExtra("title", getString(R.string.txt_about_privacy_policy));
                startActivity(intent);
            }
        }, policyStart, policyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(Color.BLUE), policyStart, policyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    private void initViews() {
        mLenovoCheckLayout = $(R.id.layout_lenovo_check);
        mLoginBtn = $(R.id.btn_start_use);
        mLoginBtn.setOnClickListener(v -> gotoLogin());
        RelativeLayout layoutBox = $(R.id.layout_box);
        CheckBox mCheckBox = $(R.id.cb_select);
        // The preference defaults to false, so on a first visit the checkbox shows and the button
        // is gray and not clickable.
        isNeedClick = SharedPreferencesHelper.get("isNeedCheckClick", false);
        mCheckBox.setChecked(isNeedClick);
        defaultChecked = isNeedClick;
        // When the user has already agreed, the checkbox layout is hidden and the button is
        // enabled straight away.
        if (defaultChecked) {
            mLoginBtn.setClickable(defaultChecked);
            mLenovoCheckLayout.setVisibility(View.GONE);
        } else {
            mLenovoCheckLayout.setVisibility(View.VISIBLE);
            mLoginBtn.setClickable(defaultChecked);
        }
        mLoginBtn.setBackgroundResource(defaultChecked ? R.drawable.bg_radius_20_orange : R.drawable.bg_radius_20_gray);

        layoutBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere in the box toggles the checkbox, and the button's clickability
                // and colour follow it; the new state is not written to the preference here.
                mCheckBox.setChecked(!mCheckBox.isChecked());
                defaultChecked = mCheckBox.isChecked();
                mLoginBtn.setClickable(defaultChecked);
                mLoginBtn.setBackgroundResource(defaultChecked ? R.drawable.bg_radius_20_orange : R.drawable.bg_radius_20_gray);
            }
        });

        TextView tvAgreePrivacy = $(R.id.tv_agree_privacy);
        SpannableString clickableSpan = getClickableSpan();
        tvAgreePrivacy.setText(clickableSpan);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tvAgreePrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvAccessibility = $(R.id.tv_accessibility);
        String cs_txt = tvAccessibility.getText().toString();
        SpannableString span = new SpannableString(cs_txt);
        // Text inside 【...】 or [...] becomes a feedback link
        String regex = "[【\\[]([^]】]+)[]】]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(cs_txt);

        // Only group 1 is styled, so the brackets stay plain: in "see [Feedback] here" just
        // "Feedback" is underlined, coloured and linked, and each bracketed part found gets its
        // own link.
        while (matcher.find()) {
            int start = matcher.start(1);
            int end = matcher.end(1);
            span.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                            intent.putExtra("mLoadId", WebUrlType.WEB_URL_TYPE_FEEDBACK);
                            intent.putExtra("title", getString(R.string.txt_app_setting_feedback));
                            startActivity(intent);
                        }

                    },
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvAccessibility.setText(span);
        tvAccessibility.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setNeedAddEliListener(false);
        EliNetHelper.getInstance().enableLog(Utils.isDebug());
        ImmersionBar.with(this).statusBarColor(R.color.color_title_bar).navigationBarColor(R.color.white).init();
        // Deleting these records means a login from this screen starts with no saved user, device
        // or session.
        OneServerUserInfoDao.delete();
        DeviceInfoDao.delete();
        UserInfoDao.deleteUser();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed here and added again in onResume, so the no-network dialog appears only while
        // this screen is in front.
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isNeedClick = SharedPreferencesHelper.get("isNeedCheckClick", false);
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
    }
}
