/*
 * Walks the safe box flows through SafeBoxPwdActivity, which creates the box with a new password
 * on the first visit and verifies the password on later ones, as its salt and isInitialized extras
 * show. openFromHome starts that screen from the second tool item, enter fills both password
 * fields and presses confirm, and createBox chains the two and waits for the screen to close. Each
 * test calls grantAllFiles before opening the screen. The tests cover the password rules, the
 * lockout kept in shared preferences under safeBoxCodeClock, a reset through the WebLoginActivity
 * account check, and moving backup files into the box and back.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.safebox;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.model.eventbus.EventFileMsg;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.media.PictureViewActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.allbackup.AllBackupFileActivity;
import com.lenovo.ssww.smartstorage.ui.start.WebLoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SafeBoxTest {

    /** From the home page: the first visit creates the box and its password, the next one asks for
     * the password and opens the box's files, whose folders can be entered and left, and whose
     * files open after a download. */
    @Test
    public void createThenOpenTheBox() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        grantAllFiles();
        SafeBoxPwdActivity create = openFromHome(main);
        // The creating visit is marked by a salt extra of needBuild.
        assertEquals("needBuild", create.getIntent().getStringExtra("salt"));
        enter(create, "abc123", "abc123");
        Host.until("box created", create::isFinishing, 10000);
        assertEquals(text(R.string.setting_success), toast());

        SafeBoxPwdActivity verify = openFromHome(main);
        assertTrue(verify.getIntent().getBooleanExtra("isInitialized", false));
        // The picture is placed under the box root after creation, so the box opened below already
        // holds it.
        put(Constants.getSafeRootPath() + "Image\\s.jpg", "s");
        // Verification reads only the first field, so the second is left empty.
        enter(verify, "abc123", "");
        SafeBoxFileActivity box = Host.next(SafeBoxFileActivity.class);
        RecyclerView list = box.findViewById(R.id.recycler_view);
        shows(list, "Image");
        clickItem(list, 0);
        shows(list, "s.jpg");
        clickItem(list, 0); // a box's picture is downloaded, then shown from the phone
        started(PictureViewActivity.class);
        // The picture screen receives its files through a sticky EventFileMsg, whose first file is
        // the local copy; its bytes must equal the content put on the device.
        EventFileMsg shown = EventBus.getDefault().getStickyEvent(EventFileMsg.class);
        assertTrue(shown.isLocalPicture());
        assertEquals("s", new String(java.nio.file.Files.readAllBytes(shown.getPicList().get(0).toPath())));
        // Back from the Image folder returns to the box root; a second back closes the screen.
        box.findViewById(R.id.ibtn_back).performClick();
        shows(list, "Image");
        box.findViewById(R.id.ibtn_back).performClick();
        assertTrue(box.isFinishing());
    }

    /** A new password must be 6 to 20 letters and digits with both kinds, without spaces or
     * symbols, typed twice the same; otherwise nothing is set. */
    @Test
    public void passwordRules() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        grantAllFiles();
        SafeBoxPwdActivity create = openFromHome(main);
        TextView tip = create.findViewById(R.id.tv_tips_pvt_format);
        // abc12 is five characters, one short of six, so the tip falls back to the plain input
        // hint.
        enter(create, "abc12", "abc12");
        assertEquals(text(R.string.hint_please_input_pvt), tip.getText().toString());
        enter(create, "abc 123", "abc 123");
        assertEquals(text(R.string.pvt_contains_empty), tip.getText().toString());
        enter(create, "abc@123", "abc@123");
        assertEquals(text(R.string.txt_vault_pvt_special), tip.getText().toString());
        // abcdefg has no digit, so it gets the same hint as a short password.
        enter(create, "abcdefg", "abcdefg");
        assertEquals(text(R.string.hint_please_input_pvt), tip.getText().toString());
        // Two valid but different entries give the mismatch tip.
        enter(create, "abc123", "abc124");
        assertEquals(text(R.string.box_pvt_not_same), tip.getText().toString());
        // After waiting a second, the screen must still be open and no box root may exist on the
        // device.
        Host.run(1000);
        assertFalse(create.isFinishing());
        assertFalse(onDevice(Constants.getSafeRootPath()).exists());
    }

    /** Five wrong passwords lock the check for five minutes, also when the screen is opened again. */
    @Test
    public void fiveWrongPasswordsLockFiveMinutes() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        grantAllFiles();
        createBox(main, "abc123");
        SafeBoxPwdActivity verify = openFromHome(main);
        TextView confirm = verify.findViewById(R.id.btn_confirm);
        // Each of the first four wrong tries waits until confirm is pressable again before the
        // next one.
        for (int i = 0; i < 4; i++) {
            enter(verify, "wrong" + i, "");
            Host.until("answer " + i, () -> pressable(confirm), 10000);
        }
        // The fifth wrong try disables confirm, and it is still disabled 2500 ms later.
        enter(verify, "wrong4", "");
        Host.run(2500);
        assertFalse(pressable(confirm));
        verify.finish();

        // Reopening the screen still shows confirm disabled, so the lock outlives the screen that
        // set it.
        SafeBoxPwdActivity again = openFromHome(main);
        assertFalse(pressable(again.findViewById(R.id.btn_confirm)));
        again.finish();
        // Backdating the stored lock time by exactly 300000 ms ends the lock, and the right
        // password then opens the box.
        SharedPreferencesHelper.put("safeBoxCodeClock", System.currentTimeMillis() - 5 * 60 * 1000L);
        SafeBoxPwdActivity later = openFromHome(main);
        assertTrue(pressable(later.findViewById(R.id.btn_confirm)));
        enter(later, "abc123", "");
        Host.next(SafeBoxFileActivity.class);
    }

    /** The terminals list shows this phone's box; resetting its password goes through the account
     * check, and the new password then opens the box. */
    @Test
    public void terminalsAndResetThroughTheAccountCheck() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        grantAllFiles();
        createBox(main, "abc123");
        BoxTerminalsManageActivity terminals = open(BoxTerminalsManageActivity.class, new Intent());
        RecyclerView list = terminals.findViewById(R.id.recycler_view);
        Host.until("terminal", () -> list.getAdapter().getItemCount() == 1, 10000);
        // The row masks the phone number as its first three characters, then xxxx, then everything
        // from index 7; an eleven-digit number keeps three digits, four x's and the last four
        // digits.
        assertEquals(text(R.string.txt_pre_box_init_no) + Host.PHONE.substring(0, 3) + "xxxx" + Host.PHONE.substring(7),
                ((TextView) item(list, 0).findViewById(R.id.txt_box_init_no)).getText().toString());

        Host.clickItemChild(list, 0, R.id.tv_reset_pvt);
        // The reset dialog names the same masked number; clicking it starts the account check.
        clickText(text(R.string.content_check_id) + Host.PHONE.substring(0, 3) + "xxxx" + Host.PHONE.substring(7));
        WebLoginActivity check = Host.next(WebLoginActivity.class);
        // The web sign-in is completed through its redirect, after which the check screen sets a
        // result.
        Host.followSignInRedirect(check.findViewById(R.id.web_view));
        Host.until("account checked", () -> Shadows.shadowOf(check).getResultIntent() != null, 10000);
        // Robolectric does not pass results between activities by itself, so the check's result is
        // fed to the terminals screen for the request it started.
        Shadows.shadowOf(terminals).receiveResult(Shadows.shadowOf(terminals).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, Shadows.shadowOf(check).getResultIntent());
        SafeBoxPwdActivity reset = Host.next(SafeBoxPwdActivity.class);
        // The reset screen learns through fromWhere that it came from terminal management.
        assertEquals("manage", reset.getIntent().getStringExtra("fromWhere"));
        enter(reset, "new456", "new456");
        Host.until("reset", reset::isFinishing, 10000);
        // A successful reset returns requestResult set to success.
        assertEquals("success", Shadows.shadowOf(reset).getResultIntent().getStringExtra("requestResult"));

        SafeBoxPwdActivity verify = openFromHome(main);
        enter(verify, "new456", "");
        Host.next(SafeBoxFileActivity.class);
    }

    /** The phone's own backup files move into the box's folder of their kind and back out to the
     * backup. */
    @Test
    public void moveFilesInAndOut() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        grantAllFiles();
        createBox(main, "abc123");
        String id = Constants.getBackupPathId();
        // The file sits in the phone's Music backup folder; moving it in must place it in the
        // box's audio folder.
        put("backup\\" + id + "\\Music\\tune.aac", "p");
        clickItem(main.findViewById(R.id.recycle_view_tool), 0);
        AllBackupFileActivity backups = Host.next(AllBackupFileActivity.class);
        RecyclerView list = backups.findViewById(R.id.recycler_view);
        shows(list, id);
        clickItem(list, 0);
        shows(list, "Music");
        clickItem(list, 0);
        shows(list, "tune.aac");
        longClickItem(list, 0);
        tap(panelButton(backups, R.string.txt_manage_move_in));
        // The move dialog is polled for until it is showing, and only then is its confirm text
        // clicked.
        Host.until("move dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        clickText(String.format(text(R.string.tips_file_manage_move), "1"));
        Host.until("moved in", () -> onDevice(Constants.getSafeAudioPath() + "tune.aac").exists(), 10000);
        // The move takes the file out of the backup folder as well.
        assertFalse(onDevice("backup\\" + id + "\\Music\\tune.aac").exists());

        SafeBoxPwdActivity verify = openFromHome(main);
        enter(verify, "abc123", "");
        SafeBoxFileActivity box = Host.next(SafeBoxFileActivity.class);
        RecyclerView inBox = box.findViewById(R.id.recycler_view);
        shows(inBox, "Music");
        clickItem(inBox, 0);
        shows(inBox, "tune.aac");
        longClickItem(inBox, 0);
        tap(panelButton(box, R.string.txt_manage_move_out));
        clickText(String.format(text(R.string.tips_file_manage_move), "1"));
        // Moving out restores the file to its backup path and empties the box's folder.
        Host.until("moved out", () -> onDevice("backup\\" + id + "\\Music\\tune.aac").exists(), 10000);
        assertFalse(onDevice(Constants.getSafeAudioPath() + "tune.aac").exists());
        Host.until("box emptied", () -> names(inBox).isEmpty(), 10000);
    }

    static SafeBoxPwdActivity openFromHome(MainActivity main) {
        // Index 1 of the tool list opens the password screen; index 0 opens the backup screen.
        clickItem(main.findViewById(R.id.recycle_view_tool), 1);
        return Host.next(SafeBoxPwdActivity.class);
    }

    static void createBox(MainActivity main, String password) {
        SafeBoxPwdActivity create = openFromHome(main);
        enter(create, password, password);
        // The create screen finishing within 10000 ms marks the box as created.
        Host.until("box created", create::isFinishing, 10000);
    }

    static void enter(SafeBoxPwdActivity screen, String password, String again) {
        ((EditText) screen.findViewById(R.id.pvt_edit)).setText(password);
        ((EditText) screen.findViewById(R.id.pvt_edit_again)).setText(again);
        screen.findViewById(R.id.btn_confirm).performClick();
        // Runs the host for 300 ms after confirm so the screen has responded before the caller
        // checks tips or state.
        Host.run(300);
    }
}
