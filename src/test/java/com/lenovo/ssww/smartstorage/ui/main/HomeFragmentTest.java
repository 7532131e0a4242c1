/*
 * Drives the home page shown after sign-in and checks where each of its entries leads. Each test
 * starts a device through Host, signs in, and reaches the HomeFragment's view; taps go through the
 * Host and FileJobs helpers, and started(...) returns the intent that launched the named activity
 * so its extras can be checked. The first test walks every file, tool, shortcut and banner entry,
 * including the gate on all-files access. The second detaches and reattaches the fragment and
 * checks that the grids still hold four entries each. The third taps through the first-run guide
 * overlay to its closing dialog.
 */
package com.lenovo.ssww.smartstorage.ui.main;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.WebUrlType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.local.LocalFilesActivity;
import com.lenovo.ssww.smartstorage.ui.main.backup.BackupActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.allbackup.AllBackupFileActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.audio.AudioDbActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.document.DocDbActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.media.MediaActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.share.ShareSpaceFileActivity;
import com.lenovo.ssww.smartstorage.ui.mine.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bingoogolapple.bgabanner.BGABanner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** The home page shows the device's name; each of its entries opens its screen. */
    @Test
    public void entriesOpenTheirScreens() throws Exception {
        // Every test here starts the device before signing in; signIn returns the MainActivity
        // whose HomeFragment is looked up.
        Host.startWithDevice();
        View home = fragment(Host.signIn(), HomeFragment.class).getView();
        assertEquals(Host.DEVICE_NAME, ((TextView) home.findViewById(R.id.txt_title)).getText().toString());
        RecyclerView files = home.findViewById(R.id.recycle_view_file);
        RecyclerView tools = home.findViewById(R.id.recycle_view_tool);

        // The file grid's four positions map in order to pictures, videos, audio and documents;
        // pictures and videos share MediaActivity and differ only in the "type" extra.
        clickItem(files, 0);
        assertEquals(OneFileType.PICTURE, started(MediaActivity.class).getSerializableExtra("type"));
        clickItem(files, 1);
        assertEquals(OneFileType.VIDEO, started(MediaActivity.class).getSerializableExtra("type"));
        clickItem(files, 2);
        assertEquals(OneFileType.AUDIO, started(AudioDbActivity.class).getSerializableExtra("type"));
        clickItem(files, 3);
        assertEquals(OneFileType.DOC, started(DocDbActivity.class).getSerializableExtra("type"));
        // Tool 0 and the PC backup shortcut open the same AllBackupFileActivity, told apart only
        // by "PhoneClient" or "PcClient" in the backupClient extra.
        clickItem(tools, 0);
        assertEquals("PhoneClient", started(AllBackupFileActivity.class).getStringExtra("backupClient"));
        home.findViewById(R.id.layout_shadow_pc_backup).performClick();
        assertEquals("PcClient", started(AllBackupFileActivity.class).getStringExtra("backupClient"));
        home.findViewById(R.id.layout_shadow_public).performClick();
        // For the shared space only the launch is checked; no extra is asserted.
        started(ShareSpaceFileActivity.class);
        home.findViewById(R.id.layout_search).performClick();
        assertEquals(OneFileType.SEARCH, started(SearchActivity.class).getSerializableExtra("type"));

        BGABanner banner = home.findViewById(R.id.banner);
        // The banner gets a measure and layout pass at 1080 by 400 before its first page, child 0,
        // is clicked.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        banner.layout(0, 0, 1080, 400);
        banner.getChildAt(0).performClick();
        // The first banner page leads to the help web page, passed as the "mLoadId" extra.
        assertEquals(WebUrlType.WEB_URL_TYPE_HELP_PAGE1, started(WebViewActivity.class).getSerializableExtra("mLoadId"));

        // Downloads and the backup settings need all-files access; the settings show a tip first.
        clickItem(tools, 2);
        // The first tap at tool 2 comes before all-files access is granted; clearStarted drops
        // whatever that tap launched, so the later check sees only the launch made once access is
        // granted.
        Host.run(500);
        clearStarted();
        grantAllFiles();
        clickItem(tools, 2);
        started(LocalFilesActivity.class);
        // With access granted, tool 3 first shows the first-click tip; closing it with the middle
        // button launches nothing, and only a second tap opens BackupActivity.
        clickItem(tools, 3);
        assertEquals(text(R.string.tips_first_click), content(dialog()));
        click(dialog(), R.id.btn_dialog_mid);
        assertNull(started());
        clickItem(tools, 3);
        // The default of true makes this fail unless the extra is present and set to false.
        assertEquals(false, started(BackupActivity.class).getBooleanExtra("isFreshmanGuide", true));
    }

    /** When the home page's view is made again on the same fragment, each grid still shows its
     * four entries, and the last one opens its screen. */
    @Test
    public void entriesHoldWhenTheViewIsMadeAgain() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        HomeFragment homeFragment = fragment(main, HomeFragment.class);
        // Detaching and attaching with commitNow tear down and rebuild the view of the same
        // HomeFragment at once, so the grids read below come from the rebuilt view.
        main.getSupportFragmentManager().beginTransaction().detach(homeFragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(homeFragment).commitNow();
        RecyclerView files = homeFragment.getView().findViewById(R.id.recycle_view_file);
        // Each grid must hold exactly four entries after the rebuild; any other count fails.
        assertEquals(4, files.getAdapter().getItemCount());
        assertEquals(4, ((RecyclerView) homeFragment.getView().findViewById(R.id.recycle_view_tool)).getAdapter().getItemCount());
        // Tapping the last file entry checks that the rebuilt grid still handles clicks, not just
        // that it has rows.
        clickItem(files, 3);
        assertEquals(OneFileType.DOC, started(DocDbActivity.class).getSerializableExtra("type"));
    }

    /** The first-run guide steps through its highlights on taps, then offers the backup screen. */
    @Test
    public void firstRunGuideEndsInTheBackupScreen() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        grantAllFiles();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // base is the decor's child count before the guide adds its mask; each step waits for an
        // extra child and taps the topmost one.
        int base = decor.getChildCount();
        // Six steps: each waits for an overlay before tapping, so a guide with fewer highlights
        // times out, and one with more leaves an extra child that fails the count check after the
        // loop.
        for (int step = 0; step < 6; step++) {
            Host.until("guide step " + step, () -> decor.getChildCount() > base, 5000);
            View mask = decor.getChildAt(decor.getChildCount() - 1);
            // A down and an up event at (10, 10) make one tap on the mask.
            mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // After the sixth tap the overlay is gone and the decor is back to its starting child
        // count.
        assertEquals(base, decor.getChildCount());
        // The welcome dialog comes next; its right button opens the backup settings, and the
        // default of false means isFreshmanGuide must be present and true.
        assertEquals(text(R.string.txt_welcome_use), ((TextView) dialog().findViewById(R.id.txt_dialog_title)).getText().toString());
        click(dialog(), R.id.btn_dialog_right);
        assertTrue(started(BackupActivity.class).getBooleanExtra("isFreshmanGuide", false));
    }
}
