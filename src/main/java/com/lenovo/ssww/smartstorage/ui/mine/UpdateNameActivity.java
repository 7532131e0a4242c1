/*
 * Edits one of two names, chosen by the "nameType" extra. "terminalName" is read from and written
 * to the device's backup info. "deviceName" is read from the cached session device and saved
 * through the server API. onCreate reads the extra and builds the views, and onResume then fills
 * the input with the current name. A text watcher mirrors the input into newName and swaps the
 * clear icon, and the title's Save action checks newName against the type's length and character
 * rules before sending it. A successful save shows a toast and finishes; a device name is also
 * written to the local cache and announced to the device. Any other nameType loads and saves
 * nothing.
 */
package com.lenovo.ssww.smartstorage.ui.mine;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.MatcherReg;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.SentDeviceNameMsgOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.UpdateBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerDeviceNameApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.NoMenuEditText;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

/**
 * 修改设备名称以及NAS终端名称，使用同一个页面存在命名输入规则限制“terminalName”，“deviceName”
 */

public class UpdateNameActivity extends MyBaseActivity {

    private static final String TAG = "UpdateNameActivity";

    private LoginEliSt mLoginEliSt;
    private NoMenuEditText mInputNameEdit;
    private ImageView mClearContentIv;

    /**
     * The value Save validates and sends, kept in step with the input by the text watcher and the
     * clear button rather than read from the edit box.
     */
    private String newName = "";
    /**
     * Only "terminalName" and "deviceName" trigger any behaviour. If the extra is missing, it
     * stays empty and the screen is inert.
     */
    private String nameType ="";//区分终端名称还是设备名称

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen refetches the name and overwrites
        // anything typed. The resulting setText also passes through the watcher and updates
        // newName.
        if ("terminalName".equals(nameType)) {
            getTerminalInfo();
        }
        if ("deviceName".equals(nameType)) {
            // Uses the cached session device with no network call. It needs the mLoginEliSt read
            // in onCreate to be non-null.
            mInputNameEdit.setText(mLoginEliSt.getDevice().getName());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_name);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("nameType")) {
            nameType = intent.getStringExtra("nameType");
        }

        // Read once here. The device APIs built later and the deviceName prefill in onResume all
        // use this same session object.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initViews();
    }


    @Override
    public void finish() {
        super.finish();

        // The slide-out animation is applied on every finish, including the finish after a
        // successful save.
        overridePendingTransition(R.anim.slide_nav_in_from_left,
                R.anim.slide_nav_out_to_right);
    }

    /**
     * 获取当前终端名称并显示在输入框中
     */
    private void getTerminalInfo(){

        GetBackUpInfoOneDeviceApi getApi = new GetBackUpInfoOneDeviceApi(mLoginEliSt);
        getApi.setOnRequestListener(new GetBackUpInfoOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String taskId) {
            }

            @Override
            public void onSuccess(String taskId, String socId, String hostName) {
                mInputNameEdit.setText(hostName);
            }

            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {
                String msg = HttpErrorNo.getDeviceMsg(errorCode, errorMsg);
                // A not-found error is shown as a re-login prompt instead of the device message.
                if(HttpErrorNo.ERR_ONE_NO_FOUND==errorCode){
                    msg=getString(R.string.tip_login_again);
                }
                ToastHelper.showToast(msg);

            }
        });
        getApi.getInfo();

    }

    private void initViews() {

        initTitleLayout();

        mInputNameEdit = $(R.id.edit_input_name);
        mClearContentIv = $(R.id.iv_clear_content);

        mInputNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Non-empty input turns the clear icon orange and copies the text into newName.
                // Empty input resets newName to "" and greys the icon.
                if (!EmptyUtils.isEmpty(s)) {
                    newName = s.toString();
                    Drawable drawable = ContextCompat
                            .getDrawable(UpdateNameActivity.this, R.drawable.icon_x_orange);
                    mClearContentIv.setImageDrawable(drawable);
                }
                else {
                    newName = "";
                    Drawable drawable = ContextCompat
                            .getDrawable(UpdateNameActivity.this, R.drawable.icon_x_gray);
                    mClearContentIv.setImageDrawable(drawable);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        //清空编辑框中输入内容
        mClearContentIv.setOnClickListener(v -> {
            // The clear icon empties the input and resets newName directly, so Save sees "" even
            // before the watcher runs.
            mInputNameEdit.setText("");
            newName = "";

            Drawable drawable = ContextCompat
                    .getDrawable(UpdateNameActivity.this, R.drawable.icon_x_gray);
            mClearContentIv.setImageDrawable(drawable);
        });

        //根据不同的名称类型显示不同的输入规则指导
        TextView formatTv = $(R.id.tips_name_format);
        // The same tip strings shown here are reused as the error toasts when Save rejects the
        // input.
        if ("terminalName".equals(nameType)){
            formatTv.setText(R.string.tips_update_terminal_name);

        }
        if ("deviceName".equals(nameType)){
            formatTv.setText(R.string.tips_modify_device_name);

        }

    }

    private void initTitleLayout() {
        TitleBackLayout titleBackLayout=$(R.id.layout_title);
        titleBackLayout.setTitle(R.string.title_update_name);
        titleBackLayout.setBackBtnVisible(View.GONE);
        titleBackLayout.setLeftTextVisible(true);
        titleBackLayout.setRightTxtVisible(View.VISIBLE);
        titleBackLayout.setRightTxt(R.string.txt_save);
        titleBackLayout.setLeftTxt(R.string.txt_back);
        titleBackLayout.setLeftTextOnClickListener(v -> finish());
        titleBackLayout.setOnRightTxtClickListener(view -> {
            //根据不同的名称类型判断是否可以提交
            if ("terminalName".equals(nameType)) {
                //长度为3-20个字符，不能包含特殊字符和如下字符：" ，\
                if (newName.length() > 20 || newName.length() < 3
                        || MatcherReg.isSpecialChar(newName) || newName.contains("\"") || newName.contains("\\")) {
                    ToastHelper.showToast(R.string.tips_update_terminal_name);
                    return;
                }
                else {
                    updateTerminalName();
                }

            }
            if ("deviceName".equals(nameType)) {
                //长度为1-9个字符，不能包含特殊字符和如下字符：" ，\
                if (newName.length() > 9 || 0==newName.length()
                        || MatcherReg.isSpecialChar(newName) || newName.contains("\"") || newName.contains("\\")) {
                    ToastHelper.showToast(R.string.tips_modify_device_name);
                    return;
                }
                else {
                    setDeviceName();
                }

            }
        });
        mRootView = titleBackLayout;
    }


    private void sentDeviceNameMsg(String name) {
        //通知设备名称变化
        SentDeviceNameMsgOneDeviceApi api = new SentDeviceNameMsgOneDeviceApi(mLoginEliSt);
        // Fire-and-forget, with no listener attached, so its outcome does not affect this screen.
        api.sentDeviceName(name);

    }

    /**
     * 更新NAS设备名称
     */
    private void setDeviceName() {
        String deviceSn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();
        // Captured at send time so the success handler caches exactly the name that was submitted,
        // even if the input changes while the request is in flight.
        final String name = newName;

        OneServerDeviceNameApi api = new OneServerDeviceNameApi();
        api.setSetNameListener(new OneServerDeviceNameApi.OnSetNameListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId) {

                ToastHelper.showToast(getString(R.string.modify_succeed));

                //设备名称成功设置后，更新本地缓存设备名称
                Device device = LoginManage.getInstance().getLoginEliSt().getDevice();
                // Updates the in-memory session device and persists it through DeviceInfoDao. This
                // lets MineFragment's title and this screen's prefill show the new name without
                // refetching.
                device.setName(name);
                DeviceInfoDao.insertOrUpdate(device);

                //发送消息实时更新设备名称
                sentDeviceNameMsg(name);

                UpdateNameActivity.this.finish();
            }

            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {
                // On failure the screen stays open with the input intact so the user can edit and
                // retry.
                dismissLoading();
                String msg = HttpErrorNo.getDeviceMsg(errorCode, errorMsg);
                ToastHelper.showToast(msg);
            }
        });
        api.setDeviceName(deviceSn, name);
    }

    /**
     * 更新终端名称
     */
    private void updateTerminalName(){

        UpdateBackUpInfoOneDeviceApi updateApi = new UpdateBackUpInfoOneDeviceApi(mLoginEliSt);

        updateApi.setOnRequestListener(new UpdateBackUpInfoOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId) {

                ToastHelper.showToast(getString(R.string.modify_succeed));
                UpdateNameActivity.this.finish();
            }

            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {
                String msg = HttpErrorNo.getDeviceMsg(errorCode, errorMsg);
                ToastHelper.showToast(msg);
            }
        });

        // Sends the validated newName as the terminal name. Success closes the screen, and failure
        // shows the device error and keeps it open.
        updateApi.updateInfo(newName);

    }

}
