/*
 * Screen for turning automatic backup of photos, videos, audio and documents on or off, plus a
 * switch tied to the wifi-only setting. On each resume it copies the saved settings into the
 * switches and asks the device for disk space. If 90% or more is used, it forces every switch off
 * and makes them unclickable, stops backups and pauses transfers. Flipping a switch saves the
 * setting through the DAOs and starts or stops that backup type in the shared service. Tapping a
 * visible folder row opens SelectPhotoDirActivity with a type code from 1 to 4.
 */
package com.lenovo.ssww.smartstorage.ui.main.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.db.dao.BackupSettingDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.system.GetDiskSpaceOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.widget.SwitchButton;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.freshmanguide.FreshmanGuideComponent;
import com.lenovo.ssww.smartstorage.widget.freshmanguide.GuideBuilder;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

/**
 * Acts as click listener for the four folder rows registered in initViews.
 */
public class BackupActivity extends MyBaseActivity implements View.OnClickListener {

	private static final String TAG = BackupActivity.class.getSimpleName();
	private SwitchButton mWifiBackupSBtn;
	private SwitchButton mPhotoBackupSBtn;
	private SwitchButton mVideoBackupSBtn;
	private SwitchButton mAudioBackupSBtn;
	private SwitchButton mDocBackupSBtn;
	private RelativeLayout mVideoBackupDirLayout;
	private RelativeLayout mAudioBackupDirLayout;
	private RelativeLayout mPhotoBackupDirLayout;
	private RelativeLayout mDocBackupDirLayout;

	private RelativeLayout mGuideLayout;
	/**
	 * Stays true until the guide is about to show. While true, checkedChangeListener ignores every
	 * switch change, so the guide's first setChecked is not saved.
	 */
	private Boolean isFreshmanGuide;
	private LoginEliSt mLoginEliSt;

	/**
	 * Cached switch states. The listener compares each event with these, so a setChecked that
	 * repeats the current value does no database write or service call.
	 */
	private boolean isAutoBackupPhoto = false;
	private boolean isWifiBackup = true;
	private boolean isAutoBackupVideo = false;
	private boolean isAutoBackupAudio = false;
	private boolean isAutoBackupDoc = false;

	private OneSpaceService mBackupService;
	private TextView tvTipsDiskSpace;
	private OneSpaceService mTransferService = null;
	/**
	 * Created on the activity's thread and drives the token-refresh retries in getDiskSpace.
	 */
	private final Handler mRetryHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_backup);
		Intent intent=getIntent();
		if(intent!=null){
			isFreshmanGuide = intent.getBooleanExtra("isFreshmanGuide",false);
		}
		mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
		mBackupService = MyApplication.getService();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initData sets the switches at once; the space callback arrives later and may override
		// them when the disk is nearly full.
		getDiskSpace();
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume calls getDiskSpace again, which restarts the retries.
		mRetryHandler.removeCallbacksAndMessages(null);
	}

	private void getDiskSpace() {
		// When a token refresh is pending, earlier queued retries are cleared so only one is ever
		// waiting, and the query is tried again after 2 seconds, repeating until no refresh is
		// needed.
		if (isInvalidRefresh()) return;
		if (isNeedRefreshToken()) {
			mRetryHandler.removeCallbacksAndMessages(null);
			mRetryHandler.postDelayed(() -> {
				getDiskSpace();
			}, 2000);
			return;
		}

		GetDiskSpaceOneDeviceApi spaceApi = new GetDiskSpaceOneDeviceApi(mLoginEliSt);
		spaceApi.setOnGetDiskSpaceListener(new GetDiskSpaceOneDeviceApi.OnGetDiskSpaceListener() {
			@Override
			public void onStart(String sn) {
			}

			@Override
			public void onSuccess(String sn, long totalSpace, long usedSpace, long surplusSpace) {
				// Guards the percentage division below against a zero divisor.
				if (totalSpace == 0) {
					ToastHelper.showToast(R.string.tip_get_error);
					return;
				}

				// Integer division truncates: used 950 of total 1000 gives 95, so the full-disk
				// branch runs; used 899 of 1000 gives 89, so the normal branch runs.
				long usedPercent = (usedSpace * 100) / totalSpace;
				int percent = (int) usedPercent;
				// Disk almost full: turn off all backups and pause transfers
				if (percent >= 90) {
					tvTipsDiskSpace.setVisibility(View.VISIBLE);
					mPhotoBackupSBtn.setChecked(false);
					mWifiBackupSBtn.setChecked(false);
					mVideoBackupSBtn.setChecked(false);
					mAudioBackupSBtn.setChecked(false);
					mDocBackupSBtn.setChecked(false);
					mPhotoBackupSBtn.setClickable(false);
					mWifiBackupSBtn.setClickable(false);
					mVideoBackupSBtn.setClickable(false);
					mAudioBackupSBtn.setClickable(false);
					mDocBackupSBtn.setClickable(false);

					// Unchecking the switches only changes the UI and settings path; these calls
					// stop backups already running in the service.
					mBackupService.stopBackupVideo();
					mBackupService.stopBackupAlbum();
					mBackupService.stopBackupAudio();
					mBackupService.stopBackupDoc();

					updateButtonView(mDocBackupDirLayout, false);
					updateButtonView(mAudioBackupDirLayout, false);
					updateButtonView(mPhotoBackupDirLayout, false);
					updateButtonView(mVideoBackupDirLayout, false);

					// getService may return null here, so the pauses are skipped in that case.
					mTransferService = MyApplication.getService();
					if (mTransferService != null) {
						mTransferService.pauseDownload();
						mTransferService.pauseUpload();
						mTransferService.pauseBackup();
						mTransferService.pauseBackupVideo();
						mTransferService.pauseBackupAudio();
						mTransferService.pauseBackupDoc();
					}
				}else{
					// Undoes an earlier full-disk pass by making the switches clickable again and
					// reloading them from saved settings. The folder rows are left as they are;
					// initData sets those.
					tvTipsDiskSpace.setVisibility(View.GONE);

					mPhotoBackupSBtn.setClickable(true);
					mWifiBackupSBtn.setClickable(true);
					mVideoBackupSBtn.setClickable(true);
					mAudioBackupSBtn.setClickable(true);
					mDocBackupSBtn.setClickable(true);
					isAutoBackupPhoto = mLoginEliSt.getBackupSettings().getAutoBackupAlbum();
					mPhotoBackupSBtn.setChecked(isAutoBackupPhoto);
					isWifiBackup = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
					mWifiBackupSBtn.setChecked(!isWifiBackup);
					isAutoBackupVideo = mLoginEliSt.getBackupSettings().getAutoBackupVideo();
					mVideoBackupSBtn.setChecked(isAutoBackupVideo);
					isAutoBackupAudio = mLoginEliSt.getBackupSettings().getAutoBackupAudio();
					mAudioBackupSBtn.setChecked(isAutoBackupAudio);
					isAutoBackupDoc = mLoginEliSt.getBackupSettings().getAutoBackupDoc();
					mDocBackupSBtn.setChecked(isAutoBackupDoc);
				}

			}

			// On failure nothing changes, so the switches keep the state initData gave them.
			@Override
			public void onFailure(String sn, int errorno, String message) {
			}
		});
		spaceApi.getSpace();
	}

	/**
	 * Runs only when the login and both settings objects exist; otherwise the switches keep their
	 * layout defaults. Each folder row is shown only while its backup type is on.
	 */
	private void initData() {
		if (mLoginEliSt != null && mLoginEliSt.getUserSettings() != null
				&& mLoginEliSt.getBackupSettings() != null) {
			isAutoBackupPhoto = mLoginEliSt.getBackupSettings().getAutoBackupAlbum();
			mPhotoBackupSBtn.setChecked(isAutoBackupPhoto);

			isWifiBackup = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
			// The switch shows the inverse of the wifi-only flag: wifi-only true leaves the switch
			// unchecked.
			mWifiBackupSBtn.setChecked(!isWifiBackup);
			
			isAutoBackupVideo = mLoginEliSt.getBackupSettings().getAutoBackupVideo();
			mVideoBackupSBtn.setChecked(isAutoBackupVideo);
			
			isAutoBackupAudio = mLoginEliSt.getBackupSettings().getAutoBackupAudio();
			mAudioBackupSBtn.setChecked(isAutoBackupAudio);
			
			isAutoBackupDoc = mLoginEliSt.getBackupSettings().getAutoBackupDoc();
			mDocBackupSBtn.setChecked(isAutoBackupDoc);
			
			updateButtonView(mVideoBackupDirLayout,isAutoBackupVideo);
			updateButtonView(mPhotoBackupDirLayout,isAutoBackupPhoto);
			updateButtonView(mAudioBackupDirLayout,isAutoBackupAudio);
			updateButtonView(mDocBackupDirLayout,isAutoBackupDoc);
		}
	}

	/**
	 * Binds the views, attaches one shared listener to all five switches and registers this
	 * activity as click listener for the four folder rows.
	 */
	private void initViews() {
		TitleBackLayout mTitleLayout = $(R.id.layout_title);
		mTitleLayout.setLeftTextVisible(false);
		mTitleLayout.setOnClickBack(this);
		mTitleLayout.setTitle(R.string.backup_setting);

		mTitleLayout.setTransBtnVisible(View.INVISIBLE);
		mTitleLayout.setTransButtonRes(R.drawable.nav_back_black);
		// The disk-space tip starts hidden until the space query reports 90% or more used.
		tvTipsDiskSpace =$(R.id.tv_tips_disk_space,View.GONE);

		mPhotoBackupSBtn = $(R.id.btn_auto_backup_pic);
		mVideoBackupSBtn = $(R.id.btn_auto_backup_video);
		mAudioBackupSBtn= $(R.id.btn_auto_backup_audio);
		mWifiBackupSBtn = $(R.id.btn_wifi_backup);
		mDocBackupSBtn = $(R.id.btn_auto_backup_doc);
		mGuideLayout = $(R.id.layout_guide_photo);
		mPhotoBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
		mVideoBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
		mAudioBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
		mWifiBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
		mDocBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);

		mPhotoBackupDirLayout=$(R.id.layout_backup_photo,this);
		mVideoBackupDirLayout=$(R.id.layout_backup_video,this);
		mAudioBackupDirLayout=$(R.id.layout_backup_audio,this);
		mDocBackupDirLayout=$(R.id.layout_backup_doc,this);
		
		// The guide path checks the photo switch while the flag still blocks saving. After 100 ms
		// it posts to the guide layout, which defers the work so the switch has been laid out
		// before showGuideView reads its position.
		if (isFreshmanGuide){
			mPhotoBackupSBtn.setChecked(true);
			new Handler().postDelayed(() -> {
				mGuideLayout.post(() -> {
					isFreshmanGuide =false;
					showGuideView();
				});
			}, 100);
		}
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden row takes no space.
	 */
	private void updateButtonView(RelativeLayout btn, boolean visible) {
		if (visible) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Every media case first checks the new state against its cached field, then updates the
	 * cache, writes the settings object, persists it, and only then starts or stops the service.
	 * This order keeps the cache and the database in step before any backup work begins.
	 */
	private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			if (isFreshmanGuide || mLoginEliSt == null
					|| mLoginEliSt.getUserSettings() == null
					|| mLoginEliSt.getBackupSettings() == null)
				return;
			switch (compoundButton.getId()) {
			case R.id.btn_auto_backup_pic: {
				if (isAutoBackupPhoto != b) {
					isAutoBackupPhoto = b;
					mLoginEliSt.getBackupSettings()
							.setAutoBackupAlbum(isAutoBackupPhoto);
					BackupSettingDao.update(mLoginEliSt.getBackupSettings());
					if (isAutoBackupPhoto) {
						updateButtonView(mPhotoBackupDirLayout, true);
						mBackupService.startBackupAlbum();
						// Only the photo and video cases add a default folder; the audio and doc
						// cases do not.
						addDefaultDir(1);
					} else {
						updateButtonView(mPhotoBackupDirLayout, false);
						mBackupService.stopBackupAlbum();
						// Turning a type off also removes its backup transfer history for the
						// current user and device, read from the LoginManage singleton.
						TransferHistoryDao.deleteBackup(
								LoginManage.getInstance().getLoginEliSt()
										.getUserInfo().getUid(),
								LoginManage.getInstance().getLoginEliSt().getDevice()
										.getSn(), OneFileType
										.getServerTypeName(OneFileType.PICTURE));
					}
				}
				break;
			}

			case R.id.btn_auto_backup_video: {
				if (isAutoBackupVideo != b) {
					isAutoBackupVideo = b;
					mLoginEliSt.getBackupSettings().setAutoBackupVideo(
							isAutoBackupVideo);
					BackupSettingDao.update(mLoginEliSt.getBackupSettings());
					if (isAutoBackupVideo) {
						mBackupService.startBackupVideo();
						addDefaultDir(2);
						updateButtonView(mVideoBackupDirLayout, true);
					} else {
						mBackupService.stopBackupVideo();
						updateButtonView(mVideoBackupDirLayout, false);
						TransferHistoryDao.deleteBackup(
								LoginManage.getInstance().getLoginEliSt()
										.getUserInfo().getUid(),
								LoginManage.getInstance().getLoginEliSt().getDevice()
										.getSn(), OneFileType
										.getServerTypeName(OneFileType.VIDEO));
					}
				}

				break;
			}

			case R.id.btn_auto_backup_audio: {
				if (isAutoBackupAudio != b) {
					isAutoBackupAudio = b;
					mLoginEliSt.getBackupSettings().setAutoBackupAudio(
							isAutoBackupAudio);
					BackupSettingDao.update(mLoginEliSt.getBackupSettings());
					if (isAutoBackupAudio) {
						mBackupService.startBackupAudio();
						updateButtonView(mAudioBackupDirLayout, true);
						
					} else {
						mBackupService.stopBackupAudio();
						updateButtonView(mAudioBackupDirLayout, false);
						TransferHistoryDao.deleteBackup(
								LoginManage.getInstance().getLoginEliSt()
										.getUserInfo().getUid(),
								LoginManage.getInstance().getLoginEliSt().getDevice()
										.getSn(), OneFileType
										.getServerTypeName(OneFileType.AUDIO));
					}
				}

				break;
			}
			
			case R.id.btn_auto_backup_doc: {
				if (isAutoBackupDoc != b) {
					isAutoBackupDoc= b;
					mLoginEliSt.getBackupSettings().setAutoBackupDoc(
							isAutoBackupDoc);
					BackupSettingDao.update(mLoginEliSt.getBackupSettings());
					if (isAutoBackupDoc) {
						mBackupService.startBackupDoc();
						updateButtonView(mDocBackupDirLayout, true);
					} else {
						mBackupService.stopBackupDoc();
						updateButtonView(mDocBackupDirLayout, false);
						TransferHistoryDao.deleteBackup(
								LoginManage.getInstance().getLoginEliSt()
								.getUserInfo().getUid(),
								LoginManage.getInstance().getLoginEliSt().getDevice()
								.getSn(), OneFileType
								.getServerTypeName(OneFileType.DOC));
					}
				}
				
				break;
			}

			// Unlike the media cases there is no change check, so every callback rewrites the user
			// settings.
			case R.id.btn_wifi_backup: {
				isWifiBackup = b;
				// Stores the inverse of the checked state: checked means wifi-only is false.
				mLoginEliSt.getUserSettings().setIsBackupAlbumOnlyWifi(
						!isWifiBackup);
				UserSettingDao.update(mLoginEliSt.getUserSettings());
				break;
			}

			default:
				break;
			}
		}
	};
	/**
	 * A row opens folder selection only while its type is enabled; codes are 1 photo, 2 video, 3
	 * audio and 4 doc.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.layout_backup_photo: {
			if(isAutoBackupPhoto)
			gotoSelectActivity(1);
			break;
		}
		case R.id.layout_backup_video: {
			if(isAutoBackupVideo)
			gotoSelectActivity(2);
			break;
		}
		
		case R.id.layout_backup_audio: {
			if(isAutoBackupAudio)
			gotoSelectActivity(3);
			break;
		}
		case R.id.layout_backup_doc: {
			if(isAutoBackupDoc)
			gotoSelectActivity(4);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * The type code reaches SelectPhotoDirActivity as the "backupType" extra.
	 */
	private void gotoSelectActivity(int backupType){
		Intent intent = new Intent(this,
				SelectPhotoDirActivity.class);
		intent.putExtra("backupType", backupType);
		startActivity(intent);
	}
	
	/**
	 * Highlights the photo switch with a rounded, padded cutout. The flag is cleared before this
	 * runs, so the onShown and onDismiss toggles pass through checkedChangeListener and are saved,
	 * starting photo backup and then stopping it and deleting its history.
	 */
	private void showGuideView() {
		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(mPhotoBackupSBtn).setAlpha(150)
		.setHighTargetCorner(50)
		.setHighTargetPadding(20);
		builder.setOnVisibilityChangedListener(new  GuideBuilder.OnVisibilityChangedListener() {
			@Override
			public void onShown() {
			mPhotoBackupSBtn.setChecked(true);
			}

			@Override
			public void onDismiss() {
				mPhotoBackupSBtn.setChecked(false);
			}
		});
		// Horizontal offset of the switch centre from the screen centre. For example, left 600 and
		// width 120 give 660; a screen width of 1080 gives 540; the difference is 120 px, which is
		// converted to dp for the guide text.
		int btn_x= mPhotoBackupSBtn.getLeft()+mPhotoBackupSBtn.getWidth()/2;
		int screen_w=getResources().getDisplayMetrics().widthPixels;
		int screen_x=screen_w/2;
		int diff_x=btn_x-screen_x;
				builder.addComponent(new FreshmanGuideComponent(this, getString(
				R.string.txt_guide_photo_backup), false, DisplayUtil.px2dip(this,diff_x)));
		builder.createGuide().show(this);
	}

	/**
	 * Inserts a BackupFile row for the phone camera folder under the current user and device with
	 * the given type. A returned id above 0 means the insert succeeded, and the folder is then
	 * registered with the service. Types other than 1 and 2 only insert the row.
	 */
	private void addDefaultDir(int backupType) {
		String serverAlbumDir = Constants.PHONE_CAMERA_DIR;
		BackupFile defaultCamera = new BackupFile(null, mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(),serverAlbumDir,
				true,  backupType, 2,0L,0L);
		long result=BackupFileDao.insertBackupFile(defaultCamera);
		if(backupType==1){
			if(result>0){
				defaultCamera.setId(result);
				new Thread(()->{
					// Album registration runs on a new background thread, while video registration
					// below runs on the calling thread.
					mBackupService.addBackupAlbum(serverAlbumDir);
				}).start();
			}
		}
		if(backupType==2){
			if(result>0){
				defaultCamera.setId(result);
				mBackupService.addBackupVideo(serverAlbumDir);
			}
		}
	}

}
