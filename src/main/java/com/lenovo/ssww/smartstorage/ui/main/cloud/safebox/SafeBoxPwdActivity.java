/*
 * Screen for setting a new safe box PIN (first creation or a reset from a management screen) or
 * checking an existing one, with the mode chosen from intent extras read in onCreate. Input is
 * checked by the same rules in three places: the confirm button and the Enter key handlers of both
 * edit fields. Text that passes goes to verifySafePin when isInitialized is true. Otherwise, once
 * both entries match, it goes to buildBoxInfo, which chains to modifySafePin on success, or
 * straight to modifySafePin. Invalid-PIN failures are counted; at five, a timestamp is stored in
 * shared preferences, and onResume keeps the confirm button disabled until five minutes have
 * passed since it.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.MatcherReg;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.CreateBoxInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerModifySafePinApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerVerifySafePinApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.InputMethodUtils;
import com.lenovo.ssww.smartstorage.utils.VerifyUtils;
import com.lenovo.ssww.smartstorage.widget.NoMenuEditText;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

/**
 * 创建保险箱，校验或修改保险箱pvt
 */
public class SafeBoxPwdActivity extends MyBaseActivity {

    private static final String TAG = "SafeBoxPwdActivity";
    /**
     * When true the screen checks an existing PIN with verifySafePin and hides the second field;
     * when false it sets a PIN and requires both entries to match.
     */
    private boolean isInitialized = false;//是否已初始化
    /**
     * Passed as the last argument of modifySafePin; stays empty unless the "stCode" extra exists,
     * and becomes null if that extra is present with a null value.
     */
    private String code = "";//重置保险箱密码时传入的stCode
    private NoMenuEditText mInputEdit, mInputAgainEdit;
    private TextView mBottomTipTv, mConfirmTv;
    private int redColor;
    private int txtGrayColor;
    /**
     * Read from the "fromWhere" extra; "safeBox" or "manage" select the texts in initViews, and
     * "manage" also makes modifySafePin return a result to the caller instead of showing a toast.
     * Any other value, or null, leaves the layout's own texts.
     */
    private String fromWhere;

    /**
     * The same extra has two uses: it is sent as-is to the verify request, and the value
     * "needBuild" sets isNeedBuildBox, so box metadata is created before the PIN is set.
     */
    private String salt;//盐，校验pvt时使用
    private boolean isNeedBuildBox = false;//是否需要创建盒子元数据   needBuild
    /**
     * Sent with the modify request; onCreate resets it to Constants.getBackupPathId() whenever the
     * "resetUuid" extra is missing or empty.
     */
    private String resetClientUuid = Constants.getBackupPathId();//重置密码用到的clientUuid

    //过滤输入的空格
    private final InputFilter filter = (source, start, end, dest, dstart, dend) -> {
        if (" ".equals(source)) return "";
        return null;
    };

    /**
     * Count of invalid-PIN answers for this activity instance only; it starts at zero each time
     * the activity is created, and only the lock timestamp is persisted.
     */
    private int requestTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_box_pvt);
        redColor = ContextCompat.getColor(this, R.color.red);
        txtGrayColor = ContextCompat.getColor(this, R.color.color_666666);

        Intent intent = getIntent();
        if (intent != null) {
            isInitialized = intent.getBooleanExtra("isInitialized", false);
            fromWhere = intent.getStringExtra("fromWhere");
            salt = intent.getStringExtra("salt");
            // Must follow the salt read, because the build flag is derived from that same string.
            isNeedBuildBox = "needBuild".equals(salt);
            if (intent.hasExtra("stCode")) {
                code = intent.getStringExtra("stCode");
            }
            if (intent.hasExtra("resetUuid")) {
                resetClientUuid = intent.getStringExtra("resetUuid");
                if (EmptyUtils.isEmpty(resetClientUuid)) {
                    resetClientUuid = Constants.getBackupPathId();
                }
            } else {
                resetClientUuid = Constants.getBackupPathId();
            }
        }

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing key gives 0, so the elapsed time is huge and the button is enabled. Example: a
        // lock stored at time T and a resume at T+120000 ms gives 120000 < 300000 (5 × 60 × 1000),
        // so the button stays disabled. The check runs only on resume, so the button does not
        // re-enable itself while the screen stays in front.
        long storeClock = SharedPreferencesHelper.get("safeBoxCodeClock", 0L);
        if ((System.currentTimeMillis() - storeClock) >= 5 * 60 * 1000L) {
            //可以验证
            mConfirmTv.setEnabled(true);
            mConfirmTv.setAlpha(1.0f);
        } else {
            mConfirmTv.setEnabled(false);
            mConfirmTv.setAlpha(0.5f);
        }
    }

    private void initViews() {
        ImageView imgTip = $(R.id.img_tip, View.GONE);
        TextView preInputTv = $(R.id.tv_pre_pvt_edit);
        TextView preAgainTv = $(R.id.tv_pre_pvt_edit_again);
        mInputEdit = $(R.id.pvt_edit);
        mInputAgainEdit = $(R.id.pvt_edit_again);
        LinearLayout layoutAgain = $(R.id.ll_pvt_again, View.GONE);
        TextView tipsWord = $(R.id.tv_tips_word);
        mBottomTipTv = $(R.id.tv_tips_pvt_format, View.VISIBLE);

        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.txt_vault_box_pvt);
        titleBackLayout.setTransBtnVisible(View.INVISIBLE);
        titleBackLayout.setTransButtonRes(R.drawable.nav_back_black);

        // Creation shows both fields with the format hint in grey. Verification hides the second
        // field and clears the tip, so pvtAgain is empty there, but it is never compared in that
        // mode. Manage shows both fields with new-PIN labels and the tip image.
        if ("safeBox".equals(fromWhere) && !isInitialized) {
            preInputTv.setText(R.string.please_input_pvt);
            preAgainTv.setText(R.string.txt_confirm_pvt);
            mInputEdit.setHint(R.string.please_input_pvt);
            mInputAgainEdit.setHint(R.string.txt_confirm_pvt);
            tipsWord.setText(R.string.tips_safe_box_first);
            layoutAgain.setVisibility(View.VISIBLE);
            mBottomTipTv.setTextColor(txtGrayColor);
            mBottomTipTv.setText(R.string.txt_vault_pvt_format);
        } else if ("safeBox".equals(fromWhere) && isInitialized) {
            preInputTv.setText(R.string.please_input_pvt);
            preAgainTv.setText(R.string.txt_confirm_pvt);
            mInputEdit.setHint(R.string.please_input_pvt);
            mInputAgainEdit.setHint(R.string.txt_confirm_pvt);
            tipsWord.setText(R.string.tips_safe_box_check);
            layoutAgain.setVisibility(View.GONE);
            mBottomTipTv.setText("");
        } else if ("manage".equals(fromWhere)) {
            tipsWord.setText(R.string.tips_safe_box_reset);
            preInputTv.setText(R.string.txt_input_new_pvt);
            preAgainTv.setText(R.string.txt_confirm_new_pvt);
            mInputEdit.setHint(R.string.txt_input_new_pvt);
            mInputAgainEdit.setHint(R.string.txt_confirm_new_pvt);
            imgTip.setVisibility(View.VISIBLE);
            layoutAgain.setVisibility(View.VISIBLE);
            mBottomTipTv.setTextColor(txtGrayColor);
            mBottomTipTv.setText(R.string.txt_vault_pvt_format);
        }

        mInputEdit.requestFocus();
        mInputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        InputMethodUtils.showKeyboard(this, mInputEdit, 200);
        // Checks run in a fixed order (empty, length 6 to 20, space, special or quote or backslash
        // characters, format pattern), and the first failure wins, with its message shown both as
        // a toast and in red below. Example: "abc" has length 3, so it gets hint_please_input_pvt.
        // Returning false leaves the key event unconsumed.
        mInputEdit.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                String pvt = String.valueOf(mInputEdit.getText());
                String pvtAgain = String.valueOf(mInputAgainEdit.getText());
                if (pvt.length() == 0) {
                    ToastHelper.showToast(R.string.please_input_pvt);
                    mBottomTipTv.setText(R.string.please_input_pvt);
                    mBottomTipTv.setTextColor(redColor);
                } else if (pvt.length() > 20 || pvt.length() < 6) {
                    ToastHelper.showToast(R.string.hint_please_input_pvt);
                    mBottomTipTv.setText(R.string.hint_please_input_pvt);
                    mBottomTipTv.setTextColor(redColor);
                } else if (pvt.contains(" ")) {//包含空格；不可用
                    ToastHelper.showToast(R.string.pvt_contains_empty);
                    mBottomTipTv.setText(R.string.pvt_contains_empty);
                    mBottomTipTv.setTextColor(redColor);
                } else if (MatcherReg.isSpecialChar(pvt) || pvt.contains("\"") || pvt.contains("\\")) {
                    //包含非法字符;不可用
                    ToastHelper.showToast(R.string.txt_vault_pvt_special);
                    mBottomTipTv.setText(R.string.txt_vault_pvt_special);
                    mBottomTipTv.setTextColor(redColor);
                } else if (!MatcherReg.isMatchPvtFormat(pvt)) {//密码格式不匹配
                    ToastHelper.showToast(R.string.hint_please_input_pvt);
                    mBottomTipTv.setText(R.string.hint_please_input_pvt);
                    mBottomTipTv.setTextColor(redColor);
                } else {
                    if (isInitialized) {
                        // Enter would otherwise bypass the five-minute lock, which only disables
                        // the button; returning here keeps a locked screen from sending a verify
                        // request.
                        if (!mConfirmTv.isEnabled()) return false;
                        //正在通过pvt校验
                        ToastHelper.showToast(R.string.tip_pvt_checking);
                        mBottomTipTv.setText(R.string.tip_pvt_checking);
                        mBottomTipTv.setTextColor(txtGrayColor);
                        verifySafePin(pvt);
                    } else {
                        // Only reached in set mode, where the second field is visible; a mismatch
                        // stops before any request is sent.
                        if (!pvt.equals(pvtAgain)) {//创建或修改pvt时,两次输入的pvt不相同;
                            ToastHelper.showToast(R.string.box_pvt_not_same);
                            mBottomTipTv.setText(R.string.box_pvt_not_same);
                            mBottomTipTv.setTextColor(redColor);
                        } else {
                            ToastHelper.showToast(R.string.tip_pvt_setting);
                            mBottomTipTv.setText(R.string.tip_pvt_setting);
                            mBottomTipTv.setTextColor(txtGrayColor);
                            // When box metadata is needed, modifySafePin runs from the success
                            // callback of buildBoxInfo instead of here.
                            if (isNeedBuildBox) {
                                buildBoxInfo(pvt);
                            } else {
                                modifySafePin(pvt);
                            }
                        }
                    }
                }
            }
            return false;
        });

        // setFilters replaces the field's whole filter array, so any filter given in the layout,
        // such as a maximum length, is replaced; the 20-character limit is enforced only by the
        // validators.
        mInputEdit.setFilters(new InputFilter[]{filter});
        // Tapping either field resets the bottom tip from a red error back to the grey format
        // hint.
        mInputEdit.setOnClickListener(v -> {
            mBottomTipTv.setText(R.string.txt_vault_pvt_format);
            mBottomTipTv.setTextColor(txtGrayColor);
        });

        mInputAgainEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mInputAgainEdit.setFilters(new InputFilter[]{filter});
        mInputAgainEdit.setOnClickListener(v -> {
            mBottomTipTv.setText(R.string.txt_vault_pvt_format);
            mBottomTipTv.setTextColor(txtGrayColor);
        });

        // Assigned after the first Enter listener is registered; that is fine because the listener
        // reads mConfirmTv only when a key arrives, and onResume runs after onCreate has set it.
        mConfirmTv = $(R.id.btn_confirm);
        mConfirmTv.setOnClickListener(v -> {
            FastClickCheckUtil.check(v);

            String pvt = String.valueOf(mInputEdit.getText());
            String pvtAgain = String.valueOf(mInputAgainEdit.getText());
            // Same checks and order as the Enter handlers, written as early returns; the button
            // can only be clicked while enabled, so a locked screen never reaches verifySafePin
            // from here.
            if (pvt.length() == 0) {
                ToastHelper.showToast(R.string.please_input_pvt);
                mBottomTipTv.setText(R.string.please_input_pvt);
                mBottomTipTv.setTextColor(redColor);
                return;
            }
            if (pvt.length() > 20 || pvt.length() < 6) {
                ToastHelper.showToast(R.string.hint_please_input_pvt);
                mBottomTipTv.setText(R.string.hint_please_input_pvt);
                mBottomTipTv.setTextColor(redColor);
                return;
            }
            if (pvt.contains(" ")) {//包含空格；不可用
                ToastHelper.showToast(R.string.pvt_contains_empty);
                mBottomTipTv.setText(R.string.pvt_contains_empty);
                mBottomTipTv.setTextColor(redColor);
                return;
            }
            if (MatcherReg.isSpecialChar(pvt) || pvt.contains("\"") || pvt.contains("\\")) {
                //包含非法字符;不可用
                ToastHelper.showToast(R.string.txt_vault_pvt_special);
                mBottomTipTv.setText(R.string.txt_vault_pvt_special);
                mBottomTipTv.setTextColor(redColor);
                return;
            }
            if (!MatcherReg.isMatchPvtFormat(pvt)) {//密码格式不匹配
                ToastHelper.showToast(R.string.hint_please_input_pvt);
                mBottomTipTv.setText(R.string.hint_please_input_pvt);
                mBottomTipTv.setTextColor(redColor);
                return;
            }
            // In verify mode the second field is ignored, and the request sends the salt from the
            // intent.
            if (isInitialized) {
                //拿pvt校验
                ToastHelper.showToast(R.string.tip_pvt_checking);
                mBottomTipTv.setText(R.string.tip_pvt_checking);
                mBottomTipTv.setTextColor(txtGrayColor);
                verifySafePin(pvt);
            } else {
                if (!pvt.equals(pvtAgain)) {//创建或修改pvt时,两次输入的pvt不相同
                    ToastHelper.showToast(R.string.box_pvt_not_same);
                    mBottomTipTv.setText(R.string.box_pvt_not_same);
                    mBottomTipTv.setTextColor(redColor);
                    return;
                }
                ToastHelper.showToast(R.string.tip_pvt_setting);
                mBottomTipTv.setText(R.string.tip_pvt_setting);
                mBottomTipTv.setTextColor(txtGrayColor);
                // As in the Enter handlers, the metadata build must finish before the PIN is set,
                // because buildBoxInfo calls modifySafePin only on success.
                if (isNeedBuildBox) {
                    buildBoxInfo(pvt);
                } else {
                    modifySafePin(pvt);
                }
            }
        });

        // Pressing Enter in the confirmation field checks the first field's text by the same
        // rules, so a user can submit from either field.
        mInputAgainEdit.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                String pvt = String.valueOf(mInputEdit.getText());
                String pvtAgain = String.valueOf(mInputAgainEdit.getText());
                if (pvt.length() == 0) {
                    ToastHelper.showToast(R.string.please_input_pvt);
                    mBottomTipTv.setText(R.string.please_input_pvt);
                    mBottomTipTv.setTextColor(redColor);
                } else if (pvt.length() > 20 || pvt.length() < 6) {
                    ToastHelper.showToast(R.string.hint_please_input_pvt);
                    mBottomTipTv.setText(R.string.hint_please_input_pvt);
                    mBottomTipTv.setTextColor(redColor);
                } else if (pvt.contains(" ")) {//包含空格；不可用
                    ToastHelper.showToast(R.string.pvt_contains_empty);
                    mBottomTipTv.setText(R.string.pvt_contains_empty);
                    mBottomTipTv.setTextColor(redColor);
                } else if (MatcherReg.isSpecialChar(pvt) || pvt.contains("\"") || pvt.contains("\\")) {
                    //包含非法字符;不可用
                    ToastHelper.showToast(R.string.txt_vault_pvt_special);
                    mBottomTipTv.setText(R.string.txt_vault_pvt_special);
                    mBottomTipTv.setTextColor(redColor);
                } else if (!MatcherReg.isMatchPvtFormat(pvt)) {//密码格式不匹配
                    ToastHelper.showToast(R.string.hint_please_input_pvt);
                    mBottomTipTv.setText(R.string.hint_please_input_pvt);
                    mBottomTipTv.setTextColor(redColor);
                } else {
                    if (isInitialized) {
                        //正在通过pvt校验
                        ToastHelper.showToast(R.string.tip_pvt_checking);
                        mBottomTipTv.setText(R.string.tip_pvt_checking);
                        mBottomTipTv.setTextColor(txtGrayColor);
                        verifySafePin(pvt);
                    } else {
                        if (!pvt.equals(pvtAgain)) {//创建或修改pvt时,两次输入的pvt不相同;
                            ToastHelper.showToast(R.string.box_pvt_not_same);
                            mBottomTipTv.setText(R.string.box_pvt_not_same);
                            mBottomTipTv.setTextColor(redColor);
                        } else {
                            ToastHelper.showToast(R.string.tip_pvt_setting);
                            mBottomTipTv.setText(R.string.tip_pvt_setting);
                            mBottomTipTv.setTextColor(txtGrayColor);
                            if (isNeedBuildBox) {
                                buildBoxInfo(pvt);
                            } else {
                                modifySafePin(pvt);
                            }
                        }
                    }
                }
            }
            return false;
        });
    }

    /*******生成盒子元数据文件***CreateBoxInfoOneDeviceApi*******/
    private void buildBoxInfo(final String pvt) {
        // Returns silently when there is no login, leaving the "setting" tip on screen with no
        // request sent. No loading indicator is shown for this step; modifySafePin shows its own.
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null) return;
        CreateBoxInfoOneDeviceApi buildBoxMetaDataApi = new CreateBoxInfoOneDeviceApi(loginEliSt);
        buildBoxMetaDataApi.setOnRequestListener(new CreateBoxInfoOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String reqTag) {
            }

            @Override
            public void onSuccess(String reqTag) {
                //盒子元数据文件创建成功
                modifySafePin(pvt);
            }

            @Override
            public void onFailure(String reqTag, int errCode, String errMsg) {
                // On failure the PIN is not set; the device error is shown as a toast and the user
                // stays here to try again.
                String eliMsg = HttpErrorNo.getDeviceMsg(errCode, errMsg);
                ToastHelper.showToast(eliMsg);
            }
        });
        buildBoxMetaDataApi.create();
    }

    private void modifySafePin(String pvt) {
        // A new random hex token is made on every call and sent with the PIN; it is not kept in
        // any field.
        String encryptStr = VerifyUtils.generateRandomHexToken(7);
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null) {
            return;
        }
        // The device serial number identifies which box's PIN the server updates.
        String sn = loginEliSt.getDevice().getSn();
        OneServerModifySafePinApi modifySafePinApi = new OneServerModifySafePinApi();
        modifySafePinApi.setModifySafePinListener(new OneServerModifySafePinApi.OnModifySafePinListener() {
            @Override
            public void onStart(String reqTag) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String reqTag) {
                dismissLoading();
                // Manage mode reports success through the result extra; other modes show a toast.
                // Both then finish the screen.
                if ("manage".equals(fromWhere)) {
                    Intent intent = new Intent();
                    intent.putExtra("requestResult", "success");
                    setResult(RESULT_OK, intent);
                } else {
                    ToastHelper.showToast(R.string.setting_success);
                }
                finish();
            }

            @Override
            public void onFailure(String reqTag, int errCode, String errMsg) {
                dismissLoading();
                // In manage mode a not-admin error also returns RESULT_OK, with "failed" in the
                // extra, so the caller must read "requestResult" to tell the outcomes apart rather
                // than rely on the result code.
                if ("manage".equals(fromWhere) && errCode == HttpErrorNo.ERR_CREATE_SAFE_NOT_ADMIN) {
                    Intent intent = new Intent();
                    intent.putExtra("requestResult", "failed");
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
                //重置密码时出现-41121，返回上一页；否则提示后继续留在本页，等再次输入密码
                String hint = HttpErrorNo.getServerMsg(errCode, errMsg);
                ToastHelper.showToast(hint);

                // For all other errors the message also goes into the red tip, and the screen
                // stays open for another entry.
                mBottomTipTv.setText(hint);
                mBottomTipTv.setTextColor(redColor);
            }
        });
        modifySafePinApi.modifySafePin(sn, pvt, encryptStr, resetClientUuid, code);
    }

    private void verifySafePin(String pvt) {
        // With no login this returns without a request, leaving the "checking" tip as it was.
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null) {
            return;
        }
        OneServerVerifySafePinApi verifySafePinApi = new OneServerVerifySafePinApi();
        verifySafePinApi.setVerifySafePinListener(new OneServerVerifySafePinApi.OnVerifySafePinListener() {
            @Override
            public void onStart(String reqTag) {
                showLoading(R.string.loading, false);
            }

            @Override
            public void onSuccess(String reqTag) {
                dismissLoading();
                // On a correct PIN the file list opens with isFromVault set, and this screen
                // finishes so Back does not return to the PIN entry.
                Intent intent = new Intent(SafeBoxPwdActivity.this, SafeBoxFileActivity.class);
                intent.putExtra("isFromVault", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String reqTag, int errCode, String errMsg) {
                dismissLoading();
                String hint = HttpErrorNo.getServerMsg(errCode, errMsg);
                ToastHelper.showToast(hint);

                // Only an invalid-PIN answer updates the tip and counts toward the lock; network
                // or other server errors show just the toast.
                if (errCode == HttpErrorNo.ERR_ONE_SERVER_INVALID_PIN_KEY) {
                    mBottomTipTv.setText(hint);
                    mBottomTipTv.setTextColor(redColor);
                    requestTimes++;
                    // Example: the fifth invalid answer makes requestTimes 5, so the current time
                    // is stored and the button is disabled. onResume then keeps it disabled until
                    // 300000 ms have passed from that stored time.
                    if (requestTimes >= 5) {
                        //累计5次错误,锁定
                        SharedPreferencesHelper.put("safeBoxCodeClock", System.currentTimeMillis());
                        mConfirmTv.setEnabled(false);
                        mConfirmTv.setAlpha(0.5f);
                    }
                }
            }
        });
        // Uses the serial number of the device in the current login and the salt extra as
        // received, which may be null if the intent did not carry it.
        verifySafePinApi.verifySafePin(loginEliSt.getDevice().getSn(), pvt, salt);
    }
}
