/*
 * Exercises the documents screen opened with type DOC: which files it lists, how its tabs, sort
 * menu and source picker narrow or reorder the list, what the search screen receives, and which
 * selected files the delete action accepts. Each test seeds files with put, signs in, opens the
 * activity directly with an intent, and then waits on the list with shows or until rather than
 * asserting at once.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.document;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocDbActivityTest {

    /** The documents screen lists the device's documents; each tab shows one kind. */
    @Test
    public void tabsShowTheirKinds() throws Exception {
        Host.startWithDevice();
        put("public\\a.doc", "aa", 5000);
        put("public\\b.xls", "b", 4000);
        put("public\\c.ppt", "c", 3000);
        put("public\\d.pdf", "d", 2000);
        put("public\\e.txt", "e", 1000);
        // f.jpg has the highest third argument yet is absent, so images are filtered out; the five
        // documents appear in descending order of that argument.
        put("public\\f.jpg", "f", 6000);
        Host.signIn();
        DocDbActivity docs = open(DocDbActivity.class, new Intent().putExtra("type", OneFileType.DOC));
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        shows(list, "a.doc", "b.xls", "c.ppt", "d.pdf", "e.txt");
        ViewGroup tabs = docs.findViewById(R.id.tab_layout);
        // Tab 1 keeps only a.doc; tabs 4 and 5 below keep only the .pdf and the .txt.
        tabs.getChildAt(1).performClick();
        shows(list, "a.doc");
        tabs.getChildAt(4).performClick();
        shows(list, "d.pdf");
        tabs.getChildAt(5).performClick();
        shows(list, "e.txt");
    }

    /** The source picker narrows the list to one phone's backup; the sort menu orders it; the
     * search box searches documents of that source. */
    @Test
    public void sourcePickerSortAndSearch() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        String mine = "backup\\" + Constants.getBackupPathId() + "\\Document\\";
        // Sizes are 10, 1 and 5 bytes while the third arguments order mid, big, small, so only a
        // size sort gives the ascending small, mid, big expected from entry 0.
        put("public\\big.pdf", "0123456789", 2000);
        put(mine + "small.pdf", "0", 1000);
        put(mine + "mid.txt", "01234", 3000);
        DocDbActivity docs = open(DocDbActivity.class, new Intent().putExtra("type", OneFileType.DOC));
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        Host.until("three documents", () -> names(list).size() == 3, 10000);

        docs.findViewById(R.id.ibtn_sort).performClick();
        clickMenu(docs, 0);
        shows(list, "small.pdf", "mid.txt", "big.pdf");

        // Source entry 2 is this phone's backup: the public big.pdf drops out and the title shows
        // robolectric.
        docs.findViewById(R.id.nav_title).performClick();
        clickMenu(docs, 2);
        shows(list, "small.pdf", "mid.txt");
        assertEquals("robolectric", ((TextView) docs.findViewById(R.id.txt_title)).getText().toString());

        docs.findViewById(R.id.search_edit).performClick();
        Intent search = started(SearchActivity.class);
        assertEquals(Constants.getBackupPathId(), search.getStringExtra("uuid"));
        // The search receives this phone's backup id as uuid and a fixed list of five document
        // extensions.
        assertEquals(List.of("doc", "txt", "xls", "pdf", "ppt"), search.getStringArrayListExtra("docTypeList"));
    }

    /** Selected documents are acted on: the phone's own backup file is deleted; a public document
     * can't be deleted here. */
    @Test
    public void selectAndDelete() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        String mine = "backup\\" + Constants.getBackupPathId() + "\\Document\\";
        put("public\\a.pdf", "a", 2000);
        put(mine + "b.pdf", "b", 1000);
        DocDbActivity docs = open(DocDbActivity.class, new Intent().putExtra("type", OneFileType.DOC));
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        Host.until("two documents", () -> names(list).size() == 2, 10000);
        // The public file's position is looked up rather than assumed, and 1 - pub is the other of
        // the two rows.
        int pub = names(list).indexOf("a.pdf");
        longClickItem(list, pub);
        // Long-pressing the public file starts a selection holding only it, and with it delete
        // stays disabled.
        assertFalse(panelButton(docs, R.string.file_manage_delete).isEnabled());
        // Clicking the public file again deselects it; selecting the backup file alone enables
        // delete.
        clickItem(list, pub);
        clickItem(list, 1 - pub);
        assertTrue(panelButton(docs, R.string.file_manage_delete).isEnabled());
        tap(panelButton(docs, R.string.file_manage_delete));
        // Confirms the dialog whose text is filled in with the count 1.
        clickText(String.format(text(R.string.tips_file_manage_delete), "1"));
        shows(list, "a.pdf");
        // The backup file is removed from the device, not only from the list.
        assertFalse(onDevice(mine + "b.pdf").exists());
    }
}
