/*
 * Six web page kinds; enums serialize by constant name, so renaming one changes what receivers
 * decode.
 */
package com.lenovo.ssww.smartstorage.constant;

import java.io.Serializable;

//WEB 地址类型
public enum WebUrlType implements Serializable {
    DEFAULT,
    WEB_URL_TYPE_PRIVACY,
    WEB_URL_TYPE_OPEN_SOURCE_CODE_LICENSE,
    WEB_URL_TYPE_FEEDBACK,
    WEB_URL_TYPE_HELP_PAGE1,
    WEB_URL_TYPE_HELP_PAGE2
}
