/*
 * Drives the recent tab of the signed-in main screen against records the hosts object is given
 * before sign-in. The tests cover paging, opening a record, deleting records, and the grid and
 * list screens of each group. Each test starts the hosts, adds an account and a device, seeds
 * records and files, and signs in. It then waits with Host.until on the adapter or on the device
 * files before asserting. The loaded helper is the shared wait condition for the recent list, and
 * seed builds one-file records whose names and kinds follow from their index.
 */
package com.lenovo.ssww.smartstorage.ui.recent;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.adapter.RecentAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.MultipleRecent;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.mine.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {

    /**
     * Seconds in a day; record times here are in seconds, since now is the current milliseconds
     * divided by 1000.
     */
    private static final long DAY = 86400;
    /**
     * Kind name and file extension per record, picked by i % 4, so r0 is a jpg and r11 (11 % 4 =
     * 3) an mp4.
     */
    private static final String[][] KINDS = {{"pic", "jpg"}, {"file", "txt"}, {"audio", "mp3"}, {"video", "mp4"}};

    /**
     * The recent tab lists the records of every date, newest first, ten at a time with load
     * more; a picture record opens its grid, a document record its list.
     */
    @Test
    public void recentTabPagesTheRecordsAndOpensTheirScreens() throws Exception {
        StandIns hosts = Host.start();
        String me = hosts.addAccount(Host.PHONE);
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", me);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 12; i++) {
            // Records 0 to 4 fall three days back and records 5 to 11 within the last 20 seconds,
            // giving two dates; newest first, r11 down to r5 take positions 0 to 6 and r4 down to
            // r0 positions 7 to 11.
            seed(hosts, me, i, i < 5 ? now - 3 * DAY + i : now - 20 + i);
        }
        MainActivity main = Host.signIn();
        View recent = Host.tab(main, 1).getView();
        RecyclerView list = recent.findViewById(R.id.recycler_view);
        RecentAdapter adapter = (RecentAdapter) list.getAdapter();
        // The first page holds ten of the twelve records, and loaded also waits until each shown
        // record carries its files.
        Host.until("first ten", () -> loaded(adapter, 10), 10000);
        assertEquals("r11.mp4", adapter.getData().get(0).getRecord().getFileList().get(0).getName());

        // Pulling up asks for the next page, which brings the two records left, r1 and r0.
        Screens.pullUp(recent.findViewById(R.id.layout_recycler_view), list);
        Host.until("the rest", () -> loaded(adapter, 12), 10000);
        assertEquals("r0.jpg", adapter.getData().get(11).getRecord().getFileList().get(0).getName());
        // Cleared so the toast read below can only come from the next pull.
        ShadowToast.reset();
        // With all twelve shown, a further pull loads nothing and shows the all-loaded toast.
        Screens.pullUp(recent.findViewById(R.id.layout_recycler_view), list);
        assertEquals(main.getString(R.string.all_loaded), ShadowToast.getTextOfLatestToast());

        // Cleared so Host.started returns the intent of this click and not an earlier one.
        Host.clearStarted();
        // Position 11 is r0.jpg, a pic record, so its grid screen opens with the record's tag in
        // the tag extra.
        Host.clickItem(list, 11);
        Intent grid = Host.started();
        assertEquals(RecentGridViewActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(adapter.getData().get(11).getRecord().getTag(), grid.getStringExtra("tag"));
        // Position 10 is r1.txt (1 % 4 = 1, a file record), so the list screen opens instead.
        Host.clickItem(list, 10);
        Intent files = Host.started();
        assertEquals(RecentListViewActivity.class.getName(), files.getComponent().getClassName());
    }

    /**
     * A record whose files are gone is removed on the device; selected records are deleted, and
     * clearing all leaves the tab empty, also of the records past the first page.
     */
    @Test
    public void recordsAreDeletedSelectedOrAll() throws Exception {
        StandIns hosts = Host.start();
        String me = hosts.addAccount(Host.PHONE);
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", me);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 12; i++) {
            // All twelve records fall within the last 20 seconds, so the first page holds ten and
            // two wait past it.
            seed(hosts, me, i, now - 20 + i);
        }
        // Newest record, at now, whose path is never put on the device; because loaded rejects an
        // item with no files, the wait below passes only once all ten shown records have files.
        hosts.addRecord(me, "open", "file", now, "public\\recent\\gone.txt");
        MainActivity main = Host.signIn();
        View recent = Host.tab(main, 1).getView();
        RecyclerView list = recent.findViewById(R.id.recycler_view);
        RecentAdapter adapter = (RecentAdapter) list.getAdapter();
        Host.until("first page of records with files", () -> loaded(adapter, 10), 10000);

        // The long click selects the newest record for the bottom panel's clear action.
        Host.longClickItem(list, 0);
        // The tag is read before deletion so the wait can see a different record take position 0.
        String newest = adapter.getData().get(0).getRecord().getTag();
        Host.tap(Host.panelButton(recent.findViewById(R.id.layout_operate_bottom_panel), R.string.clear_record));
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        // Ten stay shown after one deletion because eleven records with files remain to fill the
        // page.
        Host.until("one deleted", () -> loaded(adapter, 10) && !newest.equals(adapter.getData().get(0).getRecord().getTag()), 10000);

        // The title's right button clears every record, and the empty layout and zero size also
        // cover records past the first page.
        recent.findViewById(R.id.tv_title_right).performClick();
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        Host.until("all cleared", () -> recent.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE, 10000);
        assertEquals(0, adapter.getData().size());
    }

    /**
     * A picture group's grid pages its files a hundred at a time and deletes a selected one on the
     * device; a document group's list renames one.
     */
    @Test
    public void groupScreensPageAndManageTheirFiles() throws Exception {
        StandIns hosts = Host.start();
        String me = hosts.addAccount(Host.PHONE);
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", me);
        MainActivity main = Host.signIn();
        String images = "backup\\" + Constants.getBackupPathId() + "\\Image\\";
        // 101 pictures make the grid need two pages: a hundred, then one.
        String[] pictures = new String[101];
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = images + "p" + i + ".jpg";
            Host.put(pictures[i], new byte[]{1});
        }
        long now = System.currentTimeMillis() / 1000;
        // One backup record holds all 101 pictures; being five seconds older than the document
        // record, it takes position 1.
        hosts.addRecord(me, "backup", "pic", now - 5, pictures);
        Host.put("public\\docs\\notes.txt", new byte[]{1});
        hosts.addRecord(me, "upload", "file", now, "public\\docs\\notes.txt");
        View recent = Host.tab(main, 1).getView();
        RecyclerView list = recent.findViewById(R.id.recycler_view);
        Host.until("groups", () -> loaded((RecentAdapter) list.getAdapter(), 2), 10000);

        Host.clearStarted();
        Host.clickItem(list, 1);
        RecentGridViewActivity grid = Host.open(RecentGridViewActivity.class, Host.started());
        Host.until("first page", () -> grid.mFileList.size() == 100, 10000);
        Screens.pullUp(grid.findViewById(R.id.layout_recycler_view), grid.findViewById(R.id.recycler_view));
        Host.until("second page", () -> grid.mFileList.size() == 101, 10000);
        RecyclerView files = grid.findViewById(R.id.recycler_view);
        // After the pull-up the list sits at its end, so it is scrolled back to give position 0 a
        // view to long-click.
        files.scrollToPosition(0);
        Host.longClickItem(files, 0);
        String first = grid.mFileList.get(0).getName();
        Host.tap(Host.panelButton(grid.findViewById(R.id.layout_operate_bottom_panel), R.string.file_manage_delete));
        // The delete is confirmed by tapping the text that carries the selected count, formatted
        // with "1".
        Host.clickText(String.format(grid.getString(R.string.tips_file_manage_delete), "1"));
        Host.until("deleted", () -> !Host.onDevice(images + first).exists(), 10000);
        // After the deletion the grid reloads 101 - 1 = 100 files.
        Host.until("reloaded", () -> grid.mFileList.size() == 100, 10000);

        Host.clearStarted();
        // Position 0 is the newer upload record holding notes.txt, which opens the list screen.
        Host.clickItem(list, 0);
        RecentListViewActivity doc = Host.open(RecentListViewActivity.class, Host.started());
        Host.until("document", () -> doc.mFileList.size() == 1, 10000);
        RecyclerView docs = doc.findViewById(R.id.recycler_view);
        Host.longClickItem(docs, 0);
        View panel = doc.findViewById(R.id.layout_operate_bottom_panel);
        // Rename sits behind the panel's more button, so more is tapped first.
        Host.tap(Host.panelButton(panel, R.string.file_manage_more));
        Host.tap(Host.panelButton(panel, R.string.tip_rename_file));
        ((EditText) Host.dialog().findViewById(R.id.et_dialog_input)).setText("minutes.txt");
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        // Success is read from the device folder, where notes.txt must now exist as minutes.txt.
        Host.until("renamed", () -> Host.onDevice("public\\docs\\minutes.txt").exists(), 10000);
    }

    /**
     * True only when the adapter holds exactly count records and each has a non-null, non-empty
     * file list; a record still without files keeps it false.
     */
    private static boolean loaded(RecentAdapter adapter, int count) {
        if (adapter.getData().size() != count) {
            return false;
        }
        for (MultipleRecent item : adapter.getData()) {
            if (item.getRecord().getFileList() == null || item.getRecord().getFileList().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Record i: one file public\recent\r<i>.<ext> of kind i % 4, uploaded at the time given. */
    private static void seed(StandIns hosts, String uid, int i, long at) throws Exception {
        // For i = 6, 6 % 4 = 2 gives audio and the path public\recent\r6.mp3, holding one byte of
        // value 6, with an upload record at the given time.
        String[] kind = KINDS[i % 4];
        String path = "public\\recent\\r" + i + "." + kind[1];
        Host.put(path, new byte[]{(byte) i});
        hosts.addRecord(uid, "upload", kind[0], at, path);
    }
}
