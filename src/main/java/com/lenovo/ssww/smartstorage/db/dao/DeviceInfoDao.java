/*
 * Keeps one device's details as separate EncryptedDataHolder values under fixed "device_" keys
 * instead of a database table. insertOrUpdate overwrites the same keys each time, so only the last
 * saved device is kept. lastDevice rebuilds a Device from those keys, and delete removes the same
 * set. All three methods must name the same keys: a key that is written but not deleted survives
 * delete, and a key that is never written reads back as its fallback.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import androidx.annotation.Nullable;

import com.lenovo.ssww.smartstorage.db.EncryptedDataHolder;
import com.lenovo.ssww.smartstorage.db.bean.Device;

import java.util.Objects;

public class DeviceInfoDao {

    public DeviceInfoDao() {

    }

    /**
     * device must be non-null, and each field is stored by its own setValue call. device_isLan
     * holds the boolean from isLan. device_api_port is filled from getLanPort, the same source as
     * device_lanPort.
     */
    public static void insertOrUpdate(Device device) {
        EncryptedDataHolder.getInstance().setValue("device_mac", device.getMac());
        EncryptedDataHolder.getInstance().setValue("device_sn", device.getSn());
        EncryptedDataHolder.getInstance().setValue("device_name", device.getName());
        EncryptedDataHolder.getInstance().setValue("device_wanIp", device.getWanIp());
        EncryptedDataHolder.getInstance().setValue("device_lanPort", device.getLanPort());

        EncryptedDataHolder.getInstance().setValue("device_domain", device.getDomain());
        EncryptedDataHolder.getInstance().setValue("device_lanIp", device.getLanIp());
        EncryptedDataHolder.getInstance().setValue("device_isLan", device.isLan());
        EncryptedDataHolder.getInstance().setValue("device_version", device.getVersion());

        EncryptedDataHolder.getInstance().setValue("device_verNo", device.getVerNo());
        EncryptedDataHolder.getInstance().setValue("device_sid", device.getSid());
        EncryptedDataHolder.getInstance().setValue("device_product", device.getProduct());
        EncryptedDataHolder.getInstance().setValue("device_model", device.getModel());

        EncryptedDataHolder.getInstance().setValue("device_api_port", device.getLanPort());

    }

    /**
     * Removes each key that insertOrUpdate writes, after which device_sn reads as "" and
     * lastDevice returns null.
     */
    public static void delete() {
        EncryptedDataHolder.getInstance().deleteKey("device_mac");
        EncryptedDataHolder.getInstance().deleteKey("device_sn");
        EncryptedDataHolder.getInstance().deleteKey("device_name");
        EncryptedDataHolder.getInstance().deleteKey("device_wanIp");
        EncryptedDataHolder.getInstance().deleteKey("device_lanPort");


        EncryptedDataHolder.getInstance().deleteKey("device_domain");
        EncryptedDataHolder.getInstance().deleteKey("device_lanIp");
        EncryptedDataHolder.getInstance().deleteKey("device_isLan");
        EncryptedDataHolder.getInstance().deleteKey("device_version");

        EncryptedDataHolder.getInstance().deleteKey("device_verNo");
        EncryptedDataHolder.getInstance().deleteKey("device_sid");
        EncryptedDataHolder.getInstance().deleteKey("device_product");
        EncryptedDataHolder.getInstance().deleteKey("device_model");

        EncryptedDataHolder.getInstance().deleteKey("device_api_port");
    }

    /**
     * Returns null when device_sn reads as "", so a device saved with an empty sn counts as none.
     * Otherwise every text field falls back to "" and isLan falls back to false.
     */
    public static @Nullable
    Device lastDevice() {
        String value = EncryptedDataHolder.getInstance().getValue("device_sn", "");


        if (Objects.equals(value, "")){
            return null;
        }

        Device device = new Device();

        device.setMac(EncryptedDataHolder.getInstance().getValue("device_mac", ""));
        device.setSn(EncryptedDataHolder.getInstance().getValue("device_sn", ""));
        device.setName(EncryptedDataHolder.getInstance().getValue("device_name", ""));
        device.setWanIp(EncryptedDataHolder.getInstance().getValue("device_wanIp", ""));
        device.setLanPort(EncryptedDataHolder.getInstance().getValue("device_lanPort", ""));

        device.setDomain(EncryptedDataHolder.getInstance().getValue("device_domain", ""));
        device.setLanIp(EncryptedDataHolder.getInstance().getValue("device_lanIp", ""));
        device.setLan(EncryptedDataHolder.getInstance().getValue("device_isLan", false));
        device.setVersion(EncryptedDataHolder.getInstance().getValue("device_version", ""));

        device.setVerNo(EncryptedDataHolder.getInstance().getValue("device_verNo", ""));
        device.setSid(EncryptedDataHolder.getInstance().getValue("device_sid", ""));
        device.setProduct(EncryptedDataHolder.getInstance().getValue("device_product", ""));
        device.setModel(EncryptedDataHolder.getInstance().getValue("device_model", ""));

        // setLanPort runs twice, and this later call with device_api_port replaces the value read
        // from device_lanPort. insertOrUpdate fills both keys from getLanPort, so for data stored
        // there the two agree.
        device.setLanPort(EncryptedDataHolder.getInstance().getValue("device_api_port", ""));

        return device;
    }
}
