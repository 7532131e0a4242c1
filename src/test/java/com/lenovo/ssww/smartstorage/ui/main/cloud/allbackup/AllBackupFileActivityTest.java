/*
 * Drives the backup browser under Robolectric. Each test seeds files on the device with put, signs
 * in, opens the screen from the home page and walks it level by level, checking rows with shows
 * and the header with title. The same AllBackupFileActivity serves phone backups, entered from the
 * first tool item, and PC backups, entered from the PC backup panel. Both tests seed a phone
 * folder named by the backup path id and a PC-1 folder, and each entry point lists only its own
 * kind.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.allbackup;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllBackupFileActivityTest {

    /** Phone backups from the home page: one folder per phone client, its folders and files, the
     * sort menu from the second level, back up to the root, and a search of the open folder. */
    @Test
    public void phoneBackupsByClient() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        // The phone's folder is named by this id, so the phone root lists it as its only row while
        // PC-1 is left out.
        String id = Constants.getBackupPathId();
        put("backup\\" + id + "\\Image\\a.jpg", "aaa", 1000);
        put("backup\\" + id + "\\Image\\b.jpg", "b", 2000);
        put("backup\\" + id + "\\Document\\c.pdf", "c");
        put("backup\\PC-1\\docs\\d.txt", "d");
        clickItem(main.findViewById(R.id.recycle_view_tool), 0);
        AllBackupFileActivity backups = Host.next(AllBackupFileActivity.class);
        RecyclerView list = backups.findViewById(R.id.recycler_view);
        shows(list, id);
        assertEquals(text(R.string.txt_mobile_backup), title(backups));
        clickItem(list, 0);
        shows(list, "Document", "Image");
        // At the client level the sort button is hidden; it becomes visible only once a folder of
        // files is open, as checked after the next click.
        assertEquals(View.GONE, backups.findViewById(R.id.ibtn_sort).getVisibility());
        clickItem(list, 1);
        shows(list, "a.jpg", "b.jpg");
        // Inside a kind folder the title is MultiUrlUtils' name for that folder, not the raw
        // folder name.
        assertEquals(MultiUrlUtils.getBackupDbFileName("Image"), title(backups));
        assertEquals(View.VISIBLE, backups.findViewById(R.id.ibtn_sort).getVisibility());
        backups.findViewById(R.id.ibtn_sort).performClick();
        // The first sort entry flips the order each time it is picked: a.jpg, b.jpg becomes b.jpg,
        // a.jpg, and picking it again restores a.jpg, b.jpg.
        clickMenu(backups, 0);
        shows(list, "b.jpg", "a.jpg");
        backups.findViewById(R.id.ibtn_sort).performClick();
        clickMenu(backups, 0);
        shows(list, "a.jpg", "b.jpg");

        backups.findViewById(R.id.search_edit).performClick();
        Intent search = started(SearchActivity.class);
        // The search is scoped to the open folder's path, including the trailing separator, and to
        // both phone client kinds.
        assertEquals("backup\\" + id + "\\Image\\", search.getStringExtra("mSearchPath"));
        assertEquals(List.of("android", "ios"), search.getStringArrayListExtra("client"));

        backups.findViewById(R.id.ibtn_back).performClick();
        // Going back reloads the client level; until polls for up to 10000 ms rather than
        // asserting at once, and containsAll accepts extra rows.
        Host.until("the folders", () -> names(list).containsAll(List.of("Document", "Image")), 10000);
        assertEquals(id, title(backups));
        backups.findViewById(R.id.ibtn_back).performClick();
        shows(list, id);
        assertEquals(text(R.string.txt_mobile_backup), title(backups));
        // A third back, pressed at the root, closes the screen instead of going up.
        backups.findViewById(R.id.ibtn_back).performClick();
        assertTrue(backups.isFinishing());
    }

    /** PC backups list only the computers' folders. */
    @Test
    public void pcBackups() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        put("backup\\" + Constants.getBackupPathId() + "\\Image\\a.jpg", "a");
        put("backup\\PC-1\\docs\\d.txt", "d");
        main.findViewById(R.id.layout_shadow_pc_backup).performClick();
        AllBackupFileActivity backups = Host.next(AllBackupFileActivity.class);
        RecyclerView list = backups.findViewById(R.id.recycler_view);
        shows(list, "PC-1");
        assertEquals(text(R.string.item_tool_pc_backup), title(backups));
        clickItem(list, 0);
        shows(list, "docs");
        clickItem(list, 0);
        shows(list, "d.txt");
    }

    /**
     * Reads the header text of the backup screen; both tests compare it with the expected title.
     */
    static String title(AllBackupFileActivity backups) {
        return ((TextView) backups.findViewById(R.id.txt_title)).getText().toString();
    }
}
