package com.lenovo.ssww.smartstorage.ui.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.adapter.LocalFileUploadAdapter;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.model.transfer.Phone;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.SafeBoxPwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadPickersTest {

    /** Documents found on the phone go to the phone backup (the default target); on mobile data
     * the user confirms first. The file reaches the device's document backup folder. */
    @Test
    public void documentPickerUploadsToThePhoneBackup() throws Exception {
        Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Host.grantAllFiles();
        File doc = Phone.file("Documents/report.txt", 3000);
        Phone.file("Documents/song.mp3", 100);

        main.gotoUploadActivity(LocalFileType.DOC, false, false, null);
        UploadFileActivity picker = Host.next(UploadFileActivity.class);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        Host.until("documents listed", () -> list.getAdapter().getItemCount() == 1, 10000);
        Host.clickItem(list, 0);
        picker.findViewById(R.id.btn_upload_file).performClick();
        Host.click(Host.dialog(), R.id.btn_dialog_right);

        assertTrue(picker.isFinishing());
        File onDevice = Host.onDevice(Constants.getDocBackupPath() + "report.txt");
        Phone.waitFor("upload", onDevice, 20000);
        Phone.assertSameBytes(doc, onDevice);
    }

    /** The photo picker lists the albums of the media store, then an album's photos; the chosen
     * photos go to the public space picked in the target chooser. */
    @Test
    public void photoPickerUploadsAnAlbumToThePublicSpace() throws Exception {
        Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Host.grantAllFiles();
        Phone.onWifi();
        File a = Phone.file("DCIM/Camera/a.jpg", 5000);
        File b = Phone.file("DCIM/Camera/b.png", 7000);
        Phone.mediaStore(a, b, Phone.file("Pictures/Shots/c.jpg", 100));

        main.gotoUploadActivity(LocalFileType.PICTURE, false, false, null);
        UploadPhotoActivity picker = Host.next(UploadPhotoActivity.class);
        RecyclerView albums = picker.findViewById(R.id.listview_photo_dir);
        Host.until("albums listed", () -> albums.getAdapter().getItemCount() == 2, 10000);
        Host.clickItem(albums, 0);
        RecyclerView photos = picker.findViewById(R.id.recycler_view);
        assertEquals(2, photos.getAdapter().getItemCount());
        picker.findViewById(R.id.txt_select).performClick();
        picker.findViewById(R.id.btn_upload_path).performClick();
        Host.chooseInDialog(0);
        picker.findViewById(R.id.btn_upload_file).performClick();

        Phone.waitFor("a.jpg", Host.onDevice("public\\a.jpg"), 20000);
        Phone.waitFor("b.png", Host.onDevice("public\\b.png"), 20000);
        Phone.assertSameBytes(a, Host.onDevice("public\\a.jpg"));
        Phone.assertSameBytes(b, Host.onDevice("public\\b.png"));
    }

    /** Browsing the phone's storage from its roots, a file picked for the safe box first asks for
     * a safe box PIN (none exists yet); once the user has set one, the upload goes to the safe box. */
    @Test
    public void storageBrowserUploadsToTheSafeBoxOnceItHasAPin() throws Exception {
        Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Host.grantAllFiles();
        Phone.onWifi();
        File notes = Phone.file("Notes/plan.txt", 4000);

        UploadFileActivity picker = openNotes(main);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        Host.until("folder listed", () -> position(list, "plan.txt") == 0, 10000);
        Host.clickItem(list, 0);
        picker.findViewById(R.id.btn_upload_path).performClick();
        Host.chooseInDialog(1);
        picker.findViewById(R.id.btn_upload_file).performClick();

        SafeBoxPwdActivity pin = Host.next(SafeBoxPwdActivity.class);
        ((EditText) pin.findViewById(R.id.pvt_edit)).setText("box12345");
        ((EditText) pin.findViewById(R.id.pvt_edit_again)).setText("box12345");
        pin.findViewById(R.id.btn_confirm).performClick();
        Host.until("PIN set", pin::isFinishing, 20000);

        picker.findViewById(R.id.btn_upload_file).performClick();
        File inBox = Host.onDevice(Constants.getSafeDocPath() + "plan.txt");
        Phone.waitFor("safe box upload", inBox, 20000);
        Phone.assertSameBytes(notes, inBox);
    }

    /** In a phone folder with a subfolder and files, select-all chooses the files and a second tap
     * clears the choice, which leaves the upload button off. */
    @Test
    public void selectAllTwiceClearsTheChoice() throws Exception {
        Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Host.grantAllFiles();
        Phone.file("Notes/Old/a.txt", 100);
        Phone.file("Notes/b.txt", 100);
        Phone.file("Notes/c.txt", 100);

        UploadFileActivity picker = openNotes(main);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        Host.until("folder listed", () -> position(list, "Old") >= 0 && list.getAdapter().getItemCount() == 3, 10000);
        picker.findViewById(R.id.txt_select).performClick();
        assertTrue(picker.findViewById(R.id.btn_upload_file).isEnabled());
        picker.findViewById(R.id.txt_select).performClick();
        assertFalse(picker.findViewById(R.id.btn_upload_file).isEnabled());
    }

    /** Opens the phone-storage picker and browses from the first root into its Notes folder. */
    private static UploadFileActivity openNotes(MainActivity main) {
        main.gotoUploadActivity(LocalFileType.PRIVATE, false, false, null);
        UploadFileActivity picker = Host.next(UploadFileActivity.class);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        Host.until("storage roots", () -> list.getAdapter().getItemCount() > 0, 10000);
        Host.clickItem(list, 0);
        Host.until("root folder listed", () -> position(list, "Notes") >= 0, 10000);
        Host.clickItem(list, position(list, "Notes"));
        return picker;
    }

    private static int position(RecyclerView list, String name) {
        List<LocalFile> files = ((LocalFileUploadAdapter) list.getAdapter()).getData();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
