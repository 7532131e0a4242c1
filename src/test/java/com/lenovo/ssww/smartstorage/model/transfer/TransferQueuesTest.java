package com.lenovo.ssww.smartstorage.model.transfer;

import static com.lenovo.ssww.smartstorage.model.transfer.Phone.BLOCK;
import static com.lenovo.ssww.smartstorage.model.transfer.Phone.download;
import static com.lenovo.ssww.smartstorage.model.transfer.Phone.find;
import static com.lenovo.ssww.smartstorage.model.transfer.Phone.records;
import static com.lenovo.ssww.smartstorage.model.transfer.Phone.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TransferQueuesTest {
    /** An upload paused between blocks keeps the device's part and stores its offset and the pause;
     * continuing sends only what follows. The phone file changes while paused, so the device copy
     * shows which run each part came from. */
    @Test
    public void pausedUploadContinuesFromItsStoredOffset() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        hosts.setSlow(500);
        File clip = Phone.file("Movies/clip.bin", 4 * BLOCK + 1000);
        byte[] before = Files.readAllBytes(clip.toPath());
        upload(main, LocalFileType.PUBLIC, "public\\", clip);
        OneSpaceService service = MyApplication.getService();
        UploadElement element = find(service.getUploadList(), clip.getAbsolutePath());
        Host.until("two blocks", () -> element.getOffset() >= 1, 10000);

        service.pauseUpload(clip.getAbsolutePath());
        Host.run(1200);
        long received = Host.onDevice(".uploads\\" + element.getPid()).length();
        assertTrue(received > 0 && received < clip.length() && received % BLOCK == 0);
        assertEquals(TransferState.PAUSE, element.getState());
        assertEquals(received / BLOCK - 1, element.getOffset());
        assertEquals(0, (int) records(clip, "public\\").get(0).getStatus());

        byte[] after = rewrite(clip);
        hosts.setSlow(0);
        service.continueUpload(clip.getAbsolutePath());
        File onDevice = Host.onDevice("public\\clip.bin");
        Phone.waitFor("upload", onDevice, 20000);
        System.arraycopy(before, 0, after, 0, (int) received);
        assertArrayEquals(after, Files.readAllBytes(onDevice.toPath()));
    }

    /** An upload paused and continued at once, while its first block is still on its way, goes on
     * as one upload: it finishes with the phone's bytes, and once the queue is done the device
     * holds no second, unfinished upload. */
    @Test
    public void uploadPausedAndContinuedAtOnceRunsOnce() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        hosts.setSlow(500);
        File clip = Phone.file("Movies/clip.bin", 4 * BLOCK + 1000);
        upload(main, LocalFileType.PUBLIC, "public\\", clip);
        OneSpaceService service = MyApplication.getService();
        UploadElement element = find(service.getUploadList(), clip.getAbsolutePath());
        Host.until("first block sent", () -> element.getLength() > 0, 10000);

        service.pauseUpload(clip.getAbsolutePath());
        service.continueUpload(clip.getAbsolutePath());
        File onDevice = Host.onDevice("public\\clip.bin");
        Phone.waitFor("upload", onDevice, 20000);
        Phone.assertSameBytes(clip, onDevice);
        Host.until("uploads done", () -> service.getUploadList().isEmpty(), 20000);
        assertEquals(0, Host.onDevice(".uploads").list().length);
        hosts.setSlow(0);
    }

    /** A download paused part-way keeps its temp file and offset; continuing asks the device for
     * the rest only, so a device file changed meanwhile shows the split. */
    @Test
    public void pausedDownloadContinuesFromItsStoredOffset() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        hosts.setSlow(100);
        OneFile film = Phone.deviceFile("public\\film.bin", 1024 * 1024);
        byte[] before = Files.readAllBytes(Host.onDevice(film.getPath()).toPath());
        download(main, film);
        OneSpaceService service = MyApplication.getService();
        DownloadElement element = find(service.getDownloadList(), film.getPath());
        Host.until("progress", () -> element.getLength() > 200 * 1024, 10000);

        service.pauseDownload(film.getPath());
        Host.until("paused", () -> element.getOffset() > 0, 10000);
        long offset = element.getOffset();
        assertEquals(TransferState.PAUSE, element.getState());
        assertEquals(offset, new File(element.getToPath(), element.getTmpName()).length());

        byte[] after = rewrite(Host.onDevice(film.getPath()));
        hosts.setSlow(0);
        service.continueDownload(film.getPath());
        File saved = new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath(), "film.bin");
        Phone.waitFor("download", saved, 20000);
        System.arraycopy(before, 0, after, 0, (int) offset);
        assertArrayEquals(after, Files.readAllBytes(saved.toPath()));
    }

    /** A download whose reply stalls part-way ends as failed on a timeout instead of waiting for
     * ever. */
    @Test
    public void stalledDownloadEndsOnATimeout() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        hosts.setSlow(16000);
        OneFile stalled = Phone.deviceFile("public\\stalled.bin", 256 * 1024);
        download(main, stalled);
        DownloadElement element = find(MyApplication.getService().getDownloadList(), stalled.getPath());
        Host.until("timeout", () -> element.getException() == TransferException.SOCKET_TIMEOUT, 15000);
        // The device's pause outlasts the timeout; it ends before the next test stops the device.
        hosts.setSlow(0);
        Host.run(8000);
    }

    /** Transfers queued in the seconds before the service restores the stored records are not
     * queued a second time by that restore. */
    @Test
    public void transfersQueuedRightAfterLoginAreNotRestoredTwice() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Host.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        hosts.setSlow(2000);
        File clip = Phone.file("Movies/early.bin", 3 * BLOCK);
        upload(main, LocalFileType.PUBLIC, "public\\", clip);
        OneFile film = Phone.deviceFile("public\\early-film.bin", 1024 * 1024);
        download(main, film);
        Host.run(4000);

        OneSpaceService service = MyApplication.getService();
        assertEquals(1, service.getUploadList().stream().filter(e -> e.getSrcPath().equals(clip.getAbsolutePath())).count());
        assertEquals(1, service.getDownloadList().stream().filter(e -> e.getSrcPath().equals(film.getPath())).count());
        hosts.setSlow(0);
    }

    /** A picked file that is gone when its upload starts fails once and stays failed; retried once
     * it is back, it uploads. A cancelled upload leaves the queue and never lands on the device. */
    @Test
    public void failedUploadWaitsForRetryAndCancelledUploadStops() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        OneSpaceService service = MyApplication.getService();
        File note = Phone.file("Documents/note.txt", 3000);
        byte[] content = Files.readAllBytes(note.toPath());
        note.delete();
        upload(main, LocalFileType.PUBLIC, "public\\", note);
        UploadElement failed = find(service.getUploadList(), note.getAbsolutePath());
        Host.until("failure", () -> failed.getState() == TransferState.FAILED, 10000);
        assertEquals(TransferException.FILE_NOT_FOUND, failed.getException());
        Host.run(1500);
        assertEquals(TransferState.FAILED, failed.getState());

        Files.write(note.toPath(), content);
        service.retryUpload();
        Phone.waitFor("retried upload", Host.onDevice("public\\note.txt"), 20000);
        Phone.assertSameBytes(note, Host.onDevice("public\\note.txt"));

        hosts.setSlow(500);
        File big = Phone.file("Movies/big.bin", 4 * BLOCK + 1000);
        upload(main, LocalFileType.PUBLIC, "public\\", big);
        UploadElement running = find(service.getUploadList(), big.getAbsolutePath());
        Host.until("first block", () -> !EmptyUtils.isEmpty(running.getPid()), 10000);
        service.cancelUpload(big.getAbsolutePath());
        assertNull(find(service.getUploadList(), big.getAbsolutePath()));
        Host.run(2000);
        assertFalse(Host.onDevice("public\\big.bin").exists());
    }

    /** At the next login the unfinished records come back into their queues: a paused upload and a
     * paused download come back paused and finish when continued (the download from the part it
     * holds), a safe-box upload (whose table keeps no pause) comes back and finishes by itself, and
     * a record whose phone file is gone is dropped. */
    @Test
    public void unfinishedRecordsComeBackAtLogin() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        hosts.setSlow(500);
        OneSpaceService service = MyApplication.getService();
        File take = Phone.file("Movies/take.bin", 4 * BLOCK + 1000);
        File gone = Phone.file("Movies/gone.bin", 4 * BLOCK + 1000);
        upload(main, LocalFileType.PUBLIC, "public\\", take, gone);
        File secret = Phone.file("Private/secret.bin", 4 * BLOCK + 1000);
        upload(main, LocalFileType.SAFEBOX, Constants.getSafeOtherPath(), secret);
        OneFile reel = Phone.deviceFile("public\\reel.bin", 1024 * 1024);
        download(main, reel);
        for (File file : new File[]{take, gone}) {
            UploadElement e = find(service.getUploadList(), file.getAbsolutePath());
            Host.until("two blocks", () -> e.getOffset() >= 1, 10000);
            service.pauseUpload(file.getAbsolutePath());
        }
        UploadElement box = find(service.getBoxUploadList(), secret.getAbsolutePath());
        Host.until("first safe-box block", () -> !EmptyUtils.isEmpty(box.getPid()), 10000);
        service.pauseBoxUpload();
        DownloadElement element = find(service.getDownloadList(), reel.getPath());
        Host.until("download progress", () -> element.getLength() > 0, 10000);
        service.pauseDownload(reel.getPath());
        Host.run(1200);
        gone.delete();
        hosts.setSlow(0);

        Host.signIn();
        Host.until("records restored", () -> find(service.getUploadList(), take.getAbsolutePath()) != null
                && find(service.getDownloadList(), reel.getPath()) != null, 10000);
        assertEquals(TransferState.PAUSE, find(service.getUploadList(), take.getAbsolutePath()).getState());
        assertEquals(TransferState.PAUSE, find(service.getDownloadList(), reel.getPath()).getState());
        assertNull(find(service.getUploadList(), gone.getAbsolutePath()));
        File inBox = Host.onDevice(Constants.getSafeOtherPath() + "secret.bin");
        Phone.waitFor("safe-box upload", inBox, 20000);
        Phone.assertSameBytes(secret, inBox);
        assertFalse(Host.onDevice("public\\take.bin").exists());

        DownloadElement restored = find(service.getDownloadList(), reel.getPath());
        long kept = new File(restored.getToPath(), restored.getTmpName()).length();
        assertTrue(kept > 0);
        byte[] before = Files.readAllBytes(Host.onDevice(reel.getPath()).toPath());
        byte[] after = rewrite(Host.onDevice(reel.getPath()));
        System.arraycopy(before, 0, after, 0, (int) kept);
        service.continueUpload();
        service.continueDownload();
        Phone.waitFor("upload", Host.onDevice("public\\take.bin"), 20000);
        Phone.assertSameBytes(take, Host.onDevice("public\\take.bin"));
        File saved = new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath(), "reel.bin");
        Phone.waitFor("download", saved, 20000);
        assertArrayEquals(after, Files.readAllBytes(saved.toPath()));
    }

    /** New random content of the same length; returns it. */
    private static byte[] rewrite(File file) throws Exception {
        byte[] data = new byte[(int) file.length()];
        new Random(7).nextBytes(data);
        Files.write(file.toPath(), data);
        return data;
    }
}
