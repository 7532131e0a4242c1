/*
 * Integer request codes 101 to 108, each distinct, so a result handler can tell which request
 * returned; the value, not the constant's name, identifies it.
 */
package com.lenovo.ssww.smartstorage.constant;

public class IntentRequestCode {
    // 指定日期过滤
    public static final int REQUEST_CODE_202101 = 101;
    // 多选文件
    public static final int REQUEST_CODE_202102 = 102;
    // 修改头像
    public static final int REQUEST_CODE_202104 = 103;
    // 搜索
    public static final int REQUEST_CODE_202105 = 104;
    // 从隐私空间返回公共空间
    public static final int REQUEST_CODE_202107 = 105;
    // 异地重连本地登录
    public static final int REQUEST_CODE_202108 = 106;
    // 校验修改pin码
    public static final int REQUEST_CODE_202109 = 107;
    // remove user 返回
    public static final int REQUEST_CODE_20230621 = 108;
}
