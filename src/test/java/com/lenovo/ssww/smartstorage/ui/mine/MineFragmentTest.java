/*
 * Robolectric tests of the tab that Host.tab(main, 4) returns. Each test builds its accounts,
 * devices and stored files through Host, signs in, and then waits with Host.until for texts and
 * drawables that load asynchronously before it asserts. Clicks are checked by clearing the
 * recorded start with Host.clearStarted and then reading the Intent from Host.started, so every
 * checked click needs a clear before it. The disk test also reads OneSpaceService's private backup
 * managers by reflection, through field and the MANAGERS names, to see whether each one is set or
 * null.
 */
package com.lenovo.ssww.smartstorage.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.CreateBoxInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerModifySafePinApi;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.BoxTerminalsManageActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.SafeBoxPwdActivity;
import com.lenovo.ssww.smartstorage.ui.mine.about.AboutUsActivity;
import com.lenovo.ssww.smartstorage.ui.mine.accountmanage.AccountManageActivity;
import com.lenovo.ssww.smartstorage.ui.mine.appsetting.AppSettingActivity;
import com.lenovo.ssww.smartstorage.ui.mine.devicemanage.DeviceManageActivity;
import com.lenovo.ssww.smartstorage.ui.mine.usermanage.UserManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    /** The tab shows the members, the disk use, the account and its avatar; each entry opens its screen. */
    @Test
    public void mineTabShowsTheAccountAndOpensItsScreens() throws Exception {
        StandIns hosts = Host.start();
        // me is the account that signs in. It goes to addDevice first and a second account follows
        // it, so the device has two members and the tab should show "2" followed by txt_peoples.
        String me = hosts.addAccount(Host.PHONE);
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", me, hosts.addAccount("13800000002"));
        // Stores the avatar under me's path, using backslash separators and the bytes of the app's
        // own avatar_2 drawable, so the tab has a picture to download.
        Host.put("avatar\\" + me + "\\avatar_2.png", Files.readAllBytes(new File("src/main/res/drawable/avatar_2.png").toPath()));
        MainActivity main = Host.signIn();

        // Index 4 is the tab under test; getView gives the root that every lookup below searches.
        View mine = Host.tab(main, 4).getView();
        String people = "2" + main.getString(R.string.txt_peoples);
        // The member count and the disk use arrive after the tab shows, so both are waited on with
        // a limit of 10000 rather than read at once.
        Host.until("members", () -> people.equals(Screens.text(mine, R.id.tv_users_number)), 10000);
        // The space text is taken as loaded once it holds the " / " separator between used and
        // total.
        Host.until("disk space", () -> Screens.text(mine, R.id.tv_space).contains(" / "), 10000);
        assertEquals(Host.DEVICE_NAME, Screens.text(mine, R.id.tv_name));
        assertEquals(Host.PHONE, Screens.text(mine, R.id.tv_phone));
        // me was passed to addDevice ahead of the other account, and the tab shows me with the
        // admin label.
        assertEquals(main.getString(R.string.txt_admin), Screens.text(mine, R.id.tv_is_admin));
        ImageView photo = mine.findViewById(R.id.user_photo);
        Host.until("avatar", () -> photo.getDrawable() != null, 10000);
        // The device's picture, not the fallback avatar_1 shown when the download fails.
        assertNotEquals(R.drawable.avatar_1, Shadows.shadowOf(photo.getDrawable()).getCreatedFromResId());

        // Each row pairs an entry's view id with the activity class its click must start.
        Object[][] entries = {{R.id.layout_content, AccountManageActivity.class},
                {R.id.layout_device_manage, DeviceManageActivity.class}, {R.id.layout_user_manage, UserManageActivity.class},
                {R.id.layout_app_setting, AppSettingActivity.class}, {R.id.layout_about_us, AboutUsActivity.class}};
        for (Object[] entry : entries) {
            // Cleared before every click, so Host.started reports only the intent from this entry.
            Host.clearStarted();
            mine.findViewById((Integer) entry[0]).performClick();
            assertEquals(((Class<?>) entry[1]).getName(), Host.started().getComponent().getClassName());
        }
    }
    /** Below 90 % the disk use shows plain; at 90 % it turns red with the warning and every backup stops. */
    @Test
    public void diskNinetyPercentFullTurnsRedAndStopsTheBackups() throws Exception {
        // The worked numbers: the disk holds 1000 bytes, 890 are taken here (89 %, below the
        // threshold), and the 10 bytes added later make 900 of 1000, exactly 90 %.
        StandIns hosts = Host.startWithDevice();
        hosts.setDiskSize(1000);
        Host.put("public\\a.bin", new byte[890]);
        MainActivity main = Host.signIn();
        OneSpaceService service = MyApplication.getService();
        // All four auto-backup switches are turned on before the start calls, and with them on
        // each manager field holds a value while the disk is below 90 %.
        LoginManage.getInstance().getLoginEliSt().getBackupSettings().setAutoBackupAlbum(true);
        LoginManage.getInstance().getLoginEliSt().getBackupSettings().setAutoBackupVideo(true);
        LoginManage.getInstance().getLoginEliSt().getBackupSettings().setAutoBackupAudio(true);
        LoginManage.getInstance().getLoginEliSt().getBackupSettings().setAutoBackupDoc(true);
        service.startBackupAlbum();
        service.startBackupVideo();
        service.startBackupAudio();
        service.startBackupDoc();

        View mine = Host.tab(main, 4).getView();
        TextView space = mine.findViewById(R.id.tv_space);
        String warning = main.getString(R.string.tips_disk_space_not_enough);
        Host.until("disk space", () -> space.getText().toString().contains(" / "), 10000);
        assertFalse(space.getText().toString().contains(warning));
        assertEquals(ContextCompat.getColor(main, R.color.color_271C0C), space.getCurrentTextColor());
        // The field name is the assert message, so a failure names the manager that was missing.
        for (String name : MANAGERS) {
            assertNotNull(name, field(service, name));
        }

        Host.put("public\\b.bin", new byte[10]);
        // Going to tab 0 and back to tab 4 makes the tab show the disk use again, now at 90 %.
        Host.tab(main, 0);
        Host.tab(main, 4);
        Host.until("warning", () -> space.getText().toString().endsWith(warning), 10000);
        assertEquals(ContextCompat.getColor(main, R.color.red), space.getCurrentTextColor());
        // Once the warning shows, each of the four manager fields has been set back to null.
        for (String name : MANAGERS) {
            assertNull(name, field(service, name));
        }
    }

    /** The private vault opens its setup while the box is missing or has no PIN, else the terminals. */
    @Test
    public void vaultEntryGoesToSetupOrTerminalsByThePinState() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        // All-files access is granted before the vault entry is clicked.
        Host.grantAllFiles();
        View mine = Host.tab(main, 4).getView();
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();

        // With no box on the device yet, the vault click's intent carries the salt extra
        // "needBuild".
        assertEquals("needBuild", vault(mine).getStringExtra("salt"));

        // A one-element array, because the anonymous listener can only write to a captured array
        // and not to a local variable. onFailure leaves the flag false, so a failed call ends in
        // the until timeout.
        boolean[] done = new boolean[1];
        CreateBoxInfoOneDeviceApi create = new CreateBoxInfoOneDeviceApi(login);
        create.setOnRequestListener(new CreateBoxInfoOneDeviceApi.OnRequestListener() {
            public void onStart(String url) {
            }

            public void onSuccess(String url) {
                done[0] = true;
            }

            public void onFailure(String url, int code, String msg) {
            }
        });
        create.create();
        Host.until("safe box", () -> done[0], 10000);
        Intent setup = vault(mine);
        assertEquals(SafeBoxPwdActivity.class.getName(), setup.getComponent().getClassName());
        // Once the box exists but has no PIN, the click still opens SafeBoxPwdActivity, now with
        // salt "noPin".
        assertEquals("noPin", setup.getStringExtra("salt"));

        // The flag is reset so the same array can wait on the PIN call.
        done[0] = false;
        OneServerModifySafePinApi pin = new OneServerModifySafePinApi();
        pin.setModifySafePinListener(new OneServerModifySafePinApi.OnModifySafePinListener() {
            public void onStart(String url) {
            }

            public void onSuccess(String url) {
                done[0] = true;
            }

            public void onFailure(String url, int errorNo, String strMsg) {
            }
        });
        pin.modifySafePin(Host.SN, "123456", "0a1b2c3d4e5f60", Constants.getBackupPathId(), null);
        Host.until("safe box PIN", () -> done[0], 10000);
        // With a PIN set, the vault entry opens the terminals screen instead of the setup.
        assertEquals(BoxTerminalsManageActivity.class.getName(), vault(mine).getComponent().getClassName());
    }

    /**
     * These are private field names in OneSpaceService, read by reflection. Renaming any of those
     * fields makes field throw NoSuchFieldException.
     */
    private static final String[] MANAGERS = {"mBackupAlbumManager", "mBackupVideoManager", "mBackupAudioManager",
            "mBackupDocManager"};

    /**
     * Clicks the private vault entry and returns the Intent it starts, reading Host.started with a
     * limit of 10000, unlike the other clicks in this file.
     */
    private static Intent vault(View mine) {
        Host.clearStarted();
        mine.findViewById(R.id.layout_box_pvt).performClick();
        return Host.started(10000);
    }

    /**
     * getDeclaredField searches only the runtime class itself and not its superclasses, so each
     * name must be declared directly on the service's class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
