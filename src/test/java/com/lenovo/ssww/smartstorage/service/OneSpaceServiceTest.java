package com.lenovo.ssww.smartstorage.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.Screens;
import com.lenovo.ssww.smartstorage.db.bean.BackupSettings;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.BackupSettingDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.EventMsgManager;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OneSpaceServiceTest {

    /** A device login starts the token refresher and the event socket; the next login also restores
     * the unfinished uploads (which then reach the device) and starts the backups that are on.
     * Logging out stops all of it. */
    @Test
    public void loginStartsTheSessionAndLogoutStopsIt() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        Host.until("event socket", () -> EventMsgManager.getInstance().isConnect(), 10000);
        assertTrue(refresherRunning());
        OneSpaceService service = MyApplication.getService();

        // An upload left unfinished and album backup switched on, as the upload and backup screens
        // record them.
        byte[] photo = "photo".getBytes();
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/left.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo);
        LoginEliSt session = LoginManage.getInstance().getLoginEliSt();
        long now = System.currentTimeMillis();
        TransferHistoryDao.insert(new TransferHistory(now, (long) session.getUserInfo().getUid(), Host.SN,
                TransferHistoryDao.getTransferType(false), file.getName(), file.getPath(), "public\\",
                (long) photo.length, 0L, 0L, now, false, false));
        BackupSettings settings = session.getBackupSettings();
        settings.setAutoBackupAlbum(true);
        // Saved through the DAO so the switch survives the relaunch; only album backup is turned
        // on.
        BackupSettingDao.update(settings);

        EliNetHelper.getInstance().destory();
        Screens.agreePrivacy();
        // The relaunch must reach MainActivity, which signs in again and so restores the recorded
        // upload.
        Screens.relaunch();
        assertEquals(MainActivity.class.getName(), Screens.next());
        File uploaded = Host.onDevice("public\\left.jpg");
        // The 15 s wait leaves room for the delay after login before stored transfers are
        // restored.
        Host.until("restored upload", uploaded::isFile, 15000);
        assertArrayEquals(photo, Files.readAllBytes(uploaded.toPath()));
        assertTrue(service.isAlbumBackingUp());
        // Video backup was never switched on, so it must stay off while album backup runs.
        assertFalse(service.isBackingUpVideo());

        main.doLoginOut();
        Host.until("event socket closed", () -> !EventMsgManager.getInstance().isConnect(), 10000);
        Host.until("refresher stopped", () -> !refresherRunning(), 10000);
        assertFalse(service.isAlbumBackingUp());
        // Logout must also stop backups and empty the upload queue, not only close the socket and
        // refresher.
        assertTrue(service.getUploadList().isEmpty());
    }

    /** Whether the token refresher's thread is alive. */
    private static boolean refresherRunning() {
        // A thread counts only while a frame of EliVtManage is on its current stack.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().isAlive()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(EliVtManage.class.getName())));
    }
}
