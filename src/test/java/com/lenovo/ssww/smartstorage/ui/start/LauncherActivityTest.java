package com.lenovo.ssww.smartstorage.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.Screens;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.main.backup.RemoveBackupRootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** A release build whose signature does not match stays on the launcher behind its dialog,
     * whose only button ends the app. */
    @Test
    public void signatureCheckHoldsTheLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Host.run(1500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String content = RuntimeEnvironment.getApplication().getString(R.string.tips_check_sign);
        assertEquals(content, Host.content(dialog));
        assertFalse(launcher.isFinishing());
        assertNull(Host.started());

        // Its only button ends the app.
        Screens.expectExit(() -> dialog.findViewById(R.id.btn_dialog_mid).performClick());
        assertTrue(launcher.isFinishing());
    }

    /** A first run opens the privacy guide; once agreed, no saved account opens the sign-in screen. */
    @Test
    public void firstRunShowsPrivacyThenSignIn() throws Exception {
        Host.start();
        LauncherActivity launcher = Screens.relaunch();
        PrivacyActivity privacy = Host.next(PrivacyActivity.class);
        assertTrue(launcher.isFinishing());

        privacy.findViewById(R.id.btn_agree).performClick();
        Screens.relaunch();
        assertEquals(LoginActivity.class.getName(), Screens.next());
    }

    /** The earlier of the two token expiries decides: 60 s or less left signs in again. */
    @Test
    public void tokenAboutToExpireSignsInAgain() throws Exception {
        StandIns hosts = Host.startWithDevice();
        Screens.agreePrivacy();

        hosts.setTokenLifetimes(50, 86400);
        Host.webSignIn();
        Screens.relaunch();
        assertEquals(LoginActivity.class.getName(), Screens.next());

        hosts.setTokenLifetimes(1800, 50);
        Host.webSignIn();
        Screens.relaunch();
        assertEquals(LoginActivity.class.getName(), Screens.next());

        // Two minutes left on both, but no device logged in to yet: the device list.
        hosts.setTokenLifetimes(120, 120);
        Host.webSignIn();
        Screens.relaunch();
        assertEquals(DeviceListActivity.class.getName(), Screens.next());
    }

    /** The last device, found in the cloud's list, is reached through a new tunnel; main opens. */
    @Test
    public void lastDeviceOpensMainThroughTheTunnel() throws Exception {
        StandIns hosts = Host.startWithDevice();
        Host.signIn();
        Screens.agreePrivacy();
        EliNetHelper.getInstance().destory();
        LoginManage.getInstance().setLoginEliSt(null);

        Screens.relaunch();
        assertEquals(MainActivity.class.getName(), Screens.next());
        assertTrue(EliNetHelper.getInstance().isConnected());
        assertEquals(Host.SN, LoginManage.getInstance().getLoginEliSt().getDevice().getSn());
        assertEquals(String.valueOf(hosts.devicePort), LoginManage.getInstance().getLoginEliSt().getPort());
    }

    /** The device's backup info: none for this phone (-40004) is set, then main; a removed backup
     * root (-40120) opens the removal screen. */
    @Test
    public void backupInfoDecidesTheRoute() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        Screens.agreePrivacy();
        File backupRoot = Host.onDevice("backup");
        File mine = new File(backupRoot, Constants.getBackupPathId());
        assertTrue(mine.delete());

        Screens.relaunch();
        assertEquals(MainActivity.class.getName(), Screens.next());
        assertTrue(mine.isDirectory());

        assertTrue(mine.delete() && backupRoot.delete());
        LauncherActivity launcher = Screens.relaunch();
        assertEquals(RemoveBackupRootActivity.class.getName(), Screens.next());
        assertFalse(launcher.isFinishing());
    }

    /** When the hosts no longer know the session, the launcher refreshes once, retries the device
     * list, then asks to sign in again; confirming signs out to the sign-in screen. */
    @Test
    public void rejectedTokenAsksToSignInAgain() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        Screens.agreePrivacy();
        Host.start();

        Screens.relaunch();
        Host.dialog(R.string.tip_login_again).findViewById(R.id.btn_dialog_mid).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.next());
        assertNull(OneServerUserInfoDao.lastUser());
        assertNull(DeviceInfoDao.lastDevice());
    }
}
