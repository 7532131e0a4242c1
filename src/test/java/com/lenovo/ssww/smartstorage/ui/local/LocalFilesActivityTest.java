/*
 * Robolectric tests of the local files screen on the phone. They browse the account's download
 * folder, open a file in another app through a FileProvider URI, and share and delete a
 * multi-selection. They also run rename, details and upload through LocalFileManage and list the
 * storage roots when no one is signed in. The helpers build each test's state: downloads() empties
 * the account's download folder, file() writes zero-filled files whose modification time is set
 * from their size, and open(), adapter() and names() open the screen and read back the list in the
 * order shown.
 */
package com.lenovo.ssww.smartstorage.ui.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.LocalFileListAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileManage;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.model.phone.api.DeleteFileApi;
import com.lenovo.ssww.smartstorage.utils.SdCardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesActivityTest {

    /** The download folder is listed newest first; folders open and back climbs out; a file opens in another app. */
    @Test
    public void downloadFolderIsBrowsedAndAFileOpened() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        File downloads = downloads();
        // The sizes also fix the times: a.txt is 1000 s, c.txt and its folder sub 2000 s, and
        // b.pdf 3000 s after the start of the second day of 1970.
        file(new File(downloads, "a.txt"), 1000);
        file(new File(downloads, "sub/c.txt"), 2000);
        file(new File(downloads, "b.pdf"), 3000);
        LocalFilesActivity local = open();
        LocalFileListAdapter adapter = adapter(local);
        // sub comes before b.pdf although b.pdf is newer, so the folder leads and the files follow
        // newest first: b.pdf (3000 s) ahead of a.txt (1000 s).
        assertEquals(List.of("sub", "b.pdf", "a.txt"), names(adapter));

        // Item 0 is the folder sub; inside it the only item is c.txt, which the second click
        // opens.
        Host.clickItem(local.findViewById(R.id.recycler_view), 0);
        Host.until("folder", () -> names(adapter).equals(List.of("c.txt")), 10000);
        Host.clickItem(local.findViewById(R.id.recycler_view), 0);
        Intent view = Host.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is handed on as a content URI under the app's provider authority. The
        // read-grant flag checked next lets the receiving app open it.
        assertEquals(FileProvider.getUriForFile(local, Constants.FILE_PROVIDER_AUTHORITY, new File(downloads, "sub/c.txt")), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The MIME type is taken from the .txt extension.
        assertEquals("text/plain", view.getType());

        // The first back climbs from sub to downloads and its three entries; only the second back,
        // at the top, finishes the screen.
        local.onBackPressed();
        Host.until("back in downloads", () -> names(adapter).size() == 3, 10000);
        local.onBackPressed();
        assertTrue(local.isFinishing());
    }

    /** Selected files are deleted after the confirmation, and shared together. */
    @Test
    public void selectedFilesAreDeletedAndShared() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        File downloads = downloads();
        File a = file(new File(downloads, "a.txt"), 1000);
        File b = file(new File(downloads, "b.jpg"), 2000);
        File c = file(new File(downloads, "c.mp3"), 3000);
        LocalFilesActivity local = open();
        RecyclerView list = local.findViewById(R.id.recycler_view);
        View panel = local.findViewById(R.id.layout_operate_bottom_panel);

        // The long click starts selection on item 0, c.mp3 (newest), and the click adds item 1,
        // b.jpg. a.txt stays unselected, and the shared URIs keep list order: c, then b.
        Host.longClickItem(list, 0);
        Host.clickItem(list, 1);
        Host.tap(Host.panelButton(panel, R.string.file_manage_share));
        Intent share = Host.started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Another app gets the intent parcelled.
        Parcel parcel = Parcel.obtain();
        share.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        ArrayList<Uri> streams = received.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(FileProvider.getUriForFile(local, Constants.FILE_PROVIDER_AUTHORITY, c),
                FileProvider.getUriForFile(local, Constants.FILE_PROVIDER_AUTHORITY, b)), streams);

        Host.tap(Host.panelButton(panel, R.string.file_manage_delete));
        // The right-hand dialog button confirms the delete.
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        Host.until("deleted", () -> !c.exists() && !b.exists(), 10000);
        // The unselected file must survive the delete.
        assertTrue(a.exists());
        Host.until("list refreshed", () -> names(adapter(local)).equals(List.of("a.txt")), 10000);
    }

    /**
     * The phone-file actions the panel leaves out, as LocalFileManage runs them for this screen:
     * rename, details and upload (to the phone's backup folder of the file's type).
     */
    @Test
    public void aFileIsRenamedDetailedAndUploaded() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        File downloads = downloads();
        File a = file(new File(downloads, "a.txt"), 1000);
        LocalFilesActivity local = open();
        // A one-element array lets the callback lambda record the result.
        boolean[] done = new boolean[1];

        // The callback sets done to the ok value, so the wait below ends only on a successful
        // rename.
        new LocalFileManage(local, (ok, msg) -> done[0] = ok).manage(LocalFileType.DOWNLOAD, FileManageAction.RENAME, one(a));
        ((EditText) Host.dialog().findViewById(R.id.et_dialog_input)).setText("notes.txt");
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        Host.until("renamed", () -> done[0], 10000);
        File notes = new File(downloads, "notes.txt");
        assertTrue(notes.exists());
        assertFalse(a.exists());
        assertEquals(local.getString(R.string.rename_file_success), ShadowToast.getTextOfLatestToast());

        // No callback is passed for details and upload; they are checked through the dialog and
        // the device instead.
        new LocalFileManage(local, null).manage(LocalFileType.DOWNLOAD, FileManageAction.ATTR, one(notes));
        View details = Host.dialog().getWindow().getDecorView();
        // The dialog's decor view is measured and laid out at 1080 wide, at most 1920 high, before
        // its text is searched.
        details.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        details.layout(0, 0, 1080, details.getMeasuredHeight());
        // The expected line is the path label, one space, then the file's absolute path.
        assertTrue(Host.find(details, local.getString(R.string.file_attr_path) + " " + notes.getAbsolutePath()) != null);

        new LocalFileManage(local, null).manage(LocalFileType.DOWNLOAD, FileManageAction.UPLOAD, one(notes));
        // Off Wi-Fi (Robolectric's network is mobile) the upload waits for a confirmation.
        assertEquals(local.getString(R.string.confirm_upload_not_wifi), Host.content(Host.dialog()));
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        // A .txt file goes to the Document folder of the phone's backup, under the backup path id,
        // with backslash separators.
        File uploaded = Host.onDevice("backup\\" + Constants.getBackupPathId() + "\\Document\\notes.txt");
        Host.until("uploaded", uploaded::isFile, 20000);
        // notes.txt is a.txt renamed, so its 1000 bytes must arrive unchanged.
        assertEquals(1000, uploaded.length());
    }

    /** Without a session the storage roots are listed. */
    @Test
    public void withoutASessionTheStorageRootsAreListed() {
        // No device is started and no one signs in here, so the screen has no session.
        LocalFilesActivity local = open();
        List<String> roots = new ArrayList<>();
        for (File root : SdCardUtils.getSdCardList()) {
            roots.add(root.getName());
        }
        assertFalse(roots.isEmpty());
        // Compared as sets, so the order of the roots and any repeated names are ignored.
        assertEquals(new HashSet<>(roots), new HashSet<>(names(adapter(local))));
    }

    /** The account's download folder, emptied (it outlives a test). */
    private static File downloads() {
        // This needs a signed-in session, since the path comes from the current login.
        File downloads = new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath());
        // The folder outlives a test, so it is emptied and made again to start clean.
        new DeleteFileApi().delete(downloads);
        downloads.mkdirs();
        return downloads;
    }

    private static LocalFilesActivity open() {
        LocalFilesActivity local = Host.open(LocalFilesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocalFilesActivity.class));
        Host.run(500);
        return local;
    }

    private static LocalFileListAdapter adapter(LocalFilesActivity local) {
        return (LocalFileListAdapter) ((RecyclerView) local.findViewById(R.id.recycler_view)).getAdapter();
    }

    private static List<String> names(LocalFileListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Names are read in adapter order, which is the order the list shows.
        for (LocalFile file : adapter.getData()) {
            names.add(file.getName());
        }
        return names;
    }

    private static ArrayList<LocalFile> one(File file) {
        ArrayList<LocalFile> list = new ArrayList<>();
        list.add(new LocalFile(file));
        return list;
    }

    /** A file of the given size, modified at the given second of 1970 + a day, so lists sort alike. */
    private static File file(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        // The content is zero bytes of the given length; only its size matters, for example in the
        // upload length check.
        Files.write(file.toPath(), new byte[bytes]);
        // For 1000 bytes: 86,400,000 + 1,000 × 1000 = 87,400,000 ms, that is 1000 s into the
        // second day.
        file.setLastModified(86400000L + bytes * 1000L);
        // The parent folder gets this file's time; a later file in the same folder overwrites it,
        // so downloads ends at b.pdf's time and sub at c.txt's.
        file.getParentFile().setLastModified(86400000L + bytes * 1000L);
        return file;
    }
}
