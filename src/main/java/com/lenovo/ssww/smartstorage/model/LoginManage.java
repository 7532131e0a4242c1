/*
 * Singleton that keeps the current device session and one-server user in memory for the other
 * managers. A session counts as logged in only when the user, device and token are all present,
 * and logout() deletes the saved user, device and one-server user from the database as well as the
 * in-memory copies.
 */
package com.lenovo.ssww.smartstorage.model;

import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.UserInfoDao;

public class LoginManage {
    private LoginEliSt loginEliSt = null;
    private OneServerUserInfo oneServerUserInfo = null;

    private static final LoginManage INSTANCE = new LoginManage();

    public static LoginManage getInstance() {
        return INSTANCE;
    }

    public LoginEliSt getLoginEliSt() {
        return loginEliSt;
    }

    public OneServerUserInfo getOneServerUserInfo() {
        return oneServerUserInfo;
    }

    /**
     * All four checks must pass; a session without a device or token is not treated as logged in.
     */
    public boolean isLogin() {
        return loginEliSt != null &&
                loginEliSt.getUserInfo() != null &&
                loginEliSt.getDevice() != null &&
                loginEliSt.getEliSt() != null;
    }

    public void logout() {
        UserInfoDao.deleteUser();
        DeviceInfoDao.delete();
        OneServerUserInfoDao.delete();
        loginEliSt = null;
        oneServerUserInfo = null;
    }

    public void setLoginEliSt(LoginEliSt loginEliSt) {
        this.loginEliSt = loginEliSt;
    }

    public void setOneServerUserInfo(OneServerUserInfo oneServerUserInfo) {
        this.oneServerUserInfo = oneServerUserInfo;
    }

    private LoginManage() {
    }
}
