/*
 * Checks the public share space screen against files seeded under public on the device: listing
 * and folder navigation, paging in blocks of 100, the remembered sort order, the add sheet with
 * its new-folder entry, and the transfer button with its badge. ibtn_title_upload opens the sort
 * menu, and ibtn_title_sort opens the add sheet, a SelectManageTypeView dialog. Lists are checked
 * with shows, or by polling names until the expected count arrives.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.share;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.transfer.Phone;
import com.lenovo.ssww.smartstorage.ui.local.UploadPhotoActivity;
import com.lenovo.ssww.smartstorage.ui.trans.othertrans.TransActivity;
import com.lenovo.ssww.smartstorage.widget.BadgeView;
import com.lenovo.ssww.smartstorage.widget.SelectManageTypeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareSpaceFileActivityTest {

    /** The public space lists its folder, opens a folder and goes back to the root. */
    @Test
    public void listsOpensFoldersAndGoesBack() throws Exception {
        Host.startWithDevice();
        put("public\\Photos\\a.jpg", "jpg");
        put("public\\b.txt", "b");
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        // The Photos folder is listed before the file b.txt.
        shows(list, "Photos", "b.txt");

        clickItem(list, 0);
        shows(list, "a.jpg");
        // Entering a folder puts its name in the title; back returns to the root listing.
        assertEquals("Photos", ((TextView) share.findViewById(R.id.txt_title)).getText().toString());
        share.findViewById(R.id.ibtn_back).performClick();
        shows(list, "Photos", "b.txt");
    }

    /** A listing comes in pages of 100; pulling up at the end loads the next page once. A new sort
     * after that lists again from the first page. */
    @Test
    public void pagesOn() throws Exception {
        Host.startWithDevice();
        for (int i = 0; i < 150; i++) {
            // Third arguments fall from 2000 to 1851 as the index rises, so the default name order
            // starts at f000, while an oldest-first sort starts at f149.
            put(String.format("public\\f%03d.txt", i), "x", 2000 - i);
        }
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        Host.until("first page", () -> names(list).size() == 100, 10000);
        loadMore(share);
        Host.until("second page", () -> names(list).size() == 150, 10000);
        // The set size shows that the second page adds 50 new names, not repeats of the first
        // page.
        assertEquals(150, new java.util.HashSet<>(names(list)).size());
        // A further pull at the end adds nothing and shows the all-loaded toast.
        loadMore(share);
        Host.run(1000);
        assertEquals(150, names(list).size());
        assertEquals(text(R.string.all_loaded), toast());
        share.findViewById(R.id.ibtn_title_upload).performClick();
        // Menu entry 1 sorts oldest first and lists again from the first page: 100 rows, f149 down
        // to f050.
        clickMenu(share, 1);
        shows(list, java.util.stream.IntStream.range(0, 100).mapToObj(i -> String.format("f%03d.txt", 149 - i)).toArray(String[]::new));
    }

    /** The sort chosen in the menu orders the list and holds when the screen is opened again. */
    @Test
    public void sortIsRemembered() throws Exception {
        Host.startWithDevice();
        put("public\\a.txt", "a", 3000);
        put("public\\b.txt", "b", 1000);
        put("public\\c.txt", "c", 2000);
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        // The default order is by name, whatever the third arguments are.
        shows(list, "a.txt", "b.txt", "c.txt");
        share.findViewById(R.id.ibtn_title_upload).performClick();
        // Entry 1 sorts oldest first (b 1000, c 2000, a 3000); picking it again flips the order to
        // newest first.
        clickMenu(share, 1);
        shows(list, "b.txt", "c.txt", "a.txt");
        share.findViewById(R.id.ibtn_title_upload).performClick();
        clickMenu(share, 1);
        shows(list, "a.txt", "c.txt", "b.txt");
        share.finish();

        ShareSpaceFileActivity again = open(ShareSpaceFileActivity.class, new Intent());
        shows(again.findViewById(R.id.recycler_view), "a.txt", "c.txt", "b.txt");
    }

    /** The add button opens the upload-type sheet; its new-folder entry makes the folder on the
     * device, and an upload type opens the upload screen for this folder. */
    @Test
    public void newFolderAndUploadSheet() throws Exception {
        Host.startWithDevice();
        put("public\\b.txt", "b");
        Host.signIn();
        grantAllFiles();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "b.txt");

        share.findViewById(R.id.ibtn_title_sort).performClick();
        assertTrue(dialog() instanceof SelectManageTypeView);
        RecyclerView types = dialog().findViewById(R.id.recycler_view);
        // The sheet offers six entries; the last, at index 5, is new folder, which asks for a name
        // in a dialog.
        assertEquals(6, types.getAdapter().getItemCount());
        clickItem(types, 5);
        ((TextView) dialog().findViewById(R.id.et_dialog_input)).setText("Docs");
        click(dialog(), R.id.btn_dialog_right);
        shows(list, "Docs", "b.txt");
        // The folder is created on the device and listed before b.txt.
        assertTrue(onDevice("public\\Docs").isDirectory());

        share.findViewById(R.id.ibtn_title_sort).performClick();
        // Entry 0 is an upload type; the upload screen is told it comes from the public page, and
        // the listing stays unchanged.
        chooseInDialog(0);
        Intent upload = started(UploadPhotoActivity.class);
        assertTrue(upload.getBooleanExtra("isFromPublicPage", false));
        assertEquals("Docs", names(list).get(0));
    }

    /** The transfer button opens the transfer screen; its badge counts the unfinished transfers. */
    @Test
    public void transferScreenAndBadge() throws Exception {
        Host.startWithDevice();
        put("public\\b.txt", "b");
        Phone.signIn();
        grantAllFiles();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "b.txt");
        // The file is deleted on the device while it is still listed, and the test then expects
        // the badge to count one unfinished transfer.
        onDevice("public\\b.txt").delete();
        longClickItem(list, 0);
        tap(panelButton(share, R.string.file_manage_download));
        click(dialog(), R.id.btn_dialog_right);
        // The badge is looked up among the views in the transfer button's parent.
        BadgeView badge = badge((ViewGroup) share.findViewById(R.id.ibtn_title_trans).getParent());
        Host.until("badge", () -> badge.getVisibility() == View.VISIBLE, 10000);
        assertEquals("1", badge.getText().toString());
        share.findViewById(R.id.ibtn_title_trans).performClick();
        // started waits up to 10000 ms for the transfer screen to be started.
        assertEquals(TransActivity.class.getName(), started(10000).getComponent().getClassName());
    }
}
