/*
 * Signs in through the web sign-in and drives the device list screen. It covers the empty state
 * and pull refresh, sign-out on back, joining a device by a scanned invite code, and the dialogs
 * for device login errors. Each test first gives the hosts object its accounts and devices. It
 * then waits with Host.until on the list adapter or the latest toast before asserting. The scan
 * helper answers the capture screen's result with the code to join by.
 */
package com.lenovo.ssww.smartstorage.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.Screens;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.model.adapter.DeviceListAdapter;
import com.lenovo.ssww.smartstorage.ui.capture.CaptureActivity;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * A second phone number, kept apart from Host.PHONE, for an account that starts with no device
     * of its own.
     */
    private static final String OTHER = "13800000002";

    /** An account without devices sees the empty layout; a pull refreshes the list from the cloud;
     * back asks to sign out and signs out to the sign-in screen. */
    @Test
    public void emptyListRefreshesThenBackSignsOut() throws Exception {
        StandIns hosts = Host.start();
        String uid = hosts.addAccount(OTHER);
        Host.webSignIn();
        DeviceListActivity devices = Host.next(DeviceListActivity.class);
        View empty = devices.findViewById(R.id.layout_empty);
        Host.until("empty layout", () -> empty.getVisibility() == View.VISIBLE, 10000);

        // The device is added only after the list loaded empty, so only the refresh below can
        // bring it in.
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", uid);
        ((NormalHeaderView) devices.findViewById(R.id.pull_refresh_header)).startRefresh();
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        Host.until("refreshed list", () -> list.getAdapter().getItemCount() == 1, 10000);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(Host.DEVICE_NAME, ((DeviceListAdapter) list.getAdapter()).getItem(0).getName());

        // Back asks to confirm sign-out; confirming must open the sign-in screen and leave no
        // saved user.
        devices.onBackPressed();
        Host.dialog(R.string.confirm_warning_logout).findViewById(R.id.btn_dialog_right).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.next());
        assertNull(OneServerUserInfoDao.lastUser());
    }

    /** The scanned invite code names its device; confirming joins it and the list shows it. An
     * unknown code gets its own dialog. */
    @Test
    public void inviteCodeJoinsTheDevice() throws Exception {
        StandIns hosts = Host.start();
        hosts.addAccount(OTHER);
        // The device belongs to the Host.PHONE account, not to OTHER.
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", hosts.addAccount(Host.PHONE));
        Host.webSignIn();
        DeviceListActivity devices = Host.next(DeviceListActivity.class);
        // Camera permission is granted before any scan is asked for.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // An unknown code gets the invalid-code dialog, and its middle button closes it before the
        // real code is scanned.
        scan(devices, "nope");
        Host.dialog(R.string.tip_invite_code_invalid).findViewById(R.id.btn_dialog_mid).performClick();

        scan(devices, hosts.inviteCode(Host.SN));
        // The join dialog is found by the device's name, and its right button confirms.
        Host.dialog(Host.DEVICE_NAME).findViewById(R.id.btn_dialog_right).performClick();
        Host.until("joined", () -> devices.getString(R.string.pre_bind_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The list is read from the device list activity opened next, after the join.
        RecyclerView list = Host.next(DeviceListActivity.class).findViewById(R.id.recycler_view);
        Host.until("joined device listed", () -> list.getAdapter().getItemCount() == 1, 10000);
    }

    /** The device refusing the connection, and the device having logged this phone out, each show
     * their dialog and stay on the list. */
    @Test
    public void deviceLoginErrorsShowTheirDialogs() throws Exception {
        StandIns hosts = Host.startWithDevice();
        Host.webSignIn();
        DeviceListActivity devices = Host.next(DeviceListActivity.class);
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        Host.until("device list", () -> list.getAdapter().getItemCount() == 1, 10000);

        // The device has logged this phone's client out by its backup path id, so the login tap
        // gets the logged-out dialog.
        hosts.logOutClient(Constants.getBackupPathId());
        Host.clickItemChild(list, 0, R.id.btn_login_device);
        Host.dialog(R.string.tips_server_client_logout).findViewById(R.id.btn_dialog_mid).performClick();

        // With the hosts stopped, the next login tap is refused; Host.run(500) lets pending work
        // run first.
        hosts.stop();
        Host.run(500);
        Host.clickItemChild(list, 0, R.id.btn_login_device);
        Host.dialog(R.string.request_connection_refused);
        assertTrue(!devices.isFinishing());
    }

    /** CaptureActivity is asked for a scan; its result carries the code. */
    private static void scan(DeviceListActivity devices, String code) {
        devices.findViewById(R.id.layout_add_device).performClick();
        // The add-device tap must start CaptureActivity for a result. That intent is answered with
        // RESULT_OK and the code in the inviteCode extra.
        Intent scan = Shadows.shadowOf(devices).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        Shadows.shadowOf(devices).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("inviteCode", code));
    }
}
