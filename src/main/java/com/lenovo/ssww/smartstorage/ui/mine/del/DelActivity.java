/*
 * Runs account deletion as three panels shown one after another in a single screen. Step 0 needs
 * an agreement tick, step 1 asks to continue or cancel, and step 2 collects reasons before opening
 * WebLoginActivity for a check. When that check returns a phone equal to the logged-in server
 * user's phone, deleteUser removes the user from the device and clears local tables. delLenovoId
 * then sends the server deletion with the returned code as token and the collected reason. The
 * fields reason and token are filled before deleteUser runs, and every end of the API chain calls
 * doLoginOut.
 */
package com.lenovo.ssww.smartstorage.ui.mine.del;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.UserManageOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.DelAccountApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.start.WebLoginActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

public class DelActivity extends MyBaseActivity {

    /**
     * Ids passed to the non-admin device delete; deleteUser clears it and adds only the backup
     * path id on each run.
     */
    private final ArrayList<String> delUuidList = new ArrayList<>();
    private View delStep0;
    private View delStep1;
    private View delStep2;
    private EditText editText;
    /**
     * Reason text sent to the server. Each ticked reason adds ";" plus its string, and delLenovoId
     * appends ";" plus the typed text, so ticking reasons A and C and typing "slow" gives
     * ";A;C;slow".
     */
    private String reason = "";
    private OneServerUserInfo serverUserInfo;
    private LoginEliSt loginEliSt;
    private Device device;
    private String userid;
    /**
     * Code returned by WebLoginActivity; it is set in onActivityResult before deleteUser and sent
     * as the token in delLenovoId.
     */
    private String token;
    private boolean isReLogin;
    /**
     * Matches the WebLoginActivity result in onActivityResult to the request made from step 2.
     */
    private static final int REQUEST_CODE = 2025030401;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_account);
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        serverUserInfo = LoginManage.getInstance().getOneServerUserInfo();

        // Without a login, device or server user info the screen closes before any view is wired,
        // since the deletion calls read the device serial and the user ids.
        if (loginEliSt == null || loginEliSt.getDevice() == null || serverUserInfo == null) {
            finish();
            return;
        }
        device = loginEliSt.getDevice();
        initTitleLayout();

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            // A result with no data does nothing, leaving the user on step 2.
            if (data != null){
                String phone = data.getStringExtra("phone");
                token = data.getStringExtra("code");
                OneServerUserInfo one = LoginManage.getInstance().getOneServerUserInfo();
                // Deletion proceeds only when the verified phone equals the logged-in server
                // user's phone; a missing or different phone shows the error dialog instead.
                if (!EmptyUtils.isEmpty(phone) && phone.equals(one.getPhone())) {
                    deleteUser();
                }else {
                    showErrorDialog();
                }
            }
        }
    }

    private void initTitleLayout() {
        TitleBackLayout layout_title = $(R.id.layout_title);
        layout_title.setTitle(R.string.del_account);
        layout_title.setOnClickBack(this);
        layout_title.setTitleLineVisible(false);
    }

    private void initView() {
        initDelStep0();
        initDelStep1();
        initDelStep2();

    }


    private void delLenovoId() {
        DelAccountApi api = new DelAccountApi();
        api.setOnDelListener(new DelAccountApi.OnDelListener() {
            @Override
            public void onStart(String s) {
            }

            @Override
            public void onFailure(String s, int i, String s1) {
                ToastHelper.showToast(HttpErrorNo.getServerMsg(i, s1));
                dismissLoading();
                doLoginOut();
            }

            @Override
            public void onSuccess(String s) {
                dismissLoading();
                doLoginOut();
            }
        });
        // The typed text is always appended after a ";", so with nothing typed the reason ends in
        // ";".
        reason = reason + ";" + editText.getText();
        api.delAccount(device.getSn(), token, reason);
    }

    private void deleteUser() {
        // Rebuilt on each call so a repeated check does not add the backup path id twice.
        delUuidList.clear();
        final String backupPathId = Constants.getBackupPathId();
        delUuidList.add(backupPathId);
        // Re-read so the admin check and the cleanup in onSuccess use the current login.
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        String uid = serverUserInfo.getUid();//获取当前登录的账号ID
        UserManageOneDeviceApi api = new UserManageOneDeviceApi(loginEliSt);
        api.setOnUserManageListener(new UserManageOneDeviceApi.OnUserManageListener() {
            @Override
            public void onStart(String requestTag) {
                showLoading(R.string.loading_logoff, false);
            }

            @Override
            public void onFailure(String requestTag, int errorNo, String strMsg) {
                // A device-side failure logs out without calling delLenovoId, so the server
                // account is not deleted.
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
                dismissLoading();
                doLoginOut();
            }


            @Override
            public void onSuccess(String responseCode, String result) {
                // The int uid and serial used for cleanup come from the device login, not from
                // serverUserInfo.
                int userId = loginEliSt.getUserInfo().getUid();
                String sn = loginEliSt.getDevice().getSn();
                // 注销时 清空和userId和sn有关的所有表中的数据
                TransferHistoryDao.clear(userId, sn);
                BackupFileDao.clearBackupFile(userId, sn);
                SafeBoxTransferDao.clear(userId,sn);
                // The server account is deleted only after the device delete succeeds and the
                // three tables are cleared.
                delLenovoId();
            }
        });
        // Admins use the no-argument delete; other users pass their server uid, the backup path id
        // list and false.
        if (loginEliSt.isAdmin()) {
            api.delete();
        } else {
            api.delete(uid, delUuidList, false);
        }
    }


    private void initDelStep0() {
        delStep0 = $(R.id.layout_del_step_0);
        final ImageView imgSelect = delStep0.findViewById(R.id.img_select);
        final TextView tvDelRequest = delStep0.findViewById(R.id.tv_del_request);
        tvDelRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delStep0.setVisibility(View.GONE);
                delStep1.setVisibility(View.VISIBLE);
            }
        });
        // The request button starts unclickable, and each tap on the agreement row flips the tick
        // and makes clickability follow it.
        imgSelect.setSelected(false);
        tvDelRequest.setClickable(false);

        LinearLayout layout = delStep0.findViewById(R.id.layout_del_agree);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgSelect.setSelected(!imgSelect.isSelected());
                tvDelRequest.setClickable(imgSelect.isSelected());
            }
        });
    }

    private void initDelStep1() {
        delStep1 = $(R.id.layout_del_step_1);
        // Hidden until the step 0 request button is tapped.
        delStep1.setVisibility(View.GONE);

        final TextView tvQuestion = delStep1.findViewById(R.id.tv_del_continue);
        tvQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delStep1.setVisibility(View.GONE);
                delStep2.setVisibility(View.VISIBLE);
            }
        });

        final TextView tvCancel = delStep1.findViewById(R.id.tv_del_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling closes the whole screen, not just this panel.
                finish();
            }
        });
    }

    private void initDelStep2() {
        delStep2 = $(R.id.layout_del_step_2);
        // Hidden until step 1's continue is tapped; it holds six reason rows and the free-text
        // field.
        delStep2.setVisibility(View.GONE);
        editText = delStep2.findViewById(R.id.edit_reason);

        final ImageView imgSelect0 = delStep2.findViewById(R.id.img_select_0);
        LinearLayout layout0 = delStep2.findViewById(R.id.layout_reason_0);
        // Each reason row toggles its own tick and adds or removes its text in reason, so the
        // order in reason follows the order of the taps.
        layout0.setOnClickListener(view -> {
            imgSelect0.setSelected(!imgSelect0.isSelected());
            setReasonStr(imgSelect0.isSelected(), R.string.del_account_reason_0);
        });

        final ImageView imgSelect1 = delStep2.findViewById(R.id.img_select_1);
        LinearLayout layout1 = delStep2.findViewById(R.id.layout_reason_1);
        layout1.setOnClickListener(view -> {
            imgSelect1.setSelected(!imgSelect1.isSelected());
            setReasonStr(imgSelect1.isSelected(), R.string.del_account_reason_1);
        });

        final ImageView imgSelect2 = delStep2.findViewById(R.id.img_select_2);
        LinearLayout layout2 = delStep2.findViewById(R.id.layout_reason_2);
        layout2.setOnClickListener(view -> {
            imgSelect2.setSelected(!imgSelect2.isSelected());
            setReasonStr(imgSelect2.isSelected(), R.string.del_account_reason_2);
        });

        final ImageView imgSelect3 = delStep2.findViewById(R.id.img_select_3);
        LinearLayout layout3 = delStep2.findViewById(R.id.layout_reason_3);
        layout3.setOnClickListener(view -> {
            imgSelect3.setSelected(!imgSelect3.isSelected());
            setReasonStr(imgSelect3.isSelected(), R.string.del_account_reason_3);
        });

        final ImageView imgSelect4 = delStep2.findViewById(R.id.img_select_4);
        LinearLayout layout4 = delStep2.findViewById(R.id.layout_reason_4);
        layout4.setOnClickListener(view -> {
            imgSelect4.setSelected(!imgSelect4.isSelected());
            setReasonStr(imgSelect4.isSelected(), R.string.del_account_reason_4);
        });

        final ImageView imgSelect5 = delStep2.findViewById(R.id.img_select_5);
        LinearLayout layout5 = delStep2.findViewById(R.id.layout_reason_5);
        layout5.setOnClickListener(view -> {
            imgSelect5.setSelected(!imgSelect5.isSelected());
            setReasonStr(imgSelect5.isSelected(), R.string.del_account_reason_5);
        });

        final TextView tvDelAccount = delStep2.findViewById(R.id.tv_del_continue);
        tvDelAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the check with isCheck set; its result arrives in onActivityResult under
                // REQUEST_CODE.
                Intent intent = new Intent(DelActivity.this, WebLoginActivity.class);
                intent.putExtra("isCheck", true);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    /**
     * Builds the reason by concatenation. Selecting appends ";" plus the string, and deselecting
     * removes every occurrence of that piece, so ";A;B" becomes ";B" when A is unticked.
     */
    private void setReasonStr(boolean isSelect, int resId) {
        String res = ";" + getString(resId);
        if (isSelect) {
            reason = reason + res;
        } else {
            reason = reason.replace(res, "");
        }
    }

    private void showErrorDialog() {
        // Clears any loading overlay so the dialog stays visible; the user stays on step 2 and can
        // retry the check.
        dismissLoading();
        LenovoDialog.Builder builder = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_safebox_account_check_failed)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> {
                    dialog.dismiss();
                });
        builder.show();
    }


}
