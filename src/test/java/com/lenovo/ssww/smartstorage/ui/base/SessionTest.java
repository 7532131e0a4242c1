package com.lenovo.ssww.smartstorage.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.Screens;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.eventbus.EventZenviVioMsg;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.start.DeviceListActivity;
import com.lenovo.ssww.smartstorage.ui.start.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandIns;

/** Keeping the session: token refresh before expiry, the re-login dialog, the tunnel's reconnect. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** A token with a minute or less left is refreshed before the device list is asked for; the
     * new tokens are saved, and the main screen then opens without asking to sign in again. */
    @Test
    public void shortTokenIsRefreshedBeforeUse() throws Exception {
        StandIns hosts = Host.startWithDevice();
        LoginManage.getInstance().setLoginEliSt(null); // a fresh start: no device session yet
        hosts.setTokenLifetimes(45, 86400);
        Host.webSignIn();
        OneServerUserInfo first = OneServerUserInfoDao.lastUser();
        hosts.setTokenLifetimes(1800, 86400);

        RecyclerView list = Host.next(DeviceListActivity.class).findViewById(R.id.recycler_view);
        Host.until("device list", () -> list.getAdapter().getItemCount() == 1, 15000);
        OneServerUserInfo saved = OneServerUserInfoDao.lastUser();
        assertNotEquals(first.getAccessVt(), saved.getAccessVt());
        assertNotEquals(first.getRefreshVt(), saved.getRefreshVt());
        assertTrue(saved.getAccessVtTime() - System.currentTimeMillis() > 1700 * 1000L);

        Host.clickItemChild(list, 0, R.id.btn_login_device);
        MainActivity main = Host.next(MainActivity.class);
        Host.run(1500);
        assertNull(Host.content(ShadowDialog.getLatestDialog()));
        assertFalse(main.isFinishing());
    }

    /** Once the refresh token has expired, the main screen asks to sign in again; confirming signs
     * out to the sign-in screen. */
    @Test
    public void expiredRefreshTokenAsksToSignInAgain() throws Exception {
        StandIns hosts = Host.startWithDevice();
        Host.signIn();
        hosts.setTokenLifetimes(1800, 1);
        // As the about screen's test button forces a refresh: the new refresh token lives a second.
        EliVtManage.getInstance().refreshEliVt();
        Host.until("short refresh token", () -> LoginManage.getInstance().getOneServerUserInfo().getRefreshVtTime()
                < System.currentTimeMillis() + 2000, 10000);
        long expired = LoginManage.getInstance().getOneServerUserInfo().getRefreshVtTime() + 3000;
        Host.until("refresh token expired", () -> System.currentTimeMillis() > expired, 10000);

        Robolectric.buildActivity(MainActivity.class).setup();
        Host.dialog(R.string.tip_login_again).findViewById(R.id.btn_dialog_mid).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.next());
        assertNull(OneServerUserInfoDao.lastUser());
    }

    /** A refresh made from the saved account alone, as after a restart before it is loaded, saves
     * the new tokens. */
    @Test
    public void refreshFromTheSavedAccountSavesTheNewTokens() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        String first = OneServerUserInfoDao.lastUser().getRefreshVt();
        LoginManage.getInstance().setOneServerUserInfo(null);
        EliVtManage.getInstance().refreshEliVt();
        Host.until("new tokens saved", () -> !first.equals(OneServerUserInfoDao.lastUser().getRefreshVt()), 10000);
    }

    /** A dropped tunnel is opened again when a screen resumes; the screens get its port. */
    @Test
    public void droppedTunnelReconnectsOnResume() throws Exception {
        StandIns hosts = Host.startWithDevice();
        Host.signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().removeAllStickyEvents();
        EliNetHelper.getInstance().disConnect();
        assertFalse(EliNetHelper.getInstance().isConnected());

        main.pause().resume();
        Host.until("reconnected", () -> EliNetHelper.getInstance().isConnected(), 10000);
        Host.until("port handed on", () -> EventBus.getDefault().getStickyEvent(EventZenviVioMsg.class) != null, 5000);
        assertEquals(hosts.devicePort, EventBus.getDefault().getStickyEvent(EventZenviVioMsg.class).getPort());
    }
}
