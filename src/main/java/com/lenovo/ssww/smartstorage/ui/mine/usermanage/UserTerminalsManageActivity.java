/*
 * Lists the terminals registered under one user on the logged-in device, lets the user select some
 * of them, and then logs the user out, deletes their data, or deletes the selected clients through
 * a server request. onCreate reads the intent extras and builds the views. Each onResume, and each
 * pull-to-refresh, reloads the list with OneServerGetUserTerminalListApi. Taps and long presses
 * add or remove rows in mSelectedList, and updateBtnShow enables or disables the buttons to match.
 * A button press fills delUuidList, picks a confirmation dialog, and a confirmed choice calls
 * deleteUser, which closes the screen on success.
 */
package com.lenovo.ssww.smartstorage.ui.mine.usermanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.UserTerminalListAdapter;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerDeleteUserApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetUserTerminalListApi;
import com.lenovo.ssww.smartstorage.model.serverapi.bean.BoxTerminalBean;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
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

public class UserTerminalsManageActivity extends MyBaseActivity {

  private NormalHeaderView mRefreshHeaderView;
  private NormalFooterView mRefreshFooterView;
  private UserTerminalListAdapter mAdapter;
  /**
   * Selected beans, shared by reference with the adapter so it can draw checkboxes; cleared on
   * every load, success or failure.
   */
  private final ArrayList<BoxTerminalBean> mSelectedList = new ArrayList<>();
  /**
   * Adapter data list; it is never reassigned, only cleared and refilled, so the reference passed
   * to the adapter stays valid.
   */
  private final ArrayList<BoxTerminalBean> mTerminalList = new ArrayList<>();

  private String uid = "", titleTxt = "";
  /**
   * isDeleteData comes from the "isDelete" extra and switches the screen into delete-data mode.
   * isDeleteClient records which button was pressed last, and it picks the dialog title and the
   * request mode in deleteUser.
   */
  private boolean isDeleteData = false, isDeleteClient = false;
  private boolean isAdminItem = false;
  /**
   * True when the selection holds the terminal whose uuid equals Constants.getBackupPathId();
   * reset to false on each list load.
   */
  private boolean hasCurClient = false;
  /**
   * Uuids of the selected terminals other than that one, rebuilt on each button press and handed
   * to OneServerDeleteUserApi.
   */
  private final ArrayList<String> delUuidList = new ArrayList<>();
  private TextView logoutUserBtn, deleteClientBtn;
  private LoginEliSt mLoginEliSt;
  private final Handler mRetryHandler = new Handler();
  /**
   * Retry for getUserTerminalList while a token refresh is pending; onPause removes it so no fetch
   * fires while the screen is paused.
   */
  private final Runnable mRetryRunnable = this::getUserTerminalList;


  private final OnItemClickListener mItemClickListener = new OnItemClickListener() {

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
      // The checkbox state before the tap decides the direction. Checked means the bean is already
      // selected, so it is removed, and hasCurClient follows when it is the
      // Constants.getBackupPathId() terminal.
      CheckBox cbSelect = $(view, R.id.cb_select);
      BoxTerminalBean bean = mTerminalList.get(position);
      if (cbSelect.isChecked()) {
        mSelectedList.remove(bean);
        if (bean.getUuid().equals(Constants.getBackupPathId())) {
          hasCurClient = false;
        }
      } else {
        mSelectedList.add(bean);
        if (bean.getUuid().equals(Constants.getBackupPathId())) {
          hasCurClient = true;
        }
      }
      updateBtnShow();
      // A full redraw lets the adapter recheck every row against mSelectedList.
      mAdapter.notifyDataSetChanged();
    }
  };

  private final OnItemLongClickListener mItemLongClickListener = new OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
      // A long press does exactly the same toggle as a tap; returning true consumes the event.
      CheckBox cbSelect = $(view, R.id.cb_select);
      BoxTerminalBean bean = mTerminalList.get(position);

      if (cbSelect.isChecked()) {
        mSelectedList.remove(bean);
        if (bean.getUuid().equals(Constants.getBackupPathId())) {
          hasCurClient = false;
        }
      } else {
        mSelectedList.add(bean);
        if (bean.getUuid().equals(Constants.getBackupPathId())) {
          hasCurClient = true;
        }
      }
      updateBtnShow();
      mAdapter.notifyDataSetChanged();

      return true;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_terminal_manage);
    Intent intent = getIntent();
    //接收参数
    if (intent != null) {
      // getStringExtra gives null when the extra is absent, which replaces the "" defaults; uid is
      // later sent with both server requests.
      uid = intent.getStringExtra("uid");
      titleTxt = intent.getStringExtra("title");
      isDeleteData = intent.getBooleanExtra("isDelete", false);
      isAdminItem = intent.getBooleanExtra("isAdminItem", false);
    }
    // Cached session; getUserTerminalList reads it again if it is null here.
    mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
    initViews();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refetching on every resume shows current data after returning from another screen.
    getUserTerminalList();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mRetryHandler.removeCallbacks(mRetryRunnable);
  }

  private void initViews() {
    initTitleLayout();
    initAdapter();
    initRefreshHeaderView();
    initRefreshFooterView();

    initLogoutUserBtn();
    initDeleteClientBtn();

    // Must run after both buttons are assigned, since updateBtnShow dereferences both of them.
    updateBtnShow();
  }

  private void initTitleLayout() {
    TitleBackLayout layout = $(R.id.layout_title);
    layout.setLeftTextVisible(false);
    layout.setTitle(titleTxt);
    layout.setOnClickBack(this);
  }

  private void initAdapter() {
    mAdapter = new UserTerminalListAdapter(this, mTerminalList, mSelectedList);
    mAdapter.setOnItemClickListener(mItemClickListener);
    mAdapter.setOnItemLongClickListener(mItemLongClickListener);
    RecyclerView recyclerView = $(R.id.recycler_view);
    recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
    recyclerView.setAdapter(mAdapter);
  }

  private void initRefreshHeaderView() {
    mRefreshHeaderView = $(R.id.pull_refresh_header);
    mRefreshHeaderView.setOnRefreshListener(view -> {

      // Reload after a 350 ms delay; notifyRefreshComplete later stops the header spinner.
      view.postDelayed(() -> {
        // 更新数据
        getUserTerminalList();
      }, 350);
    });
  }

  private void initRefreshFooterView() {
    mRefreshFooterView = $(R.id.pull_load_more_footer);

    mRefreshFooterView.setOnLoadListener(view -> {
      // There is no paging, so load-more only reports that everything is loaded and stops the
      // footer.
      view.postDelayed(() -> {
        //加载更多
        ToastHelper.showToast(R.string.all_loaded);
        mRefreshFooterView.stopLoad();
      }, 350);
    });

  }

  /**
   * 初始化退出登录按钮
   */
  private void initLogoutUserBtn() {
    logoutUserBtn = $(R.id.layout_logout_user, view -> {
      // Logout or delete-data action. In delete-data mode, a selection holding only the protected
      // terminal gets the refusal dialog. Any other selection that includes it gets the dialog for
      // the current client. Otherwise the plain dialog is shown. Example: selecting A and the
      // protected terminal gives delUuidList=[A], hasCurClient=true and size 2, so
      // showDeleteUserCurDialog runs.
      isDeleteClient = false;
      delUuidList.clear();
      for (BoxTerminalBean bean : mSelectedList) {
        String terminalId = bean.getUuid();
        if (terminalId.equals(Constants.getBackupPathId())) {
          hasCurClient = true;
        } else {
          delUuidList.add(terminalId);
        }
      }
      if (isDeleteData && hasCurClient && mSelectedList.size() == 1) {
        showNoPermissionDialog();
      } else {
        if (hasCurClient && mSelectedList.size() >= 1) {
          showDeleteUserCurDialog();
        } else {
          showDeleteUserDialog();
        }
      }
    });
    // Admin entries cannot be logged out, so the button is hidden.
    logoutUserBtn.setVisibility(isAdminItem ? View.GONE : View.VISIBLE);
  }

  /**
   * 初始化删除客户端按钮
   */
  private void initDeleteClientBtn() {
    deleteClientBtn = $(R.id.layout_delete_client, view -> {
      // Same branching as the logout button, but the refusal for a lone protected terminal applies
      // in every mode.
      isDeleteClient = true;
      delUuidList.clear();
      for (BoxTerminalBean bean : mSelectedList) {
        String terminalId = bean.getUuid();
        if (terminalId.equals(Constants.getBackupPathId())) {
          hasCurClient = true;
        } else {
          delUuidList.add(terminalId);
        }
      }
      if (hasCurClient && mSelectedList.size() == 1) {
        showNoPermissionDialog();
      } else {
        if (hasCurClient && mSelectedList.size() >= 1) {
          showDeleteUserCurDialog();
        } else {
          showDeleteUserDialog();
        }
      }
    });
  }

  /**
   * 获取用户客户端列表
   */
  private void getUserTerminalList() {
    if (isInvalidRefresh()) {
      return;
    }
    // While a token refresh is needed, the fetch is put off by 2 s. Any queued retry is removed
    // first, so at most one is pending.
    if (isNeedRefreshToken()) {
      mRetryHandler.removeCallbacks(mRetryRunnable);
      mRetryHandler.postDelayed(mRetryRunnable, 2000);
      return;
    }
    // The session may not have existed in onCreate; without it there is no device serial to query.
    if (mLoginEliSt == null) {
      mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
    }
    if (mLoginEliSt == null) {
      return;
    }
    OneServerGetUserTerminalListApi getTerminalListApi = new OneServerGetUserTerminalListApi();
    getTerminalListApi.setListener(new OneServerGetUserTerminalListApi.OnBoxTerminalListener() {
      @Override
      public void onStart(String id) {
        showLoading(R.string.loading);
      }

      @Override
      public void onSuccess(String id, ArrayList<BoxTerminalBean> list) {
        dismissLoading();
        // The old selection is dropped because its beans may not be in the new list.
        hasCurClient = false;
        mSelectedList.clear();
        mTerminalList.clear();
        mTerminalList.addAll(list);
        notifyRefreshComplete();
      }

      @Override
      public void onFailure(String id, int code, String msg) {
        dismissLoading();
        hasCurClient = false;
        // On failure the list is emptied so that stale rows are not shown.
        mSelectedList.clear();
        mTerminalList.clear();
        ToastHelper.showToast(HttpErrorNo.getServerMsg(code, msg));
        notifyRefreshComplete();
      }
    });

    String eliStSn = mLoginEliSt.getDevice().getSn();
    getTerminalListApi.getTerminalList(uid, eliStSn);
  }

  /**
   * 删除用户
   */
  private void deleteUser(String uid) {
    // Reads the session directly, not through mLoginEliSt.
    String eliStSn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();
    OneServerDeleteUserApi deleteUserApi = new OneServerDeleteUserApi(eliStSn, uid, delUuidList);
    // True only for the delete-client action when delUuidList does not cover every terminal.
    // Example: 3 terminals with 2 others selected gives 2 != 3, so true; all 3 selected gives 3 ==
    // 3, so false. If the protected terminal is selected it is left out, so the flag stays true.
    boolean isOnlyDeleteClient = isDeleteClient && delUuidList.size() != mTerminalList.size();
    deleteUserApi.setDeleteUserListener(new OneServerDeleteUserApi.OnDeleteUserListener() {
      @Override
      public void onStart(String tag) {
        if (isDeleteData || isDeleteClient) {
          ToastHelper.showToast(R.string.txt_deleting);
        } else {
          ToastHelper.showToast(R.string.loading_logoff);
        }
      }

      @Override
      public void onSuccess(String tag) {
        dismissLoading();
        if (isDeleteData || isDeleteClient) {
          ToastHelper.showToast(R.string.tip_delete_success);
        } else {
          ToastHelper.showToast(R.string.logoff_device_success);
        }
        //更新Eli盒子信息列表
        EliVtManage.getInstance().refreshEliVt();
        finish();
      }

      @Override
      public void onFailure(String tag, int errorCode, String message) {
        dismissLoading();
        ToastHelper.showToast(HttpErrorNo.getServerMsg(errorCode, message));
      }
    });
    deleteUserApi.deleteUser(isOnlyDeleteClient);
  }

  private void showDeleteUserCurDialog() {
    // Title precedence is delete-client, then delete-data, then logout; only logout changes the
    // action label.
    int actionStrId = R.string.file_manage_delete;
    int dialogTitle;
    if (isDeleteClient) {
      dialogTitle = R.string.title_delete_client_cur;
    } else if (isDeleteData) {
      dialogTitle = R.string.title_delete_data_cur;
    } else {
      dialogTitle = R.string.title_login_out_cur;
      actionStrId = R.string.txt_login_out;
    }

    List<String> list = new ArrayList<>();
    list.add(getResources().getString(actionStrId));

    new MenuDialog.Builder(this)
        .setTitle(dialogTitle)
        .setGravity(Gravity.BOTTOM)
        .setTxtListGravity(Gravity.CENTER)
        .setTxtListColor(R.color.red)
        .setTitleTxtStyle(12, R.color.color_271C0C, false)
        .setList(list)
        .setListener(new MenuDialog.OnListener<String>() {
          @Override
          public void onSelected(BaseDialog dialog, int position, String code) {
            // The menu has one entry, so position 0 is the confirm action.
            if (position == 0) {
              deleteUser(uid);
            }
          }

          @Override
          public void onCancel(BaseDialog dialog) {
          }
        })
        .setAnimStyle(R.style.BottomAnimStyle)
        .show();
  }

  private void showDeleteUserDialog() {
    int actionStrId = R.string.file_manage_delete;
    int dialogTitle;
    if (isDeleteClient) {
      // A separate title when every listed terminal is selected.
      dialogTitle = mSelectedList.size() == mTerminalList.size() ? R.string.title_delete_client_all : R.string.title_delete_client;
    } else if (isDeleteData) {
      dialogTitle = R.string.title_delete_data;
    } else {
      dialogTitle = R.string.title_login_out;
      actionStrId = R.string.txt_login_out;
    }

    List<String> list = new ArrayList<>();
    list.add(getResources().getString(actionStrId));

    new MenuDialog.Builder(this)
        .setTitle(dialogTitle)
        .setGravity(Gravity.BOTTOM)
        .setTxtListGravity(Gravity.CENTER)
        .setTxtListColor(R.color.red)
        .setTitleTxtStyle(12, R.color.color_271C0C, false)
        .setList(list)
        .setListener(new MenuDialog.OnListener<String>() {
          @Override
          public void onSelected(BaseDialog dialog, int position, String code) {
            if (position == 0) {
              deleteUser(uid);
            }
          }

          @Override
          public void onCancel(BaseDialog dialog) {
          }
        })
        .setAnimStyle(R.style.BottomAnimStyle)
        .show();
  }

  private void showNoPermissionDialog() {
    // Informational only; dismissing it leaves the selection unchanged.
    new LenovoDialog.Builder(this)
        .content(R.string.tips_client_refuse_delete)
        .neutral(R.string.know)
        .onNeutral((lenovoDialog, lenovoDialogAction) -> lenovoDialog.dismiss())
        .show();
  }


  private void updateBtnShow() {
    // Delete-data mode hides the delete-client button and greys out the main button until
    // something is selected. Logout mode keeps the main button clickable even with an empty
    // selection.
    if (isDeleteData) {
      logoutUserBtn.setText(R.string.txt_delete_data);
      logoutUserBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color));
      logoutUserBtn.setBackgroundResource(R.drawable.selector_radius_5_white);
      deleteClientBtn.setVisibility(View.GONE);
      if (mSelectedList.size() == 0) {
        logoutUserBtn.setTextColor(ContextCompat.getColor(this, R.color.color_50_010101));
        logoutUserBtn.setClickable(false);
      } else {
        logoutUserBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color));
        logoutUserBtn.setClickable(true);
      }
    } else {
      logoutUserBtn.setText(R.string.txt_logout_user);
      logoutUserBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color));
      logoutUserBtn.setBackgroundResource(R.drawable.selector_radius_5_white);
      deleteClientBtn.setVisibility(View.VISIBLE);
      logoutUserBtn.setClickable(true);
    }
    // The delete-client button is clickable only while the selection is non-empty.
    if (mSelectedList.size() == 0) {
      deleteClientBtn.setClickable(false);
      deleteClientBtn.setTextColor(ContextCompat.getColor(this, R.color.color_666666));
    } else {
      deleteClientBtn.setClickable(true);
      deleteClientBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color));
    }
  }

  /**
   * Shared end of both load outcomes: refreshes the buttons and the rows, then stops both refresh
   * indicators.
   */
  private void notifyRefreshComplete() {
    dismissLoading();
    updateBtnShow();
    mAdapter.notifyDataSetChanged();
    mRefreshFooterView.stopLoad();
    mRefreshHeaderView.stopRefresh();
  }

  @Override
  public void finish() {
    super.finish();
    // Plays the slide-out animation whenever the screen closes, including after a successful
    // delete.
    overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
  }
}
