package com.lenovo.ssww.smartstorage.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.Screens;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.model.EventMsgManager;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.main.backup.RemoveBackupRootActivity;
import com.lenovo.ssww.smartstorage.ui.start.DeviceListActivity;
import com.lenovo.ssww.smartstorage.ui.start.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandIns;

/** Events the device pushes on its socket, and where MyBaseActivity leads each one. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    private StandIns hosts;

    /** Unbinding (status 3) logs off the device: confirming signs out; other statuses are ignored. */
    @Test
    public void unbindSignsOut() throws Exception {
        MainActivity main = signedIn();
        push("user", "unbind", "{\"status\": 1}");
        Host.run(1000);
        assertNull(Host.content(ShadowDialog.getLatestDialog()));

        push("user", "unbind", "{\"status\": 3}");
        confirm(R.string.logoff_device_success);
        assertEquals(LoginActivity.class.getName(), Screens.next());
        assertNull(OneServerUserInfoDao.lastUser());
        assertTrue(main.isFinishing());
    }

    /** Deleting this phone as a client of the device, or this user, leads to the device list; the
     * user's deletion also forgets the device. Another user's client is none of this phone's business. */
    @Test
    public void deletionsLeadToTheDeviceList() throws Exception {
        signedIn();
        push("user", "delete", "{\"uid\": \"99\", \"uuid\": [\"other\"]}");
        Host.run(1000);
        assertNull(Host.content(ShadowDialog.getLatestDialog()));

        push("user", "del_uuid", "{\"uuid\": [\"other\", \"" + Constants.getBackupPathId() + "\"]}");
        confirm(R.string.delete_client_success);
        assertEquals(DeviceListActivity.class.getName(), Screens.next());
        assertNotNull(DeviceInfoDao.lastDevice());

        signedIn();
        String uid = String.valueOf(LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid());
        push("user", "delete", "{\"uid\": \"" + uid + "\", \"uuid\": []}");
        confirm(R.string.tips_unbind_user_success);
        assertEquals(DeviceListActivity.class.getName(), Screens.next());
        assertNull(DeviceInfoDao.lastDevice());
    }

    /** The device's battery: at or below its threshold one warning, not repeated until the charge
     * has been above the threshold again; the main screen also checks it when it opens. */
    @Test
    public void lowBatteryWarnsOnce() throws Exception {
        hosts = Host.startWithDevice();
        hosts.setBattery(20, 15);
        MainActivity main = Host.signIn();
        Host.until("event socket", () -> EventMsgManager.getInstance().isConnect(), 10000);
        String warning = main.getString(R.string.tips_low_power, 20);
        confirm(warning);

        push("sys", "battery", "{\"cordon\": 20, \"capacity\": 14}");
        Host.run(1000);
        assertNull(Host.content(ShadowDialog.getLatestDialog()));
        push("sys", "battery", "{\"cordon\": 20, \"capacity\": 25}");
        push("sys", "battery", "{\"cordon\": 20, \"capacity\": 20}");
        confirm(warning);
    }

    /** A backup-root move in progress opens its screen; a finished one does not. */
    @Test
    public void backupRootChangeOpensItsScreen() throws Exception {
        signedIn();
        push("sys_backup", "chdir", "{\"status\": 3, \"progress\": 100}");
        Host.run(1000);
        Host.clearStarted();
        push("sys_backup", "chdir", "{\"status\": 1, \"progress\": 10}");
        assertEquals(RemoveBackupRootActivity.class.getName(), Screens.next());
    }

    /** The device logging this phone out, or handing the admin role on or back, leads to the device
     * list. */
    @Test
    public void serverLogoutAndAdminChangeLeadToTheDeviceList() throws Exception {
        signedIn();
        push("user", "logout", "{\"client\": \"server\"}");
        confirm(R.string.tips_server_client_logout);
        assertEquals(DeviceListActivity.class.getName(), Screens.next());

        signedIn();
        String uid = String.valueOf(LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid());
        push("user", "modify_admin", "{\"src_uid\": \"" + uid + "\", \"dst_uid\": \"10002\"}");
        assertEquals(DeviceListActivity.class.getName(), Screens.next());
        assertEquals(0, (int) LoginManage.getInstance().getLoginEliSt().getUserInfo().getAdmin());

        push("user", "modify_admin", "{\"src_uid\": \"10002\", \"dst_uid\": \"" + uid + "\"}");
        assertEquals(DeviceListActivity.class.getName(), Screens.next());
        assertEquals(1, (int) LoginManage.getInstance().getLoginEliSt().getUserInfo().getAdmin());
    }

    /** A disk the device has not prepared ends the app from its dialog. */
    @Test
    public void diskNotPreparedExits() throws Exception {
        MainActivity main = signedIn();
        push("sys_backup", "disk_not_prepared", "{}");
        Dialog dialog = Host.dialog(R.string.err_server);
        Screens.expectExit(() -> dialog.findViewById(R.id.btn_dialog_mid).performClick());
        assertTrue(main.isFinishing());
    }

    /** Signed in to the main screen, with its event socket open. */
    private MainActivity signedIn() throws Exception {
        if (hosts == null) {
            hosts = Host.startWithDevice();
        }
        MainActivity main = Host.signIn();
        Host.until("event socket", () -> EventMsgManager.getInstance().isConnect(), 10000);
        Host.run(500);
        assertFalse(main.isFinishing());
        return main;
    }

    private void push(String channel, String action, String content) {
        hosts.pushEvent("{\"channel\": \"" + channel + "\", \"action\": \"" + action + "\", \"content\": " + content + "}");
    }

    private static void confirm(int content) {
        Host.dialog(content).findViewById(R.id.btn_dialog_mid).performClick();
    }

    private static void confirm(String content) {
        Host.dialog(content).findViewById(R.id.btn_dialog_mid).performClick();
    }
}
