/*
 * Shows the progress of removing the backup root on the logged-in device and leads the user out
 * once a final result arrives. Status comes from two sources that share the same fields and
 * dialogs. One is a one-shot query through GetRemoveRootStatusOneDeviceApi in onStart. The other
 * is pushed events handled by RemoveBackupStatusListener, which is registered between onResume and
 * onPause and writes removeBackupStatus and removeBackupPercent before calling
 * checkRemoveBackupRootStatus. Final results show a dialog that cannot be cancelled, and its
 * button restarts MainActivity as a fresh task. From onCreate until onDestroy, a network listener
 * also reacts to connection failure or success.
 */
package com.lenovo.ssww.smartstorage.ui.main.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.model.EventMsgManager;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetRemoveRootStatusOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.glide.CircleProgressView;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.net.EliNetListener;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.start.DeviceListActivity;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.Map;

public class RemoveBackupRootActivity extends MyBaseActivity {

    private static final String TAG = RemoveBackupRootActivity.class.getSimpleName();

    private ImageView mIvFormatComplete;
    private CircleProgressView progressView1;
    private OneSpaceService oneSpaceService;

    /**
     * Package-private so RemoveBackupStatusListener can write them directly; both start at 1, the
     * value that checkRemoveBackupRootStatus treats as "in progress".
     */
    int removeBackupStatus = 1;
    int removeBackupPercent = 1;

    /**
     * Holds a reference to this activity, and is added only in onResume and removed in onPause, so
     * pushed events are handled only while the activity is in the foreground.
     */
    private final EventMsgManager.OnEventMsgListener eventMsgListener = new RemoveBackupStatusListener(this);

    private LenovoDialog lenovoDialog = null;
    /**
     * Set to true when a result dialog is shown or scheduled and back to false by the dialog's
     * dismiss listener; the status-3 paths in onSuccess and updateUi check it so a second success
     * dialog is not stacked.
     */
    private boolean dialogIsShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNeedAddListener(false);
        setNeedAddEliListener(false);
        setContentView(R.layout.activity_remove_backup_root);
        // The service is used in onResume and onPause to register and unregister the event
        // listener, so it must be set before those run.
        oneSpaceService = MyApplication.getService();
        initViews();
        initNetwork();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Queried on every onStart, so a result reached while the activity was in the background
        // is still picked up when it returns.
        getRemoveRootStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        oneSpaceService.removeOnEventMsgListener(eventMsgListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        oneSpaceService.addOnEventMsgListener(eventMsgListener);
    }

    private void getRemoveRootStatus() {
        GetRemoveRootStatusOneDeviceApi getRemoveRootStatusOneDeviceApi = new GetRemoveRootStatusOneDeviceApi(mLoginEliSt);
        getRemoveRootStatusOneDeviceApi.setOnRequestListener(new GetRemoveRootStatusOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String requestTag) {

            }

            @Override
            public void onFailure(String requestTag, int errNo, String errMsg) {
                // A not-found error is treated as a failed removal and gets the failed dialog;
                // every other error only shows a toast and leaves the screen as it is.
                if (errNo == HttpErrorNo.ERR_ONE_NO_FOUND) {
                    showFailedDialog();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, errMsg));
                }
            }

            @Override
            public void onSuccess(String requestTag, int status) {
                // Status 3 is handled as completion, as in checkRemoveBackupRootStatus; other
                // statuses from this query change nothing on screen.
                if (status == 3 && !dialogIsShow) {
                    mIvFormatComplete.setVisibility(View.VISIBLE);
                    progressView1.setVisibility(View.GONE);
                    showSuccessDialog();
                }
            }
        });
        getRemoveRootStatusOneDeviceApi.getStatus();
    }

    final void checkRemoveBackupRootStatus() {
        // Any dialog already showing is closed first, so a new result replaces it instead of
        // stacking on top.
        if (lenovoDialog != null && lenovoDialog.getDialog().isShowing()) {
            lenovoDialog.dismiss();
        }
        // Values -2 and -1 end in failure, 1 updates the progress bar and 3 ends in success; any
        // other value only dismisses the open dialog. For example, status 1 with progress 40 moves
        // the bar to 40.
        switch (removeBackupStatus) {
            case -2:
            case -1: {
                showFailedDialog();
                break;
            }
            case 1: {
                updateUi();
                break;
            }
            case 3: {
                mIvFormatComplete.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.GONE);
                showSuccessDialog();
                break;
            }
        }
    }

    private void initViews() {
        progressView1 = findViewById(R.id.progressView1);
        mIvFormatComplete = $(R.id.iv_progress_complete,View.GONE);
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.title_remove_backup_root);
        titleLayout.setOnBackClickListener(view -> {
            // Title back and the system back key both go to the device list and finish, instead of
            // returning to the previous screen.
            startActivity(new Intent(this, DeviceListActivity.class));
            finish();
        });
        EventMsgManager.getInstance().startReceive();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, DeviceListActivity.class));
        finish();
    }

    private void showSuccessDialog() {
        dialogIsShow = true;
        lenovoDialog = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_remove_backup_root_success)
                .neutral(R.string.know)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                    // MainActivity becomes the root and back cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .dismissListener(dialog -> dialogIsShow = false)
                .show();
    }

    private void showFailedDialog() {
        dialogIsShow = true;
        lenovoDialog = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_remove_backup_root_failed)
                .neutral(R.string.know)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .dismissListener(dialog -> dialogIsShow = false)
                .show();
    }

    /**
     * Runs on the UI thread because the progress view and dialogs are touched here.
     */
    private void updateUi() {
        runOnUiThread(() -> {
            // Progress only moves forward: if the bar shows 40 and an event reports 35, the event
            // is ignored.
            if (progressView1.getProgress() <= removeBackupPercent) {
                // The bar is made visible only while below 100; at 100 the value is set but the
                // visibility is left as it was.
                if (removeBackupPercent < 100) {
                    progressView1.setVisibility(View.VISIBLE);
                }
                progressView1.setProgress(removeBackupPercent);
                if (removeBackupStatus == 3 && !dialogIsShow) {
                    // The flag is set before the 5000 ms delay so further events during the wait
                    // do not schedule another success dialog.
                    dialogIsShow = true;
                    new Handler().postDelayed(() -> {
                        mIvFormatComplete.setVisibility(View.VISIBLE);
                        progressView1.setVisibility(View.GONE);
                        showSuccessDialog();
                    }, 5000);
                }
            }
        });
    }

    private final EliNetListener eliNetListener = new EliNetListener() {
        @Override
        public void connecting() {

        }

        @Override
        public void reConnecting() {
        }

        @Override
        public void connectFail(Map<String, String> map) {
            handleFail();
        }

        @Override
        public void connectSuccess(Map<String, String> map) {
            handleSuccess(map);
        }

        @Override
        public void disConnect(String text) {

        }
    };

    private void handleFail() {
        // Skips the offline dialog when the activity is already closing.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showGotoDeviceActivityDialog(R.string.txt_pc_offline);
            }
        });
    }

    private void handleSuccess(final Map<String, String> map) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Login state is read again on each successful connection, and the activity field
                // is replaced with what LoginManage holds now.
                mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (mLoginEliSt == null) {
                    // 没有已绑定的设备，跳到设备列表页
                    handleFail();
                    return;
                }
                // 如果有设置，就要重新设置网络信息
                Device device = mLoginEliSt.getDevice();
                // A missing device, map or "HTTP_PORT" entry is handled the same way as a
                // connection failure.
                if (device == null || map == null || !map.containsKey("HTTP_PORT")) {
                    handleFail();
                    return;
                }
                // Writes the reported port onto the device object that the login state holds.
                device.setLanPort(map.get("HTTP_PORT"));
            }
        });
    }

    private void initNetwork() {
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // Without login state or a device the network listener is never added; onDestroy still
        // calls remove.
        if (mLoginEliSt == null
                || mLoginEliSt.getDevice() == null) {
            return;
        }
        EliNetHelper.getInstance().addEliNetListener(eliNetListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EliNetHelper.getInstance().removeEliNetListener(eliNetListener);
    }
}
