/*
 * Key names for values kept in local preferences; each value is distinct, so no two settings share
 * a stored slot.
 */
package com.lenovo.ssww.smartstorage.constant;

public class SharedPreferencesKeys {

    public static final String NEED_GUIDE = "isNeedGuide";
    public static final String NEED_PRIVATE_GUIDE = "isNeedPrivateGuide";
    public static final String NEED_CHECK_CLICK = "isNeedCheckClick";
    public static final String ANDROID_DEVICE_ID = "smartstorage_deviceId";
    public static final String NEED_FIRST_LAUNCH = "isNeedFirstLaunch";
    public static final String SAFEBOX_CODE_CLOCK = "safeBoxCodeClock";
    public static final String PIN_CODE_CLOCK = "pinCodeClock";
    /**
     * The only all-uppercase value; lookups are case-sensitive, so the exact string must be used.
     */
    public static final String TEST_SPEED = "TESTSPEED";
    public static final String NEED_SHOW_FIRST_CLICK_UPLOAD = "showFirstClickUpload";
    public static final String NEED_SHOW_FIRST_CLICK_BACKUP = "showFirstClickBackup";
    public static final String NEED_SHOW_LOW_POWER = "showLowPower";

}
