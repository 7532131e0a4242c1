package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;

import java.util.List;

/**
 * Singleton queue of safe-box downloads: DownloadManager's queue of its own, with the history in
 * SafeBoxTransferDao (type 1). That table has no status column, so stored rows come back as WAIT.
 */
public class DownloadBoxManager extends DownloadManager {

    private static final DownloadBoxManager INSTANCE = new DownloadBoxManager();

    private DownloadBoxManager() {
    }

    public static DownloadBoxManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void initDownloadRecord() {
        LoginEliSt loginEliSt = deviceLogin();
        if (loginEliSt == null) {
            return;
        }
        List<SafeBoxTrans> list = SafeBoxTransferDao.all(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), 1, false);
        for (SafeBoxTrans trans : list) {
            restore(trans.getSrcPath(), trans.getName(), trans.getToPath(), trans.getSize(), trans.getLength(), TransferState.WAIT);
        }
    }

    @Override
    protected void clearHistory(long uid, String sn) {
        SafeBoxTransferDao.clear(uid, sn, 1, false);
    }

    @Override
    protected void setTransStatus(DownloadElement element, int status) {
    }

    /**
     * The download's API stores the length in the safe-box table as it goes.
     */
    @Override
    protected void storeLength(DownloadElement element) {
    }
}
