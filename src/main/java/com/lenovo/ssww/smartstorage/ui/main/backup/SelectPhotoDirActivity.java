/*
 * Lists local directories of one media kind and lets the user switch automatic backup on or off
 * for each one. backupType (1 photo, 2 video, 3 music, 4 document, as the titles show) picks the
 * title, the empty image, the stored backup category and the service call. On create, the paths
 * already saved in BackupFileDao for the current user and device are loaded into mBackupPathList,
 * which the adapter receives along with the directory list. Directories then come from
 * MediaStoreHelper, or from LocalDocSortTask for documents. Toggling a switch inserts or deletes a
 * BackupFile row and starts or stops the matching backup in the service, and undoes the list
 * change when the database step fails.
 */
package com.lenovo.ssww.smartstorage.ui.main.backup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.PhotoDirAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.phone.LocalDocSortTask;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.model.phone.PhotoDirectory;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.MediaStoreHelper;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.SwitchButton;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectPhotoDirActivity extends MyBaseActivity {

    private static final String TAG = SelectPhotoDirActivity.class.getSimpleName();

    private RecyclerView dirListView;
    /**
     * Read from the "backupType" extra in onCreate and falls back to 1 when the extra is absent.
     */
    private int backupType;
    private PhotoDirAdapter mAdapter;
    private final List<PhotoDirectory> directories = new ArrayList<>();
    private EmptyLayout mEmptyLayout;
    private OneSpaceService mBackupService;
    private LoginEliSt mLoginEliSt;
    /**
     * Directory paths currently enabled for backup; the same list object is given to the adapter,
     * so every change here must be followed by an adapter refresh to show on screen.
     */
    private final ArrayList<String> mBackupPathList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_select_dir);
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        mBackupService = MyApplication.getService();
        Intent intent = getIntent();
        if (intent != null) {
            backupType = intent.getIntExtra("backupType", 1);
        }
        // Loading is shown before the checks below, so the early return leaves it showing.
        showLoading(R.string.loading);
        initViews();
        if (isInvalidRefresh()) {
            return ;
        }
        // When isNeedRefreshToken reports true, directory loading waits 2000 ms instead of
        // starting at once.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(() -> {
                getPhotoDir();
            }, 2000);
        } else {
            getPhotoDir();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnClickBack(this);
        // Any other backupType leaves the title unset, and the same holds for the empty image
        // below.
        switch (backupType) {
            case 1: {
                titleLayout.setTitle(R.string.backup_select_photo_dir);
                break;
            }
            case 2: {
                titleLayout.setTitle(R.string.backup_select_video_dir);
                break;
            }
            case 3: {
                titleLayout.setTitle(R.string.backup_select_music_dir);
                break;
            }
            case 4: {
                titleLayout.setTitle(R.string.backup_select_doc_dir);
                break;
            }
            default:
                break;
        }
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty,View.GONE);
        switch (backupType) {
            case 1: {
                mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
                break;
            }
            case 2: {
                mEmptyLayout.setEmptyImage(R.drawable.empty_video);
                break;
            }
            case 3: {
                mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
                break;
            }
            case 4: {
                mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
                break;
            }
            default:
                break;
        }
    }

    private void initAdapter() {
        mAdapter = new PhotoDirAdapter(this, directories,mBackupPathList,true);
        dirListView = $(R.id.listview_photo_dir);
        dirListView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        dirListView.setAdapter(mAdapter);
        // Only the switch inside each row is registered for child clicks, so the id check below
        // matches every child click.
        mAdapter.addChildClickViewIds(R.id.btn_state);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.btn_state) {
                SwitchButton btnState = (SwitchButton) view;
                PhotoDirectory photoDirectory = directories.get(position);
                String path = photoDirectory.getCoverPath();
                // The directory is the cover path cut at its last slash:
                // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera". A cover path without a
                // slash makes lastIndexOf return -1, and substring then throws.
                String dirPath = path.substring(0, path.lastIndexOf("/"));
                // The path is added to the list before it is saved; addBackupFile removes it again
                // if the insert fails.
                if (btnState.isChecked()) {
                    showLoadingUi(true);
                    mBackupPathList.add(dirPath);
                    addBackupFile(dirPath);
                    // 开启
                } else if (!btnState.isChecked()) {
                    // 关闭
                    showLoadingUi(false);
                    // The path is removed from the list before it is deleted; deleteBackupFile
                    // adds it back if no row was removed.
                    mBackupPathList.remove(dirPath);
                    deleteBackupFile(dirPath);
                }
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void getPhotoDir() {
        // Cleared first so repeated loads do not put duplicate paths into the list.
        mBackupPathList.clear();
        ArrayList<String> pathList = new ArrayList<>();
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        // Needs login state with user info and a device; getPhotoDir does not check either for
        // null.
        long uid = loginEliSt.getUserInfo().getUid();
        String sn = loginEliSt.getDevice().getSn();
        // Category 1 is read first and replaced for types 2 to 4, so any other backupType ends up
        // using the photo rows.
        List<BackupFile> backupFileList = BackupFileDao.all(uid, sn, 1);
        switch (backupType) {
            case 2: {
                backupFileList.clear();
                backupFileList = BackupFileDao.all(uid, sn, 2);
                break;
            }
            case 3: {
                backupFileList.clear();
                backupFileList = BackupFileDao.all(uid, sn, 3);
                break;
            }
            case 4:{
                backupFileList.clear();
                backupFileList = BackupFileDao.all(uid, sn, 4);
                break;
            }
        }
        // Saved paths are the directory paths that addBackupFile stored, so they compare directly
        // with the dirPath made from a row's cover path.
        for (BackupFile backupFile : backupFileList) {
            mBackupPathList.add(backupFile.getPath());
        }
        Collections.sort(pathList);
        // Documents are not read from the media store; getDocFileList loads and shows them, and it
        // dismisses the loading indicator itself.
        if(backupType == 4){
            getDocFileList();
            return;
        }
        Bundle bundle = new Bundle();
        // Options read by MediaStoreHelper; backupType is passed so the helper can choose which
        // media to query.
        bundle.putBoolean("SHOW_GIF", false);
        bundle.putInt("backupType",backupType);
        MediaStoreHelper.getPhotoDirs(this, bundle,
                imageDirs -> {
                    directories.clear();
                    for (PhotoDirectory directory:imageDirs) {
                        // Empty directories are dropped, and a directory is skipped when its first
                        // item's path contains the fixed marker segment; only that first item is
                        // checked.
                        if(directory.getPhotos().size()>0){
                            if(directory.getPhotos().get(0).getPath().contains("/Lenovo/SswwSmartstorage/"))
                                continue;
                            directories.add(directory);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    dismissLoading();
                    // Either the list or the empty layout is shown, never both.
                    if (EmptyUtils.isEmpty(directories)) {
                        dirListView.setVisibility(View.GONE);
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        dirListView.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                    }
                }
        );
    }

    private void showLoadingUi(boolean open) {
        runOnUiThread(() -> {
            if (open) {
                showLoading(R.string.tip_opening_plugin);
            } else {
                showLoading(R.string.tip_closing_plugin);
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void addBackupFile(String path) {
        // The id is left null so the insert can assign one; uid and serial number tie the row to
        // the current user and device.
        BackupFile backupFile = new BackupFile(null,
                mLoginEliSt.getUserInfo().getUid(),
                mLoginEliSt.getDevice().getSn(),
                path,
                true,
                backupType,
                2,
                0L,
                0L);
        // A positive insert id counts as success; otherwise the path is taken out of the list
        // again and the adapter is refreshed without it.
        long insertId = BackupFileDao.insertBackupFile(backupFile);
        switch (backupType) {
            case 1: {
                if (insertId > 0L) {
                    backupFile.setId(insertId);
                    // Only the photo case calls the service on a new thread; the video, audio and
                    // document calls run on the calling thread.
                    new Thread(() -> {
                        SelectPhotoDirActivity.this.mBackupService.addBackupAlbum(path);
                    }).start();
                } else {
                    mBackupPathList.remove(path);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 2: {
                if (insertId > 0L) {
                    backupFile.setId(insertId);
                    mBackupService.addBackupVideo(path);
                } else {
                    mBackupPathList.remove(path);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 3: {
                if (insertId > 0L) {
                    backupFile.setId(insertId);
                    mBackupService.addBackupAudio(path);
                }else  {
                    mBackupPathList.remove(path);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 4: {
                if (insertId > 0L) {
                    backupFile.setId(insertId);
                    mBackupService.addBackupDoc(path);
                }else  {
                    mBackupPathList.remove(path);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            default:
                break;
        }
        // The loading indicator is dismissed 200 ms later whether the insert worked or not.
        refreshListDelayed();
    }

    private void deleteBackupFile(String path) {
        long uid = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();
        // Returns the removed row, or null when none matched; null puts the path back into the
        // list.
        BackupFile backupFile = BackupFileDao.deleteBackupFile(uid, sn, path,backupType);
        switch (backupType) {
            case 1: {
                if (backupFile != null) {
                    mBackupService.stopBackupAlbum(backupFile);
                    // After the album backup is stopped, the transfer history for this path and
                    // type is deleted as well.
                    TransferHistoryDao.deleteBackup(uid, sn, path, OneFileType.getServerTypeName(OneFileType.PICTURE));
                } else {
                    mBackupPathList.add(path);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 2: {
                if (backupFile != null) {
                    mBackupService.stopBackupVideo(backupFile);
                    TransferHistoryDao.deleteBackup(uid, sn, path, OneFileType.getServerTypeName(OneFileType.VIDEO));
                } else {
                    mBackupPathList.add(path);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 3: {
                if (backupFile != null) {
                    mBackupService.stopBackupAudio(backupFile);
                    TransferHistoryDao.deleteBackup(uid, sn, path, OneFileType.getServerTypeName(OneFileType.AUDIO));
                } else {
                    mBackupPathList.add(path);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 4: {
                if (backupFile != null) {
                    mBackupService.stopBackupDoc(backupFile);
                    TransferHistoryDao.deleteBackup(uid, sn, path, OneFileType.getServerTypeName(OneFileType.DOC));
                } else {
                    mBackupPathList.add(path);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            default:
                break;
        }
        refreshListDelayed();
    }

    /**
     * Only dismisses the loading indicator after 200 ms; the directory list is not reloaded.
     */
    private void refreshListDelayed() {
        new Handler().postDelayed(this::dismissLoading, 200);
    }

    private void getDocFileList() {
        // onStart shows loading and onComplete applies the same filter and empty-state switch as
        // the media store path.
        LocalDocSortTask task = new LocalDocSortTask(this, LocalFileType.DOC, new LocalDocSortTask.onLocalSortListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onComplete(LocalFileType type, List<PhotoDirectory> data) {
                dismissLoading();
                directories.clear();
                for (PhotoDirectory directory:data) {
                    if(directory.getPhotos().size()>0){
                        if(directory.getPhotos().get(0).getPath().contains("/Lenovo/SswwSmartstorage/"))
                            continue;
                        directories.add(directory);
                    }
                }
                mAdapter.notifyDataSetChanged();
                if (EmptyUtils.isEmpty(directories)) {
                    dirListView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    dirListView.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onStart(LocalFileType type) {
                showLoading(R.string.loading,true);
            }
        });
        // Results come back through the listener above instead of a return value.
        task.execute(0);
    }
}
