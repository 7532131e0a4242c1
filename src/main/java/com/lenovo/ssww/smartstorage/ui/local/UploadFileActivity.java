/*
 * Presents a browsable list of local files, lets the user check plain files, and queues them for
 * upload to one of three destinations: the public share (index 0), the safe box (index 1) or the
 * phone backup area (index 2). For the PRIVATE and SAFEBOX types the list is read straight from
 * disk, starting at the SD card roots when curDir is null and descending as directories are
 * tapped; other types are loaded by a LocalSortTask. Every reload, whether pulled by the user or
 * started by autoPullToRefresh, ends in notifyRefreshComplete, which empties the selection and
 * recomputes the select-all label and the upload button. The upload button dispatches on
 * mCurPathIndex, and the safe-box route first fetches the box PIN before handing the selection to
 * LocalFileManage.
 */
package com.lenovo.ssww.smartstorage.ui.local;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.LocalFileUploadAdapter;
import com.lenovo.ssww.smartstorage.model.comp.FileNameAscComparator;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileManage;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.model.phone.LocalSortTask;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetSafePinApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.SafeBoxPwdActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.SdCardUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;
import com.lenovo.ssww.smartstorage.widget.popupview.ListPopupView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the click listener for the upload, destination, cancel and select-all views, all routed
 * through onClick.
 */
public class UploadFileActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Rows currently shown; replaced in place on every reload, so adapter positions index directly
     * into it.
     */
    private final ArrayList<LocalFile> mFileList = new ArrayList<>();
    /**
     * Files checked for upload; only non-directory entries are added, since directory taps
     * navigate instead of selecting. Cleared on every reload, so entering or leaving a directory
     * drops the selection.
     */
    private final ArrayList<LocalFile> mSelectedList = new ArrayList<>();
    /**
     * Chooses both the empty-state text and the loading path; onCreate overwrites this default
     * with the intent's localFileType extra whenever an intent is present.
     */
    public LocalFileType mFileType = LocalFileType.PRIVATE;
    private LocalFileUploadAdapter mFileDbAdapter;
    private EmptyLayout mEmptyLayout;
    private Button mUploadBtn;
    /**
     * Mirrors the select-all label; written only by updateSelectAndManagePanel and read by the
     * select-all click to choose between clearing and selecting everything.
     */
    private boolean isSelectAll = false;
    private TextView mUploadToPathBtn;
    private RelativeLayout mUploadPathLayout;
    /**
     * Directory being browsed; null means the top level, where the list shows the SD card roots
     * from mSdCardList.
     */
    private File curDir = null;
    private TextView mSelectTv; //全选
    private ArrayList<File> mSdCardList = new ArrayList<>();
    private boolean isFromBoxPage;
    private boolean isFromPcSharePage;//在公共网盘选择文件上传
    private TextView mTitleTv;
    /**
     * 0 public share, 1 safe box, 2 phone backup; fixed by the entry flags in initViews or changed
     * through the destination popup, and read when the upload button is pressed.
     */
    protected int mCurPathIndex = 2;//默认传到我的备份
    /**
     * Destination path handed to LocalFileManage; reassigned right before each upload according to
     * the chosen destination.
     */
    private String uploadPath;
    private NormalHeaderView mRefreshHeaderView;//下拉刷新
    private NormalFooterView mRefreshFooterView;//上拉加载更多
    private String mToPublicPath;//公共网盘自己传到哪个盘

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_file_db);
        Intent mIntent = getIntent();
        if (mIntent != null) {
            mFileType = (LocalFileType) mIntent.getSerializableExtra("localFileType");
            isFromBoxPage = mIntent.getBooleanExtra("isFromBoxPage", false);
            isFromPcSharePage = mIntent.getBooleanExtra("isFromPublicPage", false);
            // Only used for the public destination; when empty, onClick falls back to a fixed
            // public path.
            mToPublicPath = mIntent.getStringExtra("publicToPath");
        }
        uploadPath = Constants.getOtherBackupPath();
        initViews();
        // Must be filled before getSortFileList, because a null curDir makes getFileList list
        // these roots.
        mSdCardList = SdCardUtils.getSdCardList();
        getSortFileList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the upload button with the selection, including on first show and on return
        // from SafeBoxPwdActivity; with nothing selected the button ends up disabled.
        updateSelectPosition();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        mUploadBtn = $(R.id.btn_upload_file, this);
        mUploadToPathBtn = $(R.id.btn_upload_path, this);
        mUploadPathLayout = $(R.id.layout_upload_path);
        ImageView endUploadImg = $(R.id.img_end_upload);
        // Safe-box and public entries lock the destination: the label is fixed, the button is
        // disabled so the popup cannot open, and the end arrow is hidden.
        if (isFromBoxPage) {//从保险箱进来
            mCurPathIndex = 1;
            mUploadToPathBtn.setText(R.string.item_type_safe);
            mUploadToPathBtn.setEnabled(false);
            endUploadImg.setVisibility(View.GONE);
            mUploadToPathBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (isFromPcSharePage) {//从公共网盘进来
            endUploadImg.setVisibility(View.GONE);
            mCurPathIndex = 0;
            mUploadToPathBtn.setText(R.string.item_pc_share);
            mUploadToPathBtn.setEnabled(false);
            mUploadToPathBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {//默认样式：从移动设备导航进来
            // Only this mode keeps the destination clickable, with mCurPathIndex at its default of
            // 2, phone backup.
            mUploadToPathBtn.setClickable(true);
            endUploadImg.setVisibility(View.VISIBLE);
            mUploadToPathBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        initEmptyLayout();
        initAdapter();
        TextView mCancelTv = $(R.id.txt_cancel); //取消
        mCancelTv.setOnClickListener(this);
        mSelectTv = $(R.id.txt_select, this); //全选
        // Starts enabled; the first reload and onResume then recompute it from the selection.
        setBtnEnable(true, mUploadBtn);

        mTitleTv = $(R.id.txt_dir_name); //标题
        TextView titleTv = $(R.id.txt_title, View.VISIBLE);
        titleTv.setText(getString(R.string.title_select_file));
    }

    /**
     * 初始化空页面显示的文案
     */
    private void initEmptyLayout() {
        // Hidden at first; notifyRefreshComplete shows it when a reload yields no rows.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        // AUDIO, VIDEO and DOC get their own image and text; every other type, PRIVATE and SAFEBOX
        // included, gets the generic file-list ones.
        switch (mFileType) {
            case AUDIO:
                mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_audio);
                break;
            case VIDEO:
                mEmptyLayout.setEmptyImage(R.drawable.empty_video);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
                break;
            case DOC:
                mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_doc);
                break;
            default:
                mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_file_list);
                break;
        }

    }

    /**
     * 初始化adapter
     */
    private void initAdapter() {
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // A refresh, pulled by the user or started by autoPullToRefresh, waits 350 ms, resets the
        // adapter mode and reloads the list for curDir; directory navigation reloads only through
        // this listener.
        mRefreshHeaderView.setOnRefreshListener(refreshView -> {
            //下拉刷新
            refreshView.postDelayed(() -> {
                setMultiModel(false, 0);
                getSortFileList();
            }, 350);

        });

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // There is no paging: a load-more pull only reports that everything is loaded and stops
        // the footer after 350 ms.
        mRefreshFooterView.setOnLoadListener(loadView -> {
            //上拉加载更多
            loadView.postDelayed(() -> {
                ToastHelper.showToast(R.string.all_loaded);
                mRefreshFooterView.stopLoad();

            }, 350);
        });


        //注意：recyclerview的设置，否则无法显示添加的文件夹
        RecyclerView mRecyclerView = $(R.id.recycler_view);
        // mFileList and mSelectedList are passed in here, and this class mutates them in place and
        // then calls notifyDataSetChanged.
        mFileDbAdapter = new LocalFileUploadAdapter(R.layout.item_listview_filelist, mFileList, mSelectedList, true);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mFileDbAdapter);
        mFileDbAdapter.setOnItemClickListener((adapter, itemView, position) -> {
            mFileDbAdapter.setSelectMode(true);
            LocalFile localFile = mFileList.get(position);
            // Directories are entered rather than selected: curDir changes first, so the delayed
            // refresh lists the new directory.
            if (localFile.isDirectory()) {
                //如果是文件夹
                curDir = localFile.getFile();
                updateTitle(localFile.getName());
                autoPullToRefresh();
            } else {
                // The toggle follows the row's checkbox as currently displayed: checked removes
                // the file, unchecked adds it.
                CheckBox cbItem = $(itemView, R.id.cb_select);
                //选择当前项
                if (cbItem.isChecked()) {
                    mSelectedList.remove(localFile);
                } else {
                    mSelectedList.add(localFile);
                }
                updateSelectPosition();//上传按钮状态
                mFileDbAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel();//按钮
            }
        });
    }

    /**
     * 点击事件的总入口
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // 防止频繁操作
        FastClickCheckUtil.check(view);
        int viewId = view.getId();
        if (viewId == R.id.btn_upload_path) {
            //选择上传目录
            showSelectPathPopView();
        } else if (viewId == R.id.btn_upload_file) {
            //上传
            if (mCurPathIndex == 0) {//上传到公共
                // With no target from the intent, a null or empty publicToPath, the path becomes
                // the string public followed by a backslash.
                uploadPath = EmptyUtils.isEmpty(mToPublicPath) ? "public\\" : mToPublicPath;
                doUpload(LocalFileType.PUBLIC);
            } else if (mCurPathIndex == 1) {//上传到保险箱
                // The safe-box upload is asynchronous: getBoxPin decides whether to upload or to
                // open PIN setup.
                getBoxPin();
            } else if (mCurPathIndex == 2) {//上传到手机备份
                uploadPath = Constants.getOtherBackupPath();
                doUpload(LocalFileType.PRIVATE);
            }
        } else if (viewId == R.id.txt_cancel) {
            finish();
        } else if (viewId == R.id.txt_select) {
            //全选
            if (isSelectAll) {
                // Everything was already selected, so this tap deselects all.
                mSelectedList.clear();
            } else {
                // Clearing first keeps the rebuilt selection free of duplicates; skipping
                // directories makes its size equal the file count in updateSelectAndManagePanel,
                // so the label flips to select-none.
                mSelectedList.clear();
                for (LocalFile file : mFileList) {
                    if (!file.isDirectory()) {
                        mSelectedList.add(file);
                    }
                }
            }
            mFileDbAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel();
        }
    }

    /**
     * 弹出选择上传目录
     */
    private void showSelectPathPopView() {
        // Builds the three destinations in a fixed order with item ids 0, 1 and 2 matching
        // mCurPathIndex, and gives the current one the check icon; with mCurPathIndex 2 only the
        // phone-backup row is checked.
        List<MenuItem> dataList = new ArrayList<>();
        if (mCurPathIndex == 0) {
            dataList.add(new MenuItem(R.drawable.icon_pre_gou, R.string.txt_choice, 0, getString(R.string.item_pc_share)));
        } else {
            dataList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 0, getString(R.string.item_pc_share)));
        }
        if (mCurPathIndex == 1) {
            dataList.add(new MenuItem(R.drawable.icon_pre_gou, R.string.txt_choice, 1, getString(R.string.item_type_safe)));
        } else {
            dataList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 1, getString(R.string.item_type_safe)));
        }
        if (mCurPathIndex == 2) {
            dataList.add(new MenuItem(R.drawable.icon_pre_gou, R.string.txt_choice, 2, getString(R.string.txt_mobile_backup)));
        } else {
            dataList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 2, getString(R.string.txt_mobile_backup)));
        }
        ListPopupView listPopupView = new ListPopupView(this, dataList, mUploadPathLayout);
        // The chosen item's id becomes mCurPathIndex directly, so the dispatch in onClick relies
        // on these ids staying 0 to 2.
        listPopupView.setOnItemClickListener(listBean -> {
            int menuID = listBean.getItemId();
            mCurPathIndex = menuID;
            switch (menuID) {
                case 0://上传到公共网盘
                    mUploadToPathBtn.setText(R.string.item_pc_share);
                    break;
                case 1://上传到保险箱
                    mUploadToPathBtn.setText(R.string.item_type_safe);
                    break;
                case 2://上传到我的备份
                    mUploadToPathBtn.setText(R.string.txt_mobile_backup);
                    break;
            }
        });
    }

    /**
     * 执行上传操作
     *
     * @param localFileType
     */
    private void doUpload(LocalFileType localFileType) {
        // The callback reads neither success nor infoId: whenever it fires it reports the task as
        // added, resets the adapter mode and closes the activity.
        LocalFileManage mFileManage = new LocalFileManage(this, (success, infoId) -> {
            ToastHelper.showToast(R.string.tip_add_upload_task_success);
            setMultiModel(false, 0);
            finish();
        });
        // The caller must set uploadPath before this point; each onClick branch and getBoxPin
        // assign it first.
        mFileManage.setUploadPath(uploadPath);
        mFileManage.manage(localFileType, FileManageAction.UPLOAD, mSelectedList);
    }

    /**
     * 获取保险箱pin
     */
    private void getBoxPin() {
        if (isInvalidRefresh()) return;
        // While the token needs refreshing, retries every 2 seconds, reloading the cached login
        // data before each retry; the loop ends when isNeedRefreshToken turns false or
        // isInvalidRefresh stops it.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(() -> {
                mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                getBoxPin();
            }, 2000);
            return;
        }

        // Without login data nothing is requested and no message is shown.
        LoginEliSt mLoginData = LoginManage.getInstance().getLoginEliSt();
        if (mLoginData != null) {
            OneServerGetSafePinApi mGetPinApi = new OneServerGetSafePinApi();
            OneServerGetSafePinApi.OnSafePinListener mListener = new OneServerGetSafePinApi.OnSafePinListener() {
                @Override
                public void onStart(String tag) {

                }

                @Override
                public void onSuccess(String tag, String pin, String anotherPin) {
                    // An empty PIN means the box has no password yet: the user goes to
                    // SafeBoxPwdActivity with salt noPin instead of uploading, and the selection
                    // stays in place.
                    if (EmptyUtils.isEmpty(pin)) {//没有设置保险箱密码
                        Intent mIntent = new Intent(UploadFileActivity.this, SafeBoxPwdActivity.class);
                        mIntent.putExtra("isInitialized", false);
                        mIntent.putExtra("salt", "noPin");
                        mIntent.putExtra("fromWhere", "safeBox");
                        startActivity(mIntent);
                    } else {//已设置密码，去上传
                        uploadPath = Constants.getSafeOtherPath();
                        doUpload(LocalFileType.SAFEBOX);
                    }
                }

                @Override
                public void onFailure(String tag, int code, String errorMsg) {
                    // A not-found error is treated as an uninitialized box and opens the same
                    // setup screen, this time with salt needBuild; any other code is shown as a
                    // server message.
                    if (code == HttpErrorNo.ERR_ONE_NO_FOUND) {//没有设置保险箱密码
                        Intent mIntent = new Intent(UploadFileActivity.this, SafeBoxPwdActivity.class);
                        mIntent.putExtra("isInitialized", false);
                        mIntent.putExtra("salt", "needBuild");
                        mIntent.putExtra("fromWhere", "safeBox");
                        startActivity(mIntent);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getServerMsg(code, errorMsg));
                    }
                }
            };

            mGetPinApi.setListener(mListener);
            // The PIN is requested for the serial number of the logged-in device.
            mGetPinApi.getPin(mLoginData.getDevice().getSn());
        }
    }

    /**
     * 模拟列表下拉刷新，并自动刷新头部
     */
    private void autoPullToRefresh() {
        // Does not reload by itself; it starts the header's refresh after 350 ms, and the header's
        // listener does the reload.
        new Handler().postDelayed(() -> {
            mRefreshHeaderView.startRefresh();
        }, 350);
    }

    private void updateTitle(String name) {
        mTitleTv.setText(name);
    }

    /**
     * 重置按钮样式
     *
     * @param isActive 是否激活
     */
    private void setBtnEnable(Boolean isActive, Button mBtn) {
        // Disabled buttons are dimmed to half opacity.
        if (isActive) {
            mBtn.setEnabled(true);
            mBtn.setAlpha(1f);
        } else {
            mBtn.setEnabled(false);
            mBtn.setAlpha(0.5f);
        }
    }

    /**
     * 返回上一级目录
     *
     * @param file
     */
    private void backToParentDir(File file) {
        boolean isParent = false;
        // Checks whether file is one of the SD card roots; only then does going back return to the
        // top-level list of roots.
        for (File sdCard : mSdCardList) {
            if (file.equals(sdCard)) {
                isParent = true;
            }
        }

        if (isParent) {
            curDir = null;
            updateTitle(getString(R.string.app_name));
            autoPullToRefresh();
        } else {
            // Otherwise moves up one level, for example from a Download folder inside a card root
            // to that root; a further back press then matches the root and returns to the card
            // list.
            curDir = file.getParentFile();
            updateTitle(curDir.getName());
            autoPullToRefresh();
        }

    }

    /**
     * 当特定的类型类型下需要的逻辑处理
     * 如：文件和安全保存分类
     *
     * @return false 表示列表类型类型不是文件或安全保存或没有当前目录 true标识 已返回上级目录
     */
    private boolean tryBackToParentDir() {
        //当是文件管理和安全保存时 获取内容需要判断存在上级目录 同时返回事件优先执行
        if ((mFileType == LocalFileType.PRIVATE ||
                mFileType == LocalFileType.SAFEBOX) && curDir != null) {
            //当前目录不为空时 拦截返回 否则不拦截
            backToParentDir(curDir);
            // Consumes the back press, so the activity stays open while navigating up.
            return true;
        }
        // Other types, or the top level, let the normal back press finish the activity.
        return false;
    }

    @Override
    public void onBackPressed() {
        //文件管理列表已返回上级目录 此时不需要执行返回指令
        if (!tryBackToParentDir()) {
            //没有当前特定分类状态的返回操作 继续执行原有返回操作
            super.onBackPressed();
        }
    }

    /**
     * 获取内存已排序的文件列表
     */
    private void getSortFileList() {
        // PRIVATE and SAFEBOX browse the file system synchronously from curDir; other types go
        // through the sorting task, which shows a loading dialog.
        if (mFileType == LocalFileType.PRIVATE ||
                mFileType == LocalFileType.SAFEBOX) {
            getFileList(curDir);
            return;
        }
        LocalSortTask mSortTask = new LocalSortTask(this, mFileType, null, new LocalSortTask.onLocalSortListener() {

            @Override
            public void onStart(LocalFileType fileType) {
                showLoading(R.string.loading, true);//开始时显示进度框
            }

            @Override
            public void onComplete(LocalFileType fileType, List<LocalFile> fileList, List<String> directories) {
                // Replaces the rows in place before notifyRefreshComplete, so the adapter and the
                // empty state see the new list.
                mFileList.clear();
                mFileList.addAll(fileList);
                notifyRefreshComplete();
                dismissLoading();
            }
        });
        mSortTask.execute(0);
    }

    /**
     * 获取指定目录的文件列表
     *
     * @param checkFile
     */
    private void getFileList(File checkFile) {
        // Cleared first, so a directory that yields nothing leaves an empty list and the empty
        // layout appears.
        mFileList.clear();
        if (checkFile == null) {
            //提取sd卡的路径
            for (File file : mSdCardList) {
                mFileList.add(new LocalFile(file));
            }
        } else {
            //提取当前文件和文件夹
            File[] files = checkFile.listFiles(file -> !file.isHidden());//当前目录下的文件和目录
            if (files != null) {
                for (File file : files) {
                    LocalFile localFile = new LocalFile(file);
                    mFileList.add(localFile);
                }
            }
        }
        //根据文件名称排序
        Collections.sort(mFileList, new FileNameAscComparator());
        // Runs after sorting by name, so the rows appear in FileNameAscComparator order.
        notifyRefreshComplete();
    }

    /**
     * 通知页面刷新完成 更新记录缓存和列表
     */
    private void notifyRefreshComplete() {
        // Every reload drops the previous selection, since its rows may no longer be listed.
        mSelectedList.clear();
        mFileDbAdapter.setSelectMode(true);
        mFileDbAdapter.notifyDataSetChanged();
        // Shows the empty layout exactly when the reload produced no rows.
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
        // Stops both the header and the footer indicators, so whichever one triggered the reload
        // finishes.
        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();
        // Recomputes the select-all label and the upload button from the now empty selection,
        // which disables the button.
        updateSelectAndManagePanel();
    }

    /**
     * 设置多选模式是否开启
     *
     * @param selectMode 是否开启多选
     *                   false关闭
     * @param position   当前选中的CheckBox项
     */
    private void setMultiModel(boolean selectMode, int position) {
        // Returns without any change when the adapter is already in the requested mode.
        if (mFileDbAdapter.isSelectMode == selectMode) {
            return;
        }
        // Turning the mode on also selects the row at position, which must be a valid index into
        // mFileList.
        if (selectMode) {
            updateSelectAndManagePanel();
            mFileDbAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
        } else {
            mFileDbAdapter.setSelectMode(true);
        }
        mFileDbAdapter.notifyDataSetChanged();
    }

    /**
     * 更新全选按钮与选中数量
     */
    private void updateSelectAndManagePanel() {
        // All-selected requires the selection size to equal the number of plain files in the
        // list, directories excluded. A list without plain files never counts as all selected.
        int fileCount = 0;
        for (LocalFile file : mFileList) {
            if (!file.isDirectory()) {
                fileCount++;
            }
        }
        if (fileCount > 0 && mSelectedList.size() == fileCount) {
            mSelectTv.setText(R.string.panel_select_none);
            isSelectAll = true;
        } else {
            mSelectTv.setText(R.string.panel_select_all);
            isSelectAll = false;
        }
        // Ends by syncing the upload button, so a change in selection updates the label and the
        // button together.
        updateSelectPosition();
    }

    private void updateSelectPosition() {
        // The upload button is enabled only while at least one file is selected.
        setBtnEnable(mSelectedList.size() > 0, mUploadBtn);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
