/*
 * Shows the first-run privacy screen: a line of text with two tappable ranges, one opening the
 * user license in the PDF viewer and one opening the privacy policy in a web view, plus agree and
 * disagree buttons. Agreeing sets the isNeedPrivateGuide preference to false, opens the login
 * screen and finishes this one. Disagreeing hides the button row and shows a dialog that can exit
 * the app; when that dialog is dismissed, the row comes back.
 */
package com.lenovo.ssww.smartstorage.ui.start;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.WebUrlType;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.media.PdfViewActivity;
import com.lenovo.ssww.smartstorage.ui.mine.WebViewActivity;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

/**
 * 隐私页面
 */
public class PrivacyActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = "PrivacyActivity";

    /**
     * Button row; hidden while the disagree dialog is open and made visible again by the dialog's
     * dismiss listener.
     */
    private LinearLayout mContentLayout;

    /**
     * 组装隐私协议链接
     */
    private SpannableString getClickableSpan() {
        // Four offsets into the link title text: license start, license end, policy start, policy
        // end. Each end is exclusive, as span ends are.
        int[] privacyArray = MultiUrlUtils.getPrivacyClickIndex();

        int useLicenseStart = privacyArray[0];
        int useLicenseEnd = privacyArray[1];
        int privacyPolicyStart = privacyArray[2];
        int privacyPolicyEnd = privacyArray[3];

        int dataTotalLen = getString(R.string.txt_privacy_link_title).length();

        SpannableString spanStr = new SpannableString(getString(R.string.txt_privacy_link_title));
        // Only the policy end is checked against the text length. For example, a 30-character
        // title with privacyPolicyEnd of 30 comes back with no spans, so neither link works.
        if (dataTotalLen <= privacyPolicyEnd) {
            return spanStr;
        }
        //用户协议的下划线 、文字的颜色，可点击的区域
        spanStr.setSpan(new UnderlineSpan(), useLicenseStart, useLicenseEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Tapping the license range puts the license URL in the PDF_FILE_KEY extra and opens the
        // PDF viewer.
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                String mLoadUrl = MultiUrlUtils.getLicenseUrl();
                Intent pdfIntent = new Intent(PrivacyActivity.this, PdfViewActivity.class);
                pdfIntent.putExtra("PDF_FILE_KEY", mLoadUrl);
                startActivity(pdfIntent);
            }
        }, useLicenseStart, useLicenseEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), useLicenseStart, useLicenseEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //隐私政策的下划线、文字的颜色，可点击的区域
        spanStr.setSpan(new UnderlineSpan(), privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The policy link sends a page type id and the policy title string rather than a URL.
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent webViewIntent = new Intent(PrivacyActivity.this, WebViewActivity.class);
                webViewIntent.putExtra("mLoadId", WebUrlType.WEB_URL_TYPE_PRIVACY);
                webViewIntent.putExtra("title", getString(R.string.txt_about_privacy_policy));
                startActivity(webViewIntent);
            }
        }, privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    private void initViews() {
        Button agreeBtn = $(R.id.btn_agree);
        Button disAgreeBtn = $(R.id.btn_disagree);

        agreeBtn.setOnClickListener(this);
        disAgreeBtn.setOnClickListener(this);

        mContentLayout = $(R.id.layout_button);

        TextView privacyTv = $(R.id.tv_link_title);
        // The spans respond to taps only because LinkMovementMethod is set; without it, tapping
        // the text does nothing.
        privacyTv.setText(getClickableSpan());
        privacyTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 显示"我再想想吧"对话框
     */
    private void showThinkDialog() {
        LenovoDialog.Builder builder = new LenovoDialog.Builder(this);

        // The positive button only closes the dialog, and the negative one closes it and exits the
        // app. The dismiss listener runs on every dismissal, so the button row is shown again.
        builder.title(R.string.txt_think_later).positive(R.string.txt_check_once).onPositive((dialog, which) -> {
            dialog.dismiss();
        }).negative(R.string.txt_logout_app).onNegative((dialog, which) -> {
            dialog.dismiss();
            MyApplication.exit();
        }).dismissListener(dialog -> {
            mContentLayout.setVisibility(View.VISIBLE);
        }).show();
    }

    /**
     * 跳转至登录界面
     */
    private void gotoLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);

        // Clearing isNeedPrivateGuide records the agreement before leaving, and finish() removes
        // this screen so pressing back on the login screen does not return here.
        SharedPreferencesHelper.put("isNeedPrivateGuide", false);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_agree) {
            gotoLoginActivity();
        } else if (id == R.id.btn_disagree) {
            // The row stays hidden until the dialog's dismiss listener restores it.
            mContentLayout.setVisibility(View.GONE);
            showThinkDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks up views from activity_user_privacy, so it has to run after
        // setContentView.
        setContentView(R.layout.activity_user_privacy);

        setNeedAddEliListener(false);
        initViews();
    }
}
