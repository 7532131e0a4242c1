/*
 * Plays a device file in a JZVideo player, starting when a sticky EventFileMsg delivers the
 * OneFile from which the open URL and title are built. While resumed, a background UiThread posts
 * MSG_REFRESH_UI to the main-thread handler, then sleeps 3.5 seconds before the next post. For
 * each message, the handler checks free system memory and sets the buffer progress to the current
 * position when it is below Constants.MB_500. A sticky EventZenviVioMsg restarts playback two
 * seconds later with a URL rebuilt from the current login, resuming at the last position. onPause
 * stops the thread and onResume starts a fresh one.
 */
package com.lenovo.ssww.smartstorage.ui.media;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.eventbus.EventFileMsg;
import com.lenovo.ssww.smartstorage.model.eventbus.EventZenviVioMsg;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoPlayerActivity extends MyBaseActivity {

	private static final String TAG = "VideoPlayerActivity";
	private static final int MSG_REFRESH_UI = 10;

	private JzvdStd videoPlayer;
	private String title;
	private String url;
	
	private LoginEliSt mLoginEliSt;
	private OneFile mOneFile;
	private long playPosition;

	/**
	 * Null while paused; a new instance is created on each resume.
	 */
	private UiThread mThread = null;
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REFRESH_UI: {
					getFreeMem();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private void initViews() {
		videoPlayer = findViewById(R.id.jz_video);
	}

	private void startPlayAgain(){
		// The restart happens only while the network helper reports a connection; otherwise the
		// event is dropped and nothing retries it.
		if (EliNetHelper.getInstance().isConnected()) {
			mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
			// The position is read before setUp swaps in the new URL, and seekToInAdvance makes
			// startVideo resume there, so a playback at 90000 ms continues from 90000.
			playPosition = videoPlayer.getCurrentPositionWhenPlaying();
			if(playPosition>=0){
				url = OneDeviceApi.genOpenUrl(mLoginEliSt, mOneFile);
				videoPlayer.setUp(url, title);
				videoPlayer.setBufferProgress((int)playPosition);
				videoPlayer.seekToInAdvance = playPosition;
				videoPlayer.startVideo();
			}

		}
	}

	private void startRefreshUiThread(){
		// A thread is started only if none exists or the old one has ended, so two loops never run
		// at once.
		if (mThread == null || !mThread.isAlive()) {
			mThread = new UiThread();
			mThread.start();
		}
	}

	private void stopRefreshUiThread(){
		if (mThread != null) {
			// stopThread sets the stop flag and interrupts the sleep, and dropping the reference
			// lets the next resume build a new thread.
			mThread.stopThread();
			mThread = null;
		}
	}

	// 表示可以接收粘性事件
	@Override
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	@SuppressLint("DefaultLocale")
	public void Event(EventZenviVioMsg msg) {
		// Runs on the main thread, so this Handler posts startPlayAgain to the main looper after
		// 2000 ms.
		new Handler().postDelayed(() -> startPlayAgain(), 2000);
	}


	public void getFreeMem() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// availMem is in bytes and is compared directly with Constants.MB_500.
		if(memoryInfo.availMem<Constants.MB_500){
			long currentPosition = videoPlayer.getCurrentPositionWhenPlaying();
			videoPlayer.setBufferProgress((int)currentPosition);
		}
	}

	public class UiThread extends Thread{
		private boolean stop = false;
		private boolean pause = false;
		@Override
		public void run() {
			while (!stop) {
				// The wait sits in a loop under the thread's own lock, so a wake-up only continues
				// once resumeThread has cleared pause and notified.
				if (pause) {
					try {
						synchronized (this) {
							while (pause) {
								this.wait();
							}
						}
					} catch (InterruptedException e) {
					}
				}
				try {
					Message message = new Message();
					message.what = MSG_REFRESH_UI;
					handler.sendMessage(message);
					// Exceptions here, including the InterruptedException from this sleep, are
					// swallowed, so an interrupt ends the loop only because stop was set first.
					Thread.sleep(3500L);
				} catch (Exception e) {
				}
			}
		}


		public void pauseThread() {
			pause = true;
		}


		public void resumeThread() {
			synchronized (this) {
				pause = false;
				this.notify();
			}
		}

		public void stopThread() {
			stop = true;
			interrupt();
		}
	}
	@Override
	public void onBackPressed() {
		// When the player consumes the back press, the activity stays open.
		if (Jzvd.backPress()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setEventMsgListener(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		ImmersionBar.with(this).transparentBar().transparentNavigationBar().hideBar(BarHide.FLAG_HIDE_BAR).init();	//添加全屏属性，沉浸式菜单栏
		mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
		initViews();
		// Sticky events are delivered during register, and receiveMessage uses videoPlayer and
		// mLoginEliSt, so both must be set up before this call.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		Jzvd.releaseAllVideos();
		if (EventBus.getDefault().isRegistered(this)) {
			// This clears every sticky event on the default bus, not only the two types handled
			// here, so a later instance will not replay an old file.
			EventBus.getDefault().removeAllStickyEvents();
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoPlayer.onStatePause();
		videoPlayer.mediaInterface.pause();
		stopRefreshUiThread();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startRefreshUiThread();
	}

	// 表示可以接收粘性事件
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void receiveMessage(final EventFileMsg event) {
		// If the event or its file is null, url and title keep their earlier values (null at
		// first), yet setUp and startVideo still run.
		if(event!=null){
			mOneFile = event.getFile();
			if(mOneFile!=null){
				url = OneDeviceApi.genOpenUrl(mLoginEliSt, mOneFile);
				OneDeviceApi.genThumbnailUrl(mLoginEliSt, mOneFile);
				title = mOneFile.getName();
			}
		}

		videoPlayer.setUp(url, title);
		videoPlayer.startVideo();
	}

}
