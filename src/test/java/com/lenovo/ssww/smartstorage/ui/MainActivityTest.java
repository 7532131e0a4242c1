/*
 * Robolectric tests of the main screen, each starting the device host and signing in first. One
 * test clicks through the tabs, checks which fragment is shown and which are hidden, then presses
 * back twice on the home tab to leave. Another drives the transfer tab's badge through the upload
 * service and TransferHistoryDao and watches the count rise and clear. The last reads and rewrites
 * the TESTSPEED timestamp in SharedPreferencesHelper to show the speed test runs at most once a
 * day.
 */
package com.lenovo.ssww.smartstorage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.ui.main.HomeFragment;
import com.lenovo.ssww.smartstorage.ui.mine.MineFragment;
import com.lenovo.ssww.smartstorage.ui.recent.RecentFragment;
import com.lenovo.ssww.smartstorage.ui.trans.maintrans.TransNavFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Without a device PIN the main screen stays. Each tab shows its own fragment and hides the others; on the home tab back twice within two
     * seconds sends the app to the background, the first time only with a hint. */
    @Test
    public void tabsSwitchFragmentsAndBackTwiceLeaves() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        Host.run(1000);
        // No PIN on the device: no PIN screen.
        assertNull(Host.started());
        ViewGroup tabs = Host.tabs(main);
        // The list is fetched once and read after every click, so the checks rely on the same five
        // fragments staying in it in this order.
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Fragment order in the manager: MineFragment sits at both index 2 and index 4. Only the
        // fragment whose index equals the clicked tab may be visible; after tab 3, for example,
        // only TransNavFragment is shown.
        Class<?>[] types = {HomeFragment.class, RecentFragment.class, MineFragment.class, TransNavFragment.class, MineFragment.class};
        // Tab 2 is never clicked, and the loop ends on tab 0 so the back presses below happen on
        // the home tab.
        for (int tab : new int[]{1, 3, 4, 0}) {
            tabs.getChildAt(tab).performClick();
            Host.run(300);
            assertEquals(tab, main.mCurPageIndex);
            for (int i = 0; i < types.length; i++) {
                assertTrue(types[i].isInstance(fragments.get(i)));
                assertEquals("tab " + tab + " fragment " + i, i != tab, fragments.get(i).isHidden());
            }
        }

        // The first press only shows the hint toast and the task stays in front; the second, made
        // straight after, moves it back.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(Shadows.shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(Shadows.shadowOf(main).isTaskMovedToBack());
    }

    /** The transfer tab's badge counts queued (here failed) uploads and uploads ended by the
     * device's file check, and hides at zero. */
    @Test
    public void transferBadgeCountsRunningAndFailed() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        // Child 3 of the tab bar is the transfer tab, whose badge the test follows.
        TextView badge = Host.badge((ViewGroup) Host.tabs(main).getChildAt(3));
        Host.run(1500);
        // With no transfers queued the badge starts hidden.
        assertEquals(View.GONE, badge.getVisibility());

        ArrayList<UploadElement> gone = new ArrayList<>();
        // removed.jpg is never written, so this upload has no source file; the wait before the
        // clear below expects its state to become FAILED.
        gone.add(new UploadElement(new File(main.getFilesDir(), "removed.jpg"), "public\\"));
        MyApplication.getService().addUploadTask(gone);
        Host.until("badge 1", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()), 10000);

        int uid = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid();
        // A finished upload record for the signed-in user and this device. The
        // FILE_CHECK_EXCEPTION set next makes it count, so the badge reads 2: one failed upload
        // plus this record.
        TransferHistory checked = new TransferHistory(null, (long) uid, Host.SN, TransferHistoryDao.getTransferType(false),
                "a.txt", "/sdcard/a.txt", "public\\", 1L, 1L, 0L, System.currentTimeMillis(), true, false);
        checked.setException(String.valueOf(TransferException.FILE_CHECK_EXCEPTION));
        TransferHistoryDao.insert(checked);
        Host.until("badge 2", () -> "2".equals(badge.getText().toString()), 10000);

        // The failed state has to be reached before clearErrorUpload, and the record has to be
        // deleted, before the count drops to zero and the badge hides.
        Host.until("upload failed", () -> MyApplication.getService().getUploadList().get(0).getState() == TransferState.FAILED, 10000);
        MyApplication.getService().clearErrorUpload();
        TransferHistoryDao.delete(checked);
        Host.until("badge hidden", () -> badge.getVisibility() == View.GONE, 10000);
    }

    /** The speed test runs once a day when the main screen opens: not again the same day, again
     * on a later day. */
    @Test
    public void speedTestRunsOncePerDay() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        // TESTSPEED holds the time of the last speed test in milliseconds; the default 0 means it
        // has never run.
        Host.until("speed test", () -> SharedPreferencesHelper.get("TESTSPEED", 0L) > 0, 10000);
        long first = SharedPreferencesHelper.get("TESTSPEED", 0L);

        // A second main screen on the same day must leave the stored time unchanged.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(2000);
        assertEquals(first, SharedPreferencesHelper.get("TESTSPEED", 0L));

        // Moving the stored time back 86,400,000 ms (24 × 3600 × 1000) makes the last run look a
        // day old, so the next main screen runs the test again and stores a later time.
        SharedPreferencesHelper.put("TESTSPEED", first - 24 * 3600 * 1000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.until("next day's speed test", () -> SharedPreferencesHelper.get("TESTSPEED", 0L) > first, 10000);
    }
}
