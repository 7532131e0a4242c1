/*
 * Lists the users of the current device from the server. For an admin login, tapping a user opens
 * a terminal screen for that user, and the add-user entry is shown. getServerUserList is the
 * single loader, called from onResume, pull-to-refresh and load-more. It returns at once when
 * isInvalidRefresh is true, and defers itself by 2000 ms through mRetryHandler when
 * isNeedRefreshToken is true. On success it replaces mUserList with the sorted server result and
 * notifies the adapter. isAdminLogin is fixed in onCreate before initViews, and a first token
 * timeout triggers one token refresh and a retry after 1500 ms.
 */
package com.lenovo.ssww.smartstorage.ui.mine.usermanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.UserAdapter;
import com.lenovo.ssww.smartstorage.model.comp.OneUserComparator;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerListUsersApi;
import com.lenovo.ssww.smartstorage.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class UserManageActivity extends MyBaseActivity {

    private static final String TAG = UserManageActivity.class.getSimpleName();
    /**
     * 用户列表
     */
    final ArrayList<OneServerUserDevice> mUserList = new ArrayList<>();
    UserAdapter mAdapter;
    NormalFooterView mRefreshFooterView;
    NormalHeaderView mRefreshHeaderView;
   /**
    * Allows one token refresh and retry per activity instance.
    */
   boolean isFirst = true;
    private LoginEliSt mLoginEliSt;
    private boolean isAdminLogin = false;
    /**
     * One handler and one runnable instance are kept so that removeCallbacks can find and cancel
     * the pending deferred call.
     */
    private final Handler mRetryHandler = new Handler();
    private final Runnable mRetryRunnable = this::getServerUserList;

    final void getServerUserList() {

        if (isInvalidRefresh()) {
            return;
        }
        if (isNeedRefreshToken()) {
            // Removing before posting keeps at most one deferred call pending when
            // getServerUserList is called repeatedly.
            mRetryHandler.removeCallbacks(mRetryRunnable);
            mRetryHandler.postDelayed(mRetryRunnable, 2000);
            return;
        }

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

        // With no server user info nothing is requested; the header and footer are only stopped in
        // the callbacks below.
        if (LoginManage.getInstance().getOneServerUserInfo() != null) {
            String sn = mLoginEliSt.getDevice().getSn();

            OneServerListUsersApi oneServerListUsersApi = new OneServerListUsersApi();
            oneServerListUsersApi.setOnListUserListener(new OneServerListUsersApi.OnListUserListener() {
                @Override
                public void onStart(String s) {
                }

                @Override
                public void onSuccess(String s,
                                      ArrayList<OneServerUserDevice> oneServerUsers, JSONArray jsonArray) {
                    mRefreshFooterView.stopLoad();
                    mRefreshHeaderView.stopRefresh();

                    // A null or empty server result leaves the list empty, and the adapter still
                    // redraws.
                    mUserList.clear();
                    if (!EmptyUtils.isEmpty(oneServerUsers)) {
                        mUserList.addAll(oneServerUsers);
                        Collections.sort(mUserList, new OneUserComparator());
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(String tag, int errorCode, String msg) {
                    mRefreshFooterView.stopLoad();
                    mRefreshHeaderView.stopRefresh();
                    String failTips = HttpErrorNo.getServerMsg(errorCode, msg);

                    // Only the first token timeout leads to a token refresh and a rerun of the
                    // whole load after 1500 ms; any other failure shows the mapped message.
                    if (isFirst&&errorCode == HttpErrorNo.ERR_TOKEN_TIMEOUT) {
                        EliVtManage.getInstance().refreshEliVt();
                        isFirst = false;
                        new Handler().postDelayed(() -> {
                            try {
                                getServerUserList();
                            } catch (Exception ignored) {

                            }
                        }, 1500);
                    }else {
                        dismissLoading();
                        ToastHelper.showToast(failTips);
                    }
                }
            });

            oneServerListUsersApi.list(sn);
        }
    }

    private final OnItemClickListener mItemClickListener = (adapter, view, position) -> {
        // This value is read before the admin check, but it is only used when an admin taps the
        // item.
        boolean isAdminItem = mUserList.get(position).isAdmin();

        // For a non-admin login, taps on items do nothing.
        if (!isAdminLogin) {
            return;
        }

        OneServerUserDevice oneServerUserDevice = mUserList.get(position);

        String uid = oneServerUserDevice.getUid();
        String name = oneServerUserDevice.getPlatName();

        String uname = oneServerUserDevice.getUserInfo().getUsername();

        // The title falls back from platform name to username to uid; for example, an empty
        // platform name with username "user1" gives "user1".
        if (EmptyUtils.isEmpty(name)) {
            if (!EmptyUtils.isEmpty(uname)) {
                name = uname;
            } else {
                name = uid;
            }
        }

        boolean isDelete = oneServerUserDevice.isDelete();

        Intent intent = new Intent(this, UserTerminalsManageActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("isDelete", isDelete);
        intent.putExtra("isAdminItem", isAdminItem);
        intent.putExtra("title", name);
        startActivity(intent);

    };

    /**
     * 初始化用户列表
     */
    private void initAdapter() {
        // isAdminLogin is already set here because onCreate assigns it before calling initViews.
        mAdapter = new UserAdapter(this, mUserList,isAdminLogin);
        mAdapter.setOnItemClickListener(mItemClickListener);

        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

    }

    private void initViews() {

        initAdapter();

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshFooterView = $(R.id.pull_load_more_footer);

        // 下拉刷新
        mRefreshHeaderView.setOnRefreshListener(view -> {
            // The reload starts 350 ms after the pull, and the header stops when the request
            // reports back.
            view.postDelayed(this::getServerUserList, 350);
        });

        // 上拉加载
        mRefreshFooterView.setOnLoadListener(view -> {
            // Load-more reloads the whole list, since there is no paging, then shows the
            // all-loaded toast and stops the footer straight away.
            view.postDelayed(() -> {
                getServerUserList();
                ToastHelper.showToast(R.string.all_loaded);
                mRefreshFooterView.stopLoad();
            }, 350);
        });

        //顶部标题栏菜单
        TitleBackLayout mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setTitle(R.string.mine_user_manage);
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setTransBtnVisible(View.INVISIBLE);
        mTitleBackLayout.setTransButtonRes(R.drawable.nav_back_black);

        TextView mAddUserTv = $(R.id.layout_add_user, (v) -> startActivity(new Intent(this, AddUserActivity.class)));
        // Only an admin login sees the add-user entry; the value is fixed at creation.
        if (isAdminLogin) {
            mAddUserTv.setVisibility(View.VISIBLE);
        } else {
            mAddUserTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manage);

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt != null) {
            // Without a login isAdminLogin keeps its default of false, so the list is read-only
            // and the add entry is hidden.
            isAdminLogin = mLoginEliSt.isAdmin();
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded each time the screen returns to the foreground.
        getServerUserList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels only the deferred call posted on mRetryHandler; the 1500 ms token-timeout retry
        // is posted on a separate Handler.
        mRetryHandler.removeCallbacks(mRetryRunnable);
    }

}
