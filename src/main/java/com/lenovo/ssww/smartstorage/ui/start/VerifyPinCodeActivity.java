/*
 * Asks the user for a 6-character PIN and checks it with the server for the current device. Each
 * resume fetches a salt for the device's sn. The confirm button or the Enter key then checks the
 * input locally and sends the PIN and the salt for verification. A correct PIN finishes the
 * screen. Five wrong-PIN answers lock confirmation for five minutes, and the lock's start time is
 * kept in the pinCodeClock preference so the lock still applies after leaving and reopening the
 * screen. Back, and a failed salt request, both go to the device screen.
 */
package com.lenovo.ssww.smartstorage.ui.start;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chaos.view.PinView;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetPinInfoApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerVerifyPinApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.InputMethodUtils;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

public class VerifyPinCodeActivity extends MyBaseActivity {

    private TextView mErrorTips;
    private Button mConfirmBtn;
    private PinView mPinCodeEdit;
    /**
     * Salt from the last successful getPinCode call; sent with every verify request.
     */
    private String mSalt;
    /**
     * Wrong-PIN answers since the last lock. It lives only in this instance, so it restarts at 0
     * when the activity is recreated, unlike the stored lock time.
     */
    private int requestTimes = 0;
    private int redColor;
    private int textMain40Color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pin_code);
        setNeedAddEliListener(false);
        redColor = ContextCompat.getColor(this, R.color.red);
        textMain40Color = ContextCompat.getColor(this, R.color.color_666666);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPinCode();
        // A missing pinCodeClock defaults to 0, so the elapsed time is very large and the button
        // starts enabled.
        long pinCodeClockTime = SharedPreferencesHelper.get("pinCodeClock", 0L);
        if(System.currentTimeMillis()-pinCodeClockTime>=5*60*1000){
            mConfirmBtn.setClickable(true);
            mConfirmBtn.setBackgroundResource(R.drawable.selector_radius_23_orange);
        }else{
            mConfirmBtn.setClickable(false);
            mConfirmBtn.setBackgroundResource(R.drawable.bg_radius_23_orange_d);
            // Remaining lock time: a lock saved 120000 ms ago leaves 300000 - 120000 = 180000 ms
            // before the button unlocks.
            unlockConfirmLater(5*60*1000-(System.currentTimeMillis()-pinCodeClockTime));
        }
    }

    /**
     * Posts to the button's view queue, so the unlock runs on the UI thread once delayMillis has
     * passed.
     */
    private void unlockConfirmLater(long delayMillis) {
        mConfirmBtn.postDelayed(() -> {
            mConfirmBtn.setClickable(true);
            mConfirmBtn.setBackgroundResource(R.drawable.selector_radius_23_orange);
        }, delayMillis);
    }

    /**
     * 获取验证码
     */
    private void getPinCode() {
        OneServerGetPinInfoApi oneServerGetPinInfoApi = new OneServerGetPinInfoApi();
        oneServerGetPinInfoApi.setGetPinListener(new OneServerGetPinInfoApi.OnGetPinListener() {
            @Override
            public void onStart(String requestId) {

            }
            @Override
            public void onSuccess(String requestId, String salt) {
                // An empty salt closes the screen instead of allowing a verify without a salt.
                if (EmptyUtils.isEmpty(salt)) {
                    finish();
                    return;
                }
                mSalt = salt;
            }
            @Override
            public void onFailure(String requestId, int errorCode, String strErrorInfo) {
               // Any failure to get a salt leaves the PIN screen for the device screen.
               gotoDeviceActivity(false);
            }
        });
        // Runs on every onResume, so mSalt is refreshed each time the screen comes back.
        oneServerGetPinInfoApi.getPin(mLoginEliSt.getDevice().getSn());
    }

    private void initViews() {
        mErrorTips = $(R.id.tips_error_msg);
        mPinCodeEdit = $(R.id.pin_code_edit);
        mConfirmBtn = $(R.id.btn_pin_confirm);
        mConfirmBtn.setOnClickListener(v->{
            // Local checks run before any request: empty input, or any length other than 6, gets a
            // red tip, and only a 6-character entry is sent.
            String content = String.valueOf(mPinCodeEdit.getText());
            mErrorTips.setTextColor(redColor);
            if (EmptyUtils.isEmpty(content)) {
                mErrorTips.setText(R.string.please_input_pvt);
                return;
            }
            if (content.length() != 6) {
                mErrorTips.setText(R.string.tip_content_limit);
                return;
            }
            mErrorTips.setText(R.string.tip_pvt_checking);
            mErrorTips.setTextColor(textMain40Color);
            verifyPin(content, mSalt);
        });
        mPinCodeEdit.requestFocus();
        InputMethodUtils.showKeyboard(this, mPinCodeEdit, 200);
        mPinCodeEdit.setAnimationEnable(true);
        mPinCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the previous tip.
                mErrorTips.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // 锁定期间回车键同样不可提交
        mPinCodeEdit.setOnKeyListener((v, keyCode, event) -> {
            // Acts only on the key-up of Enter, so one press sends at most one request; the checks
            // match those of the confirm button.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && mConfirmBtn.isClickable()){
                String content = String.valueOf(mPinCodeEdit.getText());
                mErrorTips.setTextColor(redColor);
                if (EmptyUtils.isEmpty(content)) {
                    mErrorTips.setText(R.string.please_input_pvt);
                    return false;
                }
                if (content.length() != 6) {
                    mErrorTips.setText(R.string.tip_content_limit);
                    return false;
                }
                mErrorTips.setText(R.string.tip_pvt_checking);
                mErrorTips.setTextColor(textMain40Color);
                verifyPin(content, mSalt);
            }
            // Returning false on every path leaves the key event to the PinView's default
            // handling.
            return false;
        });
    }

    private void verifyPin(String pin, String salt) {
        OneServerVerifyPinApi oneServerVerifyPinApi = new OneServerVerifyPinApi();
        oneServerVerifyPinApi.setVerifyPinListener(new OneServerVerifyPinApi.OnVerifyPinListener() {
            @Override
            public void onStart(String requestId) {
                showLoading(R.string.loading, false);
            }
            @Override
            public void onSuccess(String requestId) {
                dismissLoading();
                // A correct PIN simply closes this screen.
                finish();
            }
            @Override
            public void onFailure(String requestId, int errorCode, String strErrorInfo) {
                dismissLoading();
                mErrorTips.setTextColor(redColor);
                // Only the wrong-PIN error counts toward the lock. On the 5th such answer, the
                // count resets to 0, the current time is stored as pinCodeClock, and confirm is
                // disabled for 300000 ms. Other errors show the server message both as a toast and
                // as the tip.
                if (errorCode == HttpErrorNo.ERR_ONE_SERVER_ERROR_PIN_KEY) {
                    requestTimes++;
                    mErrorTips.setText(R.string.error_access_pvt);
                    if(requestTimes>=5){
                        requestTimes = 0;
                        SharedPreferencesHelper.put("pinCodeClock",System.currentTimeMillis());
                        mConfirmBtn.setClickable(false);
                        mConfirmBtn.setBackgroundResource(R.drawable.bg_radius_23_orange_d);
                        unlockConfirmLater(5*60*1000);
                    }
                }else {
                    String errMsg = HttpErrorNo.getServerMsg(errorCode, strErrorInfo);
                    ToastHelper.showToast(errMsg);
                    mErrorTips.setText(errMsg);
                }
            }
        });
        oneServerVerifyPinApi.verifyPin(mLoginEliSt.getDevice().getSn(), pin, salt);
    }
    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it goes to the device screen, the same as a
        // failed salt request.
        gotoDeviceActivity(false);
    }
}
