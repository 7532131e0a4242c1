/*
 * Builds the home tab: a title showing the logged-in device name, a search bar, a two-page help
 * banner, a four-column grid of file categories, a four-column grid of tools and two shortcut
 * cards. A grid tap is turned back into the string resource id of the tapped tile, and
 * checkActivity switches on that id to start the matching screen, some only after a storage
 * permission check. The safe box entry first asks the server for a pin and opens the password
 * screen in set-up or verify mode depending on the answer. On the first resume while the
 * "isNeedGuide" preference is true, a chain of highlight overlays runs, each dismissal starting
 * the next step, with curGuide tracking the step so a rotation can redraw it; the chain ends in a
 * welcome dialog. onCreateView must run before anything else, since it sets mMainActivity and the
 * views every other method uses.
 */
package com.lenovo.ssww.smartstorage.ui.main;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.hjq.permissions.XXPermissions;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.WebUrlType;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.HomeFileTypeAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.HomeType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetSafePinApi;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.local.LocalFilesActivity;
import com.lenovo.ssww.smartstorage.ui.main.backup.BackupActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.allbackup.AllBackupFileActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.audio.AudioDbActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.document.DocDbActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.media.MediaActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.SafeBoxPwdActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.share.ShareSpaceFileActivity;
import com.lenovo.ssww.smartstorage.ui.mine.WebViewActivity;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.widget.SpacesItemDecoration;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.freshmanguide.FreshmanGuideComponent;
import com.lenovo.ssww.smartstorage.widget.freshmanguide.Guide;
import com.lenovo.ssww.smartstorage.widget.freshmanguide.GuideBuilder;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;
import com.lihang.ShadowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnItemClickListener so both grid adapters share one onItemClick, which tells them
 * apart by identity.
 */
public class HomeFragment extends Fragment implements OnItemClickListener {

    /**
     * When true, onBackPressed consumes the back press and restores the home layout; backToHome
     * resets it to false.
     */
    private boolean showFileViews = false;
    private TitleBackLayout mTitleBackLayout;

    private RecyclerView mFileRecyclerView;

    private HomeFileTypeAdapter homeFileTypeAdapter;
    private HomeFileTypeAdapter homeToolTypeAdapter;

    /**
     * String resource ids double as item keys: onItemClick maps a grid position to one of these
     * ids and checkActivity switches on it, so every id used as a case label must differ from the
     * others.
     */
    private final static int ITEM_PIC = R.string.file_type_pic;
    private final static int ITEM_VIDEO = R.string.file_type_video;
    private final static int ITEM_AUDIO = R.string.file_type_audio;
    private final static int ITEM_DOC = R.string.item_type_doc;
    /**
     * Grid position equals the index here, and ITEM_ICON_FIRST is read with the same index, so
     * both arrays must keep the same order and length.
     */
    private static final int[] ITEM_TEXT_FIRST = new int[]{
            ITEM_PIC,
            ITEM_VIDEO,
            ITEM_AUDIO,
            ITEM_DOC};

    private static final int[] ITEM_ICON_FIRST = new int[]{
            R.drawable.home_icon_pic_file,
            R.drawable.home_icon_video_file,
            R.drawable.home_icon_music_file,
            R.drawable.home_icon_doc_file};

    private final static int ITEM_ALL = R.string.home_backup;
    private final static int ITEM_SAFE = R.string.item_type_safe;
    private final static int ITEM_PHONE_DOWNLOAD = R.string.item_tool_download;
    private final static int TOOL_BACKUP_SETTING = R.string.home_backup_setting;
    /**
     * showGuideView3 and showGuideView5 fetch the tool tiles at positions 1 and 3, which are
     * ITEM_SAFE and TOOL_BACKUP_SETTING in this order, so reordering this array changes which
     * tiles those guide steps highlight.
     */
    private static final int[] ITEM_TEXT_SECOND = new int[]{ITEM_ALL, ITEM_SAFE, ITEM_PHONE_DOWNLOAD, TOOL_BACKUP_SETTING};

    private static final int[] ITEM_ICON_SECOND = new int[]{
            R.drawable.home_icon_mine_file,
            R.drawable.home_icon_safe_file,
            R.drawable.home_icon_phone_download,
            R.drawable.home_icon_phone_backup};

    /**
     * These ids appear in neither text array, so a grid tap never produces them; the two shadow
     * cards start the same screens directly from initViews.
     */
    private final static int TOOL_PC_BACKUP = R.string.item_tool_pc_backup;
    private final static int TOOL_PC_SHARE = R.string.item_pc_share;

    /**
     * The adapters are given these list objects once, and initData clears and refills them in
     * place, so the adapters keep reading the same lists.
     */
    private final ArrayList<HomeType> mFileTypeList = new ArrayList<>();
    private final ArrayList<HomeType> mToolTypeList = new ArrayList<>();

    /**
     * Reloaded from LoginManage in onCreateView, onResume and getBoxPin; initViews reads its
     * device name without a null check, so a login must exist when the view is created.
     */
    private LoginEliSt mLoginEliSt;
    private String mDeviceName;

    private MainActivity mMainActivity;

    private BGABanner mBanner;

    private NestedScrollView mHomeLayout;
    private ShadowLayout mShareSpaceSl;
    private ShadowLayout mPcBackupSl;

    /**
     * Must run after initViews, which assigns mBanner; large and extra-large screens get the pad
     * page layouts.
     */
    private void initBanner() {
        List<View> list = new ArrayList<>();
        if (isPad()) {
            list.add(View.inflate(mMainActivity, R.layout.layout_guide_one_pad, null));
            list.add(View.inflate(mMainActivity, R.layout.layout_guide_two_pad, null));
        } else {
            list.add(View.inflate(mMainActivity, R.layout.layout_guide_one, null));
            list.add(View.inflate(mMainActivity, R.layout.layout_guide_two, null));
        }

        mBanner.setData(list);
        // Banner position 0 opens help page 1 and position 1 opens help page 2; any other position
        // starts the web screen without a "mLoadId" extra.
        mBanner.setDelegate((banner, view, model, position) -> {
            Intent it = new Intent(mMainActivity, WebViewActivity.class);
            if (position == 0) {
                it.putExtra("mLoadId", WebUrlType.WEB_URL_TYPE_HELP_PAGE1);
            } else if (position == 1) {
                it.putExtra("mLoadId", WebUrlType.WEB_URL_TYPE_HELP_PAGE2);
            }
            it.putExtra("title", getString(R.string.text_desc_faq));
            startActivity(it);
        });
    }

    /**
     * Fills the view fields, hides the title bar buttons, builds both grids and wires the search
     * bar and the two shadow cards; the guide steps later read positions from the views assigned
     * here.
     */
    private void initViews(View view) {
        LinearLayout mSearchLayout = mMainActivity.$(view, R.id.layout_search);
        //初始化
        mShareSpaceSl = mMainActivity.$(view, R.id.layout_shadow_public);
        mPcBackupSl = mMainActivity.$(view, R.id.layout_shadow_pc_backup);
        mBanner = mMainActivity.$(view, R.id.banner);
        mHomeLayout = mMainActivity.$(view, R.id.layout_home_menu, 0);
        mTitleBackLayout = mMainActivity.$(view, R.id.layout_title);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setBackBtnVisible(View.GONE);
        mTitleBackLayout.setUploadBtnVisible(View.GONE);
        mTitleBackLayout.setTransBtnVisible(View.GONE);
        mTitleBackLayout.setShadowRadius(0f);
        // Initial title; onResume replaces it when a device is present, since the login may have
        // changed meanwhile.
        mTitleBackLayout.setTitle(mLoginEliSt.getDevice().getName());
        //点击事件
        mSearchLayout.setOnClickListener(v -> {
            FastClickCheckUtil.check(v);
            ArrayList<String> client = new ArrayList<>();
            client.clear();
            // The search screen gets both "android" and "ios" as client values and an empty search
            // path, together with the SEARCH type.
            client.add("android");
            client.add("ios");
            Intent it = new Intent(mMainActivity, SearchActivity.class);
            it.putExtra("type", OneFileType.SEARCH);
            it.putExtra("mSearchPath", "");
            it.putStringArrayListExtra("client", client);
            HomeFragment.this.startActivity(it);
        });

        // The file list is filled before the adapter is created, so the grid starts with its four
        // entries; with four columns they form one row.
        initData(0);
        mFileRecyclerView = mMainActivity.$(view, R.id.recycle_view_file);
        mFileRecyclerView.setLayoutManager(new GridLayoutManager(mMainActivity, 4));
        mFileRecyclerView.addItemDecoration(new SpacesItemDecoration(0, 20));
        homeFileTypeAdapter = new HomeFileTypeAdapter(R.layout.item_home_file_type, mFileTypeList);
        homeFileTypeAdapter.setOnItemClickListener(this);
        mFileRecyclerView.setAdapter(homeFileTypeAdapter);
        homeFileTypeAdapter.notifyDataSetChanged();

        // Same pattern for the tools: fill mToolTypeList, then bind it to a second adapter that
        // uses the tool item layout and shares this fragment as click listener.
        initData(1);
        RecyclerView toolRecyclerView = mMainActivity.$(view, R.id.recycle_view_tool);
        toolRecyclerView.setLayoutManager(new GridLayoutManager(mMainActivity, 4));
        homeToolTypeAdapter = new HomeFileTypeAdapter(R.layout.item_home_tool_type, mToolTypeList);
        homeToolTypeAdapter.setOnItemClickListener(this);
        toolRecyclerView.setAdapter(homeToolTypeAdapter);
        homeToolTypeAdapter.notifyDataSetChanged();

        mShareSpaceSl.setOnClickListener(v -> startActivity(new Intent(mMainActivity, ShareSpaceFileActivity.class)));
        mPcBackupSl.setOnClickListener(v -> {
            Intent it = new Intent(mMainActivity, AllBackupFileActivity.class);
            // "PcClient" selects the computer backups in AllBackupFileActivity, the same extra
            // that the TOOL_PC_BACKUP case sends and that ITEM_ALL replaces with "PhoneClient".
            it.putExtra("backupClient", "PcClient");
            startActivity(it);
        });
    }

    /**
     * 0 fills the file list and 1 fills the tool list; any other value does nothing. The chosen
     * list is cleared before it is filled. The icon array is indexed by the text index, so it must be at
     * least as long.
     */
    private void initData(int type) {
        if (type == 0) {
            mFileTypeList.clear();
            for (int i = 0; i < ITEM_TEXT_FIRST.length; i++) {
                HomeType homeType = new HomeType();
                homeType.setItemText(ITEM_TEXT_FIRST[i]);
                homeType.setItemIcon(ITEM_ICON_FIRST[i]);
                mFileTypeList.add(homeType);
            }
        } else if (type == 1) {
            mToolTypeList.clear();
            for (int i = 0; i < ITEM_TEXT_SECOND.length; i++) {
                HomeType homeType = new HomeType();
                homeType.setItemText(ITEM_TEXT_SECOND[i]);
                homeType.setItemIcon(ITEM_ICON_SECOND[i]);
                mToolTypeList.add(homeType);
            }
        }
    }

    /**
     * Shows the home layout and title again and clears showFileViews, so the next back press goes
     * to the caller.
     */
    public void backToHome() {
        mHomeLayout.setVisibility(View.VISIBLE);
        mTitleBackLayout.setVisibility(View.VISIBLE);
        showFileViews = false;
    }

    /**
     * Returns true only when the back press was used to return to the home layout; false lets the
     * caller handle it.
     */
    public boolean onBackPressed() {
        if (showFileViews) {
            backToHome();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity is not a MainActivity; the login
        // is loaded before initViews because initViews reads the device name from it.
        View view = inflater.inflate(R.layout.fragment_nav_home, container, false);
        mMainActivity = (MainActivity) getActivity();
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // initViews must come before initBanner, which uses the mBanner field assigned there.
        initViews(view);
        initBanner();
        return view;
    }


    @Override
    public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
        int item = 0;

        if (adapter == homeFileTypeAdapter) {
            item = ITEM_TEXT_FIRST[position];
        } else if (adapter == homeToolTypeAdapter) {
            item = ITEM_TEXT_SECOND[position];
        }
        FastClickCheckUtil.check(view);
        checkActivity(item);
    }

    /**
     * Switches on a string resource id; 0 or below means no tile matched. The three storage-gated
     * cases request the MANAGE_EXTERNAL_STORAGE permission and return without opening their screen
     * when it is missing.
     */
    @SuppressLint("NonConstantResourceId")
    private void checkActivity(int item) {
        if (item <= 0) {
            return;
        }
        Intent it;
        switch (item) {
            case TOOL_PC_BACKUP:
                it = new Intent(mMainActivity, AllBackupFileActivity.class);
                it.putExtra("backupClient", "PcClient");
                startActivity(it);
                break;

            case ITEM_PIC:
                it = new Intent(mMainActivity, MediaActivity.class);
                it.putExtra("type", OneFileType.PICTURE);
                startActivity(it);
                break;

            case ITEM_VIDEO:
                it = new Intent(mMainActivity, MediaActivity.class);
                it.putExtra("type", OneFileType.VIDEO);
                startActivity(it);
                break;

            case ITEM_AUDIO:
                it = new Intent(mMainActivity, AudioDbActivity.class);
                it.putExtra("type", OneFileType.AUDIO);
                startActivity(it);
                break;

            case ITEM_DOC:
                it = new Intent(mMainActivity, DocDbActivity.class);
                it.putExtra("type", OneFileType.DOC);
                startActivity(it);
                break;

            case ITEM_ALL:
                it = new Intent(mMainActivity, AllBackupFileActivity.class);
                it.putExtra("backupClient", "PhoneClient");
                startActivity(it);
                break;

            case ITEM_SAFE:
                // The safe box needs both the storage permission and the pin lookup in getBoxPin;
                // the screen is opened from that lookup's callbacks, not here.
                if (!XXPermissions.isGranted(mMainActivity, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    mMainActivity.requestStoragePermission();
                    return;
                }
                getBoxPin();
                break;

            case ITEM_PHONE_DOWNLOAD:
                if (!XXPermissions.isGranted(mMainActivity, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    mMainActivity.requestStoragePermission();
                    return;
                }
                startActivity(new Intent(mMainActivity, LocalFilesActivity.class));
                break;

            case TOOL_BACKUP_SETTING:
                if (!XXPermissions.isGranted(mMainActivity, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    mMainActivity.requestStoragePermission();
                    return;
                }
                // The preference defaults to true, so the first tap only shows a tip; the dialog
                // writes false on dismiss, and later taps open BackupActivity with isFreshmanGuide
                // false.
                if (SharedPreferencesHelper.get("showFirstClickBackup", true)) {
                    showFirstTip();
                } else {
                    gotoPhoneBackUpActivity(false);
                }
                break;

            case TOOL_PC_SHARE:
                startActivity(new Intent(mMainActivity, ShareSpaceFileActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * While mMainActivity reports that a token refresh is needed, this reschedules itself every
     * 2000 ms and sends nothing. Otherwise it reloads the login, stops on null, and asks the
     * server for the pin of the current device by serial number. An empty pin opens
     * SafeBoxPwdActivity in set-up mode with salt "noPin"; a non-empty pin opens it in verify mode
     * with the pin as salt.
     */
    private void getBoxPin() {
        if (mMainActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(this::getBoxPin, 2000);
            return;
        }
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt == null) return;
        OneServerGetSafePinApi getSafePinApi = new OneServerGetSafePinApi();
        getSafePinApi.setListener(new OneServerGetSafePinApi.OnSafePinListener() {
            @Override
            public void onSuccess(String requestUrl, String pin, String msg) {
                if (EmptyUtils.isEmpty(pin)) {
                    //去设置password
                    Intent it = new Intent(mMainActivity, SafeBoxPwdActivity.class);
                    it.putExtra("isInitialized", false);
                    it.putExtra("salt", "noPin");
                    it.putExtra("fromWhere", "safeBox");
                    startActivity(it);

                } else {
                    //验证password
                    Intent it = new Intent(mMainActivity, SafeBoxPwdActivity.class);
                    it.putExtra("isInitialized", true);
                    it.putExtra("salt", pin);
                    it.putExtra("fromWhere", "safeBox");
                    startActivity(it);
                }
            }

            @Override
            public void onFailure(String requestUrl, int code, String msg) {
                // ERR_ONE_NO_FOUND also leads to set-up mode, with salt "needBuild"; every other
                // error code only shows the server message as a toast.
                if (code == HttpErrorNo.ERR_ONE_NO_FOUND) {
                    //无盒子 去设置password
                    Intent it = new Intent(mMainActivity, SafeBoxPwdActivity.class);
                    it.putExtra("isInitialized", false);
                    it.putExtra("salt", "needBuild");
                    it.putExtra("fromWhere", "safeBox");
                    startActivity(it);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(code, msg));
                }
            }

            @Override
            public void onStart(String requestUrl) {

            }
        });
        getSafePinApi.getPin(mLoginEliSt.getDevice().getSn());
    }

    /**
     * Called with true from the welcome dialog at the end of the guide and with false from the
     * backup setting tile.
     */
    private void gotoPhoneBackUpActivity(boolean isFreshmanGuide) {
        Intent it = new Intent(mMainActivity, BackupActivity.class);
        it.putExtra("isFreshmanGuide", isFreshmanGuide);
        startActivity(it);
    }

    /**
     * The dismiss listener, not the button, clears "showFirstClickBackup", so dismissing the
     * dialog any way marks the tip as shown.
     */
    private void showFirstTip() {
        new LenovoDialog.Builder(mMainActivity)
                .title(R.string.tips)
                .content(R.string.tips_first_click)
                .neutral(R.string.know)
                .onNeutral((dialog, which) -> dialog.dismiss())
                .dismissListener(dialog -> SharedPreferencesHelper.put("showFirstClickBackup", false))
                .show();
    }

    /**
     * Guide state: mGuideLayout is the tool tile targeted by steps 3 and 5, guide is the overlay
     * now shown, curGuide is the current step (-1 for none, otherwise 0, 1, 2, 3, 5 or 6), and
     * mGuideCallbacks is the rotation listener registered in onResume.
     */
    private RelativeLayout mGuideLayout;
    private Guide guide;
    private int curGuide = -1;
    private ComponentCallbacks mGuideCallbacks;

    @Override
    public void onResume() {
        super.onResume();
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // While MainActivity is checking the pin code, the title refresh and the guide are both
        // skipped.
        if (mMainActivity.mCheckingPinCode) return;
        if (mLoginEliSt != null) {
            Device device = mLoginEliSt.getDevice();
            if (device != null) {
                mTitleBackLayout.setTitle(device.getName());
            }
        }
        // The flag is written false right after the listener is registered, so the guide starts at
        // most once even if it is left unfinished.
        if (SharedPreferencesHelper.get("isNeedGuide", true)) {
            // A one-element array lets the anonymous listener update the captured orientation,
            // since captured locals must be effectively final.
            final int[] orientation = {getResources().getConfiguration().orientation};
            mGuideCallbacks = new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(@NonNull Configuration newConfig) {
                    // Reacts only while a step is showing and the orientation really changed.
                    // After 350 ms it stores the new orientation, clears the current overlay's
                    // callback, dismisses it and rebuilds a step with fresh view positions: steps
                    // 0, 1 and 2 are redrawn as they were, while a rotation during step 3, 5 or 6
                    // continues at step 6.
                    if (curGuide > -1 && orientation[0] != newConfig.orientation) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                orientation[0] = newConfig.orientation;
                                if (guide != null) {
                                    guide.setCallback(null);
                                    guide.dismiss();
                                }
                                if (curGuide == 0) {
                                    showGuideView();
                                } else if (curGuide == 1) {
                                    showGuideView1();
                                } else if (curGuide == 2) {
                                    showGuideView2();
                                } else if (curGuide == 3) {
                                    showGuideView6();
                                } else if (curGuide == 5) {
                                    showGuideView6();
                                } else if (curGuide == 6) {
                                    showGuideView6();
                                }
                            }
                        }, 350);
                    }
                }

                @Override
                public void onLowMemory() {

                }
            };
            // Registered on the activity, which outlives this fragment's views, so onDestroy must
            // unregister it.
            mMainActivity.registerComponentCallbacks(mGuideCallbacks);
            SharedPreferencesHelper.put("isNeedGuide", false);
            // After 350 ms the first step is posted to the file grid's queue; showGuideView reads
            // the share card's getLeft and getWidth, which are zero before layout.
            new Handler().postDelayed(() -> mFileRecyclerView.post(this::showGuideView), 350);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the rotation listener so the activity no longer holds it after the fragment
        // is destroyed.
        if (mGuideCallbacks != null) {
            mMainActivity.unregisterComponentCallbacks(mGuideCallbacks);
            mGuideCallbacks = null;
        }
        super.onDestroy();
    }

    /**
     * Step 0 highlights the share card and starts step 1 on dismiss. The text bubble offset is the
     * card's centre minus half the screen width plus 30 px, converted to dp.
     */
    private void showGuideView() {
        curGuide = 0; //分享页
        int screenOrientation = getResources().getConfiguration().orientation;
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mShareSpaceSl)
                .setAlpha(150)
                .setHighTargetCorner(15)
                .setHighTargetPadding(0);  //透明区域拓展尺寸
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                showGuideView1();
            }
        });

        // Example: left 100 and width 200 give a centre of 200; with a 1080 px screen, 1080 >> 1
        // is 540, so offset is 200 - 540 + 30 = -310 px before the dp conversion.
        int layoutCenterX = mShareSpaceSl.getLeft() + mShareSpaceSl.getWidth() / 2;
        int screenWidth = getResources().getDisplayMetrics().widthPixels >> 1;
        int offset = layoutCenterX - screenWidth + 30;
        builder.addComponent(new FreshmanGuideComponent(mMainActivity, getString(R.string.txt_guide_pc_share), screenOrientation == Configuration.ORIENTATION_LANDSCAPE, DisplayUtil.px2dip(mMainActivity, offset)));
        //do create
        guide = builder.createGuide();
        //show
        guide.show(mMainActivity);
    }

    /**
     * 备份文件夹引导
     */
    private void showGuideView1() {
        // Step 1 highlights the whole file grid with padding -10 and an offset of 0; its dismissal
        // starts step 2.
        curGuide = 1;
        int screenOrientation = getResources().getConfiguration().orientation;
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mFileRecyclerView)
                .setAlpha(150)
                .setHighTargetCorner(15)
                .setHighTargetPadding(-10);  //透明区域拓展尺寸
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                showGuideView2();
            }
        });

        builder.addComponent(new FreshmanGuideComponent(mMainActivity, getString(R.string.txt_guide_db_file_btn), screenOrientation == Configuration.ORIENTATION_LANDSCAPE, 0));
        //do create
        guide = builder.createGuide();
        //show
        guide.show(mMainActivity);
    }

    /**
     * 电脑备份根目录
     */
    private void showGuideView2() {
        // Step 2 highlights the computer backup card using the same offset formula as step 0.
        curGuide = 2;
        int screenOrientation = getResources().getConfiguration().orientation;
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mPcBackupSl)
                .setAlpha(150)
                .setHighTargetCorner(15)
                .setHighTargetPadding(0);  //透明区域拓展尺寸
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                // Uses the orientation captured when this step was built: landscape skips the tool
                // tile steps and goes to step 6, portrait goes to step 3.
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showGuideView6();
                } else {
                    showGuideView3();
                }
            }
        });

        int layoutCenterX = mPcBackupSl.getLeft() + mPcBackupSl.getWidth() / 2;
        int screenWidth = getResources().getDisplayMetrics().widthPixels >> 1;
        int offset = layoutCenterX - screenWidth + 30;
        builder.addComponent(new FreshmanGuideComponent(mMainActivity, getString(R.string.txt_guide_pc_backup_root), screenOrientation == Configuration.ORIENTATION_LANDSCAPE, DisplayUtil.px2dip(mMainActivity, offset)));
        //do create
        guide = builder.createGuide();
        //show
        guide.show(mMainActivity);
    }

    /**
     * 保险箱引导
     */
    private void showGuideView3() {
        curGuide = 3;
        // Tool tile position 1 is ITEM_SAFE; the cast requires the R.id.layout_nav view of the
        // tool item layout to be a RelativeLayout.
        mGuideLayout = (RelativeLayout) homeToolTypeAdapter.getViewByPosition(1, R.id.layout_nav);
        GuideBuilder builder = new GuideBuilder();
        builder.setAutoDismiss(true);//点击消失
        builder.setTargetView(mGuideLayout)
                .setAlpha(150)
                .setHighTargetCorner(15)
                .setHighTargetPadding(10);  //透明区域拓展尺寸
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                showGuideView5();
            }
        });

        int layoutCenterX = mGuideLayout.getLeft() + mGuideLayout.getWidth() / 2;
        int screenWidth = getResources().getDisplayMetrics().widthPixels >> 1;
        int offset = layoutCenterX - screenWidth + 30;
        // Unlike steps 0 to 2, this step passes true for the landscape argument whatever the
        // orientation; it is only reached from portrait through step 2.
        builder.addComponent(new FreshmanGuideComponent(mMainActivity, getString(R.string.txt_guide_safe_box), true, DisplayUtil.px2dip(mMainActivity, offset)));
        //do create
        guide = builder.createGuide();
        //show
        guide.show(mMainActivity);
    }

    /**
     * 手机备份引导
     */
    private void showGuideView5() {
        // Tool tile position 3 is TOOL_BACKUP_SETTING. The offset subtracts 30 px here instead of
        // adding it: a centre of 900 on a 1080 px screen gives 900 - 540 - 30 = 330 px.
        curGuide = 5;
        mGuideLayout = (RelativeLayout) homeToolTypeAdapter.getViewByPosition(3, R.id.layout_nav);
        GuideBuilder builder = new GuideBuilder();
        builder.setAutoDismiss(true);//点击消失
        builder.setTargetView(mGuideLayout)
                .setAlpha(150)
                .setHighTargetCorner(15)
                .setHighTargetPadding(10);  //透明区域拓展尺寸
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                showGuideView6();
            }
        });
        int layoutCenterX = mGuideLayout.getLeft() + mGuideLayout.getWidth() / 2;
        int screenWidth = getResources().getDisplayMetrics().widthPixels >> 1;
        int offset = layoutCenterX - screenWidth - 30;
        builder.addComponent(new FreshmanGuideComponent(mMainActivity, getString(R.string.txt_guide_phone_backup), true, DisplayUtil.px2dip(mMainActivity, offset)));
        //do create
        guide = builder.createGuide();
        //show
        guide.show(mMainActivity);
    }

    /**
     * 上传文件
     */
    private void showGuideView6() {
        // Step 6 targets mGuideAddLayout of MainActivity with highlight style 1 and no offset; its
        // dismissal ends the chain with the welcome dialog.
        curGuide = 6;
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mMainActivity.mGuideAddLayout)
                .setAlpha(150)
                .setHighTargetGraphStyle(1);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                showWelcomeDialog();
            }
        });
        builder.addComponent(new FreshmanGuideComponent(mMainActivity, getString(R.string.txt_guide_upload_btn), true, 0));
        //do create
        guide = builder.createGuide();
        //show
        guide.show(mMainActivity);
    }

    private void showWelcomeDialog() {
        // Resetting curGuide to -1 makes the rotation listener ignore later orientation changes.
        curGuide = -1;
        new LenovoDialog.Builder(mMainActivity)
                .title(R.string.txt_welcome_use)
                .content(R.string.txt_try_use_backup)
                .positive(R.string.txt_backup_now)
                .onPositive((dialog, which) -> {
                    // Without the storage permission the dialog stays open and the backup screen
                    // is not started; after granting, the user taps the button again.
                    if (!XXPermissions.isGranted(mMainActivity, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                        mMainActivity.requestStoragePermission();
                        return;
                    }
                    dialog.dismiss();
                    gotoPhoneBackUpActivity(true);

                })
                .negative(R.string.upgrade_next_time)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();

    }

    /**
     * Masks the size bits of screenLayout; LARGE or XLARGE counts as a pad, so NORMAL and SMALL
     * phones get the phone banner pages.
     */
    private boolean isPad() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
