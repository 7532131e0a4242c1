/*
 * Tests the device management screen for an admin and for a member, checking results in the cloud
 * and the local database. The admin renames, changes and binds devices; binding goes through the
 * scan helper, which taps bind and returns text as if CaptureActivity had read it. An unknown
 * invite is refused; a real one comes from the cloud for a second device, and accepting it leads
 * to the device list. The member is refused renaming and logs this phone off the device, after
 * which the cloud member list drops him. The open helper clears recorded intents so later
 * started() calls see only the test's clicks.
 */
package com.lenovo.ssww.smartstorage.ui.mine.devicemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.capture.CaptureActivity;
import com.lenovo.ssww.smartstorage.ui.mine.Screens;
import com.lenovo.ssww.smartstorage.ui.mine.UpdateNameActivity;
import com.lenovo.ssww.smartstorage.ui.start.DeviceListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DeviceManageActivityTest {

    /**
     * The admin sees the device's name and may rename it and change device; scanning another
     * device's invite binds it (a code the cloud does not know is refused).
     */
    @Test
    public void adminRenamesChangesAndBindsDevices() throws Exception {
        StandIns hosts = Host.startWithDevice();
        // A second device, SN002, whose admin is a different account, gives the signed-in user a
        // real device to bind by invite.
        hosts.addDevice("SN002", "Office box", "sid-2", hosts.addAccount("13800000002"));
        Host.signIn();
        // CAMERA is granted so the bind row starts the scanner directly.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DeviceManageActivity manage = open();
        assertEquals(Host.DEVICE_NAME, Screens.text(manage.getWindow().getDecorView(), R.id.tv_device_name));
        // The row for logging this phone off is hidden for the admin.
        assertEquals(View.GONE, manage.findViewById(R.id.layout_login_out).getVisibility());

        manage.findViewById(R.id.layout_device_rename).performClick();
        assertEquals(UpdateNameActivity.class.getName(), Host.started().getComponent().getClassName());
        manage.findViewById(R.id.layout_device_trans).performClick();
        Intent change = Host.started();
        assertEquals(DeviceListActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra("isChangeDevice", false));

        // A code the cloud never issued gets the invalid-invite dialog.
        scan(manage, "lenovo_0000");
        assertEquals(manage.getString(R.string.tip_invite_code_invalid), Host.content(Host.dialog()));
        Host.dialog().findViewById(R.id.btn_dialog_mid).performClick();

        // Asks the cloud, as SN002's admin, for a real invite code; the remark is left empty.
        String code = new JSONObject(Screens.cloud("/v1/user/invite/gen/code", Screens.token("13800000002"),
                "sn", "SN002", "remark", "")).getJSONObject("data").getString("code");
        // The scanned text has the same form the add-user screen puts in its QR image: tip text,
        // prefix and code.
        scan(manage, manage.getString(R.string.txt_invite_code_tips) + "lenovo_" + code);
        // A valid code first shows the invited device's name for confirmation.
        assertEquals("Office box", Host.content(Host.dialog()));
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        Intent list = Host.started(10000);
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        // The default true means this passes only if the extra is present and false: a plain
        // device list, not a device change.
        assertFalse(list.getBooleanExtra("isChangeDevice", true));
        String access = LoginManage.getInstance().getOneServerUserInfo().getAccessVt();
        // The cloud now lists SN002 among the signed-in user's devices.
        assertTrue(Screens.cloud("/v1/user/devices", access).contains("\"sn\":\"SN002\""));
    }

    /**
     * A member may not rename the device, but may log this phone off it: device and cloud drop
     * him, and the app tells him and goes to the device list.
     */
    @Test
    public void memberCannotRenameAndLogsThisPhoneOff() throws Exception {
        StandIns hosts = Host.start();
        String member = hosts.addAccount(Host.PHONE);
        String admin = hosts.addAccount("13800000002");
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", admin, member);
        Host.signIn();
        DeviceManageActivity manage = open();
        manage.findViewById(R.id.layout_device_rename).performClick();
        // A member gets the admin-only dialog, and no rename screen is started.
        assertEquals(manage.getString(R.string.please_login_with_admin), Host.content(Host.dialog()));
        assertNull(Host.started());
        Host.dialog().findViewById(R.id.btn_dialog_mid).performClick();

        manage.findViewById(R.id.layout_login_out).performClick();
        Host.clickText(manage.getString(R.string.txt_logoff_tips1));
        String adminToken = Screens.token("13800000002");
        // The removal is checked with the admin's token, and the admin must remain a member.
        Host.until("member removed", () -> !members(adminToken).contains("\"uid\":\"" + member + "\""), 10000);
        assertTrue(members(adminToken).contains("\"uid\":\"" + admin + "\""));
        Host.until("removal told", () -> manage.getString(R.string.tips_unbind_user_success).equals(dialogText()), 10000);
        // The local database keeps no last device once this phone is logged off.
        assertNull(DeviceInfoDao.lastDevice());
        Host.dialog().findViewById(R.id.btn_dialog_mid).performClick();
        Intent list = Host.started();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        // As after binding, the extra must be present and false.
        assertFalse(list.getBooleanExtra("isChangeDevice", true));
    }

    private static String members(String token) {
        try {
            return Screens.cloud("/v1/user/device/members?sn=" + Host.SN, token);
        } catch (java.io.IOException e) {
            // An IOException becomes an AssertionError so the helper can be used in polled
            // conditions and fails the test.
            throw new AssertionError(e);
        }
    }

    private static String dialogText() {
        // Reads the text of the dialog shown most recently.
        return Host.content(ShadowDialog.getLatestDialog());
    }

    private static DeviceManageActivity open() {
        DeviceManageActivity manage = Host.open(DeviceManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceManageActivity.class));
        Host.clearStarted();
        return manage;
    }

    /** Taps bind and hands the camera screen's scan of text back. */
    private static void scan(DeviceManageActivity manage, String text) {
        manage.findViewById(R.id.layout_device_bind).performClick();
        Intent camera = Host.started();
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
        Shadows.shadowOf(manage).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("inviteCode", text));
        // Waits until the screen answers the scan with a dialog.
        Host.until("scan answered", () -> dialogText() != null, 10000);
    }
}
