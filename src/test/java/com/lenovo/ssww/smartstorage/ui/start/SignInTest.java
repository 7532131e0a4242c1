package com.lenovo.ssww.smartstorage.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.DeviceListAdapter;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The sign-in page's redirect gives tokens and the account; the device list comes from the
     * cloud, and logging in to a device opens the tunnel to it and reaches the main screen. */
    @Test
    public void signInReachesTheDeviceThroughTheTunnel() throws Exception {
        StandIns hosts = Host.startWithDevice();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.layout_box).performClick();
        login.findViewById(R.id.btn_start_use).performClick();
        WebLoginActivity web = Host.next(WebLoginActivity.class);
        assertTrue(Host.followSignInRedirect(web.findViewById(R.id.web_view)));

        DeviceListActivity devices = Host.next(DeviceListActivity.class);
        assertEquals(Host.PHONE, LoginManage.getInstance().getOneServerUserInfo().getPhone());
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        Host.until("device list", () -> list.getAdapter().getItemCount() == 1, 10000);
        assertEquals(Host.DEVICE_NAME, ((DeviceListAdapter) list.getAdapter()).getItem(0).getName());

        Host.clickItemChild(list, 0, R.id.btn_login_device);
        Host.next(MainActivity.class);
        assertTrue(EliNetHelper.getInstance().isConnected());
        assertEquals(String.valueOf(hosts.devicePort), LoginManage.getInstance().getLoginEliSt().getDevice().getLanPort());
    }

    /** In check mode (identity check before deleting an account or resetting a safe-box PIN) the
     * page hands the access token and the account back to its caller and signs nobody in. */
    @Test
    public void checkModeReturnsCodeAndPhone() throws Exception {
        Host.startWithDevice();
        Intent check = new Intent(RuntimeEnvironment.getApplication(), WebLoginActivity.class).putExtra("isCheck", true);
        WebLoginActivity web = Robolectric.buildActivity(WebLoginActivity.class, check).setup().get();
        assertTrue(Host.followSignInRedirect(web.findViewById(R.id.web_view)));

        Host.until("result", web::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(web).getResultCode());
        Intent result = Shadows.shadowOf(web).getResultIntent();
        assertEquals(Host.PHONE, result.getStringExtra("phone"));
        assertEquals(3, result.getStringExtra("code").split("\\.").length);
        assertNull(OneServerUserInfoDao.lastUser());
    }

    /** The page takes only a redirect with its own state, and a code that the server refuses
     * shows a message instead of leaving the user with no answer. */
    @Test
    public void redirectNeedsThePagesStateAndARefusedCodeIsShown() throws Exception {
        Host.startWithDevice();
        WebLoginActivity web = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        String location = Host.signInRedirect(view);

        assertFalse(Host.handRedirect(view, location.replaceFirst("#state=[^&]+", "#state=other")));
        assertTrue(Host.handRedirect(view, location.replaceFirst("code=[^&]+", "code=unknown")));
        String failed = web.getString(R.string.tip_request_failed);
        Host.until("failure shown", () -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(OneServerUserInfoDao.lastUser());
    }
}
