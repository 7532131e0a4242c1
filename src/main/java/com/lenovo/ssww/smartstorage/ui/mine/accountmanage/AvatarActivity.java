/*
 * Lets the user pick an avatar from a three-column grid of nine images and upload it through
 * SetUserAvatarOneDeviceApi. Slots 0 to 7 are fixed drawables; slot 8 opens a camera-or-album
 * menu, and the chosen picture goes through ClipImageActivity before its cropped path fills that
 * slot. The selection lives in mCurPosition. onCreate seeds it from the incoming avatarPath, grid
 * clicks and the crop result update it, and the adapter reads it on each bind. Confirm in the
 * title bar turns the selection into a file and uploads it; on success the returned file goes to
 * DeleteFileApi and the screen closes.
 */
package com.lenovo.ssww.smartstorage.ui.mine.accountmanage;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.hjq.permissions.XXPermissions;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.user.SetUserAvatarOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.phone.api.DeleteFileApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.mine.ClipImageActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.SpacesItemDecoration;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.base.BaseDialog;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.MenuDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 头像选择：预置头像或从相机/相册选取并剪裁后上传
 */
public class AvatarActivity extends MyBaseActivity {
    private static final String TAG = "AvatarActivity";
    /**
     * Replaced in onCreate by the intent's avatarPath extra whenever an intent is present, then
     * matched by suffix against mAvatarNameList to choose the starting slot.
     */
    private String avatarPath = "avatar_1.png";

    // 选中位置
    private int mCurPosition;
    // 系统拍照时临时文件
    private File tempFile;
    // 从相机或者相册
    private String mSelectedPath;
    // 适配器
    private UserGridListAdapter mAdapter;
    /**
     * Parallel lists filled by initAvatar: index i holds the drawable and the file name used when
     * that preset is uploaded, so both must keep the same order and length.
     */
    private final ArrayList<Integer> mAvatarResList = new ArrayList<>();
    private final ArrayList<String> mAvatarNameList = new ArrayList<>();


    /**
     * 拍照
     */
    private void gotoCamera() {
        // 跳转系统拍照
        tempFile = new File(FileUtils.checkDirPath(Constants.getSdPath() + "/cache/"), System.currentTimeMillis() + ".jpg");
        // The photo file is named by the current time in milliseconds, so each capture gets a new
        // name; it is kept in the tempFile field because the result for request 105 reads it back.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定调用相机拍照后照片的储存路径. The camera app gets a content address for the file, as
        // Android 7 and later refuse to hand a file address to another app.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_AUTHORITY, tempFile));
        // Request code 105 is matched in onActivityResult, which sends the saved photo on to
        // cropping.
        startActivityForResult(cameraIntent, 105);
    }

    /**
     * 打开相册，并处理结果
     */
    private void gotoPhoto() {
        // Picks from the shared external image collection through a chooser; the result returns
        // under request code 106 with the picked item's Uri in the data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 加载系统相册页面
        startActivityForResult(Intent.createChooser(intent, ""), 106);
    }

    /**
     * Order matters: position in these lists is the grid position, and index 8 (avatar_9) doubles
     * as the photo slot that the click handler and uploadAvatar treat specially.
     */
    private void initAvatar() {
        mAvatarResList.add(R.drawable.avatar_1);
        mAvatarResList.add(R.drawable.avatar_2);
        mAvatarResList.add(R.drawable.avatar_3);
        mAvatarResList.add(R.drawable.avatar_4);
        mAvatarResList.add(R.drawable.avatar_5);
        mAvatarResList.add(R.drawable.avatar_6);
        mAvatarResList.add(R.drawable.avatar_7);
        mAvatarResList.add(R.drawable.avatar_8);
        mAvatarResList.add(R.drawable.avatar_9);

        mAvatarNameList.add("avatar_1.png");
        mAvatarNameList.add("avatar_2.png");
        mAvatarNameList.add("avatar_3.png");
        mAvatarNameList.add("avatar_4.png");
        mAvatarNameList.add("avatar_5.png");
        mAvatarNameList.add("avatar_6.png");
        mAvatarNameList.add("avatar_7.png");
        mAvatarNameList.add("avatar_8.png");
        mAvatarNameList.add("avatar_9.png");
    }

    /**
     * 初始化标题栏
     */
    private void initTitleLayout() {
        // Only the right-hand confirm text is shown; the left text is set but kept invisible.
        TitleBackLayout mLayoutTitle = $(R.id.layout_title);
        mLayoutTitle.setTitle(R.string.txt_select_photo);
        mLayoutTitle.setOnClickBack(this);
        mLayoutTitle.setRightTxtVisible(View.VISIBLE);
        mLayoutTitle.setRightTxt(R.string.confirm);

        mLayoutTitle.setLeftTxt(R.string.confirm);
        mLayoutTitle.setLeftTextVisible(View.INVISIBLE);
        mLayoutTitle.setTransBtnVisible(View.INVISIBLE);
        mLayoutTitle.setTransButtonRes(R.drawable.nav_back_black);
        // Confirm starts uploadAvatar, so the upload uses whatever mCurPosition holds at that
        // moment.
        mLayoutTitle.addRightTxtClickListener(view -> uploadAvatar());
    }

    private void initViews() {
        initTitleLayout();
        RecyclerView recyclerview = $(R.id.recycler_view);
        // Three columns match the adapter's cell size of one third of the screen width minus 30
        // pixels.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.addItemDecoration(new SpacesItemDecoration(30, 30));
        mAdapter = new UserGridListAdapter(R.layout.item_gridview_avatar, mAvatarResList);
        recyclerview.setAdapter(mAdapter);
        // A tap on slot 8 never selects it directly; it opens the camera-or-album menu, and the
        // slot is only selected later, when the crop result sets mCurPosition to 8.
        // notifyDataSetChanged rebinds every cell so the old checkbox is cleared and the new one
        // checked.
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            if (position != 8) {
                mCurPosition = position;
                // 刷新数据
                mAdapter.notifyDataSetChanged();
            } else {
                showTypeDialog();
            }
        });

        // Tapping the checkbox itself selects any slot, including 8; slot 8's checkbox is hidden
        // until a cropped photo exists, so this path only selects it once mSelectedPath is set.
        mAdapter.addChildClickViewIds(R.id.cb_select);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.cb_select) {
                mCurPosition = position;
                // 刷新数据
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showTypeDialog() {
        final List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.txt_camera));
        list.add(getResources().getString(R.string.txt_select_from_photo));
        final MenuDialog.Builder builder = new MenuDialog.Builder(this);
        builder.setGravity(Gravity.BOTTOM)// 设置Gravity属性
                .setTxtListGravity(Gravity.CENTER)// 设置文本的居中属性
                .setList(list)// 设置Listview的属性
                .setListener(new MenuDialog.OnListener<String>() {
                    @Override
                    public void onSelected(BaseDialog dialog, int position, String item) {
                        switch (position) {
                            case 0:
                                // Camera needs both camera and storage permission, checked in that
                                // order; when one is missing the matching request helper is called
                                // instead of opening the camera, so each tap handles at most one
                                // missing permission.
                                if (!XXPermissions.isGranted(AvatarActivity.this, Manifest.permission.CAMERA)) {
                                    showRequestCameraPermissionDialog();
                                } else if (!XXPermissions.isGranted(AvatarActivity.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                                    requestStoragePermission();
                                } else {
                                    gotoCamera();
                                }
                                break;
                            case 1:
                                // The album path checks only the storage permission.
                                if (!XXPermissions.isGranted(AvatarActivity.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                                    requestStoragePermission();
                                } else {
                                    gotoPhoto();
                                }
                        }
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                    }
                })// 点击监听
                .setAnimStyle(R.style.BottomAnimStyle)
                .show();
    }

    private void uploadAvatar() {
        // The listener is attached before uploadAvatar runs so onStart can show the loading
        // indicator.
        SetUserAvatarOneDeviceApi api = new SetUserAvatarOneDeviceApi(mLoginEliSt);
        api.setListener(new SetUserAvatarOneDeviceApi.OnSetUserAvatarListener() {
            @Override
            public void onFailure(String filename, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }

            @Override
            public void onStart(String filename) {
                showLoading(R.string.uploading);
            }

            @Override
            public void onSuccess(String fileName, File serverFile) {
                // onFailure only hides the loading indicator and shows the error, leaving the
                // screen open so confirm can be pressed again.
                new DeleteFileApi().delete(serverFile);
                dismissLoading();
                finish();
            }
        });

        File uploadFile = null;
        // -1 means nothing is selected, which happens when the incoming avatarPath matches none of
        // the preset names. Indices 0 to 7 are preset drawables; 8 is the cropped photo at
        // mSelectedPath, or the avatar_9 drawable when no photo has been chosen.
        if(mCurPosition == -1){
            ToastHelper.showToast(getString(R.string.tip_no_avatar));
        }else if(mCurPosition < 8 || EmptyUtils.isEmpty(mSelectedPath)){
            String avatarName = mAvatarNameList.get(mCurPosition);
            Integer avatarRes = mAvatarResList.get(mCurPosition);
            // The drawable is written out as a file named after the preset, for example slot 2
            // gives avatar_3.png, under the account's download path.
            uploadFile = FileUtils.drawableToFile(AvatarActivity.this, avatarRes, avatarName,   mLoginEliSt.getDownloadPath() + "/");
        }else {
            uploadFile = new File(mSelectedPath);
        }

        if(uploadFile != null) {
            // The upload name is the file's own name: the preset name for slots 0 to 7, or the
            // cropped file's name for a photo.
            api.uploadAvatar(uploadFile, uploadFile.getName(), (int)uploadFile.length());
        }
    }

    /**
     * 剪裁图片
     *
     * @param uri 原图片地址
     */
    public void gotoClipActivity(Uri uri) {
        // The album result may carry no Uri; a null simply ends here without cropping.
        if (uri == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, ClipImageActivity.class);
        intent.setData(uri);
        // ClipImageActivity answers under 107 with the cropped image's path in the clipImagePath
        // extra.
        startActivityForResult(intent, 107);
    }

    /**
     * 处理结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results fall through silently, leaving the selection and any earlier
        // cropped photo as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 106:// 相册返回
                    Uri uri = data.getData();
                    if (uri == null) {
                        return;
                    }
                    gotoClipActivity(uri);
                    break;
                case 105:// 拍照返回
                    // The camera returns no data for EXTRA_OUTPUT, so the photo is read back from
                    // tempFile. This is why tempFile is a field set in gotoCamera, kept in the
                    // saved state for a screen rebuilt while the camera is in front.
                    gotoClipActivity(Uri.fromFile(tempFile));
                    break;
                case 107:// 调用剪裁后返回
                    // Setting mCurPosition to 8 selects the photo slot, and the refresh makes the
                    // adapter show the cropped image there. A later crop overwrites mSelectedPath,
                    // so only the latest photo is kept.
                    mSelectedPath = data.getStringExtra("clipImagePath");
                    mCurPosition = 8;
                    // 刷新数据
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the camera target survives the activity being recreated;
        // onCreate reads it back before anything else.
        outState.putSerializable("tempFile", tempFile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            tempFile = (File) savedInstanceState.getSerializable("tempFile");
        }
        setContentView(R.layout.activity_custom_recyclerview);
        Intent intent = getIntent();
        if (intent != null) {
            avatarPath = intent.getStringExtra("avatarPath");
            // Start with no selection; the loop below picks the slot whose name is a suffix of
            // avatarPath. For example, a path ending in /avatar_4.png selects slot 3, while a path
            // matching no name keeps -1.
            mCurPosition = -1;
        }
        initAvatar();
        if(!EmptyUtils.isEmpty(avatarPath)) {
            for(String name : mAvatarNameList){
                if(avatarPath.endsWith(name)){
                    mCurPosition = mAvatarNameList.indexOf(name);
                }
            }
        }else{
            // An empty avatarPath starts on slot 0. Without an intent the default avatar_1.png
            // stays and also matches slot 0.
            mCurPosition = 0;
        }

        initViews();
    }

    /**
     * Binds one grid cell per drawable, drawing the cropped photo in slot 8 and checking the cell
     * whose position equals mCurPosition.
     */
    public class UserGridListAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
        private final RelativeLayout.LayoutParams layoutParams;

        /**
         * 构造方法
         *
         * @param layoutResId resourceId
         * @param data        数据
         */
        UserGridListAdapter(int layoutResId, @Nullable List<Integer> data) {
            super(layoutResId, data);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Example: on a 1080-pixel-wide screen each side is 1080 / 3 - 30 = 330 pixels. These
            // params are applied only to the photo overlay in slot 8.
            layoutParams.width = dm.widthPixels / 3 - 30;
            layoutParams.height = dm.widthPixels / 3 - 30;
        }

        @Override
        protected void convert(BaseViewHolder helper, Integer res) {
            ImageView ivIcon = helper.getView(R.id.iv_icon);
            ImageView ivIconAdd = helper.getView(R.id.iv_icon_add);
            RelativeLayout layoutNav = helper.getView(R.id.layout_nav);
            CheckBox checkBox = helper.getView(R.id.cb_select);
            // Cells are recycled, so visibility, the overlay image and the checked state are reset
            // on every bind rather than taken from a fresh view.
            helper.setImageResource(R.id.iv_icon, res);
            checkBox.setVisibility(View.VISIBLE);

            // Slot 8 is recognised by its drawable rather than by its position.
            if (res == R.drawable.avatar_9) {
                if (!EmptyUtils.isEmpty(mSelectedPath)) {
                    checkBox.setVisibility(View.VISIBLE);

                    helper.getView(R.id.iv_icon_add).setLayoutParams(layoutParams);
                    // 本地照片大图加载
                    int loadingRes = R.color.white95;// 加载中默认显示
                    int errorRes = R.color.white95;// 加载失败默认显示
                    RequestOptions options = new RequestOptions().placeholder(loadingRes).error(errorRes).centerCrop();
                    options = options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                    // Glide loads the cropped photo into the overlay view, centre-cropped, with
                    // white shown while loading or on error; RESOURCE caching stores the decoded,
                    // transformed image on disk.
                    Glide.with(AvatarActivity.this).load(mSelectedPath).apply(options).into(ivIconAdd);
                } else {
                    // Without a photo the overlay is cleared and the checkbox hidden, so slot 8
                    // can only be reached through the menu.
                    ivIconAdd.setImageResource(0);
                    checkBox.setVisibility(View.GONE);
                }
                ivIcon.setContentDescription(getString(R.string.txt_select_from_photo));
            } else {
                ivIconAdd.setImageResource(0);
                // Preset icons are hidden from accessibility services; only the slot 8 icon
                // carries a description.
                ivIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            // getLayoutPosition is compared with mCurPosition, so a value of -1 leaves every cell
            // unchecked.
            if (mCurPosition == helper.getLayoutPosition()) {
                layoutNav.setSelected(true);
                checkBox.setChecked(true);
            } else {
                layoutNav.setSelected(false);
                checkBox.setChecked(false);
            }
        }
    }
}
