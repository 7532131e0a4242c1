/*
 * Robolectric tests of AccountManageActivity, opened through the mine tab's account row by
 * openAccount. The first test checks the shown account and then logs out through the dialog with
 * the box left as it starts. The second unticks the box first. Together they pin down which files
 * in the download path logout removes: the root file and the Files folder go when the box is
 * ticked, and nothing goes when it is unticked. Either way the session ends.
 */
package com.lenovo.ssww.smartstorage.ui.mine.accountmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.mine.Screens;
import com.lenovo.ssww.smartstorage.ui.start.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountManageActivityTest {

    /** The account screen shows name, role, avatar and terminal name; logging out deletes the downloads. */
    @Test
    public void accountScreenShowsTheAccountAndLogsOutDeletingTheDownloads() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        AccountManageActivity account = openAccount(main);
        // The terminal name fills in asynchronously as Build.MODEL, so the test waits for it
        // before reading the other fields.
        Host.until("terminal name", () -> Build.MODEL.equals(Screens.text(account.getWindow().getDecorView(), R.id.tv_terminal_name)), 10000);
        View root = account.getWindow().getDecorView();
        assertEquals(Host.PHONE, Screens.text(root, R.id.tv_account_id));
        assertEquals(account.getString(R.string.txt_admin), Screens.text(root, R.id.tv_account_auth));
        ImageView icon = root.findViewById(R.id.iv_account_icon);
        Host.until("avatar", () -> icon.getDrawable() != null, 10000);

        File downloads = new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath());
        // Three cases: a file at the root of the download path, one inside a "Files" folder, and
        // one inside a "kept" folder.
        File[] files = {new File(downloads, "a.txt"), new File(downloads, "Files/b.txt"), new File(downloads, "kept/c.txt")};
        for (File file : files) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1});
        }
        root.findViewById(R.id.layout_account_logout).performClick();
        // The right button confirms logout with the box in its starting state.
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        assertFalse(files[0].exists());
        // The whole Files folder goes, not only b.txt inside it.
        assertFalse(files[1].getParentFile().exists());
        // The file in the kept folder outlives the logout.
        assertTrue(files[2].exists());
        assertFalse(LoginManage.getInstance().isLogin());
        // Logout ends by starting LoginActivity.
        assertEquals(LoginActivity.class.getName(), Host.started().getComponent().getClassName());
    }

    /** With the box unticked, logging out keeps the downloads. */
    @Test
    public void loggingOutWithTheBoxUntickedKeepsTheDownloads() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        AccountManageActivity account = openAccount(main);
        File file = new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath(), "a.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        account.findViewById(R.id.layout_account_logout).performClick();
        // Clicking cb_select unticks the box before confirming.
        Host.dialog().findViewById(R.id.cb_select).performClick();
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(file.exists());
        assertFalse(LoginManage.getInstance().isLogin());
    }

    /**
     * Package-private so the other tests in this package can open the account screen the same way.
     */
    static AccountManageActivity openAccount(MainActivity main) {
        View mine = Host.tab(main, 4).getView();
        Host.clearStarted();
        // layout_content is the tab's account row; its click starts AccountManageActivity, and
        // that started intent is what gets opened.
        mine.findViewById(R.id.layout_content).performClick();
        return Host.open(AccountManageActivity.class, Host.started());
    }
}
