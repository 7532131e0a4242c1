/*
 * Shows one of a fixed set of web pages, chosen by an enum extra, in an embedded WebView with a
 * title bar, a progress bar, cookie support and download handoff. onCreate maps the "mLoadId"
 * extra to a URL and, for one page, a larger text zoom. If no URL matches it finishes at once;
 * otherwise initView builds the views, loads the URL and installs the clients and settings. The
 * title-bar arrow, the back button and the back key each step back through WebView history first
 * and only close the screen once there is nothing to go back to. The pause, resume and destroy
 * callbacks pause, resume and tear down the WebView.
 */
package com.lenovo.ssww.smartstorage.ui.mine;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.WebUrlType;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

public class WebViewActivity extends MyBaseActivity implements View.OnClickListener {

    private WebView mWebView;
    private static final String TAG = "WebViewActivity";
    /**
     * Stays null unless onCreate matches mLoadId to a page, and a null value makes onCreate finish
     * before any view is set up.
     */
    private String mLoadUrl = null;
    private String mTitle = null;
    /**
     * Set while a page is still loading and cleared when progress reaches 100.
     */
    private boolean isShowLoading = false;
    private ProgressBar mProgressBar;
    /**
     * Replaced by whatever the intent's "mLoadId" extra holds. A missing extra gives null, which
     * matches no page.
     */
    private WebUrlType mLoadId = WebUrlType.DEFAULT;
    /**
     * Text zoom in percent. The default 100 is normal size, and onCreate raises it to 300 for the
     * open-source license page.
     */
    private int needTextZoom = 100;


    /**
     * Turns on cookies for the whole app through the shared CookieManager, and third-party cookies
     * for this WebView. initView calls it before loadUrl, so cookies are accepted from the first
     * request.
     */
    private void cookie(WebView web) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // 允许第三方 cookie
        cookieManager.setAcceptThirdPartyCookies(web, true);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        TitleBackLayout titleLayout = $(R.id.layout_title);

        // The title-bar arrow walks back through pages visited inside the WebView and closes the
        // activity only on the first page.
        titleLayout.addBackClickListener(v -> {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }

        });


        titleLayout.setLeftTextVisible(false);
        titleLayout.setTitle(mTitle);
        titleLayout.setTransBtnVisible(View.INVISIBLE);
        titleLayout.setTransButtonRes(R.drawable.nav_back_black);

        mProgressBar = $(R.id.progressbar);

        mWebView = $(R.id.web_view);
        cookie(mWebView);
        // The URL comes from onCreate, which only calls initView once mLoadUrl is non-empty.
        mWebView.loadUrl(mLoadUrl);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String str = String.valueOf(request.getUrl());
                // Returning false lets the WebView load every link itself instead of passing it to
                // another app. The computed string is not used.
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100. At 100 the loading dialog is dismissed and the
                // bar becomes GONE, and nothing here makes it visible again, so later navigations
                // show no bar.
                mProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    isShowLoading = false;
                    WebViewActivity.this.dismissLoading();
                    mProgressBar.setVisibility(View.GONE);
                } else if (!isShowLoading) {
                    isShowLoading = true;
                }
            }
        });
        // Downloads go to the system DownloadManager and land in the public Downloads folder. The
        // file name is guessed from the URL, the Content-Disposition header and the MIME type. Any
        // exception while building or queuing the request is reported with a toast, and the page
        // stays open.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                //指定下载时，文件类型
                request.setMimeType(mimetype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);//下载中及完成后在通知中可以看到
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dManager.enqueue(request);
            } catch (Exception e) {
                ToastHelper.showToast(R.string.download_failed);
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        // 启用 JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 设置支持 DOM 存储
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // Applies needTextZoom, so the open-source license page is drawn at 300% text size and
        // every other page at 100%.
        webSettings.setTextZoom(needTextZoom);
        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.supportMultipleWindows();
        // Pages may not read local files through file URLs.
        webSettings.setAllowFileAccess(false);
        webSettings.setNeedInitialFocus(true);
        webSettings.setBuiltInZoomControls(true);
        // Together with JavaScript being on, this lets page scripts open windows without a user
        // gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSavePassword(false);
    }

    @Override
    public void onBackPressed() {
        // Same history-first rule as the title-bar arrow.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            WebViewActivity.this.finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the ibtn_back view is handled, and any other id falls through without effect.
        switch (v.getId()) {
            case R.id.ibtn_back:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setNeedAddEliListener(false);


        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is absent or holds no WebUrlType, mLoadId becomes null, no branch below
            // matches, and the activity finishes.
            mLoadId = (WebUrlType) intent.getSerializableExtra("mLoadId");
            mTitle = intent.getStringExtra("title");
        }

        // Each known page type maps to one fixed URL. For example, WEB_URL_TYPE_FEEDBACK loads the
        // feedback address at 100% zoom, and the two help pages add a suffix from MultiUrlUtils.
        if (mLoadId == WebUrlType.WEB_URL_TYPE_PRIVACY) {//隐私政策
            mLoadUrl = "https://www.vendor.example/privacy";
        } else if (mLoadId == WebUrlType.WEB_URL_TYPE_OPEN_SOURCE_CODE_LICENSE) {//开源协议
            mLoadUrl = "https://app-download.vendor.example/pc-client-update/meta/license/open_source/android.html";
            // Only this page gets the larger text zoom, and initView applies it later through
            // setTextZoom.
            needTextZoom = 300;
        } else if (mLoadId == WebUrlType.WEB_URL_TYPE_FEEDBACK) {//意见反馈
            mLoadUrl = "https://feedback.vendor.example/smart-storage-consumer";
        } else if (mLoadId == WebUrlType.WEB_URL_TYPE_HELP_PAGE1) {//帮助
            mLoadUrl = "https://app-download.vendor.example/pc-client-update/meta/help/app/FAQ1/page.html" + MultiUrlUtils.getHelpPageEndUrl();
        } else if (mLoadId == WebUrlType.WEB_URL_TYPE_HELP_PAGE2) {//帮助
            mLoadUrl = "https://app-download.vendor.example/pc-client-update/meta/help/app/FAQ2/page.html" + MultiUrlUtils.getHelpPageEndUrl();
        }
        // Closing here before initView leaves mWebView null, which is why onDestroy checks for it.
        if (EmptyUtils.isEmpty(mLoadUrl)) {
            finish();
            return;
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 未加载页面就结束时 WebView 尚未初始化
        if (mWebView == null) {
            return;
        }
        // Stops loading, blanks the page, drops both clients and then destroys the view, so no
        // callback reaches the closing activity after destroy.
        mWebView.clearHistory();
        mWebView.stopLoading();
        mWebView.loadUrl("about:blank");
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.removeAllViews();
        mWebView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true only when the key is used to go back in history. On the first page the
        // activity finishes and false is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                WebViewActivity.this.finish();
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        //暂停
        super.onPause();
        // Pauses this WebView's page, such as media playback.
        mWebView.onPause();//暂停网页中正在播放的视频
        // pauseTimers acts on every WebView in the process, not just this one, so onResume must
        // call resumeTimers to undo it.
        mWebView.pauseTimers();
    }

    @Override
    public void onResume() {
        //恢复
        super.onResume();
        mWebView.onResume();
        mWebView.resumeTimers();
    }
}
