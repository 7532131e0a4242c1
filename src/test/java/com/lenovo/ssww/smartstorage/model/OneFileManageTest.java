package com.lenovo.ssww.smartstorage.model;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.transfer.Phone;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.share.ShareSpaceFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OneFileManageTest {
    /** A chosen file's details show its name, size and path. */
    @Test
    public void details() throws Exception {
        Host.startWithDevice();
        // The content "12345" is 5 bytes, which the size line later shows as "5 B (5" followed by
        // the bytes suffix.
        put("public\\docs\\report.txt", "12345");
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "docs");
        // The first row is the docs folder; clicking it opens the folder, whose listing then shows
        // report.txt.
        clickItem(list, 0);
        shows(list, "report.txt");
        // The long-click selects the file and brings up the action panel, whose more entry leads
        // to the attributes entry.
        longClickItem(list, 0);
        tap(panelButton(share, R.string.file_manage_more));
        tap(panelButton(share, R.string.txt_file_attr1));
        String name = text(R.string.file_attr_name) + " report.txt";
        // The details dialog is found by its name line, waited for for up to 10000 ms, before its
        // other lines are read.
        Host.until("details", () -> find(dialog().getWindow().getDecorView(), name) != null, 10000);
        View details = dialog().getWindow().getDecorView();
        assertTrue(find(details, text(R.string.file_attr_size) + " 5 B (5" + text(R.string.tail_file_attr_size_bytes) + ")") != null);
        assertTrue(find(details, text(R.string.file_attr_path) + " public\\docs\\report.txt") != null);
    }

    /** Rename keeps the name rules: not empty, no forbidden characters, at most 256 characters
     * before the extension; a changed extension asks first; names without a dot are names too. */
    @Test
    public void renameRules() throws Exception {
        Host.startWithDevice();
        put("public\\notes.txt", "n");
        put("public\\README", "r");
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "notes.txt", "README");

        // notes.txt is row 0 here; the rename dialog opens with the full current name in its
        // input.
        rename(share, list, 0);
        TextView input = dialog().findViewById(R.id.et_dialog_input);
        assertEquals("notes.txt", input.getText().toString());
        // ".txt" leaves nothing before the extension, so it counts as an empty name.
        input.setText(".txt");
        click(dialog(), R.id.btn_dialog_right);
        assertEquals(text(R.string.tip_filename_not_empty), toast());
        input.setText("a/b.txt");
        click(dialog(), R.id.btn_dialog_right);
        assertEquals(text(R.string.tip_filename_not_format), toast());
        // 257 x's is one over the 256-character limit before the extension.
        input.setText("x".repeat(257) + ".txt");
        click(dialog(), R.id.btn_dialog_right);
        assertEquals(text(R.string.tip_filename_too_long), toast());
        // txt changing to md raises a confirm dialog instead of renaming; its right button goes
        // ahead.
        input.setText("notes.md");
        click(dialog(), R.id.btn_dialog_right);
        assertEquals(text(R.string.tips_file_cannot_use), content(dialog()));
        click(dialog(), R.id.btn_dialog_right);
        shows(list, "notes.md", "README");
        assertTrue(onDevice("public\\notes.md").isFile());

        // After the first rename, README sits at row 1; a new name with no dot is accepted without
        // a confirm.
        rename(share, list, 1);
        ((TextView) dialog().findViewById(R.id.et_dialog_input)).setText("LICENSE");
        click(dialog(), R.id.btn_dialog_right);
        shows(list, "LICENSE", "notes.md");
        assertTrue(onDevice("public\\LICENSE").isFile());
    }

    /** A new folder's name must not be empty, start with a dot, pass 25 characters or hold
     * forbidden characters; a good name makes the folder. */
    @Test
    public void newFolderRules() throws Exception {
        Host.startWithDevice();
        put("public\\b.txt", "b");
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "b.txt");
        // The sort button's dialog holds the new-folder choice; picking it opens the name prompt
        // kept in ask.
        share.findViewById(R.id.ibtn_title_sort).performClick();
        chooseInDialog(5);
        android.app.Dialog ask = dialog();
        TextView input = ask.findViewById(R.id.et_dialog_input);
        // Each pair is a name and the toast it must raise: blanks count as empty, 26 f's is one
        // over 25, and a colon is a forbidden character.
        String[][] refused = {{"  ", text(R.string.tip_filename_not_empty)}, {".hidden", text(R.string.tip_filename_not_start_point)},
                {"f".repeat(26), text(R.string.tip_filename_too_long)}, {"a:b", text(R.string.tip_filename_not_format)}};
        for (String[] name : refused) {
            input.setText(name[0]);
            click(ask, R.id.btn_dialog_right);
            assertEquals(name[1], toast());
            // A refused name leaves the prompt open, so the same input field is reused for the
            // next try.
            assertTrue(ask.isShowing());
        }
        // Exactly 25 characters is the largest accepted length.
        input.setText("f".repeat(25));
        click(ask, R.id.btn_dialog_right);
        shows(list, "f".repeat(25), "b.txt");
        // File.list gives no fixed order, so the names are sorted before comparing.
        assertEquals(List.of("b.txt", "f".repeat(25)), List.of(onDevice("public").list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    /** A member who is not the device's admin deletes only their own public files: others' files
     * are skipped, and a choice of only others' files can't be deleted. */
    @Test
    public void membersDeleteOnlyTheirOwnFiles() throws Exception {
        StandIns hosts = Host.start();
        String member = hosts.addAccount(Host.PHONE);
        // The device gets a fresh account and the signed-in PHONE account, which this test treats
        // as a non-admin member.
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", hosts.addAccount("13900000009"), member);
        // theirs.txt is written straight to the device, while mine.txt below goes through the
        // app's upload service as the member.
        put("public\\theirs.txt", "t");
        Host.signIn();
        File mine = new File(MyApplication.getAppContext().getFilesDir(), "mine.txt");
        Files.write(mine.toPath(), "m".getBytes());
        // addUploadTask gets a mutable ArrayList copy, since List.of is immutable.
        MyApplication.getService().addUploadTask(new ArrayList<>(List.of(new UploadElement(mine, "public\\"))));
        Host.until("upload", () -> onDevice("public\\mine.txt").exists(), 10000);

        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "mine.txt", "theirs.txt");
        // With only theirs.txt (row 1) selected, delete is disabled; adding mine.txt enables it.
        longClickItem(list, 1);
        assertFalse(panelButton(share, R.string.file_manage_delete).isEnabled());
        clickItem(list, 0);
        assertTrue(panelButton(share, R.string.file_manage_delete).isEnabled());
        tap(panelButton(share, R.string.file_manage_delete));
        // The confirm text is matched with a count of 1 although two rows are selected.
        clickText(String.format(text(R.string.tips_file_manage_delete), "1"));
        shows(list, "theirs.txt");
        assertFalse(onDevice("public\\mine.txt").exists());
        assertTrue(onDevice("public\\theirs.txt").exists());
    }

    /** Download queues the chosen files in the service, which fetches them into the download
     * folder and keeps a history row. */
    @Test
    public void downloadIsQueuedInTheService() throws Exception {
        Host.startWithDevice();
        put("public\\a.txt", "aaa");
        // Phone.signIn lets the service's 3 s start-up pass first, so this download is not caught
        // in that restore.
        Phone.signIn();
        grantAllFiles();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "a.txt");
        longClickItem(list, 0);
        tap(panelButton(share, R.string.file_manage_download));
        click(dialog(), R.id.btn_dialog_right);
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();
        File local = new File(login.getDownloadPath(), "a.txt");
        // "aaa" is 3 bytes, so a length of 3 means the whole file arrived.
        Host.until("download", () -> local.isFile() && local.length() == 3, 10000);
        Host.until("history", () -> !TransferHistoryDao.all(login.getUserInfo().getUid(), Host.SN, 1, true).isEmpty(), 10000);
        assertEquals("public\\a.txt", TransferHistoryDao.all(login.getUserInfo().getUid(), Host.SN, 1, true).get(0).getSrcPath());
        // An empty download list shows the finished task has left the service's queue.
        assertTrue(MyApplication.getService().getDownloadList().isEmpty());
    }

    /** Copy to public copies the phone's own backup files into the public space, and a folder
     * whose path is the tail of public\ (the PC share folder c\) too. */
    @Test
    public void copyToPublic() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        // The source lies under the phone's own backup folder, built from
        // Constants.getBackupPathId().
        String doc = "backup\\" + Constants.getBackupPathId() + "\\Document\\";
        put(doc + "plan.pdf", "p");
        SearchActivity search = open(SearchActivity.class, new Intent());
        ((TextView) search.findViewById(R.id.search_edit)).setText("plan");
        // A key-up of ENTER in the search box runs the search for "plan".
        search.findViewById(R.id.search_edit).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        RecyclerView list = search.findViewById(R.id.recycler_view);
        shows(list, "plan.pdf");
        // A one-element array lets the callback lambda record the outcome, since a captured local
        // must be effectively final.
        boolean[] done = new boolean[1];
        OneFileManage manage = new OneFileManage(search, LoginManage.getInstance().getLoginEliSt(), false, (success, msg) -> done[0] = success);
        // COPE_TO_PUBLIC is called directly with the first search hit rather than through a panel
        // button.
        manage.manage(FileManageAction.COPE_TO_PUBLIC, new ArrayList<>(List.of(((com.lenovo.ssww.smartstorage.model.adapter.OneFileListAdapter) list.getAdapter()).getData().get(0))));
        Host.until("copied", () -> done[0], 10000);
        assertEquals(text(R.string.copying_file), toast());
        assertTrue(onDevice("public\\plan.pdf").isFile());
        // The copy leaves the source in the backup folder.
        assertTrue(onDevice(doc + "plan.pdf").isFile());

        put("c\\notes.txt", "n");
        // Reset so the wait below sees only the folder copy's result.
        done[0] = false;
        // The folder c\ is given as a hand-built OneFile with path "c\\", name "c" and type "dir".
        manage.manage(FileManageAction.COPE_TO_PUBLIC, new ArrayList<>(List.of(new OneFile(0, "", "", "c\\", "c", "dir", 0, 0, 0, 0, 0, 0, 0, 0, "", 0, 0, 1))));
        Host.until("folder copied", () -> done[0], 10000);
        // The folder lands under public\ with its name and contents.
        assertTrue(onDevice("public\\c\\notes.txt").isFile());
    }

    /**
     * Opens the rename dialog for one row: long-click to select it, then the more panel, then the
     * rename entry.
     */
    static void rename(ShareSpaceFileActivity share, RecyclerView list, int position) {
        longClickItem(list, position);
        tap(panelButton(share, R.string.file_manage_more));
        tap(panelButton(share, R.string.tip_rename_file));
    }
}
