/*
 * Shows the About screen: the current app version and buttons that open the detail pages. The
 * privacy, open-source license and feedback buttons open WebViewActivity with a WebUrlType under
 * "mLoadId" and a title under "title". The user license button opens PdfViewActivity with a URL
 * under "PDF_FILE_KEY", and the test button calls refreshEliVt. Leaving the screen goes through
 * finish, which adds a slide-out animation.
 */
package com.lenovo.ssww.smartstorage.ui.mine.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.WebUrlType;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.media.PdfViewActivity;
import com.lenovo.ssww.smartstorage.ui.mine.WebViewActivity;
import com.lenovo.ssww.smartstorage.utils.AppVersionUtils;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;

public class AboutUsActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * 初始化标题一栏
     */
    private void initTitleLayout() {
        // Sets up the title bar: the back arrow closes the screen, and the bar is stored as
        // mRootView in the base class.
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.mine_about);
        titleLayout.addBackClickListener(v -> finish());
        mRootView = titleLayout;
        titleLayout.setLeftTextVisible(false);
        titleLayout.setTransBtnVisible(View.INVISIBLE);
        titleLayout.setTransButtonRes(R.drawable.nav_back_black);
    }

    private void initViews() {
        initTitleLayout();

        TextView mAppVersion = $(R.id.app_version);
        // Puts the version label and the formatted version side by side with no separator, because
        // the format is "%s%s".
        mAppVersion.setText(String.format("%s%s", getString(R.string.txt_app_cur_version), AppVersionUtils.formatAppVersion(AppVersionUtils.getAppVersion())));
        TextView mBtnPrivacy = $(R.id.btn_about_privacy_policy);
        TextView mBtnLicenses = $(R.id.btn_about_licenses);
        TextView mBtnOpenLicenses = $(R.id.btn_about_open_licenses);
        TextView mBtnFeedback = $(R.id.btn_about_feedback);
        TextView mBtnTest = $(R.id.btn_about_test);

        // The activity handles every button click itself in onClick, which tells them apart by
        // view id.
        mBtnPrivacy.setOnClickListener(this);
        mBtnLicenses.setOnClickListener(this);
        mBtnOpenLicenses.setOnClickListener(this);
        mBtnFeedback.setOnClickListener(this);
        mBtnTest.setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide-right animation replaces the default close
        // transition. The back arrow also takes this path.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_about_privacy_policy) {//隐私政策
            Intent intent = new Intent(this, WebViewActivity.class);
            // The keys "mLoadId" and "title" must match the ones WebViewActivity reads. An unknown
            // type there makes that screen close at once.
            intent.putExtra("mLoadId", WebUrlType.WEB_URL_TYPE_PRIVACY);
            intent.putExtra("title", getString(R.string.txt_about_privacy_policy));//隐私政策
            startActivity(intent);
        } else if (id == R.id.btn_about_licenses) {//用户许可协议
            // The user license is shown as a PDF from a URL given by MultiUrlUtils, not in the web
            // view.
            String url = MultiUrlUtils.getLicenseUrl();
            Intent intent = new Intent(this, PdfViewActivity.class);
            intent.putExtra("PDF_FILE_KEY", url);
            startActivity(intent);
        } else if (id == R.id.btn_about_open_licenses) {//开源协议
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("mLoadId", WebUrlType.WEB_URL_TYPE_OPEN_SOURCE_CODE_LICENSE);
            intent.putExtra("title", getString(R.string.txt_about_open_licenses));//开源协议
            startActivity(intent);
        } else if (id == R.id.btn_about_feedback) {//意见反馈
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("mLoadId", WebUrlType.WEB_URL_TYPE_FEEDBACK);
            intent.putExtra("title", getString(R.string.txt_app_setting_feedback));//意见反馈
            startActivity(intent);
        } else if (id == R.id.btn_about_test) {//测试
            // Opens no screen. It only asks the EliVtManage singleton to refresh.
            EliVtManage.getInstance().refreshEliVt();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about_us);
        initViews();
    }

    @Override
    protected void onResume() {
        // Adds nothing beyond the base behaviour.
        super.onResume();
    }
}
