/*
 * Keeps the one-server access token fresh and logs the client back into its storage device with
 * each new token. refreshEliVt() sends the stored refresh token and, on success, saves the new
 * token pair and times to the database and to LoginManage, then calls doAccessToken() to get a new
 * device session. refreshing() starts one background thread that sleeps until about a minute
 * before the access token's expiry and then calls refreshEliVt(). Any failure sets needLogOut,
 * which callers poll through isNeedLogOut(), and stop() clears it again.
 */
package com.lenovo.ssww.smartstorage.model;

import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.AccessOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerRefreshAccessTokenApi;

public class EliVtManage {
    private static final String TAG = EliVtManage.class.getSimpleName();
    private static final EliVtManage INSTANCE = new EliVtManage();

    /**
     * Loop flag for the background thread, read by that thread and written under this object's
     * lock, hence volatile.
     */
    private volatile boolean isRefreshing = false;
    /**
     * Set when no user is found, when the refresh token's time has passed, when the refresh call
     * fails, or when no device is found for the device login; cleared by a successful refresh or
     * by stop().
     */
    private boolean needLogOut = false;
    /**
     * Holds at most one refresh thread; stop() sets it to null so the next refreshing() call
     * builds a new thread, since a Java thread can only be started once.
     */
    private Thread mThread;

    public static EliVtManage getInstance() {
        return INSTANCE;
    }

    public boolean isNeedLogOut() {
        return needLogOut;
    }

    /**
     * Takes the user from memory first and falls back to the last user saved in the database; with
     * neither, it asks for a logout instead of making a request.
     */
    public synchronized void refreshEliVt() {
        OneServerUserInfo oneServerUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (oneServerUserInfo == null) {
            oneServerUserInfo = OneServerUserInfoDao.lastUser();
        }
        if (oneServerUserInfo == null) {
            needLogOut = true;
            return;
        }
        // Refresh times are epoch milliseconds, with a 3 s margin: refreshVtTime 10,000 and now
        // 13,000 gives 13,000 <= 13,000, so no refresh is sent and logout is requested.
        if (oneServerUserInfo.getRefreshVtTime() + 3 * 1000 <= System.currentTimeMillis()) {
            needLogOut = true;
            return;
        }
        synchronized (oneServerUserInfo) {
            String refreshVt = oneServerUserInfo.getRefreshVt();
            // Effectively-final copy for the listener, because the local variable is reassigned
            // above and so cannot be captured.
            final OneServerUserInfo fallbackUserInfo = oneServerUserInfo;
            OneServerRefreshAccessTokenApi oneServerRefreshAccessTokenApi = new OneServerRefreshAccessTokenApi();
            oneServerRefreshAccessTokenApi.setOnRefreshListener(new OneServerRefreshAccessTokenApi.OnRefreshListener() {

                @Override
                public void onFailure(String name, int error_code, String error_msg) {
                    needLogOut = true;
                }

                @Override
                public void onStart(String name) {

                }

                @Override
                public void onSuccess(String name, String refresh_vt, String access_vt, long access_vt_time, long refresh_vt_time) {
                    needLogOut = false;
                    doAccessToken(access_vt);
                    OneServerUserInfo currentUserInfo = LoginManage.getInstance().getOneServerUserInfo();
                    // Prefers the user that LoginManage holds when the result comes back, and uses
                    // the user that started the request only if that is null.
                    final OneServerUserInfo oneServerUserInfo = currentUserInfo != null ? currentUserInfo : fallbackUserInfo;
                    if (oneServerUserInfo != null) {
                        oneServerUserInfo.setAccessVt(access_vt);
                        oneServerUserInfo.setRefreshVt(refresh_vt);
                        oneServerUserInfo.setAccessVtTime(access_vt_time);
                        oneServerUserInfo.setRefreshVtTime(refresh_vt_time);
                        // Login time is stored in seconds, unlike the millisecond token times.
                        oneServerUserInfo.setLoginAt(System.currentTimeMillis() / 1000);
                        OneServerUserInfoDao.insertOrUpdate(oneServerUserInfo);
                        LoginManage.getInstance().setOneServerUserInfo(oneServerUserInfo);
                    }
                }
            });
            oneServerRefreshAccessTokenApi.refresh(refreshVt);
        }
    }

    /**
     * Repeated calls while running do nothing, because the flag check below skips the start;
     * exceptions from start() are ignored.
     */
    public synchronized void refreshing() {
        if (mThread == null) {
            mThread = new Thread(() -> {
                while (isRefreshing) {
                    try {
                        OneServerUserInfo oneServerUserInfo = LoginManage.getInstance().getOneServerUserInfo();
                        if (oneServerUserInfo != null) {
                            long accessVtTime = oneServerUserInfo.getAccessVtTime();
                            // Time left on the access token, measured before the expiry is capped
                            // by the refresh token's expiry.
                            long pre = accessVtTime - System.currentTimeMillis();
                            if (accessVtTime > oneServerUserInfo.getRefreshVtTime()) {
                                accessVtTime = oneServerUserInfo.getRefreshVtTime();
                            }
                            // Refreshes only inside the last minute and only while no logout is
                            // pending, so a failed refresh is not retried until stop() clears the
                            // flag.
                            if (pre <= 60 * 1000) {
                                if (!isNeedLogOut()) {
                                    refreshEliVt();
                                }
                            }
                            // Sleeps until a minute before expiry, but at least 60 s when that is
                            // under 20 s: expiry 5 min away gives 240 s; expiry 70 s away gives 10
                            // s, which becomes 60 s.
                            long nextTime = accessVtTime - System.currentTimeMillis() - 60 * 1000;
                            if (nextTime < 20 * 1000) {
                                nextTime = 60 * 1000;
                            }
                            Thread.sleep(nextTime);
                        }
                    } catch (InterruptedException ignored) {

                    }
                }
            });
        }
        if (!isRefreshing) {
            isRefreshing = true;
            if (mThread != null) {
                try {
                    mThread.start();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Interrupting wakes the thread from sleep; with isRefreshing already false, its loop then
     * ends.
     */
    public synchronized void stop() {
        if (isRefreshing) {
            isRefreshing = false;
            mThread.interrupt();
            mThread = null;
        }
        needLogOut = false;
    }

    private EliVtManage() {

    }

    /**
     * Uses the new access token to log into the session's device, or the last saved device, and
     * replaces the session in LoginManage on success; device login failures are ignored.
     */
    private void doAccessToken(String access_vt) {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null) {
            return;
        }
        Device device = loginEliSt.getDevice();
        if (device == null) {
            device = DeviceInfoDao.lastDevice();
        }
        if (device == null) {
            needLogOut = true;
            return;
        }
        AccessOneDeviceApi accessOneDeviceApi = new AccessOneDeviceApi(access_vt, device);
        accessOneDeviceApi.setOnLoginListener(new AccessOneDeviceApi.OnAccessListener() {

            @Override
            public void onFailure(String name, int error_code, String error_msg) {

            }

            @Override
            public void onStart(String name) {

            }

            @Override
            public void onSuccess(String name, LoginEliSt loginEliSt) {
                LoginManage.getInstance().setLoginEliSt(loginEliSt);
            }
        });
        accessOneDeviceApi.login();
    }

}
