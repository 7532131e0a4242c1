/*
 * Walks the account deletion screen through its steps: agree, request, continue, pick reasons,
 * then pass an identity check on a web sign-in page. The checkIdentity helper opens
 * WebLoginActivity from the check intent, signs in on it and hands its result code and intent back
 * to the deletion screen. One test deletes the device admin; the other first fails the check with
 * another account, then deletes a member. Afterwards the tests query the cloud with the captured
 * access token, the admin's token and the sign-in state.
 */
package com.lenovo.ssww.smartstorage.ui.mine.del;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.mine.Screens;
import com.lenovo.ssww.smartstorage.ui.mine.accountmanage.AccountManageActivity;
import com.lenovo.ssww.smartstorage.ui.start.LoginActivity;
import com.lenovo.ssww.smartstorage.ui.start.WebLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DelActivityTest {

    /**
     * The admin agrees, confirms, gives reasons and signs in again as himself: the device is
     * unbound, the cloud account removed and the app logged out.
     */
    @Test
    public void adminDeletesTheAccount() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        // Captured before deletion, since after it the token is only useful to see the cloud
        // reject it.
        String token = LoginManage.getInstance().getOneServerUserInfo().getAccessVt();
        DelActivity del = openDel();
        View root = del.getWindow().getDecorView();

        View step0 = root.findViewById(R.id.layout_del_step_0);
        // The request button cannot be pressed until the agree row is tapped.
        assertFalse(Host.pressable(step0.findViewById(R.id.tv_del_request)));
        assertEquals(View.VISIBLE, step0.getVisibility());
        step0.findViewById(R.id.layout_del_agree).performClick();
        Host.tap(step0.findViewById(R.id.tv_del_request));
        View step1 = root.findViewById(R.id.layout_del_step_1);
        Host.tap(step1.findViewById(R.id.tv_del_continue));
        View step2 = root.findViewById(R.id.layout_del_step_2);
        assertEquals(View.VISIBLE, step2.getVisibility());
        // Two reasons are picked and a free-text reason is added before the final continue.
        step2.findViewById(R.id.layout_reason_0).performClick();
        step2.findViewById(R.id.layout_reason_2).performClick();
        ((EditText) step2.findViewById(R.id.edit_reason)).setText("moving");

        // A null phone signs in on the check page as the account already in use.
        checkIdentity(del, step2, null);
        Host.until("account deleted", () -> gone(token), 15000);
        assertFalse(LoginManage.getInstance().isLogin());
        // lastStarted drains every recorded intent, so the last activity started after logout must
        // be the login screen.
        assertEquals(LoginActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    /**
     * Signing in as another account fails the identity check and deletes nothing; as himself, a
     * member leaves the device and the cloud, while the device keeps its admin.
     */
    @Test
    public void identityCheckThenAMemberDeletesTheAccount() throws Exception {
        // Starts without a device, so this test can make the signed-in phone's account a member
        // and another account the admin.
        StandIns hosts = Host.start();
        String member = hosts.addAccount(Host.PHONE);
        String admin = hosts.addAccount("13800000002");
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", admin, member);
        Host.signIn();
        String token = LoginManage.getInstance().getOneServerUserInfo().getAccessVt();
        DelActivity del = openDel();
        View root = del.getWindow().getDecorView();
        root.findViewById(R.id.layout_del_step_0).findViewById(R.id.layout_del_agree).performClick();
        Host.tap(root.findViewById(R.id.layout_del_step_0).findViewById(R.id.tv_del_request));
        Host.tap(root.findViewById(R.id.layout_del_step_1).findViewById(R.id.tv_del_continue));
        View step2 = root.findViewById(R.id.layout_del_step_2);

        // Signing in as the admin account instead fails the identity check.
        checkIdentity(del, step2, "13800000002");
        assertEquals(del.getString(R.string.tip_safebox_account_check_failed),
                Host.content(Host.dialog()));
        Host.dialog().findViewById(R.id.btn_dialog_mid).performClick();
        assertTrue(LoginManage.getInstance().isLogin());
        // The failed check removed nothing: the member's token still lists the device.
        assertTrue(Screens.cloud("/v1/user/devices", token).contains(Host.SN));

        checkIdentity(del, step2, null);
        Host.until("account deleted", () -> gone(token), 15000);
        Host.until("logout", () -> !LoginManage.getInstance().isLogin(), 15000);
        // Queried with the admin's token, since the member's token is no longer valid.
        String members = Screens.cloud("/v1/user/device/members?sn=" + Host.SN, Screens.token("13800000002"));
        assertTrue(members.contains("\"uid\":\"" + admin + "\""));
        assertFalse(members.contains("\"uid\":\"" + member + "\""));
    }

    /** Taps delete, signs in on the check page (as phone, or the first account) and hands its answer back. */
    private static void checkIdentity(DelActivity del, View step2, String phone) throws Exception {
        // Clears earlier intents so started() next returns the check intent.
        Host.clearStarted();
        Host.tap(step2.findViewById(R.id.tv_del_continue));
        Intent check = Host.started();
        assertTrue(check.getBooleanExtra("isCheck", false));
        WebLoginActivity web = Host.open(WebLoginActivity.class, check);
        WebView page = web.findViewById(R.id.web_view);
        if (phone != null) {
            // Appends a login_hint for the given phone to the page's last loaded URL, so the
            // sign-in uses that account.
            page.loadUrl(Shadows.shadowOf(page).getLastLoadedUrl() + "&login_hint=" + phone);
        }
        Host.followSignInRedirect(page);
        Host.until("identity checked", web::isFinishing, 10000);
        // Forwards the web screen's result code and intent to the deletion screen as the answer to
        // the check intent.
        Shadows.shadowOf(del).receiveResult(check, Shadows.shadowOf(web).getResultCode(), Shadows.shadowOf(web).getResultIntent());
        // Gives the deletion screen time to act on the answer before the caller checks anything.
        Host.run(300);
    }

    private static DelActivity openDel() {
        AccountManageActivity account = Host.open(AccountManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountManageActivity.class));
        Host.clearStarted();
        account.findViewById(R.id.layout_id).performClick();
        // The ID screen is reached from the account screen's ID row, and its own ID row opens the
        // deletion screen.
        LenovoIDActivity id = Host.open(LenovoIDActivity.class, Host.started());
        id.findViewById(R.id.layout_id).performClick();
        return Host.open(DelActivity.class, Host.started());
    }

    /** Whether the cloud no longer knows the account of token. */
    private static boolean gone(String token) {
        try {
            // The cloud's reply containing Invalid access token means the account behind the token
            // is gone.
            return Screens.cloud("/v1/user/devices", token).contains("Invalid access token");
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so the caller needs no throws clause and
            // the test fails on it.
            throw new AssertionError(e);
        }
    }

    private static Intent lastStarted() {
        Intent last = null;
        // started() is called until it returns null; last then holds the newest intent, or null if
        // none was recorded.
        for (Intent next = Host.started(); next != null; next = Host.started()) {
            last = next;
        }
        return last;
    }
}
