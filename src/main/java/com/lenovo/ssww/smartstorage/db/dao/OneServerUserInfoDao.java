/*
 * Keeps one OneServerUserInfo record as separate EncryptedDataHolder values: the profile fields,
 * the values stored under access_token and refresh_token with their expiry entries, and the
 * create, login and update times plus registed. insertOrUpdate and delete cover the same fourteen
 * keys, and lastUser reads them back, using uid to decide whether a user is stored. The keys have
 * no prefix, for example "uid" and "phone", so any other code writing to the same holder must
 * avoid these names.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import androidx.annotation.Nullable;

import com.lenovo.ssww.smartstorage.db.EncryptedDataHolder;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;

import java.util.Objects;

public class OneServerUserInfoDao {

    public OneServerUserInfoDao() {
    }

    /**
     * oneServerUser must be non-null. Each value is written by its own call, with whatever type
     * its getter returns. lastUser reads the five time values back with a 0L fallback and registed
     * with 0, so a changed getter type would no longer match how it is read.
     */
    public  static void insertOrUpdate(OneServerUserInfo oneServerUser) {

        EncryptedDataHolder.getInstance().setValue("uid", oneServerUser.getUid());
        EncryptedDataHolder.getInstance().setValue("username", oneServerUser.getUsername());
        EncryptedDataHolder.getInstance().setValue("phone", oneServerUser.getPhone());
        EncryptedDataHolder.getInstance().setValue("nation", oneServerUser.getNation());
        EncryptedDataHolder.getInstance().setValue("nickname", oneServerUser.getNickname());
        EncryptedDataHolder.getInstance().setValue("avatar", oneServerUser.getAvatar());

        EncryptedDataHolder.getInstance().setValue("access_token", oneServerUser.getAccessVt());
        EncryptedDataHolder.getInstance().setValue("at_expires_in", oneServerUser.getAccessVtTime());
        EncryptedDataHolder.getInstance().setValue("refresh_token", oneServerUser.getRefreshVt());
        EncryptedDataHolder.getInstance().setValue("rt_expires_in", oneServerUser.getRefreshVtTime());

        EncryptedDataHolder.getInstance().setValue("create_at", oneServerUser.getCreateAt());
        EncryptedDataHolder.getInstance().setValue("login_at", oneServerUser.getLoginAt());
        EncryptedDataHolder.getInstance().setValue("update_at", oneServerUser.getUpdateAt());
        EncryptedDataHolder.getInstance().setValue("registed", oneServerUser.getRegisted());
    }

    /**
     * Deletes each key that insertOrUpdate writes. Afterwards uid falls back to "" and lastUser
     * returns null.
     */
    public static void delete(){
        EncryptedDataHolder.getInstance().deleteKey("uid");
        EncryptedDataHolder.getInstance().deleteKey("username");
        EncryptedDataHolder.getInstance().deleteKey("phone");
        EncryptedDataHolder.getInstance().deleteKey("nation");
        EncryptedDataHolder.getInstance().deleteKey("nickname");
        EncryptedDataHolder.getInstance().deleteKey("avatar");

        EncryptedDataHolder.getInstance().deleteKey("access_token");
        EncryptedDataHolder.getInstance().deleteKey("at_expires_in");
        EncryptedDataHolder.getInstance().deleteKey("refresh_token");
        EncryptedDataHolder.getInstance().deleteKey("rt_expires_in");

        EncryptedDataHolder.getInstance().deleteKey("create_at");
        EncryptedDataHolder.getInstance().deleteKey("login_at");
        EncryptedDataHolder.getInstance().deleteKey("update_at");
        EncryptedDataHolder.getInstance().deleteKey("registed");
    }

    /**
     * Returns null when uid reads as "", so a user saved with an empty uid counts as none. The uid
     * already read is reused rather than looked up again. The other text fields fall back to "".
     */
    public static @Nullable OneServerUserInfo lastUser() {

        String value = EncryptedDataHolder.getInstance().getValue("uid", "");


        if (Objects.equals(value, "")){
            return null;
        }

        OneServerUserInfo oneServerUser = new OneServerUserInfo();

        oneServerUser.setUid(value);
        oneServerUser.setUsername(EncryptedDataHolder.getInstance().getValue("username", ""));
        oneServerUser.setPhone(EncryptedDataHolder.getInstance().getValue("phone", ""));
        oneServerUser.setNation(EncryptedDataHolder.getInstance().getValue("nation", ""));
        oneServerUser.setNickname(EncryptedDataHolder.getInstance().getValue("nickname", ""));

        oneServerUser.setAvatar(EncryptedDataHolder.getInstance().getValue("avatar",""));
        oneServerUser.setAccessVt(EncryptedDataHolder.getInstance().getValue("access_token",""));
        // at_expires_in, rt_expires_in, create_at, login_at and update_at fall back to 0L when
        // absent, so a 0 here can mean the value was never stored.
        oneServerUser.setAccessVtTime(EncryptedDataHolder.getInstance().getValue("at_expires_in",0L));
        oneServerUser.setRefreshVt(EncryptedDataHolder.getInstance().getValue("refresh_token",""));

        oneServerUser.setRefreshVtTime(EncryptedDataHolder.getInstance().getValue("rt_expires_in",0L));
        oneServerUser.setCreateAt(EncryptedDataHolder.getInstance().getValue("create_at",0L));
        oneServerUser.setLoginAt(EncryptedDataHolder.getInstance().getValue("login_at",0L));
        oneServerUser.setUpdateAt(EncryptedDataHolder.getInstance().getValue("update_at",0L));

        oneServerUser.setRegisted(EncryptedDataHolder.getInstance().getValue("registed",0));

        return oneServerUser;
    }
}
