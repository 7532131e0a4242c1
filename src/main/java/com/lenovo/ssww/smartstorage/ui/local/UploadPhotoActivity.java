/*
 * Lets the user open one photo album from the phone's media store, pick photos from it in a grid,
 * and queue them for upload to one of three destinations: PC share, safe box or phone backup.
 * onResume loads the album list once, after a 500 ms delay, through MediaStoreHelper. Tapping an
 * album copies its photos into mFileList and swaps the album list for the photo grid. Taps on grid
 * items add or remove photos in mSelectedList, which drives the select-all label and whether the
 * upload button is enabled. Both lists are handed to LocalFileUploadAdapter, so each change is
 * followed by notifyDataSetChanged. On upload, mCurPathIndex picks the path and file type; the
 * safe-box route first checks the box's pin on the server.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.LocalFileUploadAdapter;
import com.lenovo.ssww.smartstorage.model.adapter.PhotoDirAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileManage;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.model.phone.PhotoDirectory;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetSafePinApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.SafeBoxPwdActivity;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.MediaStoreHelper;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.SpacesItemDecoration;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;
import com.lenovo.ssww.smartstorage.widget.popupview.ListPopupView;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * description：上传本地照片、相册。
 */
public class UploadPhotoActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Photos of the album currently shown in the grid; each album tap or pull-to-refresh replaces
     * its contents.
     */
    final ArrayList<LocalFile> mFileList = new ArrayList<>();
    /**
     * Photos chosen for upload, kept as entries of mFileList; doUpload passes this list, and
     * notifyRefreshComplete clears it whenever an album is loaded.
     */
    private final ArrayList<LocalFile> mSelectedList = new ArrayList<>();
    /**
     * Albums returned by the media store query; onResume queries again only while this list is
     * empty.
     */
    final List<PhotoDirectory> directories = new ArrayList<>();
    /**
     * True when the selection count equals the album's photo count; the select button then clears
     * the selection instead of filling it.
     */
    private boolean isSelectAll = false;
    RecyclerView mDirListView;
    PhotoDirAdapter mPhotoDirAdapter;
    private ListPopupView popupView;
    /**
     * Key that updateDirFiles looks for inside each album's cover path; it starts as the camera
     * directory constant and becomes the cover path of the album the user tapped.
     */
    private String mSelectedDirPath = Constants.PHONE_CAMERA_DIR;

    private Button mUploadBtn;              // 上传按钮
    private TextView mUploadToPathBtn;      // 上传按钮到哪个空间

    private ImageView mArrowIv;             // 向右的箭头
    private TextView mDirNameTv;
    private TextView mSelectTv;             // 选择
    private CardView mManageLayout;         // 管理面板布局
    PullRefreshLayout mGridLayout;
    EmptyLayout mEmptyLayout;
    private boolean isFromBoxPage;
    private boolean isFromPcSharePage;
    LocalFileUploadAdapter mFileAdapter;
    private RelativeLayout mUploadPathLayout;
    private ImageView mEndUploadIv;
    /**
     * onCreate overwrites this default with the localFileType extra whenever an intent exists, so
     * it is null if that extra is absent.
     */
    public LocalFileType mFileType = LocalFileType.PICTURE;
    // 0：PC分享，1：安全箱，2：手机备份
    protected int mCurPathIndex = 2;
    /**
     * Target folder for a PC-share upload; when it is empty, onClick uses "public\\" instead.
     */
    private String mToPublicPath;
    /**
     * Every upload branch assigns this just before doUpload runs, because LocalFileManage reads it
     * from setUploadPath.
     */
    private String uploadPath;

    private static final String TAG = "UploadPhotoActivity";

    /**
     * Builds a LocalFileManage, sets the upload path and queues mSelectedList under the given
     * type. Once the task is added, the callback shows a toast, leaves multi-select mode and
     * closes the activity; the service flag and service name it receives are not used.
     */
    private void doUpload(final LocalFileType fileType) {
        LocalFileManage localFileManage = new LocalFileManage(this, new LocalFileManage.OnManageCallback() {

            @Override
            public void onComplete(boolean isStartUploadService, String serviceName) {
                ToastHelper.showToast(R.string.tip_add_upload_task_success);
                setMultiModel(false, 0);
                finish();
            }
        });
        localFileManage.setUploadPath(uploadPath);
        localFileManage.manage(fileType, FileManageAction.UPLOAD, mSelectedList);

    }

    /**
     * Guards the safe-box upload with a server pin check. If the token needs refreshing, it
     * reloads the login info and calls itself again every 2 seconds until no refresh is needed.
     * Without stored login info, nothing happens and no upload starts.
     */
    private void getBoxPin() {

        if (isInvalidRefresh()) return;

        if (isNeedRefreshToken()) {
            new Handler().postDelayed(() -> {
                mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                getBoxPin();
            }, 2000);
            return;
        }

        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (null != loginEliSt) {
            OneServerGetSafePinApi oneServerGetSafePinApi = new OneServerGetSafePinApi();
            oneServerGetSafePinApi.setListener(new OneServerGetSafePinApi.OnSafePinListener() {
                @Override
                public void onFailure(String type, int statusCode, String errMsg) {
                    if (statusCode == HttpErrorNo.ERR_ONE_NO_FOUND) {
                        // 安全箱没有初始化，进入到安全箱初始化页面
                        Intent intent = new Intent(UploadPhotoActivity.this, SafeBoxPwdActivity.class);
                        intent.putExtra("isInitialized", false);
                        intent.putExtra("salt", "needBuild");
                        intent.putExtra("fromWhere", "safeBox");

                        startActivity(intent);
                    } else {
                        // Any other failure code is turned into a server message and shown as a
                        // toast; no upload is queued.
                        ToastHelper.showToast(HttpErrorNo.getServerMsg(statusCode, errMsg));
                    }
                }

                @Override
                public void onStart(String type) {

                }

                @Override
                public void onSuccess(String type, String pin, String salt) {
                    // An empty pin opens the password screen with the "noPin" marker instead of
                    // "needBuild", so that screen can tell a box without a pin from one that was
                    // never set up.
                    if (EmptyUtils.isEmpty(pin)) {
                        Intent intent = new Intent(UploadPhotoActivity.this, SafeBoxPwdActivity.class);
                        intent.putExtra("isInitialized", false);
                        intent.putExtra("salt", "noPin");
                        intent.putExtra("fromWhere", "safeBox");
                        startActivity(intent);
                    } else {
                        // Only when a pin exists are the selected photos queued, under the
                        // safe-box path and type.
                        uploadPath = Constants.getSafeOtherPath();
                        doUpload(LocalFileType.SAFEBOX);
                    }
                }
            });
            // The pin is requested for the device serial number taken from the current login.
            oneServerGetSafePinApi.getPin(loginEliSt.getDevice().getSn());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_file_db);

        // Initial value only; each destination in onClick or the pin callback replaces it before
        // uploading.
        uploadPath = Constants.getPicBackupPath();

        Intent intent = getIntent();
        // When both page flags are set, initViews checks isFromBoxPage first, so the safe box
        // wins.
        if (null != intent) {
            mFileType = (LocalFileType) intent.getSerializableExtra("localFileType");
            isFromBoxPage = intent.getBooleanExtra("isFromBoxPage", false);
            isFromPcSharePage = intent.getBooleanExtra("isFromPublicPage", false);
            mToPublicPath = intent.getStringExtra("publicToPath");

        }

        // Order matters: initPhotoView calls showUploadLayout, which touches views that initViews
        // looks up.
        initViews();
        initPhotoView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Albums are queried only while none are cached, so coming back from the safe-box password
        // screen keeps the open album. A phone with no albums is queried again on every resume.
        if (EmptyUtils.isEmpty(directories)) {
            getPhotoDir();
        }
        // Runs after onCreate too, so the upload button starts disabled until something is
        // selected.
        updateSelectPosition();
    }

    private void getPhotoDir() {
        // Shows the loading indicator, then queries the albums after a 500 ms delay.
        showLoading(R.string.loading, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle args = loadBackupArgs();
                MediaStoreHelper.getPhotoDirs(UploadPhotoActivity.this, args, new MediaStoreHelper.PhotosResultCallback() {
                    @Override
                    public void onResultCallback(List<PhotoDirectory> pDirectories) {
                        // Results that arrive after the activity began finishing are dropped
                        // without touching the views.
                        if (isFinishing()) {
                            return;
                        }
                        dismissLoading();
                        // Replaces the cached albums and clears the grid, then shows the empty
                        // layout or the album list; the grid stays hidden until an album is
                        // tapped.
                        directories.clear();
                        directories.addAll(pDirectories);

                        mPhotoDirAdapter.notifyDataSetChanged();

                        mFileList.clear();
                        mFileAdapter.notifyDataSetChanged();

                        if (EmptyUtils.isEmpty(directories)) {
                            mEmptyLayout.setVisibility(View.VISIBLE);
                            mDirListView.setVisibility(View.GONE);
                        } else {
                            mEmptyLayout.setVisibility(View.GONE);
                            mDirListView.setVisibility(View.VISIBLE);
                        }

                        mGridLayout.setVisibility(View.GONE);
                    }
                });
            }
        }, 500);
    }

    private Bundle loadBackupArgs() {
        Bundle bundle = new Bundle();
        // Arguments built fresh for each album query; GIFs are excluded through the SHOW_GIF flag.
        bundle.putInt("backupType", 1);
        bundle.putBoolean("SHOW_GIF", false);
        return bundle;
    }

    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;

    // 设置 RecycleView 的 adapter
    private void initAdapter() {

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // Pull-to-refresh rebuilds the grid from the cached albums without querying the media
        // store again. notifyRefreshComplete turns select mode back on and clears the selection.
        mRefreshHeaderView.setOnRefreshListener(view -> view.postDelayed(() -> {
            setMultiModel(false, 0);
            updateDirFiles();
        }, 350));

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // All photos of an album are already in memory, so load-more only shows a toast and stops
        // the footer after 350 ms.
        mRefreshFooterView.setOnLoadListener(view -> view.postDelayed(() -> {
            ToastHelper.showToast(R.string.all_loaded);
            mRefreshFooterView.stopLoad();
        }, 350));

        RecyclerView recyclerView = $(R.id.recycler_view);
        // The adapter gets both the file list and the selection list; the grid has 4 columns with
        // 5 dp spacing.
        mFileAdapter = new LocalFileUploadAdapter(R.layout.item_gridview_filelist, mFileList, mSelectedList, false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);

        SpacesItemDecoration decoration = new SpacesItemDecoration(DisplayUtil.dip2px(5), DisplayUtil.dip2px(5));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(mFileAdapter);

        // The clicked row view is passed on so its checkbox state can decide whether the tap
        // selects or deselects.
        mFileAdapter.setOnItemClickListener((adapter, view, position) -> {
            onRecycleViewItemClick(position, view);
        });
    }

    private void initEmptyLayout() {
        // The empty layout starts hidden; the result callback and notifyRefreshComplete decide
        // when it shows.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_pic);
    }

    private void initPhotoView() {
        mPhotoDirAdapter = new PhotoDirAdapter(this, directories, false);
        mDirListView = $(R.id.listview_photo_dir, View.VISIBLE);
        mDirListView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mDirListView.setAdapter(mPhotoDirAdapter);
        mPhotoDirAdapter.setOnItemClickListener((adapter, view, position) -> {
            // The tapped album's cover path becomes the key, its photos fill the grid, and the
            // grid view replaces the album list.
            PhotoDirectory directory = directories.get(position);
            mSelectedDirPath = directory.getCoverPath();
            updateDirFiles();
            showUploadLayout(true);
            notifyRefreshComplete();
            String name = directory.getName();
            // Names of 20 or more characters are cut to their first 20 plus "...". A 25-character
            // name shows as 23 characters, and an exactly 20-character name still gets "..."
            // appended.
            if (!EmptyUtils.isEmpty(name) && name.length() >= 20) {
                name = name.substring(0, 20) + "...";
            }
            mDirNameTv.setText(name);
        });

        // The screen starts on the album list with the manage panel hidden.
        showUploadLayout(false);
    }

    private void initViews() {
        initEmptyLayout();
        initAdapter();

        mUploadBtn = $(R.id.btn_upload_file, this);
        mUploadToPathBtn = $(R.id.btn_upload_path, this);
        mUploadPathLayout = $(R.id.layout_upload_path);
        mEndUploadIv = $(R.id.img_end_upload);

        TextView cancelBtn = $(R.id.txt_cancel);
        cancelBtn.setOnClickListener(this);

        // Opening from the safe box or PC share page fixes the destination, disables the
        // destination button and hides its end icon. Only the phone entry keeps the destination
        // selectable, starting from phone backup.
        if (isFromBoxPage) {
            mCurPathIndex = 1;
            mUploadToPathBtn.setText(R.string.item_type_safe);
            mUploadToPathBtn.setEnabled(false);
            mEndUploadIv.setVisibility(View.GONE);
            mUploadToPathBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (isFromPcSharePage) {
            mCurPathIndex = 0;
            mUploadToPathBtn.setText(R.string.item_pc_share);
            mEndUploadIv.setVisibility(View.GONE);
            mUploadToPathBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mUploadToPathBtn.setEnabled(false);
        } else {  // 从手机界面进入到这里，可以选择上传路径
            mUploadToPathBtn.setClickable(true);
            mEndUploadIv.setVisibility(View.VISIBLE);
            mUploadToPathBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        mGridLayout = $(R.id.layout_pull_refresh);

        mDirNameTv = $(R.id.txt_dir_name, this);
        mSelectTv = $(R.id.txt_select, this);
        RelativeLayout dirLayout = $(R.id.layout_title_name);
        dirLayout.setOnClickListener(this);

        mManageLayout = $(R.id.layout_manage, View.GONE);
        // Enabled here, but updateSelectPosition in onResume disables it again while the selection
        // is empty.
        setBtnEnable(true, mUploadBtn);
        mArrowIv = $(R.id.iv_right_arrow, View.VISIBLE);  // 这个标出是否进入的图标
    }

    /**
     * Switches between the two screens: the album list, or the photo grid with its manage panel.
     * Going back resets the title to the app name but leaves mSelectedList as it is until the next
     * album is loaded.
     */
    private void showUploadLayout(Boolean show) {
        if (show) {
            mManageLayout.setVisibility(View.VISIBLE);
            mSelectTv.setClickable(true);
            mSelectTv.setVisibility(View.VISIBLE);
            mDirListView.setVisibility(View.GONE);
            mGridLayout.setVisibility(View.VISIBLE);
            mArrowIv.setVisibility(View.VISIBLE);
        } else {
            mManageLayout.setVisibility(View.GONE);
            mSelectTv.setClickable(false);
            mSelectTv.setVisibility(View.INVISIBLE);
            mDirListView.setVisibility(View.VISIBLE);
            mGridLayout.setVisibility(View.GONE);
            mArrowIv.setVisibility(View.GONE);
            mDirNameTv.setText(R.string.app_name);

        }

    }

    /**
     * Finishes loading an album. It clears the selection, shows the grid, shows the empty layout
     * if the album has no photos, forces select mode on and stops both pull indicators.
     */
    private void notifyRefreshComplete() {
        mSelectedList.clear();
        mGridLayout.setVisibility(View.VISIBLE);

        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }

        mFileAdapter.setSelectMode(true);
        mFileAdapter.notifyDataSetChanged();
        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();

        updateSelectAndManagePanel();
    }

    /**
     * Matching is by substring, and each album whose cover path contains the key overwrites
     * mFileList. If several match, the last one in directories wins; if none match, the previous
     * photos remain.
     */
    private void updateDirFiles() {
        for (PhotoDirectory pDirectory : directories) {
            String pCoverPath = pDirectory.getCoverPath();
            if (pCoverPath.contains(mSelectedDirPath)) {
                mFileList.clear();
                mFileList.addAll(pDirectory.getPhotos());
            }
        }
        notifyRefreshComplete();
    }

    /**
     * A disabled button is also dimmed to half opacity.
     */
    private void setBtnEnable(Boolean enable, Button btn) {
        if (enable) {
            btn.setEnabled(true);
            btn.setAlpha(1f);
        } else {
            btn.setEnabled(false);
            btn.setAlpha(0.5f);
        }
    }

    private void updateSelectPosition() {
        // The upload button is enabled only while at least one photo is selected.
        setBtnEnable(mSelectedList.size() > 0, mUploadBtn);
    }

    private void onRecycleViewItemClick(int position, View v) {
        mFileAdapter.setSelectMode(true);
        LocalFile file = mFileList.get(position);
        CheckBox cb_select = $(v, R.id.cb_select);
        // The checkbox still shows the state before this tap. Checked means the photo was
        // selected, so it is removed; otherwise it is added.
        boolean isChecked = cb_select.isChecked();
        if (isChecked) {
            mSelectedList.remove(file);
        } else {
            mSelectedList.add(file);
        }
        updateSelectPosition();
        mFileAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel();
    }

    private void setMultiModel(boolean multi, int selectPosition) {
        // Returns at once if the adapter is already in the requested mode.
        if (mFileAdapter.isSelectMode == multi) {
            return;
        }
        if (multi) {
            updateSelectAndManagePanel();
            mFileAdapter.setSelectMode(true);
            // Entering multi-select also selects the photo at selectPosition, which must be a
            // valid index into mFileList.
            mSelectedList.add(mFileList.get(selectPosition));
        } else {
            mFileAdapter.setSelectMode(false);
        }
        mFileAdapter.notifyDataSetChanged();
    }

    private void updateSelectAndManagePanel() {
        // Compares counts only. With 10 photos, 10 selected shows "select none"; 9 selected shows
        // "select all". An empty album with nothing selected also counts as all selected.
        if (mSelectedList.size() == mFileList.size()) {
            mSelectTv.setText(R.string.panel_select_none);
            isSelectAll = true;
        } else {
            mSelectTv.setText(R.string.panel_select_all);
            isSelectAll = false;
        }
        updateSelectPosition();
    }

    /**
     * 点击上传按钮上传到哪个空间
     */
    private void showSelectPathPopView() {
        // Three items in the fixed order 0 PC share, 1 safe box, 2 phone backup; the ids match
        // mCurPathIndex, and only the current destination gets the check icon.
        List<MenuItem> items = new ArrayList<>();
        if (mCurPathIndex == 0) { // PC
            items.add(new MenuItem(R.drawable.icon_pre_gou, R.string.txt_choice, 0, getString(R.string.item_pc_share)));
        } else {
            items.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 0, getString(R.string.item_pc_share)));
        }

        if (mCurPathIndex == 1) { // 安全箱
            items.add(new MenuItem(R.drawable.icon_pre_gou, R.string.txt_choice, 1, getString(R.string.item_type_safe)));
        } else {
            items.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 1, getString(R.string.item_type_safe)));
        }

        if (mCurPathIndex == 2) {     // 手机
            items.add(new MenuItem(R.drawable.icon_pre_gou, R.string.txt_choice, 2, getString(R.string.txt_mobile_backup)));
        } else {
            items.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 2, getString(R.string.txt_mobile_backup)));
        }

        // The popup is anchored to the upload-path row and kept in a field so that a configuration
        // change or onStop can dismiss it.
        popupView = new ListPopupView(this, items, mUploadPathLayout);
        popupView.setOnItemClickListener(item -> {
            int itemId = item.getItemId();
            // The chosen item id becomes the destination, and the button label follows it; ids
            // outside 0 to 2 change the index but not the label.
            mCurPathIndex = itemId;
            switch (itemId) {
                case 0:
                    mUploadToPathBtn.setText(R.string.item_pc_share);
                    break;
                case 1:
                    mUploadToPathBtn.setText(R.string.item_type_safe);
                    break;
                case 2:
                    mUploadToPathBtn.setText(R.string.txt_mobile_backup);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void onClick(View v) {
        FastClickCheckUtil.check(v);
        int id = v.getId();

        if (id == R.id.btn_upload_path) {
            showSelectPathPopView();
        } else if (id == R.id.btn_upload_file) {        // 执行上传至对应的页面
            if (mCurPathIndex == 0) {      // PC分享
                // PC share uses the folder passed in by the caller, or the literal "public\\" when
                // none was given.
                uploadPath = EmptyUtils.isEmpty(mToPublicPath) ? "public\\" : mToPublicPath;
                doUpload(LocalFileType.PUBLIC);
            } else if (mCurPathIndex == 1) {
                // The safe-box upload waits for the pin check in getBoxPin.
                getBoxPin();
            } else if (mCurPathIndex == 2) {
                // Phone backup uploads the selection as private files under the other-backup path.
                uploadPath = Constants.getOtherBackupPath();
                doUpload(LocalFileType.PRIVATE);
            }
        } else if (id == R.id.txt_cancel) {
            finish();
        } else if (id == R.id.layout_title_name || id == R.id.txt_dir_name) {   // 点击这里返回
            // Goes back to the album list without clearing the current selection.
            showUploadLayout(false);
        } else if (id == R.id.txt_select) {
            // Toggles between clearing the selection and selecting every photo in the open album.
            if (isSelectAll) {
                mSelectedList.clear();
            } else {
                mSelectedList.clear();
                mSelectedList.addAll(mFileList);
            }
            mFileAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The popup is dismissed and its reference dropped before the configuration change is
        // handled; a later tap on the destination button builds a new one.
        if (popupView != null) {
            popupView.dismiss();
            popupView = null;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        // Dismissed on stop but the reference is kept, unlike on a configuration change.
        if (popupView != null) {
            popupView.dismiss();
        }
        super.onStop();
    }
}
