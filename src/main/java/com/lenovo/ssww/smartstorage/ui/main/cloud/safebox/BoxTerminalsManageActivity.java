/*
 * Lists the terminals the server returns for the current device's serial number and runs a reset
 * flow for a chosen terminal after re-checking the account. getBoxTerminalList refills
 * mTerminalList on each resume, pull or pull-up, retrying every two seconds while a token refresh
 * is pending. Tapping reset on a row stores that terminal's uuid and account name, shows a masked
 * account prompt, and then chains two activities. The login check returns a code under
 * REQUEST_CODE, which updateViews hands to SafeBoxPwdActivity under request 104, and that result
 * picks a success or account-mismatch dialog.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.BoxTerminalListAdapter;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetBoxTerminalListApi;
import com.lenovo.ssww.smartstorage.model.serverapi.bean.BoxTerminalBean;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.start.WebLoginActivity;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.base.BaseDialog;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.MenuDialog;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.List;

public class BoxTerminalsManageActivity extends MyBaseActivity {
    private static final String TAG = BoxTerminalsManageActivity.class.getSimpleName();
    private NormalHeaderView mRefreshHeaderView;
    /**
     * Marks the result of the login check; request code 104 marks the result of
     * SafeBoxPwdActivity.
     */
    private static final int REQUEST_CODE = 20250304;
    private NormalFooterView mRefreshFooterView;
    private BoxTerminalListAdapter mAdapter;
    private final ArrayList<BoxTerminalBean> mTerminalList = new ArrayList<>();
    private String curCheckOuName;
    private boolean isReLogin = false;
    private LoginEliSt mLoginEliSt;
    /**
     * Carries the chosen terminal across both activity results: set when reset is tapped, read by
     * updateViews after the login check returns.
     */
    private String resetClientUuid = "";
    /**
     * Only ever holds the token retry, so removeCallbacksAndMessages(null) clears exactly that
     * retry.
     */
    private final Handler mRetryHandler = new Handler();

    private void getBoxTerminalList() {
        // This case ends the call without scheduling a retry, unlike the token branch below.
        if (isInvalidRefresh()) {
            return;
        }
        // While a token refresh is needed, the call retries itself every 2 seconds instead of
        // sending the request. onPause drops a pending retry.
        if (isNeedRefreshToken()) {
            // Clearing first keeps at most one retry pending even if a resume and a pull both land
            // here.
            mRetryHandler.removeCallbacksAndMessages(null);
            mRetryHandler.postDelayed(() -> getBoxTerminalList(),2000);
            return;
        }
        // If the session is still null after re-reading, no request is made and no callback runs.
        if (mLoginEliSt == null) {
            mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        }
        if (mLoginEliSt != null) {
            OneServerGetBoxTerminalListApi listApi = new OneServerGetBoxTerminalListApi();
            listApi.setListener(new OneServerGetBoxTerminalListApi.OnBoxTerminalListener() {
                @Override
                public void onStart(String url) {
                    showLoading(R.string.loading);
                }

                @Override
                public void onSuccess(String url, ArrayList<BoxTerminalBean> list) {
                    dismissLoading();
                    // mTerminalList is the adapter's own list, so replacing its contents in place
                    // followed by notifyDataSetChanged shows the new rows; on failure the old rows
                    // stay.
                    mTerminalList.clear();
                    mTerminalList.addAll(list);
                    notifyRefreshComplete();
                }

                @Override
                public void onFailure(String url, int errCode, String msg) {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errCode, msg));
                    notifyRefreshComplete();
                }
            });

            listApi.getTerminalList(mLoginEliSt.getDevice().getSn());
        }
    }

    private void goToLoginActivity() {
        Intent intent = new Intent(BoxTerminalsManageActivity.this, WebLoginActivity.class);
        intent.putExtra("isCheck", true);
        // WebLoginActivity's answer arrives in onActivityResult under REQUEST_CODE, carrying a
        // "code" extra.
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void initAdapter() {
        mAdapter = new BoxTerminalListAdapter(this, mTerminalList);
        mAdapter.setOnItemChildClickListener(mItemChildClickListener);
        // Only tv_reset_pvt is registered as a clickable child, so the child-click listener only
        // sees that id.
        mAdapter.addChildClickViewIds(R.id.tv_reset_pvt);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
    }

    private void initTitleLayout() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setTitle(R.string.txt_vault_box_pvt);
        titleBackLayout.setTransBtnVisible(View.INVISIBLE);
        titleBackLayout.setTransButtonRes(R.drawable.nav_back_black);
        titleBackLayout.setOnClickBack(this);
    }

    private void initViews() {
        initTitleLayout();
        initAdapter();

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(view -> view.postDelayed(this::getBoxTerminalList, 350));

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // The list has no paging: a pull-up reloads the whole list, tells the user everything is
        // loaded, and stops the footer at once without waiting for the reply.
        mRefreshFooterView.setOnLoadListener(view -> view.postDelayed(() -> {
            getBoxTerminalList();
            ToastHelper.showToast(R.string.all_loaded);
            mRefreshFooterView.stopLoad();
        }, 350));
    }

    /**
     * Both header and footer are stopped because either gesture may have started the fetch.
     */
    private void notifyRefreshComplete() {
        dismissLoading();
        mAdapter.notifyDataSetChanged();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
    }

    private final OnItemChildClickListener mItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter adapter, View view, int position) {
            int viewId = view.getId();
            if (viewId == R.id.tv_reset_pvt) {
                BoxTerminalBean terminalBean = mTerminalList.get(position);
                // This local shadows the field; showCheckLenovoIdDialog copies it into the field.
                String resetClientUuid = terminalBean.getUuid();
                curCheckOuName = terminalBean.getOuname();
                showCheckLenovoIdDialog(resetClientUuid);
            }
        }
    };

    private void showCheckLenovoIdDialog(String resetClientUuid) {
        // Stored now because updateViews runs only after the login activity returns.
        this.resetClientUuid = resetClientUuid;
        String barDot = "xxxx";
        String curAccountCheck;
        // Mask the middle of the account name for display
        if (curCheckOuName.contains("@")) {
            String curAccount = curCheckOuName;

            String curAccountPre = curAccount.substring(0, curAccount.lastIndexOf("@"));
            String curAccountStart = curAccountPre.substring(0, 1);
            String curAccountEnd = curAccountPre.substring(curAccountPre.length() - 1);
            String curAccountSuffix = curAccount.substring(curAccount.lastIndexOf("@"));
            curAccountCheck = curAccountStart + barDot + curAccountEnd + curAccountSuffix;
        } else {
            String curAccount = curCheckOuName;
            curAccountCheck = curAccount.substring(0, Math.min(3, curAccount.length())) + barDot + curAccount.substring(Math.min(7, curAccount.length()));
        }

        // The menu holds a single item, so position 0 is the only choice and starts the login
        // check; cancelling does nothing.
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.content_check_id) + curAccountCheck);
        new MenuDialog.Builder(BoxTerminalsManageActivity.this)
                .setTitle(R.string.title_check_id)
                .setGravity(Gravity.BOTTOM)
                .setTxtListGravity(Gravity.CENTER)
                .setTxtListColor(R.color.red)
                .setTitleTxtStyle(12, R.color.color_271C0C, false)
                .setList(list)
                .setListener(new MenuDialog.OnListener<String>() {
                    @Override
                    public void onSelected(BaseDialog dialog, int position, String string) {
                        if (0 == position) {
                            goToLoginActivity();
                        }
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                    }
                })
                .setAnimStyle(R.style.BottomAnimStyle)
                .show();
    }

    private void showRestPwdSuccessDialog() {
        new LenovoDialog.Builder(BoxTerminalsManageActivity.this)
                .content(R.string.tip_reset_pvt_success)
                .neutral(R.string.know)
                .onNeutral((dialog, which) -> dialog.dismiss())
                .show();
    }

    private void showUserErrorDialog() {
        // Applies the same masking as showCheckLenovoIdDialog, shown as a red prompt. "Try again"
        // restarts the login check with the stored resetClientUuid and curCheckOuName still in
        // place.
        String barDot = "xxxx";
        String curAccountCheck;
        if (curCheckOuName.contains("@")) {
            String curAccount = curCheckOuName;
            String curAccountPre = curAccount.substring(0, curAccount.lastIndexOf("@"));
            String curAccountStart = curAccountPre.substring(0, 1);
            String curAccountEnd = curAccountPre.substring(curAccountPre.length() - 1);
            String curAccountSuffix = curAccount.substring(curAccount.lastIndexOf("@"));
            curAccountCheck = curAccountStart + barDot + curAccountEnd + curAccountSuffix;
        } else {
            String curAccount = curCheckOuName;
            curAccountCheck = curAccount.substring(0, Math.min(3, curAccount.length())) + barDot + curAccount.substring(Math.min(7, curAccount.length()));
        }

        String mPrompt = getResources().getString(R.string.content_check_please) + curAccountCheck;

        new LenovoDialog.Builder(BoxTerminalsManageActivity.this)
                .title(R.string.tip_safebox_account_check_failed)
                .content(R.string.tip_safebox_account_not_same)
                .prompt(mPrompt)
                .promptColorRes(R.color.red)
                .positive(R.string.txt_try_again)
                .negative(R.string.cancel)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    goToLoginActivity();
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    private void updateViews(String pvtStCode) {
        // Opens the reset screen with the login code as "stCode", "manage" as origin and the
        // stored terminal uuid, with isInitialized false and an empty salt; its answer comes back
        // under request code 104.
        Intent intent = new Intent(BoxTerminalsManageActivity.this, SafeBoxPwdActivity.class);
        intent.putExtra("isInitialized", false);
        intent.putExtra("salt", "");
        intent.putExtra("stCode", pvtStCode);
        intent.putExtra("fromWhere", "manage");
        intent.putExtra("resetUuid", resetClientUuid);
        startActivityForResult(intent, 104);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that every exit from this screen uses the slide-to-right
        // animation.
        this.overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so cancelling either activity ends the flow with no dialog.
        if (resultCode == RESULT_OK) {
            if (requestCode == 104) {
                showLoading(R.string.tip_pvt_setting);
                if (data != null) {
                    String requestResult = data.getStringExtra("requestResult");
                    if ("success".equals(requestResult)) {
                        // 重置密码成功
                        showRestPwdSuccessDialog();
                    } else if ("failed".equals(requestResult)) {
                        // 重置密码失败
                        showUserErrorDialog();
                    }
                }
            } else if (requestCode == REQUEST_CODE) {
                if (data != null) {
                    // The login code goes straight to updateViews; null data stops the flow here.
                    String code = data.getStringExtra("code");
                    updateViews(code);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_terminal_manage);

        // Loaded before initViews; getBoxTerminalList re-reads it if this returns null.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when returning from the login and reset screens, so the list reloads after
        // each step.
        getBoxTerminalList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume calls getBoxTerminalList again, which restarts the retries.
        mRetryHandler.removeCallbacksAndMessages(null);
    }

}
