package com.lenovo.ssww.smartstorage.ui.start;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerOauthLenovoApi;
import com.lenovo.ssww.smartstorage.model.serverapi.uds.LenovoKeycloakApi;
import com.lenovo.ssww.smartstorage.model.serverapi.uds.UdsVt;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 统一认证登录入口
 */
public class WebLoginActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = "WebLoginActivity";


    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * With response_mode=fragment, the authorization code comes back after '#' in the redirect
     * URL, which is the form isValidSmartStorageUrl expects. Each page gets a fresh state and
     * nonce, and only a redirect that carries this page's state is taken.
     */
    private final String mState = newOauthParam();
    /**
     * Field initializers run in textual order, so mState is set before this URL is built. The
     * nonce is generated inline and not kept.
     */
    private String mLoadUrl = OneServerApi.BASE_AUTH_URL + "/realms/ConsumerRealm/protocol/openid-connect/auth?client_id=YOUR_CLIENT_ID&state=" + mState + "&response_mode=fragment&response_type=code&nonce=" + newOauthParam() + "&scope=offline_access";
    private String mTitle = null;
    /**
     * Set to false at 100 percent progress and to true at any lower value.
     */
    private boolean isShowLoading = false;
    /**
     * From the isCheck intent extra. When true, the screen only reports the token and phone back
     * to its caller instead of logging in.
     */
    private boolean isCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView, so the redirect handler sees the right mode.
        isCheck=getIntent().getBooleanExtra("isCheck",false);
        setContentView(R.layout.activity_webview);
        setNeedAddEliListener(false);
        initView();
    }

    private void cookie(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        TitleBackLayout titleBackLayout = ($(R.id.layout_title));
        // The title back button steps back through WebView history and closes the screen only when
        // no history is left.
        titleBackLayout.addBackClickListener(v -> {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        });
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setTitle(mTitle);
        titleBackLayout.setTransBtnVisible(View.INVISIBLE);
        titleBackLayout.setTransButtonRes(R.drawable.nav_back_black);
        mProgressBar = $(R.id.progressbar);
        mWebView = $(R.id.web_view);
        mWebView.loadUrl(mLoadUrl);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = String.valueOf(request.getUrl());
                // Checked on each navigation. A matching redirect is handled here, and returning
                // true stops the WebView from loading the custom-scheme URL; returning false lets
                // any other URL load normally.
                if (isValidSmartStorageUrl(url)) {
                    // The code exchange and the login that follows run on a background thread. Any
                    // exception ends the attempt with a request-failed message.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // The code is the first code= value in the URL; for example, in
                                // ...#state=S&session_state=x&code=abc it is abc.
                                String code = extractCode(url);
                                if (!EmptyUtils.isEmpty(code)) {
                                    LenovoKeycloakApi lenovoKeycloakApi = new LenovoKeycloakApi();
                                    UdsVt vt = lenovoKeycloakApi.getTk(code);
                                    // Only the token's middle segment is read, for its claims; a
                                    // null result leaves phone null.
                                    JSONObject jwtObj = decodeJwtPayload(vt.getAccessVt());
                                    String phone = null;
                                    if (jwtObj != null) {
                                        // phone_number is preferred; if it is absent, the email
                                        // claim fills the same phone value.
                                        if (jwtObj.has("phone_number")) {
                                            phone = jwtObj.getString("phone_number");
                                        } else if (jwtObj.has("email")) {
                                            phone = jwtObj.getString("email");
                                        }
                                    }
                                    // In check mode, the caller's own intent is reused to carry
                                    // the access token (under the key code) and the phone back
                                    // with RESULT_OK, and nothing is stored.
                                    if (isCheck){
                                        Intent intent = getIntent();
                                        if (intent!=null){
                                            intent.putExtra("code",vt.getAccessVt());
                                            intent.putExtra("phone",phone);
                                            setResult(RESULT_OK,intent);
                                            finish();
                                        }
                                        return null;
                                    }
                                    OneServerUserInfo oneServerUserInfo = new OneServerUserInfo();
                                    oneServerUserInfo.setPhone(phone);
                                    oneServerUserInfo.setAccessVt(vt.getAccessVt());
                                    oneServerUserInfo.setRefreshVt(vt.getRefreshVt());
                                    // Lifetimes are multiplied by 1000 and added to the current
                                    // time, so they are treated as seconds; for example, 300 gives
                                    // an expiry 300000 ms from now.
                                    oneServerUserInfo.setAccessVtTime(vt.getAccessVtTime() * 1000L + System.currentTimeMillis());
                                    oneServerUserInfo.setRefreshVtTime(vt.getRefreshVtTime() * 1000L + System.currentTimeMillis());
                                    LoginManage.getInstance().setOneServerUserInfo(oneServerUserInfo);
                                    // The server exchange starts only when an access token came
                                    // back.
                                    if(!EmptyUtils.isEmpty(vt.getAccessVt())){
                                        oauthLenovo(vt.getAccessVt());
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception during the exchange, decoding or storing ends the
                                // attempt with only this toast.
                                ToastHelper.showToast(R.string.tip_request_failed);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            super.onPostExecute(unused);
                        }
                    }.execute();
                    return true;
                }
                return false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            // At 100 the loading dialog is dismissed and the bar hidden. Nothing here makes the
            // bar visible again, so later page loads show no progress bar.
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
                if (progress == 100) {
                    isShowLoading = false;
                    dismissLoading();
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (!isShowLoading) {
                        isShowLoading = true;
                    }
                }
            }
        });
        //开启js
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        //开启dom
        webSetting.setDomStorageEnabled(true);
        //支持检索屏幕宽度。
        webSetting.setUseWideViewPort(true);
        //是否支持缩放
        webSetting.setSupportZoom(true);
        //不使用缓存
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //适应大小
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //支持多窗口，但是没多窗口可选，所以没起效
        webSetting.supportMultipleWindows();
        //设为true可以访问文件路径的资源
        webSetting.setAllowFileAccess(false);
        webSetting.setNeedInitialFocus(true);
        //启用内置缩放
        webSetting.setBuiltInZoomControls(true);
        //开启js window.open
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        //以概览模式加载页面
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setLoadsImagesAutomatically(true);//加载网络上的图片
        //不显示web页面中缩放按钮
        webSetting.setDisplayZoomControls(false);
        webSetting.setForceDark(WebSettings.FORCE_DARK_AUTO);

    }

    public JSONObject decodeJwtPayload(String jwt) {
        try {
            // split takes a regex, so the dot is escaped. A JWT is header.payload.signature, and
            // the payload is the second part.
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) {
                return null;
            }
            String payload = parts[1];
            // The URL-safe alphabet matches JWT encoding, which uses '-' and '_'.
            byte[] decodedBytes = Base64.decode(payload, Base64.URL_SAFE);
            String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);
            // Any failure, such as null input, bad Base64 or text that is not JSON, falls to the
            // catch and returns null.
            return new JSONObject(decodedString);
        } catch (Exception e) {
        }
        return null;
    }


    private String extractCode(String url) {
        // The pattern has no anchor, so the match can start anywhere in the URL, including the
        // query or the fragment.
        Pattern pattern = Pattern.compile("code=([^&]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }


    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Uses the same history-first back rule as the title bar.
        if (id == R.id.ibtn_back) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed when there is history to go back to; otherwise the screen finishes and
        // false is returned.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                finish();
            }
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause. resumeTimers and pauseTimers act on every WebView in the process,
        // not only this one.
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
        mWebView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // CookieManager is process-wide, so this clears the login page's session cookies for every
        // WebView, and the next login starts fresh.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        mWebView.clearHistory();
        mWebView.stopLoading();
        // The clients are detached before destroy, so no callback from them reaches this activity
        // once it is destroyed.
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.removeAllViews();
        mWebView.destroy();
    }

    /**
     * 校验url
     *
     * @param url 接口响应的url
     * @return true 成功 false 失败
     */
    private boolean isValidSmartStorageUrl(String url) {
        String regex = "^smart-storage://token#(?=.*\\bstate=" + Pattern.quote(mState) + "(&|$))(?=.*\\bsession_state=[^&]+)(?=.*\\bcode=[^&]+).+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);

        return matcher.matches();
    }

    /** A random URL-safe value for the login page's state and nonce. */
    private static String newOauthParam() {
        // 16 random bytes encode to 22 characters (128 bits at 6 bits per character). The
        // characters include '-' and '_', so the value needs no escaping in the URL.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * 使用获取的accessVt请求服务端临时token
     */
    private void oauthLenovo(String accessVt) {
        // Success goes to the device screen. Failure dismisses the loading dialog and shows the
        // server message as a toast, leaving the user on the login page.
        OneServerOauthLenovoApi oauthLenovoApi = new OneServerOauthLenovoApi(accessVt);
        oauthLenovoApi.setOnListener(new OneServerOauthLenovoApi.OnServerOauthLenovoListener() {
            @Override
            public void onStart(String requestId) {
            }

            @Override
            public void onSuccess(String requestId, OneServerUserInfo oneServerUserInfo) {
                gotoDeviceActivity(false);
            }

            @Override
            public void onFailure(String requestId, int errorCode, String strErrorInfo) {
                dismissLoading();

                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorCode, strErrorInfo));
            }
        });
        oauthLenovoApi.oauthLenovo();
    }
}
