/*
 * Tests the bottom sheet behind the main screen's add button. The first tap shows a one-time tip
 * and clears the showFirstClickUpload preference; later taps show the sheet with the device's free
 * space, and its type list starts the upload screens with a LocalFileType extra. The second test
 * fills the device to 90 % so the space text turns red and ends with the low-space warning, and a
 * tapped type starts nothing. The sheet helper taps the button again and takes the latest dialog
 * as the sheet.
 */
package com.lenovo.ssww.smartstorage.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.local.UploadFileActivity;
import com.lenovo.ssww.smartstorage.ui.local.UploadPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SelectManageTypeViewTest {

    /** The add button (after its first-use tip) opens the sheet: the free space, then a type opens its upload screen. */
    @Test
    public void addButtonOpensTheTypesWithTheFreeSpace() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        Host.grantAllFiles();
        main.findViewById(R.id.layout_add).performClick();
        // The first tap only shows the tip; its middle button dismisses it, and the sheet needs
        // another tap.
        assertEquals(main.getString(R.string.tips_first_click), Host.content(Host.dialog()));
        Host.dialog().findViewById(R.id.btn_dialog_mid).performClick();

        SelectManageTypeView sheet = sheet(main);
        // Dismissing the tip stores showFirstClickUpload as false, so later taps skip it.
        assertFalse(SharedPreferencesHelper.get("showFirstClickUpload", true));
        assertTrue(sheet.isShowing());
        TextView space = sheet.findViewById(R.id.tv_space_disk);
        String free = main.getString(R.string.upload_select_space);
        // The free space text is filled in later, so the test polls for its prefix before checking
        // the normal colour.
        Host.until("free space", () -> space.getText().toString().startsWith(free), 10000);
        assertEquals(ContextCompat.getColor(main, R.color.color_271C0C), space.getCurrentTextColor());
        RecyclerView types = sheet.findViewById(R.id.recycler_view);
        // There are five types: index 0 opens the photo upload with PICTURE and index 3 opens the
        // file upload with DOC.
        assertEquals(5, types.getAdapter().getItemCount());
        Host.clearStarted();
        Host.clickItem(types, 0);
        Intent photos = Host.started();
        assertEquals(UploadPhotoActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(LocalFileType.PICTURE, photos.getSerializableExtra("localFileType"));

        // A fresh sheet is opened through the helper before the second type is tapped.
        Host.clickItem(sheet(main).findViewById(R.id.recycler_view), 3);
        Intent docs = Host.started();
        assertEquals(UploadFileActivity.class.getName(), docs.getComponent().getClassName());
        assertEquals(LocalFileType.DOC, docs.getSerializableExtra("localFileType"));
        // The default passed is true, so both a missing extra and a true value fail; the main add
        // button has to send false.
        assertFalse(docs.getBooleanExtra("isFromPublicPage", true));
    }

    /** At 90 % used the free space shows red with the warning and the types open nothing. */
    @Test
    public void nearlyFullDeviceDisablesTheTypes() throws Exception {
        StandIns hosts = Host.startWithDevice();
        // A disk of size 1000 holding a 900-byte file is 90 % used, which the test expects to
        // bring up the warning.
        hosts.setDiskSize(1000);
        Host.put("public\\big.bin", new byte[900]);
        MainActivity main = Host.signIn();
        Host.grantAllFiles();
        main.findViewById(R.id.layout_add).performClick();
        // Each test starts afresh, so the first-use tip shows here too and is dismissed.
        Host.dialog().findViewById(R.id.btn_dialog_mid).performClick();
        SelectManageTypeView sheet = sheet(main);
        TextView space = sheet.findViewById(R.id.tv_space_disk);
        String warning = main.getString(R.string.tips_disk_space_not_enough);
        Host.until("warning", () -> space.getText().toString().endsWith(warning), 10000);
        assertEquals(ContextCompat.getColor(main, R.color.red), space.getCurrentTextColor());
        Host.clearStarted();
        Host.clickItem(sheet.findViewById(R.id.recycler_view), 0);
        // After a 300 ms run, no intent has been started and the sheet is still open.
        Host.run(300);
        assertNull(Host.started());
        assertTrue(sheet.isShowing());
    }

    /** Taps the add button and returns the sheet it shows. */
    private static SelectManageTypeView sheet(MainActivity main) {
        // The run lets the previous dialog settle before the button is tapped; getLatestDialog
        // then gives the newly shown dialog, which is cast to SelectManageTypeView.
        Host.run(100);
        main.findViewById(R.id.layout_add).performClick();
        return (SelectManageTypeView) ShadowDialog.getLatestDialog();
    }
}
