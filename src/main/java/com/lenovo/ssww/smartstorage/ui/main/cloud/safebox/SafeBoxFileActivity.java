/*
 * Shows the safe-box folder tree on the device as a pull-to-refresh list. The user can open
 * folders, go back up, open files, and switch to a multi-select mode that drives a bottom
 * management panel. getOneFileList sends a ListDirOneDeviceApi request, and its
 * SafeBoxFileListListener fills mFileList and calls notifyRefreshComplete. Actions chosen in the
 * panel go to SafeBoxFileManageListener, which lists the folder again or leaves select mode.
 * mFileList and mSelectedList are shared with both helpers and handed to the adapter, so every
 * change to them is followed by notifyDataSetChanged. While the screen is resumed and online, a
 * UiThread posts MSG_REFRESH_UI every 2 s so the transfer badge is recounted on the main thread.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.safebox;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.OneFileListAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDirOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.transfer.GetTaskListOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileOrderType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.transfer.OtherTransferElement;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.ui.trans.boxtrans.BoxTransActivity;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;
import com.lenovo.ssww.smartstorage.widget.BadgeView;
import com.lenovo.ssww.smartstorage.widget.ClearEditText;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.SelectManageTypeView;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.popmenu.DropPopMenu;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class SafeBoxFileActivity extends MyBaseActivity {
	
	/**
	 * Message code that UiThread sends and the handler turns into a refreshTransferList call.
	 */
	private static final int MSG_REFRESH_UI = 10;
	private static final String TAG = "SafeBoxFileActivity";

	private EmptyLayout mEmptyLayout;
	private FileManagePanel mManagePanel;
	
	private OneFileListAdapter mListAdapter;
	private SelectManageTypeView mSelectMangeTypeView;
	/**
	 * Folder now on screen. It starts at the safe root. SafeBoxFileListListener overwrites it with
	 * the folder the server reports, and the search screen and the manage listener read it.
	 */
	public String curPath = Constants.getSafeRootPath();
	/**
	 * 标题名称列表
	 */
	private final ArrayList<String> mTitleNameList = new ArrayList<>();
	
	private ImageView mSortBtn;
	/**
	 * Sort entry to highlight: 1 for size, 2 for time, the same as the menu item ids.
	 * showOrderPopView derives it from the stored order type, and a menu tap sets it to position +
	 * 1.
	 */
	private int selectedSortId;
	
	TitleBackLayout mTitleBackLayout;
	private BadgeView mTransferBadgeView;
	
	/**
	 * Index into mTitleNameList of the current folder's title. 0 is the root title that
	 * initTitleLayout adds. Opening a folder raises it and backToParentDir lowers it, always
	 * together with curPath.
	 */
	int curTitleNameIndex = 0;
	/**
	 * Cached by refreshTransferList when a login with a device exists. These values key the
	 * failed-download query, and they keep their last values when the login or device is missing.
	 */
	private long uid;
	private String sn;
	
	/**
	 * Fixed at SAFEBOX. It is passed to the file opener, the manage panel and the search screen.
	 */
	private final OneFileType mFileType = OneFileType.SAFEBOX;

	/**
	 * Current listing order. getOneFileList reloads it from the user settings on each call, and
	 * the sort menu toggles between its ASC and DESC forms.
	 */
	private FileOrderType mOrderType = FileOrderType.TIME_DESC;

	/**
	 * Entries of curPath from the last successful listing. SafeBoxFileListListener replaces the
	 * whole list.
	 */
	final ArrayList<OneFile> mFileList = new ArrayList<OneFile>();
	/**
	 * Entries picked in select mode. Each successful listing clears it.
	 */
	final ArrayList<OneFile> mSelectedList = new ArrayList<OneFile>();
	
	/**
	 * Taken from the login on the first listing. showOrderPopView shows no menu while this is
	 * still null.
	 */
	private UserSettings mUserSettings = null;

	private PullRefreshLayout mPullRefreshLayout;
	private NormalHeaderView mRefreshHeaderView;
	private NormalFooterView mRefreshFooterView;

	/**
	 * Copied from the "isFromVault" extra. onCreate closes the screen when it is false.
	 */
	private boolean isFromRight = false;
	/**
	 * Holds the pending token-wait retry of getOneFileList so that onDestroy can drop it.
	 */
	private final Handler mRetryHandler = new Handler();

	/**
	 * In select mode a tap toggles the entry. Otherwise it opens a folder by pushing its name and
	 * path and listing again after a delay, or passes the file's position and the whole list to
	 * FileUtils.openOneFile.
	 */
	private final OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
			if (mListAdapter.isSelectMode) {
				// 多选模式下
				CheckBox cb_select = $(view, R.id.cb_select);
				OneFile file = mFileList.get(position);
				// The checkbox still shows the state from before this tap, so checked means the
				// entry was selected and is now removed.
				if (cb_select.isChecked()) {
					mSelectedList.remove(file);
				} else {
					mSelectedList.add(file);
				}
				updateSelectPosition();

				mListAdapter.notifyDataSetChanged();
				// 刷新底部选择Bar
				updateSelectAndManagePanel(false);
			} else {
				OneFile file = mFileList.get(position);
                if (file.isDirectory()) {
                	// Index, path and title list move forward together so that backToParentDir can
                	// pop them back.
                	curTitleNameIndex++;
                	curPath = file.getPath();
                	mTitleNameList.add(file.getName());
                	updateTitle(file.getName());
					autoPullToRefresh();
                }else {
                    FileUtils.openOneFile(mLoginEliSt, SafeBoxFileActivity.this, position, mFileList, mFileType);
				}
			}
		}
	};
	
	/**
	 * In select mode a long press toggles like a tap. Otherwise a long press on a file, not a
	 * folder, starts select mode with that file as the only selection. The title count is updated
	 * in every case.
	 */
	private final OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
			if (mListAdapter.isSelectMode) {
				//多选模式
				CheckBox cb_select = $(view, R.id.cb_select);
				OneFile file = mFileList.get(position);
				if (cb_select.isChecked()) {
					mSelectedList.remove(file);
				} else {
					mSelectedList.add(file);
				}
				updateSelectPosition();

				mListAdapter.notifyDataSetChanged();
			} else {
				if (!mFileList.get(position).isDirectory()) {
					setMultiModel(true, position);
				}
			}
			updateSelectView();
			// 刷新底部选择Bar
			updateSelectAndManagePanel(false);
			return true;
		}
	};
	
	/**
	 * Only the ibtn_select child is handled. It toggles like a long press, but it can also start
	 * select mode from a folder.
	 */
	private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
		
		@Override
		public void onItemChildClick(@NonNull BaseQuickAdapter adapter, View view, int position) {
			if (view.getId() == R.id.ibtn_select) {
				if (mListAdapter.isSelectMode) {
					//多选模式
					CheckBox cb_select = (CheckBox) adapter.getViewByPosition(position, R.id.cb_select);
					OneFile file = mFileList.get(position);
					if (cb_select.isChecked()) {
						mSelectedList.remove(file);
					} else {
						mSelectedList.add(file);
					}
					updateSelectPosition();

					mListAdapter.notifyDataSetChanged();
				} else {
					setMultiModel(true, position);
				}
				updateSelectView();
				// 刷新底部选择Bar
				updateSelectAndManagePanel(false);
			}

		}
	};
	
	private final FileManagePanel.OnFileManageListener mFileManageListener = new SafeBoxFileManageListener(this);

	/**
	 * Moves up one level. Example: "X\A\B\" gives the parent "X\A\". If that parent is the safe
	 * root, the title becomes the safe-box string. Otherwise the last title is popped and the one
	 * before it is shown.
	 */
	private void backToParentDir(String path) {
		String parentPath = getParentPath(path);
		String titleName = "";
		curPath = parentPath;
		if(Constants.getSafeRootPath().equals(curPath)){ //是否回到根目录
			titleName = getResources().getString(R.string.item_type_safe);
			curPath = Constants.getSafeRootPath();
		} else {
			// Example: titles [root, A, B] with index 2. B is removed, the index drops to 1, and
			// "A" is shown.
			mTitleNameList.remove(curTitleNameIndex);
			titleName = mTitleNameList.get(--curTitleNameIndex);
		}
		updateTitle(titleName);
		autoPullToRefresh();
	}

	/**
	 * Lists path on the device. It skips the call and stops the indicators when isInvalidRefresh,
	 * and polls every 2 s while a token refresh is pending. The sort order is read from the user
	 * settings on every call, so a change made in showOrderPopView applies to the next listing.
	 */
	final void getOneFileList(final String path) {
		if(isInvalidRefresh()){
			notifyRefreshComplete();
			return;
		}
		
		if (isNeedRefreshToken()) {
			// There is no attempt limit, so this reposts for as long as isNeedRefreshToken holds,
			// until onDestroy drops the pending retry.
			mRetryHandler.removeCallbacksAndMessages(null);
			// Clearing first keeps at most one retry pending at a time.
			mRetryHandler.postDelayed(() -> getOneFileList(path), 2000);
			return;
		}

		if (mFileType == OneFileType.SAFEBOX) {

			// The login is read again on each call so the request uses the current session.
			this.mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

			if (mUserSettings == null) {
				mUserSettings = mLoginEliSt.getUserSettings();
			}

			final ListDirOneDeviceApi listDir = new ListDirOneDeviceApi(mLoginEliSt, path);

			listDir.setOnFileListListener(new SafeBoxFileListListener(this, path));

			// getType turns the stored integer into the enum, so an order picked in the sort menu
			// is used here.
			mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());

			listDir.setOrder(mOrderType.toString());
			listDir.setDirType(true);
			listDir.setArea(2);
			listDir.list("all");
		} else {
			// With any other type nothing is listed. Only the loading dialog is closed.
			dismissLoading();
		}
	}
	
	/**
	 * Last total reported by the task-list request, reset to 0 on failure. refreshTransferList
	 * adds it into the badge total.
	 */
	private int otherTransformCount =0;
	/**
	 * Does nothing without a login. Only onSuccess and onFailure change the count.
	 */
	private void getOtherTaskList() {
		if (mLoginEliSt == null) {
			return;
		}
		GetTaskListOneDeviceApi getTaskListApi = new GetTaskListOneDeviceApi(mLoginEliSt);
		getTaskListApi.setOnTaskLisListener(new GetTaskListOneDeviceApi.OnTaskLisListener() {
			
			@Override
			public void onSuccess(String requestId, int totalCount, List<OtherTransferElement> mOtherTransferList) {
				
				otherTransformCount = totalCount;
				
			}
			
			@Override
			public void onStart(String requestId) {
				
				
			}
			
			@Override
			public void onFailure(String requestId, int errorNo, String strMsg) {
				otherTransformCount = 0;
			}
		});
		
		getTaskListApi.getCount(1);
	}

	/**
	 * Removes one trailing backslash, then keeps everything up to and including the last one.
	 * Example: "X\A\B\" becomes "X\A\B", then "X\A\". A path with no backslash gives "".
	 */
	private String getParentPath(String path) {
		if (path.endsWith("\\")) {
			path = path.substring(0, path.length()-1);
		}
		return path.substring(0, path.lastIndexOf("\\") + 1);
	}
	
	/**
	 * The adapter gets the activity's own lists. ibtn_select must be registered with
	 * addChildClickViewIds, or the child listener never fires.
	 */
	private void initAdapter() {
		mListAdapter = new OneFileListAdapter(this, mLoginEliSt, mFileList, mSelectedList);
		mListAdapter.setCheckAble(true);
		mListAdapter.setOnItemClickListener(mFileItemClickListener);
		mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
		mListAdapter.addChildClickViewIds(R.id.ibtn_select);
		mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

		RecyclerView recyclerView = $(R.id.recycler_view);
		recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
		recyclerView.setAdapter(mListAdapter);
	}

	/**
	 * The safe-box message is used at the root and the generic empty-list message deeper down.
	 * SafeBoxFileListListener calls this again on an empty result, after curPath is updated, so
	 * the text matches the folder just listed.
	 */
	final void initEmptyLayout() {
		mEmptyLayout = $(R.id.layout_empty, View.GONE);

		int contentId = R.string.txt_empty_file_list;

		if (mFileType == OneFileType.SAFEBOX && curPath.equals(Constants.getSafeRootPath())) {
			contentId = R.string.txt_empty_safe_box;
		}

		mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
		mEmptyLayout.setEmptyContent(contentId);
	}
	
	/**
	 * The root title is added at index 0 of mTitleNameList to match curTitleNameIndex 0.
	 */
	private void initTitleLayout() {
		mTitleBackLayout = $(R.id.all_file_title);
		mTitleBackLayout.setLeftTextVisible(false);
		mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
		mTitleBackLayout.setTransButtonRes(R.drawable.nav_right_switch);
		mTitleBackLayout.setTransButtonDesc(R.string.text_desc_trans_opt);
		mTitleBackLayout.setUploadBtnVisible(View.VISIBLE);
		mTitleBackLayout.setUploadButtonRes(R.drawable.icon_add);
		mTitleBackLayout.setPreOneVisible(View.INVISIBLE);
		mTitleBackLayout.setUploadButtonDesc(R.string.file_manage_upload);
		mTitleNameList.add(getResources().getString(R.string.item_type_safe));

		updateTitle(getResources().getString(R.string.item_type_safe));
		
		// tryBackToParentDir returns true only at the root, and only then does the screen close.
		mTitleBackLayout.addBackClickListener(view -> {
			// 返回上一级
			if (tryBackToParentDir()) {
				finish();
			}
		});
		mTitleBackLayout.addTransClickListener(v -> {
			FastClickCheckUtil.check(v);
			startActivity(new Intent(SafeBoxFileActivity.this, BoxTransActivity.class));
		});

		// Each tap builds a new popup.
		mTitleBackLayout.setOnUploadClickListener(view -> {
			mSelectMangeTypeView = new SelectManageTypeView(SafeBoxFileActivity.this, "");
			mSelectMangeTypeView.showPopupCenter();
		});

		mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
				
			@Override
			public void onSelect(boolean selectAll) {
				doAll(selectAll);
			}
			
			@Override
			public void onDismiss() {
				// Dismissing the select bar clears the selection before the panel is hidden.
				doAll(false);
				showSelectAndOperatePanel(false);
			}
		});
	
	}
	
	/**
	 * The badge sits on the title's transfer button and stays hidden until refreshTransferList
	 * finds a total above 0.
	 */
	private void initTransViews() {
		ImageView imgTrans = $(R.id.ibtn_title_trans);
		
		mTransferBadgeView = new BadgeView(this);
		mTransferBadgeView.setText("0");
		mTransferBadgeView.setBadgeGravity(Gravity.END | Gravity.TOP);
		mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
		mTransferBadgeView.setTargetView(imgTrans);
		mTransferBadgeView.setTypeface(Typeface.DEFAULT);
		mTransferBadgeView.setVisibility(View.GONE);
	}
	
	/**
	 * mSortBtn must be bound before initTitleLayout, because updateTitle changes its visibility.
	 * initEmptyLayout reads curPath, which is still the root here.
	 */
	private void initView() {
		mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
		mRefreshHeaderView = $(R.id.pull_refresh_header);
		// Pulling down lists curPath again after 350 ms.
		mRefreshHeaderView.setOnRefreshListener(view -> view.postDelayed(() -> getOneFileList(curPath), 350));
		mRefreshFooterView = $(R.id.pull_load_more_footer);
		// There is no paging. Load-more only shows the all-loaded toast and stops the footer.
		mRefreshFooterView.setOnLoadListener(view -> view.postDelayed(() -> {
						ToastHelper.showToast(R.string.all_loaded);
			mRefreshFooterView.stopLoad();
		}, 350));

		mSortBtn = $(R.id.ibtn_sort, v -> showOrderPopView(v));

		initTitleLayout();
		initEmptyLayout();
		initAdapter();
		showSearchLayout();
		
		// Every action in the panel goes to SafeBoxFileManageListener.
		mManagePanel = $(R.id.layout_operate_bottom_panel);
		mManagePanel.setOnOperateListener(mFileManageListener);
	}

	/**
	 * Called after every listing, on success and on failure, and when a listing is skipped because
	 * the login is no longer valid. It picks the empty view or the list, and stops both pull
	 * indicators. Select mode is closed only when nothing is selected.
	 */
	final void notifyRefreshComplete() {
		if (mFileList.isEmpty()) {
			// 空白视图显示
			mEmptyLayout.setVisibility(View.VISIBLE);
			mPullRefreshLayout.setVisibility(View.GONE);
		} else {
			mEmptyLayout.setVisibility(View.GONE);
			mPullRefreshLayout.setVisibility(View.VISIBLE);
		}

		// Keeps the title's count of total and selected entries in step with the fresh list.
		mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
		mListAdapter.notifyDataSetChanged();
		if (mSelectedList.isEmpty()) {
			showSelectAndOperatePanel(false);
		}
		dismissLoading();

		mRefreshFooterView.stopLoad();
		mRefreshHeaderView.stopRefresh();
	}

	/**
	 * Badge total is the box downloads, plus the box uploads, plus the stored failed downloads
	 * with FILE_CHECK_EXCEPTION, plus otherTransformCount. Example: 60 + 30 + 5 + 10 = 105 shows
	 * "99+", and 0 hides the badge. Each pass also starts a new task-list request. It returns
	 * early if the service or its upload list is null.
	 */
	private synchronized void refreshTransferList() {
		OneSpaceService oneSpaceService = MyApplication.getService();

		if (null == oneSpaceService || oneSpaceService.getUploadList() == null) {
			return;
		}

		getOtherTaskList();
		
		int downCount = oneSpaceService.getBoxDownloadList().size();

		int uploadingCount = oneSpaceService.getBoxUploadList().size();

		mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

		if(mLoginEliSt != null && mLoginEliSt.getDevice() != null) {
			uid = mLoginEliSt.getUserInfo().getUid().intValue();
			sn = mLoginEliSt.getDevice().getSn();
		}

		List<SafeBoxTrans> failedDownloadList = SafeBoxTransferDao
				.all(uid, sn, 2, true,
						String.valueOf(TransferException.FILE_CHECK_EXCEPTION));

		// A null failed-download list counts as 0.
		int totalCount = downCount + uploadingCount
				+ (failedDownloadList != null ? failedDownloadList.size() : 0)+otherTransformCount;

		if (totalCount > 0) {
			if (totalCount > 99) {
				mTransferBadgeView.setText("99+");
			} else {
				mTransferBadgeView.setText(String.valueOf(totalCount));
			}
			mTransferBadgeView.setVisibility(View.VISIBLE);
		} else {
			mTransferBadgeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when already in the requested mode. Entering resets the selection to the one
	 * entry at position. Leaving hides the panel and ignores position, which is why callers pass
	 * 0.
	 */
	final void setMultiModel(final boolean isSelected, final int position) {
		if (mListAdapter.isSelectMode == isSelected) {
			return;
		}

		if (isSelected) {
			updateSelectAndManagePanel(false);
			showSelectAndOperatePanel(true);
			mListAdapter.setSelectMode(true);
			mSelectedList.clear();
			mSelectedList.add(mFileList.get(position));
		} else {
			showSelectAndOperatePanel(false);
			mListAdapter.setSelectMode(false);
		}

		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds two entries: size with id 1 and time with id 2. The highlighted entry shows an asc or
	 * desc icon from the parity of the stored type. Example: stored type 4 gives selectedSortId 1,
	 * and since 4 % 2 == 0 the size entry shows the asc icon and text.
	 */
	private void showOrderPopView(View mSortBtn) {
		int selectColor = ContextCompat.getColor(this, R.color.main_color);
		int normalColor =  ContextCompat.getColor(this, R.color.color_271C0C);

		if (mUserSettings == null) {
			return;
		}
		int sortType = mUserSettings.getFileOrderType();
		// Types 2 and 3 select the time entry, and 4 and 5 the size entry. Any other value leaves
		// selectedSortId as it was.
		if (sortType == 2 || sortType == 3) {
			selectedSortId = 2;
		} else if (sortType == 4 || sortType == 5) {
			selectedSortId = 1;
		}
		List<MenuItem> dropPopMenuList = new ArrayList<>();
		if (selectedSortId == 1) {
			dropPopMenuList.add(new MenuItem((mUserSettings.getFileOrderType() % 2 == 0) ? R.drawable.sort_asc : R.drawable.sort_desc, (mUserSettings.getFileOrderType() % 2 == 0) ? R.string.asc : R.string.desc, 1, getString(R.string.title_cmd_space_sort), selectColor, false, false));
		} else {
			dropPopMenuList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 1, getString(R.string.title_cmd_space_sort), normalColor, false, false));
		}
		if (selectedSortId == 2) {
			dropPopMenuList.add(new MenuItem((mUserSettings.getFileOrderType() % 2 == 0) ? R.drawable.sort_asc : R.drawable.sort_desc, (mUserSettings.getFileOrderType() % 2 == 0) ? R.string.asc : R.string.desc, 2, getString(R.string.title_cmd_time_sort), selectColor, false, false));
		} else {
			dropPopMenuList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 2,  getString(R.string.title_cmd_time_sort), normalColor, false, false));
		}
		DropPopMenu dropPopMenu = new DropPopMenu(this);
		dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
		dropPopMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);
		dropPopMenu.setItemTextColor(0x0f271c0c);
		dropPopMenu.setOnItemClickListener((parent, view, position, id, menuItem) -> {
			// A tap toggles within one kind. Tapping size while the order is SIZE_ASC gives
			// SIZE_DESC, and any other order gives SIZE_ASC. The same holds for time. The result
			// is stored in the login, saved to the database and listed again.
			selectedSortId = position + 1;

			FileOrderType orderType = null;
			// Position 0 is the size entry and 1 is the time entry, matching the order the list
			// was built in.
			switch (position) {
				case 0:
					orderType = mOrderType == FileOrderType.SIZE_ASC ? FileOrderType.SIZE_DESC :
							FileOrderType.SIZE_ASC;
					break;
				case 1:
					orderType = mOrderType == FileOrderType.TIME_ASC ? FileOrderType.TIME_DESC :
							FileOrderType.TIME_ASC;
					break;
			}
			mOrderType = orderType;
			mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mOrderType));
			LoginManage.getInstance().getLoginEliSt().setUserSettings(mUserSettings);
			UserSettingDao.update(mUserSettings);
			getOneFileList(curPath);
		});
		dropPopMenu.setMenuList(dropPopMenuList);
		dropPopMenu.show(mSortBtn);
		// Sets the window alpha back to fully opaque after the menu is shown.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1f;
		getWindow().setAttributes(lp);
	}

	/**
	 * The search bar is hidden. A tap on its field sends the type and current path to
	 * SearchActivity.
	 */
	private void showSearchLayout() {
		RelativeLayout mSearchLayout = $(R.id.layout_search);
		mSearchLayout.setVisibility(View.GONE);
		ClearEditText searchEdit = $(R.id.search_edit);
		searchEdit.setHint(R.string.hint_search_content);
		searchEdit.setOnClickListener(v -> {
			Intent intent = new Intent(SafeBoxFileActivity.this, SearchActivity.class);
			intent.putExtra("type", mFileType);
			intent.putExtra("mSearchPath", curPath);
			startActivity(intent);
		});
	}

	private void showSelectAndOperatePanel(boolean selectShow) {
		showSelectedView(selectShow);
	}
	
	/**
	 * Transfer-count polling thread. startRefreshUiThread keeps no more than one alive.
	 */
	private UiThread mThread = null;
	
	/**
	 * onResume may call this many times, so a live thread is reused.
	 */
	private void startRefreshUiThread() {
		if (mThread != null && mThread.isAlive()) {
			return;
		}
		mThread = new UiThread();
		mThread.start();
	}
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_REFRESH_UI:
				refreshTransferList();
				break;
		
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Dropping the reference lets the next onResume start a new thread.
	 */
	private void stopRefreshUiThread() {
		if (mThread != null) {
			mThread.stopThread();
			mThread = null;
		}
	}
	
	/**
	 * Returns true when the caller should close the screen, which happens at the root. Returns
	 * false after moving up one level.
	 */
	private boolean tryBackToParentDir() {
		if (Constants.getSafeRootPath().equals(curPath)){
			return true;
		}

		if (mFileType == OneFileType.SAFEBOX) {
			backToParentDir(curPath);
			return false;
		}else{
			return true;
		}
	}

	/**
	 * hasMore is true only for the panel's MORE action, which asks for the extended item set.
	 */
	final void updateSelectAndManagePanel(boolean hasMore) {
		updateSelectBar(mFileList.size(), mSelectedList.size());
		updateManageBar(mFileType, mSelectedList, hasMore);
	}

	private void updateSelectPosition(){
		updateSelectAndManagePanel(false);

		mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
	}

	private void updateSelectView(){
		mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
	}
	
	/**
	 * The lambda reads curPath when it runs, so it lists the folder set just before this call.
	 */
	public void autoPullToRefresh() {
		
		new Handler().postDelayed(() -> getOneFileList(curPath), 350);
	}

	/**
	 * 全选 全不选
	 */
	public void doAll(boolean isSelectAll) {
		// Select-all copies every listed entry, and select-none leaves the selection empty.
		mSelectedList.clear();

		if (isSelectAll) {
			mSelectedList.addAll(mFileList);
		}

		mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Handled in order: close the title select view and clear the selection, else leave select
	 * mode, else go up a level. The screen finishes only at the root.
	 */
	@Override
	public void onBackPressed() {
		if (mTitleBackLayout.isSelectView()) {
			mTitleBackLayout.showSelectedView(false, true);
			mSelectedList.clear();
		}  else {
			if (mListAdapter.isSelectMode) {
				showSelectAndOperatePanel(false);
			}else{
				if (tryBackToParentDir()) {
					finish();
					super.onBackPressed();
				}
			}
		}
	}
	
	/**
	 * When the extra is missing or false, finish() is called, but onCreate still goes on and
	 * builds the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_safe_box_file);
		Intent intent = getIntent();
		if (intent != null) {
			isFromRight = intent.getBooleanExtra("isFromVault",false);
		}
		if (!isFromRight){
			finish();
		}

		mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
		
		initView();
		initTransViews();

		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRetryHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Stops the polling and leaves select mode so that coming back shows a plain list.
	 */
	@Override
	public void onPause() {
		super.onPause();

		stopRefreshUiThread();
		setMultiModel(false, 0);
	}

	/**
	 * Without a network it shows the empty view and skips polling and listing. It lists only when
	 * mFileList is empty, so coming back keeps the old list until the user pulls.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!NetCheckUtil.isNetworkAvailable(SafeBoxFileActivity.this)) {
			ToastHelper.showToast(R.string.network_not_available);
			mEmptyLayout.setVisibility(View.VISIBLE);
			mPullRefreshLayout.setVisibility(View.GONE);
			return;
		}

		startRefreshUiThread();

		if (mFileList.isEmpty()) {
			showLoading(R.string.loading, true);
			getOneFileList(curPath);
		}
	}

	/**
	 * Switches the title select view, the bottom panel and the adapter's select mode together.
	 */
	public void showSelectedView(boolean show){
		if (show) {
			mTitleBackLayout.showSelectedView(true);
			mManagePanel.setVisibility(View.VISIBLE);
			mManagePanel.showPanel(true);
		} else {
			mTitleBackLayout.showSelectedView(false, false);
			mManagePanel.setVisibility(View.GONE);
			mManagePanel.hidePanel(true, false);
		}
		
		mListAdapter.setSelectMode(show);
	}
	
	public void updateManageBar(OneFileType fileType, ArrayList<OneFile> fileList, boolean more) {
		// Sets the listener again before the panel's items are rebuilt.
		mManagePanel.setOnOperateListener(mFileManageListener);
		mManagePanel.updatePanelItems(fileType, more, fileList);

	}

	public void updateSelectBar(int itemCount, int selectCount) {
		mTitleBackLayout.updateCount(itemCount, selectCount);

	}

	/**
	 * The sort button shows only when the title equals one of the five category names. The name
	 * then goes through MultiUrlUtils.getBackupDbFileName before it is shown.
	 */
	public void updateTitle(String name) {
		if(name.equals(getResources().getString(R.string.file_type_pic)) ||
				name.equals(getResources().getString(R.string.file_type_audio)) ||
				name.equals(getResources().getString(R.string.file_type_video)) ||
				name.equals(getResources().getString(R.string.item_type_doc)) ||
				name.equals(getResources().getString(R.string.document_type_other))){
			mSortBtn.setVisibility(View.VISIBLE);
		}else {
			mSortBtn.setVisibility(View.GONE);
		}
		name = MultiUrlUtils.getBackupDbFileName(name);
		mTitleBackLayout.setTitle(name);
	}

	/**
	 * 定时发送刷新传输数量的消息
	 */
	public class UiThread extends Thread {
		private boolean stop = false;
		private boolean pause = false;

		@Override
		public void run() {
			// Sends MSG_REFRESH_UI, then sleeps 2 s. stopThread's interrupt cuts the sleep short,
			// the exception is swallowed, and the loop sees stop and ends.
			while (!stop) {
				if (pause) {
					try {
						synchronized (this) {
							if (pause) wait();
						}
					} catch (InterruptedException e) {
					}
				}

				try {
					Message msg = new Message();
					msg.what = MSG_REFRESH_UI;

					handler.sendMessage(msg);
					Thread.sleep(2000);
				} catch (Exception ex) {
				}
			}
		}

		public void stopThread() {
			// stop is set before the interrupt so the loop exits once it wakes.
			stop = true;
			this.interrupt();
		}
	}
}
