/*
 * Robolectric tests of UpdateNameActivity in its two modes, chosen by the nameType extra.
 * "terminalName" is reached from the account screen and "deviceName" from the device screen. open
 * follows the real path: it opens the source screen, clicks its row and opens the rename screen
 * with the exact intent that row started, checking the extra on the way. A rename counts as saved
 * when the screen finishes with the success toast and the new name shows elsewhere. refused checks
 * the other outcome: the rule's toast shows and the screen stays open.
 */
package com.lenovo.ssww.smartstorage.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.mine.accountmanage.AccountManageActivity;
import com.lenovo.ssww.smartstorage.ui.mine.devicemanage.DeviceManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateNameActivityTest {

    /** The terminal name is the device's display name for this phone; a new one shows on the account screen. */
    @Test
    public void terminalRenameReachesTheDevice() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        UpdateNameActivity update = open("terminalName");
        EditText input = update.findViewById(R.id.edit_input_name);
        // The terminal name starts as Build.MODEL but fills in asynchronously, so the test waits
        // for it before typing.
        Host.until("current name", () -> Build.MODEL.equals(input.getText().toString()), 10000);
        input.setText("Living room");
        update.findViewById(R.id.tv_title_right).performClick();
        // Saving ends with the activity finishing, so isFinishing is the signal to wait on.
        Host.until("saved", update::isFinishing, 10000);
        assertEquals(update.getString(R.string.modify_succeed), ShadowToast.getTextOfLatestToast());

        AccountManageActivity account = Host.open(AccountManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountManageActivity.class));
        Host.until("new terminal name", () -> "Living room".equals(Screens.text(account.getWindow().getDecorView(),
                R.id.tv_terminal_name)), 10000);
    }

    /** The device name goes to the cloud and is kept locally; the device screen shows it. */
    @Test
    public void deviceRenameReachesTheCloud() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        UpdateNameActivity update = open("deviceName");
        EditText input = update.findViewById(R.id.edit_input_name);
        assertEquals(Host.DEVICE_NAME, input.getText().toString());
        input.setText("Study");
        update.findViewById(R.id.tv_title_right).performClick();
        Host.until("saved", update::isFinishing, 10000);
        // Asks the cloud for the account's devices with the current access token and looks for the
        // new name in the raw JSON text.
        assertTrue(Screens.cloud("/v1/user/devices", LoginManage.getInstance().getOneServerUserInfo().getAccessVt()).contains("\"name\":\"Study\""));
        // The name must also reach the local database.
        assertEquals("Study", DeviceInfoDao.lastDevice().getName());
        DeviceManageActivity manage = Host.open(DeviceManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceManageActivity.class));
        assertEquals("Study", Screens.text(manage.getWindow().getDecorView(), R.id.tv_device_name));
    }

    /**
     * A terminal name takes 3 to 20 characters, a device name 1 to 9; neither takes symbols, a
     * quote or a backslash. A name breaking the rule is refused with the rule and not sent.
     */
    @Test
    public void namesBreakingTheRulesAreRefused() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        UpdateNameActivity terminal = open("terminalName");
        EditText input = terminal.findViewById(R.id.edit_input_name);
        Host.until("current name", () -> Build.MODEL.equals(input.getText().toString()), 10000);
        // Terminal cases: "ab" has 2 characters (below 3), the next has 21 (above 20), and the
        // rest contain a quote, a backslash and an @.
        for (String name : new String[]{"ab", "abcdefghijklmnopqrstu", "a\"bc", "a\\bc", "a@bc"}) {
            refused(terminal, name, R.string.tips_update_terminal_name);
        }
        UpdateNameActivity device = open("deviceName");
        // Device cases: the empty string has 0 characters (below 1), "abcdefghij" has 10 (above
        // 9), and the rest contain a quote, a backslash and a slash.
        for (String name : new String[]{"", "abcdefghij", "a\"b", "a\\b", "a/b"}) {
            refused(device, name, R.string.tips_modify_device_name);
        }
        // After every refusal the cloud still holds the original device name, which shows that no
        // refused name was sent.
        assertTrue(Screens.cloud("/v1/user/devices", LoginManage.getInstance().getOneServerUserInfo().getAccessVt()).contains("\"name\":\"" + Host.DEVICE_NAME + "\""));
        AccountManageActivity account = Host.open(AccountManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountManageActivity.class));
        // The account screen still shows Build.MODEL as the terminal name.
        Host.until("terminal name", () -> Build.MODEL.equals(Screens.text(account.getWindow().getDecorView(),
                R.id.tv_terminal_name)), 10000);
    }

    private static void refused(UpdateNameActivity update, String name, int rule) {
        EditText input = update.findViewById(R.id.edit_input_name);
        input.setText(name);
        // Resetting the toasts means the latest toast can only come from this click; an earlier
        // toast with the same rule text could otherwise make the check pass.
        ShadowToast.reset();
        update.findViewById(R.id.tv_title_right).performClick();
        // Runs the main looper for 300 so the click's toast and any finish take effect.
        Host.run(300);
        // The name is the assert message, so a failure names the case that broke.
        assertEquals(name, update.getString(rule), ShadowToast.getTextOfLatestToast());
        assertFalse(name, update.isFinishing());
    }

    /** The rename screen as its entry opens it: the account's terminal row or the device's rename row. */
    private static UpdateNameActivity open(String nameType) {
        // Any nameType other than "terminalName" takes the device path.
        boolean terminal = "terminalName".equals(nameType);
        Class<? extends Activity> from = terminal ? AccountManageActivity.class : DeviceManageActivity.class;
        Activity screen = Host.open(from, new Intent(RuntimeEnvironment.getApplication(), from));
        Host.clearStarted();
        screen.findViewById(terminal ? R.id.layout_terminal : R.id.layout_device_rename).performClick();
        Intent intent = Host.started();
        // The row must put the same nameType into the intent that the test asked for.
        assertEquals(nameType, intent.getStringExtra("nameType"));
        return Host.open(UpdateNameActivity.class, intent);
    }
}
