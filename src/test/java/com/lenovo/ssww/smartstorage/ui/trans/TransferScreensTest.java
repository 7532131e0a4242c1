/*
 * Drives the transfer screens end to end under Robolectric. Each test signs in against a started
 * device, makes files on the phone or the device through the Phone and Host helpers, and starts
 * uploads, downloads or a move. It then opens a transfer list and polls its adapter until the
 * expected rows appear. The helpers at the end read that list: rows returns the adapter's data
 * with its headers, names splits it into finished records and the other rows by isRecord, and
 * state finds a running row's state by name. A delay set through setSlow on the object from
 * startWithDevice keeps a transfer running long enough to pause, delete or stop it, and setting it
 * back to 0 lets the transfer finish in time.
 */
package com.lenovo.ssww.smartstorage.ui.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.adapter.OtherTransferAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.FileManageOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.OtherTransferSection;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TransferSection;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.model.transfer.Phone;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.main.FileJobs;
import com.lenovo.ssww.smartstorage.ui.main.cloud.share.ShareSpaceFileActivity;
import com.lenovo.ssww.smartstorage.ui.trans.boxtrans.BoxDownloadFragment;
import com.lenovo.ssww.smartstorage.ui.trans.boxtrans.BoxOtherFragment;
import com.lenovo.ssww.smartstorage.ui.trans.boxtrans.BoxTransActivity;
import com.lenovo.ssww.smartstorage.ui.trans.boxtrans.BoxUploadFragment;
import com.lenovo.ssww.smartstorage.ui.trans.maintrans.TransNavFragment;
import com.lenovo.ssww.smartstorage.ui.trans.maintrans.UploadFragment;
import com.lenovo.ssww.smartstorage.ui.trans.othertrans.DownloadFragment;
import com.lenovo.ssww.smartstorage.ui.trans.othertrans.TransActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {
    /** A file of the public space downloaded from its file actions is written to the download
     * folder under its final name (a local file of that name stays), recorded as finished, and
     * listed as finished by the transfer screen the public space opens. */
    @Test
    public void downloadFromThePublicSpaceIsSavedAndListed() throws Exception {
        Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        OneFile letter = Phone.deviceFile("public\\letter.txt", 5000);
        // A three-byte letter.txt already in the download folder makes the download take a new
        // name, and its length is checked afterwards to show the download did not overwrite it.
        File folder = new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath());
        File mine = new File(folder, "letter.txt");
        Files.write(mine.toPath(), new byte[]{1, 2, 3});

        main.findViewById(R.id.layout_shadow_public).performClick();
        ShareSpaceFileActivity space = Host.next(ShareSpaceFileActivity.class);
        RecyclerView files = space.findViewById(R.id.recycler_view);
        Host.until("public files", () -> files.getAdapter().getItemCount() == 1, 10000);
        Host.longClickItem(files, 0);
        Host.tap(Host.panelButton(space.findViewById(R.id.layout_operate_bottom_panel), R.string.file_manage_download));

        // Because letter.txt is taken, the test expects the copy as letter_1.txt, with the suffix
        // placed before the extension.
        File saved = new File(folder, "letter_1.txt");
        Phone.waitFor("download", saved, 20000);
        Phone.assertSameBytes(Host.onDevice(letter.getPath()), saved);
        assertEquals(3, mine.length());
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();
        // Polls the history for this user and device until a record named letter_1.txt appears, so
        // the record has to carry the name the file was saved under.
        Host.until("finished record", () -> TransferHistoryDao.all(login.getUserInfo().getUid(), login.getDevice().getSn(), 1, true)
                .stream().anyMatch(record -> record.getName().equals("letter_1.txt")), 10000);

        // The transfer button in the public space's title bar opens TransActivity, and its
        // DownloadFragment list has to show the finished record.
        space.findViewById(R.id.ibtn_title_trans).performClick();
        TransActivity trans = Host.next(TransActivity.class);
        RecyclerView list = FileJobs.list(trans, DownloadFragment.class);
        Host.until("finished download listed", () -> names(list, true).contains("letter_1.txt"), 10000);
        // Its row opens the saved copy, not the phone's own letter.txt.
        Host.clearStarted();
        // The row index is looked up in the adapter's data, headers included, by taking the first
        // record row, so the click lands on that row and not on a header above it.
        Host.clickItem(list, rows(list).indexOf(rows(list).stream()
                .filter(row -> !row.isHeader() && row.getTransferElement().isRecord()).findFirst().get()));
        // The opened Uri has to equal the FileProvider Uri of letter_1.txt, so a row that pointed
        // at the name letter.txt would fail here.
        assertEquals(FileProvider.getUriForFile(trans, Constants.FILE_PROVIDER_AUTHORITY, saved), Host.started().getData());
    }

    /** The transfer tab lists a running upload above the finished ones; the row's button pauses it
     * (the row then shows it stopped) and continues it, and when done it moves to the finished list. */
    @Test
    public void transferTabPausesContinuesAndFinishesAnUpload() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        File small = Phone.file("Documents/small.txt", 2000);
        // small.txt is uploaded and awaited first, so it is already a finished record when the tab
        // opens.
        Phone.upload(main, LocalFileType.PUBLIC, "public\\", small);
        Phone.waitFor("small upload", Host.onDevice("public\\small.txt"), 20000);
        // With the delay at 500, big.bin, which is over four blocks long (4 * BLOCK + 1000 bytes),
        // stays running while the test pauses it.
        hosts.setSlow(500);
        File big = Phone.file("Movies/big.bin", 4 * Phone.BLOCK + 1000);
        Phone.upload(main, LocalFileType.PUBLIC, "public\\", big);

        // Sub-tab 0 is the upload list.
        RecyclerView list = openTransferTab(main, 0, UploadFragment.class);
        // The unfinished names must be exactly big.bin, so the running group holds nothing else,
        // while small.txt sits among the finished ones.
        Host.until("running and finished uploads", () -> names(list, false).equals(List.of("big.bin"))
                && names(list, true).contains("small.txt"), 10000);
        // Row 1 is taken as big.bin, behind the header at row 0; the same index is used below for
        // the clicks and for the row's view.
        UploadElement element = (UploadElement) rows(list).get(1).getTransferElement();
        // Waits until the element has a pid, so the pause applies to an upload that has already
        // begun.
        Host.until("first block", () -> !EmptyUtils.isEmpty(element.getPid()), 10000);
        // The tap on the status icon pauses the upload; the state and the row text are checked at
        // once, with no polling.
        Host.clickItemChild(list, 1, R.id.icon_status);
        assertEquals(TransferState.PAUSE, element.getState());
        TextView status = Host.item(list, 1).findViewById(R.id.tv_status_action);
        assertEquals(main.getString(R.string.txt_stopped), status.getText().toString());

        // After a second in the paused state the delay is removed, so the second tap continues an
        // upload that can finish within the 20 second wait.
        Host.run(1000);
        hosts.setSlow(0);
        Host.clickItemChild(list, 1, R.id.icon_status);
        Host.until("finished", () -> names(list, false).isEmpty() && names(list, true).contains("big.bin"), 20000);
        // The device copy has to match the phone file byte for byte after the pause and continue.
        Phone.assertSameBytes(big, Host.onDevice("public\\big.bin"));
    }

    /** The tab's menu retries failed uploads, clears the failed ones only (a paused upload keeps
     * its record for the next login), and continues and stops all uploads. */
    @Test
    public void transferMenuActsOnAllUploads() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        // clip.bin is over eight blocks long and runs slowly; once it has a pid, the service
        // pauses it, so it stays in the list as a paused upload through the whole test.
        hosts.setSlow(500);
        File clip = Phone.file("Movies/clip.bin", 8 * Phone.BLOCK + 1000);
        Phone.upload(main, LocalFileType.PUBLIC, "public\\", clip);
        UploadElement running = Phone.find(MyApplication.getService().getUploadList(), clip.getAbsolutePath());
        Host.until("first block", () -> !EmptyUtils.isEmpty(running.getPid()), 10000);
        MyApplication.getService().pauseUpload(clip.getAbsolutePath());
        // note.txt is made, its bytes are kept and the file is deleted before the upload, so the
        // upload fails; the bytes are written back before the retry.
        File note = Phone.file("Documents/note.txt", 3000);
        byte[] content = Files.readAllBytes(note.toPath());
        note.delete();
        Phone.upload(main, LocalFileType.PUBLIC, "public\\", note);
        RecyclerView list = openTransferTab(main, 0, UploadFragment.class);
        Host.until("failed upload listed", () -> state(list, "note.txt") == TransferState.FAILED, 10000);

        // Restoring the file before choosing retry lets the retried upload succeed.
        Files.write(note.toPath(), content);
        openMenu(main);
        // In this menu, choice 2 retries the failed uploads, choice 3 clears them and choice 0
        // continues or stops all.
        Host.chooseInDialog(2);
        Host.until("retried upload finished", () -> names(list, true).contains("note.txt"), 20000);
        Phone.assertSameBytes(note, Host.onDevice("public\\note.txt"));

        // gone.txt is deleted and never restored, so it is still failed when the failed uploads
        // are cleared.
        File gone = Phone.file("Documents/gone.txt", 3000);
        gone.delete();
        Phone.upload(main, LocalFileType.PUBLIC, "public\\", gone);
        Host.until("failed upload listed", () -> state(list, "gone.txt") == TransferState.FAILED, 10000);
        openMenu(main);
        Host.chooseInDialog(3);
        // After the clear, only the paused clip.bin is left among the unfinished rows.
        Host.until("failed upload cleared", () -> names(list, false).equals(List.of("clip.bin")), 10000);
        // Idles the main looper for 2.5 seconds so that tasks queued for that time run before the
        // stored records are checked.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // gone.txt must have no record left, while clip.bin has exactly one.
        assertTrue(Phone.records(gone, "public\\").isEmpty());
        assertEquals(1, Phone.records(clip, "public\\").size());

        openMenu(main);
        // Choice 0 acts on the current state: with clip.bin paused it continues all, the next time
        // it stops all, and the third time it continues again.
        Host.chooseInDialog(0);
        Host.until("all continued", () -> state(list, "clip.bin") == TransferState.START, 10000);
        // The 1.7 second run between toggles lets the previous action settle before the menu opens
        // again.
        Host.run(1700);
        openMenu(main);
        Host.chooseInDialog(0);
        Host.until("all stopped", () -> state(list, "clip.bin") == TransferState.PAUSE, 10000);
        Host.run(1700);
        // The delay is cleared before the last continue so clip.bin can finish within the 20
        // second wait.
        hosts.setSlow(0);
        openMenu(main);
        Host.chooseInDialog(0);
        Host.until("finished", () -> names(list, false).isEmpty(), 20000);
        Phone.assertSameBytes(clip, Host.onDevice("public\\clip.bin"));
    }

    /** In the download list a long press deletes a running download and its record; the finished
     * header clears the finished records. After the screen is paused and resumed (covered by a
     * dialog-like screen), a new download is still listed. */
    @Test
    public void downloadListDeletesARunningDownloadAndClearsFinishedOnes() throws Exception {
        StandIns hosts = Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        // done.txt is downloaded to completion first, to provide a finished record.
        OneFile done = Phone.deviceFile("public\\done.txt", 3000);
        Phone.download(main, done);
        Phone.waitFor("download", new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath(), "done.txt"), 20000);
        // movie.bin (1 MiB) is downloaded once in full, and then again with a delay of 100, so the
        // second download is still running when the tab opens.
        OneFile movie = Phone.deviceFile("public\\movie.bin", 1024 * 1024);
        Phone.download(main, movie);
        Phone.waitFor("first movie download", new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath(), "movie.bin"), 20000);
        hosts.setSlow(100);
        Phone.download(main, movie);

        // Sub-tab 1 holds the main screen's downloads; the full class name keeps it apart from the
        // othertrans DownloadFragment imported above.
        RecyclerView list = openTransferTab(main, 1, com.lenovo.ssww.smartstorage.ui.trans.maintrans.DownloadFragment.class);
        Host.until("running and finished downloads", () -> names(list, false).equals(List.of("movie.bin"))
                && names(list, true).contains("done.txt"), 10000);
        // A long press on row 1, the running movie.bin, opens a dialog whose right button confirms
        // the delete.
        Host.longClickItem(list, 1);
        Host.click(Host.dialog(), R.id.btn_dialog_right);
        // Right after the confirm, with no polling, the service holds no download for that device
        // path and the running group is empty.
        assertNull(Phone.find(MyApplication.getService().getDownloadList(), movie.getPath()));
        assertTrue(names(list, false).isEmpty());
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();
        // The query with false, for this path and download folder, has to find no unfinished
        // record once the download is deleted.
        assertTrue(TransferHistoryDao.query(login.getUserInfo().getUid(), login.getDevice().getSn(), movie.getPath(),
                login.getDownloadPath(), false).isEmpty());
        // The first, finished download of the same file keeps its record.
        assertEquals(1, TransferHistoryDao.query(login.getUserInfo().getUid(), login.getDevice().getSn(), movie.getPath(),
                login.getDownloadPath(), true).size());

        // The finished header's right text asks to clear; after the confirm the list has to be
        // fully empty, since nothing unfinished is left.
        Host.clickItemChild(list, 0, R.id.tv_header_right);
        Host.click(Host.dialog(), R.id.btn_dialog_right);
        Host.until("finished records cleared", () -> rows(list).isEmpty(), 10000);

        // Calling onPause and onResume directly mimics the screen being covered and shown again; a
        // download started afterwards must still reach the list, as running or as finished.
        Fragment downloads = Host.fragment(main, com.lenovo.ssww.smartstorage.ui.trans.maintrans.DownloadFragment.class);
        downloads.onPause();
        downloads.onResume();
        Phone.download(main, movie);
        Host.until("new download listed", () -> names(list, false).contains("movie.bin")
                || names(list, true).contains("movie.bin"), 10000);
    }

    /** The safe box's transfer screen lists its finished uploads and downloads, and the device's
     * move of a public file into the safe box. */
    @Test
    public void boxTransferScreenListsSafeBoxTransfersAndMoves() throws Exception {
        Host.startWithDevice();
        MainActivity main = Phone.signIn();
        Phone.onWifi();
        Host.grantAllFiles();
        File secret = Phone.file("Private/secret.txt", 3000);
        // The upload is aimed at getSafeOtherPath, yet the test waits for the file under
        // getSafeDocPath plus its name.
        Phone.upload(main, LocalFileType.SAFEBOX, Constants.getSafeOtherPath(), secret);
        Phone.waitFor("safe-box upload", Host.onDevice(Constants.getSafeDocPath() + "secret.txt"), 20000);
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();
        OneFile kept = Phone.deviceFile(Constants.getSafeDocPath() + "kept.txt", 4000);
        // This download goes through OneFileManage with the DOWNLOAD action rather than through a
        // screen, and the file lands in the download folder under its own name.
        new OneFileManage(main, login, false, null).manage(FileManageAction.DOWNLOAD, new ArrayList<>(List.of(kept)));
        File saved = new File(login.getDownloadPath(), "kept.txt");
        Phone.waitFor("safe-box download", saved, 20000);
        Phone.assertSameBytes(Host.onDevice(kept.getPath()), saved);
        // The device API moves public\memo.txt into the safe-box doc path, which gives the third
        // tab its entry.
        new FileManageOneDeviceApi(login).move(new ArrayList<>(List.of(Phone.deviceFile("public\\memo.txt", 1000))),
                Constants.getSafeDocPath());
        Phone.waitFor("move", Host.onDevice(Constants.getSafeDocPath() + "memo.txt"), 10000);

        // BoxTransActivity is built on its own; its tab 0 lists uploads, tab 1 downloads and tab 2
        // moves.
        BoxTransActivity box = Robolectric.buildActivity(BoxTransActivity.class).setup().get();
        RecyclerView uploads = FileJobs.list(box, BoxUploadFragment.class);
        Host.until("finished safe-box upload", () -> names(uploads, true).contains("secret.txt"), 10000);
        ViewGroup tabs = box.findViewById(R.id.tab_layout);
        tabs.getChildAt(1).performClick();
        RecyclerView downloads = FileJobs.list(box, BoxDownloadFragment.class);
        Host.until("finished safe-box download", () -> names(downloads, true).contains("kept.txt"), 10000);
        tabs.getChildAt(2).performClick();
        RecyclerView moves = FileJobs.list(box, BoxOtherFragment.class);
        // A count of 2 is read as a header plus the move row, so the move is taken from index 1.
        Host.until("move listed", () -> moves.getAdapter().getItemCount() == 2, 10000);
        OtherTransferSection move = ((OtherTransferAdapter) moves.getAdapter()).getData().get(1);
        // getSrcPath is a list of source paths, and its only entry is the moved public file.
        assertEquals(List.of("public\\memo.txt"), move.getTransferElement().getSrcPath());
    }

    /** Opens the transfer tab of the main screen and its sub-tab (0 uploads, 1 downloads, 2 backups). */
    public static RecyclerView openTransferTab(MainActivity main, int tab, Class<? extends Fragment> type) {
        // Child 3 of the main screen's tabs is the transfer tab.
        Host.tabs(main).getChildAt(3).performClick();
        ViewGroup tabs = Host.fragment(main, TransNavFragment.class).getView().findViewById(R.id.tab_layout);
        // mTransIndex holds the sub-tab already shown, so the click is only made when a different
        // sub-tab is wanted.
        if (main.mTransIndex != tab) {
            tabs.getChildAt(tab).performClick();
        }
        // A short run lets the sub-tab's fragment and list appear before FileJobs.list looks them
        // up.
        Host.run(100);
        return FileJobs.list(main, type);
    }

    static void openMenu(MainActivity main) {
        // The title button of TransNavFragment opens the menu dialog that Host.chooseInDialog then
        // picks from; the 50 ms run lets it show.
        Host.fragment(main, TransNavFragment.class).getView().findViewById(R.id.ibtn_title_trans).performClick();
        Host.run(50);
    }

    /** Names of the listed transfers: the finished ones or the others. */
    static List<String> names(RecyclerView list, boolean finished) {
        // Headers are skipped and isRecord marks a finished record, so finished false gives the
        // running or failed rows. The order follows the adapter, which matters because tests
        // compare the result with List.of.
        List<String> names = new ArrayList<>();
        for (TransferSection row : rows(list)) {
            if (!row.isHeader() && row.getTransferElement().isRecord() == finished) {
                names.add(row.getTransferElement().getSrcName());
            }
        }
        return names;
    }

    /**
     * Only rows that are not records are searched, and the first name match wins; null when there
     * is none, so the == checks in the polls stay false and keep waiting.
     */
    static TransferState state(RecyclerView list, String name) {
        for (TransferSection row : rows(list)) {
            if (!row.isHeader() && !row.getTransferElement().isRecord() && row.getTransferElement().getSrcName().equals(name)) {
                return row.getTransferElement().getState();
            }
        }
        return null;
    }

    /**
     * The cast assumes the list's adapter is a BaseQuickAdapter of TransferSection; the data it
     * returns includes header rows.
     */
    static List<TransferSection> rows(RecyclerView list) {
        return ((BaseQuickAdapter<TransferSection, ?>) list.getAdapter()).getData();
    }
}
