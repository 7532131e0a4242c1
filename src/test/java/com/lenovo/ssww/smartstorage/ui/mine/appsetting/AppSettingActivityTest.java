/*
 * Checks the app settings screen against the stored user settings and the file system. The first
 * test reads the two mobile-data switches, touches both and checks that each stored flag is the
 * inverse of its switch. The second test creates sized files in the picture cache, the download
 * folder and the app cache folder, then confirms the clean dialog. It checks the shown size and
 * which files are gone. Helpers open the screen, reload settings by the signed-in uid and make
 * files of a given length.
 */
package com.lenovo.ssww.smartstorage.ui.mine.appsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;

import com.bumptech.glide.Glide;
import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.mine.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

    /** Both mobile-data switches are stored, inverted, in the user settings. */
    @Test
    public void mobileDataSwitchesAreStoredInTheUserSettings() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        AppSettingActivity setting = open();
        CompoundButton download = setting.findViewById(R.id.switch_download);
        CompoundButton backup = setting.findViewById(R.id.switch_backup_net);
        UserSettings before = stored();
        // The switches show the inverse of the stored flags: a switch is on when the flag is
        // false.
        assertEquals(!before.getIsTipTransferNotWifi(), download.isChecked());
        assertEquals(!before.getIsBackupAlbumOnlyWifi(), backup.isChecked());

        // Both switches are touched before any check, so each stored flag is read after both
        // writes.
        Screens.touch(download);
        Screens.touch(backup);
        assertEquals(!download.isChecked(), stored().getIsTipTransferNotWifi());
        assertEquals(!backup.isChecked(), stored().getIsBackupAlbumOnlyWifi());
        // Proves the flag actually flipped, not just that it stays the inverse of the switch.
        assertEquals(before.getIsTipTransferNotWifi(), !stored().getIsTipTransferNotWifi());
    }

    /** The cache size is the picture cache's; cleaning empties it, the download folder's temp files and the app's cache folder. */
    @Test
    public void cacheSizeShownAndCleaned() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        File pictures = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication());
        // 2048 bytes in the picture cache is enough to be shown in KB rather than as zero.
        File cached = file(new File(pictures, "picture.0"), 2048);
        // A .part file in the download folder is a temp file to be cleaned; kept.txt next to it
        // must survive.
        File temp = file(new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath(), ".part"), 10);
        File kept = file(new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath(), "kept.txt"), 10);
        File crop = file(new File(Constants.getSdPath() + "/cache", "cropped_1.jpg"), 10);
        AppSettingActivity setting = open();
        assertTrue(Screens.text(setting.getWindow().getDecorView(), R.id.cache_size).endsWith(" KB"));

        setting.findViewById(R.id.btn_app_setting_clean_cache).performClick();
        Host.dialog().findViewById(R.id.btn_dialog_right).performClick();
        assertEquals(setting.getString(R.string.tips_clear_success), ShadowToast.getTextOfLatestToast());
        // After cleaning, the screen shows the size as 0 MB, not as KB.
        assertEquals("0 MB", Screens.text(setting.getWindow().getDecorView(), R.id.cache_size));
        // The picture cache is emptied in the background, so it is polled while the other files
        // are checked straight away.
        Host.until("picture cache cleared", () -> !cached.exists(), 10000);
        assertFalse(temp.exists());
        assertFalse(crop.exists());
        assertTrue(kept.exists());
    }

    private static AppSettingActivity open() {
        return Host.open(AppSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), AppSettingActivity.class));
    }

    private static UserSettings stored() {
        // Reads the settings afresh from the database by the signed-in user's uid, so each call
        // sees the latest stored values.
        return UserSettingDao.getSettings(LoginManage.getInstance().getLoginEliSt().getUserSettings().getUid());
    }

    /**
     * Creates parent folders, then sets the file's length, which creates it if needed, so its size
     * is exact without writing any content.
     */
    private static File file(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        return file;
    }

}
