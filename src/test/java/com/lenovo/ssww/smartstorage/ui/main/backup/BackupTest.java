/*
 * Runs the phone's automatic backups end to end against a device started through Host: photo,
 * music, video and document backups, the screen for removing the backup folder, and pausing from
 * the transfer tab. Each test signs in with Phone, makes files on the phone with Phone.write or
 * Phone.file, and switches backups on in BackupActivity. It then waits for copies to appear in the
 * device folder that Host.onDevice maps and compares their bytes. Stored state is read back
 * through BackupSettingDao, UserSettingDao and BackupFileDao. Tests that use the camera folder
 * empty it first through emptyCamera, and most tests switch their backups off at the end.
 */
package com.lenovo.ssww.smartstorage.ui.main.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.db.dao.BackupSettingDao;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.EventMsgManager;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.BackupTransAdapter;
import com.lenovo.ssww.smartstorage.model.adapter.PhotoDirAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.BackupTrans;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TransBackupSection;
import com.lenovo.ssww.smartstorage.model.transfer.Phone;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.trans.TransferScreensTest;
import com.lenovo.ssww.smartstorage.ui.trans.maintrans.BackupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** In the backup settings the user allows backups on mobile data and switches photo backup
     * on: both settings are stored and the camera album is backed up; in the album chooser another
     * album is switched on (backed up) and off again; switching photo backup off stops it. */
    @Test
    public void backupSettingsBackUpTheCameraAndAChosenAlbum() throws Exception {
        Host.startWithDevice();
        Phone.signIn();
        Host.grantAllFiles();
        // emptyCamera comes after sign-in because it reads the signed-in user's uid; a.jpg is then
        // the only camera file, and trip.jpg sits in a separate Trips album.
        File a = Phone.write(new File(emptyCamera(), "a.jpg"), 5000);
        File trip = Phone.file("Pictures/Trips/trip.jpg", 6000);
        // Both files go into the media store; the chooser later expects exactly two albums, the
        // camera first and Trips second.
        Phone.mediaStore(a, trip);

        BackupActivity settings = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // This switch lifts the Wi-Fi-only rule, as the IsBackupAlbumOnlyWifi check below
        // confirms; unlike the music and video tests, this one never calls Phone.onWifi.
        settings.findViewById(R.id.btn_wifi_backup).performClick();
        settings.findViewById(R.id.btn_auto_backup_pic).performClick();
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();
        String user = login.getUserInfo().getName();
        // Backup settings are keyed by user name and device serial, while BackupFileDao below is
        // keyed by uid and serial.
        assertTrue(BackupSettingDao.getSettings(user, Host.SN).getAutoBackupAlbum());
        assertFalse(UserSettingDao.getSettings(user).getIsBackupAlbumOnlyWifi());
        File aOnDevice = Host.onDevice(Constants.getPicBackupPath() + "a.jpg");
        // Camera photos land directly in the picture backup path under their own names.
        Phone.waitFor("camera backup", aOnDevice, 20000);
        Phone.assertSameBytes(a, aOnDevice);

        settings.findViewById(R.id.layout_backup_photo).performClick();
        SelectPhotoDirActivity chooser = Host.next(SelectPhotoDirActivity.class);
        RecyclerView albums = chooser.findViewById(R.id.listview_photo_dir);
        Host.until("albums listed", () -> albums.getAdapter().getItemCount() == 2, 10000);
        assertEquals("Trips", ((PhotoDirAdapter) albums.getAdapter()).getItem(1).getName());
        // Row 0, the camera album, is on because photo backup is on; row 1, Trips, stays off until
        // its switch is tapped.
        assertTrue(((CompoundButton) Host.item(albums, 0).findViewById(R.id.btn_state)).isChecked());
        assertFalse(((CompoundButton) Host.item(albums, 1).findViewById(R.id.btn_state)).isChecked());
        Host.clickItemChild(albums, 1, R.id.btn_state);
        File tripOnDevice = Host.onDevice(Constants.getPicBackupPath() + "trip.jpg");
        Phone.waitFor("album backup", tripOnDevice, 20000);
        Phone.assertSameBytes(trip, tripOnDevice);
        // The trailing 1 is the photo backup type as numbered for backupRow; two stored folders
        // means the camera and Trips, and switching Trips off brings the count back to one.
        assertEquals(2, BackupFileDao.all(login.getUserInfo().getUid(), Host.SN, 1).size());
        Host.clickItemChild(albums, 1, R.id.btn_state);
        assertEquals(1, BackupFileDao.all(login.getUserInfo().getUid(), Host.SN, 1).size());

        // Switching photo backup off must both store the setting and stop the service's album
        // backup.
        settings.findViewById(R.id.btn_auto_backup_pic).performClick();
        assertFalse(BackupSettingDao.getSettings(user, Host.SN).getAutoBackupAlbum());
        assertFalse(MyApplication.getService().isAlbumBackingUp());
    }

    /** Music backup of a chosen folder uploads the songs the device lacks (one it already holds
     * with the same size is not sent again), counts them, and picks up a song added later. */
    @Test
    public void musicBackupUploadsWhatTheDeviceLacksAndNewSongs() throws Exception {
        Host.startWithDevice();
        Phone.signIn();
        // The phone is put on Wi-Fi before any backup is switched on.
        Phone.onWifi();
        Host.grantAllFiles();
        File one = Phone.file("Music/one.mp3", 4000);
        File two = Phone.file("Music/two.mp3", 5000);
        Phone.mediaStore(one, two);
        // two.mp3 is copied into the device's audio backup folder first, with the same bytes and
        // size, so only one.mp3 needs uploading.
        File music = Host.onDevice(Constants.getAudioBackupPath());
        music.mkdirs();
        Files.copy(two.toPath(), new File(music, "two.mp3").toPath());

        BackupActivity settings = Robolectric.buildActivity(BackupActivity.class).setup().get();
        settings.findViewById(R.id.btn_auto_backup_audio).performClick();
        settings.findViewById(R.id.layout_backup_audio).performClick();
        SelectPhotoDirActivity chooser = Host.next(SelectPhotoDirActivity.class);
        RecyclerView folders = chooser.findViewById(R.id.listview_photo_dir);
        Host.until("music folder listed", () -> folders.getAdapter().getItemCount() == 1, 10000);
        // The chooser lists only the Music folder; tapping its switch starts backing it up.
        Host.clickItemChild(folders, 0, R.id.btn_state);

        OneSpaceService service = MyApplication.getService();
        Phone.waitFor("music backup", new File(music, "one.mp3"), 20000);
        Phone.assertSameBytes(one, new File(music, "one.mp3"));
        // The test takes getBackupAudioList reaching zero as the end of the pass; the total then
        // counts both songs, although only one was sent, and the folder holds exactly the two
        // names.
        Host.until("backup done", () -> service.getBackupAudioList() == 0, 10000);
        assertEquals(2, service.getBackupAudioTotal());
        assertEquals(List.of("one.mp3", "two.mp3"), sorted(music.list()));

        // three.mp3 is written after the pass with no media-store call, so its arrival shows the
        // running backup picks up new files in the folder.
        File three = Phone.file("Music/three.mp3", 3000);
        Phone.waitFor("new song", new File(music, "three.mp3"), 20000);
        Phone.assertSameBytes(three, new File(music, "three.mp3"));

        // Switching music backup off leaves the service no longer backing up audio.
        settings.findViewById(R.id.btn_auto_backup_audio).performClick();
        assertFalse(service.isBackingUpAudio());
    }

    /** When the device reports that the backup folder is being removed, the removal screen opens;
     * the device reports the removal done, and the screen's dialog leads back to the main screen. */
    @Test
    public void backupRootRemovalScreenFollowsTheDevice() throws Exception {
        // The object returned here lets the test push events to the app over its event connection.
        StandIns hosts = Host.startWithDevice();
        Phone.signIn();
        // The event can only arrive once the event socket is connected; the short run afterwards
        // comes before the push.
        Host.until("event socket", () -> EventMsgManager.getInstance().isConnect(), 10000);
        Host.run(300);
        // A chdir action on the sys_backup channel with status 1 and progress 40 opens
        // RemoveBackupRootActivity; once the device reports the removal done, a dialog shows and
        // the completion icon is visible.
        hosts.pushEvent("{\"action\":\"chdir\",\"channel\":\"sys_backup\",\"content\":{\"status\":1,\"progress\":40}}");
        RemoveBackupRootActivity removal = Host.next(RemoveBackupRootActivity.class);
        Host.until("removal done", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals(View.VISIBLE, removal.findViewById(R.id.iv_progress_complete).getVisibility());
        // The dialog's middle button returns to MainActivity and finishes the removal screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_mid).performClick();
        Host.next(MainActivity.class);
        assertTrue(removal.isFinishing());
    }

    /** The transfer tab's backup list shows a running video backup; its button pauses it (nothing
     * more reaches the device) and continues it to the end. The photo backup's stored progress of
     * the same folder is left as it was. */
    @Test
    public void videoBackupPausesAndContinuesFromTheTransferTab() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        // One still and three videos of 3000, 3001 and 3002 bytes go into the emptied camera
        // folder, which photo and video backups both read.
        File camera = emptyCamera();
        File still = Phone.write(new File(camera, "still.jpg"), 3000);
        List<File> videos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            videos.add(Phone.write(new File(camera, "clip" + i + ".mp4"), 3000 + i));
        }
        BackupActivity settings = Robolectric.buildActivity(BackupActivity.class).setup().get();
        settings.findViewById(R.id.btn_auto_backup_pic).performClick();
        Phone.waitFor("photo backup", Host.onDevice(Constants.getPicBackupPath() + "still.jpg"), 20000);
        long uid = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid();
        // Photo progress for the camera folder is stored as a file's modification time; the test
        // waits until it equals still.jpg's so it can later show that the video backup left it
        // alone.
        Host.until("photo progress stored", () -> BackupFileDao.getBackupInfo(uid, Host.SN, Constants.PHONE_CAMERA_DIR, 1)
                .getTime() == still.lastModified(), 10000);
        // The device is slowed to 700 before video backup starts, so the pause can land before all
        // three videos arrive.
        hosts.setSlow(700);
        settings.findViewById(R.id.btn_auto_backup_video).performClick();

        // The transfer screen's tab 2 holds the BackupFragment list; the video row (type 2) is
        // looked up afresh each time rather than kept by position.
        RecyclerView list = TransferScreensTest.openTransferTab(main, 2, BackupFragment.class);
        Host.until("video backup listed", () -> backupRow(list, 2) >= 0, 10000);
        File onDevice = Host.onDevice(Constants.getVideoBackupPath());
        Host.until("first video", () -> count(onDevice) >= 1, 20000);
        // icon_status pauses the row's backup once at least one video is on the device.
        Host.clickItemChild(list, backupRow(list, 2), R.id.icon_status);
        Host.run(1500);
        // Equal counts across two 1500 waits show that nothing more arrived after the pause, and
        // fewer than three files shows the pause came before the end.
        int sent = count(onDevice);
        Host.run(1500);
        assertEquals(sent, count(onDevice));
        assertTrue(sent < 3);
        // The device goes back to normal speed, and the row must reach PAUSE before a second tap
        // continues it.
        hosts.setSlow(0);
        Host.until("paused row", () -> backupTrans(list, 2).getState() == TransferState.PAUSE, 10000);
        Host.clickItemChild(list, backupRow(list, 2), R.id.icon_status);
        // All three videos must end up on the device with matching bytes, including any sent
        // before the pause.
        for (File video : videos) {
            Phone.waitFor(video.getName(), new File(onDevice, video.getName()), 20000);
            Phone.assertSameBytes(video, new File(onDevice, video.getName()));
        }
        // The camera folder's photo progress must still be still.jpg's time, so the video backup
        // kept its progress apart from the photo backup's despite sharing the folder.
        assertEquals(still.lastModified(), (long) BackupFileDao.getBackupInfo(uid, Host.SN, Constants.PHONE_CAMERA_DIR, 1).getTime());

        // Video and photo backups are switched back off at the end.
        settings.findViewById(R.id.btn_auto_backup_video).performClick();
        settings.findViewById(R.id.btn_auto_backup_pic).performClick();
    }

    /** Video and document backups started again at the next login watch their folders: a video and
     * a document added afterwards are backed up. */
    @Test
    public void videoAndDocumentBackupsPickUpNewFilesAfterTheNextLogin() throws Exception {
        Host.startWithDevice();
        Phone.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        // The video comes from the camera folder, and the document from a Notes folder that the
        // document chooser lists as its only folder.
        File first = Phone.write(new File(emptyCamera(), "first.mp4"), 3000);
        File notes = Phone.file("Notes/notes.txt", 2000);
        BackupActivity settings = Robolectric.buildActivity(BackupActivity.class).setup().get();
        settings.findViewById(R.id.btn_auto_backup_video).performClick();
        settings.findViewById(R.id.btn_auto_backup_doc).performClick();
        settings.findViewById(R.id.layout_backup_doc).performClick();
        SelectPhotoDirActivity chooser = Host.next(SelectPhotoDirActivity.class);
        RecyclerView folders = chooser.findViewById(R.id.listview_photo_dir);
        Host.until("document folder listed", () -> folders.getAdapter().getItemCount() == 1, 10000);
        Host.clickItemChild(folders, 0, R.id.btn_state);
        File videoFolder = Host.onDevice(Constants.getVideoBackupPath());
        File docFolder = Host.onDevice(Constants.getDocBackupPath());
        Phone.waitFor("video backup", new File(videoFolder, "first.mp4"), 20000);
        Phone.waitFor("document backup", new File(docFolder, "notes.txt"), 20000);

        // Signing in again restarts the backups stored as on; files added after it must still
        // reach the device.
        Phone.signIn();
        // second.mp4 goes straight into PHONE_CAMERA_DIR, which emptyCamera recreated earlier in
        // this test.
        File second = Phone.write(new File(Constants.PHONE_CAMERA_DIR, "second.mp4"), 4000);
        File plan = Phone.file("Notes/plan.txt", 2500);
        Phone.waitFor("new video", new File(videoFolder, "second.mp4"), 20000);
        Phone.waitFor("new document", new File(docFolder, "plan.txt"), 20000);
        Phone.assertSameBytes(second, new File(videoFolder, "second.mp4"));
        Phone.assertSameBytes(plan, new File(docFolder, "plan.txt"));

        // A new BackupActivity is built after the second sign-in, and its switches turn the video
        // and document backups off.
        settings = Robolectric.buildActivity(BackupActivity.class).setup().get();
        settings.findViewById(R.id.btn_auto_backup_video).performClick();
        settings.findViewById(R.id.btn_auto_backup_doc).performClick();
    }

    /**
     * The camera folder the backup settings add by default, emptied, with no backup folders stored:
     * the folder's path is fixed when the app first runs in this JVM and the database lives on, so
     * earlier tests' files and folders would still be there.
     */
    private static File emptyCamera() throws Exception {
        // Stored backup folders are cleared for the signed-in user's uid and the device serial, so
        // callers must sign in first.
        BackupFileDao.clearBackupFile(LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid(), Host.SN);
        File camera = new File(Constants.PHONE_CAMERA_DIR);
        if (camera.isDirectory()) {
            // Only plain files are expected here; Files.delete throws on a subfolder that is not
            // empty.
            for (File file : camera.listFiles()) {
                Files.delete(file.toPath());
            }
        }
        // mkdirs creates the folder when it is missing and does nothing when it already exists.
        camera.mkdirs();
        return camera;
    }

    /** Position of the backup list's row of a backup type (1 photos, 2 videos, 3 music, 4 documents). */
    private static int backupRow(RecyclerView list, int type) {
        // Header rows hold no backup and are skipped; the first row of the given type wins, and -1
        // means none is listed yet, which the callers poll for.
        List<TransBackupSection> rows = ((BackupTransAdapter) list.getAdapter()).getData();
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isHeader() && rows.get(i).getBackupTrans().getBackupType() == type) {
                return i;
            }
        }
        return -1;
    }

    private static BackupTrans backupTrans(RecyclerView list, int type) {
        int row = backupRow(list, type);
        // Gives null when the type has no row yet.
        return row < 0 ? null : ((BackupTransAdapter) list.getAdapter()).getData().get(row).getBackupTrans();
    }

    private static int count(File folder) {
        String[] names = folder.list();
        // list() returns null when the folder does not exist yet, which counts as zero.
        return names == null ? 0 : names.length;
    }

    private static List<String> sorted(String[] names) {
        // The names are copied into a mutable list because List.of is immutable and cannot be
        // sorted in place; List.of also throws on a null array, so the folder must exist.
        List<String> list = new ArrayList<>(List.of(names));
        Collections.sort(list);
        return list;
    }
}
