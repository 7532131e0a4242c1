/*
 * Carries a progress snapshot of one backup run: its name, a numeric backup type, a transfer
 * state, a speed string, and total and count figures. The constructor sets every field except the
 * exception, which stays null until setException is called, so code that reads getException must
 * handle null. All fields but backupName can change later through setters. toString prints all
 * seven fields.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup;

import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;

/**
 * 备份信息的状态
 */
public class BackupTrans {
    private String backupName;
    private int backupType;//备份类型
    private TransferState state;
    /**
     * Speed is stored as a String, so it is neither parsed nor checked here.
     */
    private String speed;
    /**
     * Nothing ties count to total. A count above total, or a total of zero, is stored exactly as
     * given.
     */
    private int total;
    private int count;
    /**
     * This field is package-private and has no initializer. It is null until setException runs,
     * and code in the same package can also assign it directly.
     */
    TransferException exception;

    public BackupTrans(String backupName, int backupType, TransferState state, String speed, int total, int count) {
        this.backupName = backupName;
        this.backupType = backupType;
        this.state = state;
        this.speed = speed;
        this.total = total;
        this.count = count;
    }

    public String getBackupName() {
        return backupName;
    }

    public int getBackupType() {
        return backupType;
    }

    public int getCount() {
        return count;
    }

    public TransferException getException() {
        return exception;
    }

    public String getSpeed() {
        return speed;
    }

    public TransferState getState() {
        return state;
    }

    public int getTotal() {
        return total;
    }

    public void setBackupType(int backupType) {
        this.backupType = backupType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setException(TransferException exception) {
        this.exception = exception;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setState(TransferState state) {
        this.state = state;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "BackupTrans{" +
                "backupName='" + backupName + '\'' +
                ", backupType=" + backupType +
                ", state=" + state +
                ", speed='" + speed + '\'' +
                ", total=" + total +
                ", count=" + count +
                ", exception=" + exception +
                '}';
    }
}
