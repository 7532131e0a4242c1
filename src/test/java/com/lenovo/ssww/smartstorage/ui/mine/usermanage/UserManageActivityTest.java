/*
 * Tests member and terminal management for a device that the signed-in phone's account administers
 * and a second account joins as member. Setup happens in withMember, and access logs further
 * phones of an account in to the device as terminals by posting straight to the device port.
 * Through the member list and each member's terminals screen, the tests remove a terminal, log a
 * member out and are refused removing this phone. They check the outcome with cloud queries for
 * clients and members. The last test reads the add-user screen's invite code and decodes its QR
 * image to check the text it carries.
 */
package com.lenovo.ssww.smartstorage.ui.mine.usermanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.mine.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UserManageActivityTest {

    /**
     * The second account's phone; it is the member in every test.
     */
    private static final String MEMBER = "13800000002";

    /** The admin lists the members, admin first, opens a member's terminals and removes one of them. */
    @Test
    public void adminRemovesAMembersTerminal() throws Exception {
        String member = withMember();
        // Two terminals for the member, so removing one must leave the other.
        access(MEMBER, "phone-a");
        access(MEMBER, "phone-b");
        Host.signIn();
        UserManageActivity users = Host.open(UserManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserManageActivity.class));
        RecyclerView list = users.findViewById(R.id.recycler_view);
        Host.until("members", () -> list.getAdapter().getItemCount() == 2, 10000);
        // Reads the screen's own list directly: the admin must come first, then the member.
        assertTrue(users.mUserList.get(0).isAdmin());
        assertEquals(member, users.mUserList.get(1).getUid());
        // The add-user row is shown to the admin.
        assertEquals(View.VISIBLE, users.findViewById(R.id.layout_add_user).getVisibility());

        UserTerminalsManageActivity terminals = openTerminals(users, 1);
        RecyclerView clients = terminals.findViewById(R.id.recycler_view);
        Host.until("terminals", () -> clients.getAdapter().getItemCount() == 2, 10000);
        // Selects the first terminal, phone-a, before deleting.
        Host.clickItem(clients, 0);
        terminals.findViewById(R.id.layout_delete_client).performClick();
        Host.clickText(terminals.getString(R.string.file_manage_delete));
        Host.until("removed", terminals::isFinishing, 10000);
        assertEquals(terminals.getString(R.string.tip_delete_success), ShadowToast.getTextOfLatestToast());
        String left = clients(member);
        assertFalse(left.contains("phone-a"));
        assertTrue(left.contains("phone-b"));
        // Removing a terminal does not remove the member from the device.
        assertTrue(Screens.cloud("/v1/user/device/members?sn=" + Host.SN, token()).contains("\"uid\":\"" + member + "\""));
    }

    /**
     * Logging a member out removes him from the device; the admin's own item can't be logged out,
     * and this phone, selected alone, can't be deleted.
     */
    @Test
    public void adminLogsAMemberOutButNotThisPhone() throws Exception {
        String member = withMember();
        access(MEMBER, "phone-a");
        Host.signIn();
        UserManageActivity users = Host.open(UserManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserManageActivity.class));
        RecyclerView list = users.findViewById(R.id.recycler_view);
        Host.until("members", () -> list.getAdapter().getItemCount() == 2, 10000);

        UserTerminalsManageActivity own = openTerminals(users, 0);
        // The admin's own item has no log-out row.
        assertEquals(View.GONE, own.findViewById(R.id.layout_logout_user).getVisibility());
        RecyclerView clients = own.findViewById(R.id.recycler_view);
        // Only this phone is a terminal of the admin's account, and it is the one selected.
        Host.until("own terminals", () -> clients.getAdapter().getItemCount() == 1, 10000);
        Host.clickItem(clients, 0);
        own.findViewById(R.id.layout_delete_client).performClick();
        assertEquals(own.getString(R.string.tips_client_refuse_delete), Host.content(Host.dialog()));
        // Refused: the admin's clients still include this phone's backup path id.
        assertTrue(clients(LoginManage.getInstance().getOneServerUserInfo().getUid()).contains(Constants.getBackupPathId()));

        UserTerminalsManageActivity theirs = openTerminals(users, 1);
        theirs.findViewById(R.id.layout_logout_user).performClick();
        Host.clickText(theirs.getString(R.string.txt_login_out));
        Host.until("logged out", theirs::isFinishing, 10000);
        assertEquals(theirs.getString(R.string.logoff_device_success), ShadowToast.getTextOfLatestToast());
        // Logging the member out removes him from the device's members.
        assertFalse(Screens.cloud("/v1/user/device/members?sn=" + Host.SN, token()).contains("\"uid\":\"" + member + "\""));
    }

    /** Adding a user shows a new invite code and its QR image, which reads the invite text and the code. */
    @Test
    public void addUserShowsAnInviteCodeAndItsQrImage() throws Exception {
        withMember();
        Host.signIn();
        UserManageActivity users = Host.open(UserManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserManageActivity.class));
        Host.clearStarted();
        users.findViewById(R.id.layout_add_user).performClick();
        AddUserActivity add = Host.open(AddUserActivity.class, Host.started());
        String prefix = add.getString(R.string.txt_pre_invite_code);
        // The code is ready once the text starts with the prefix; the rest of the text is the
        // code.
        Host.until("invite code", () -> Screens.text(add.getWindow().getDecorView(), R.id.tv_invite_code).startsWith(prefix), 10000);
        String code = Screens.text(add.getWindow().getDecorView(), R.id.tv_invite_code).substring(prefix.length());

        Bitmap qr = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.invite_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The image is cut to the code itself; a reader wants the quiet zone back.
        int[] framed = new int[(qr.getWidth() + 8) * (qr.getHeight() + 8)];
        // White margin pixels give the reader the light quiet zone around the code.
        Arrays.fill(framed, 0xffffffff);
        for (int y = 0; y < qr.getHeight(); y++) {
            // Copies each row 4 pixels in from both edges: for a 200 pixel wide image, row y
            // starts at index (y + 4) * 208 + 4.
            System.arraycopy(pixels, y * qr.getWidth(), framed, (y + 4) * (qr.getWidth() + 8) + 4, qr.getWidth());
        }
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth() + 8, qr.getHeight() + 8, framed)))).getText();
        // The QR image holds the invite tip text, the prefix and the code.
        assertEquals(add.getString(R.string.txt_invite_code_tips) + "lenovo_" + code, text);
        // The cloud knows the code, looked up as the member, and ties it to the test device.
        String invite = Screens.cloud("/v1/user/invite/code?code=" + code, Screens.token(MEMBER));
        assertEquals(Host.DEVICE_NAME, new JSONObject(invite).getJSONObject("data").getJSONObject("device").getString("name"));
    }

    /** Host.PHONE administers the device; MEMBER is a member. Returns the member's uid. */
    private static String withMember() throws Exception {
        // The admin is added to the device first and the member second.
        StandIns hosts = Host.start();
        String admin = hosts.addAccount(Host.PHONE);
        String member = hosts.addAccount(MEMBER);
        hosts.addDevice(Host.SN, Host.DEVICE_NAME, "sid-1", admin, member);
        return member;
    }

    /** Another phone of the account logs in to the device, which makes it a terminal there. */
    private static void access(String phone, String uuid) throws Exception {
        // The JSON body has method access, an empty session and the uuid that names the new
        // terminal.
        Request request = new Request.Builder().url("http://127.0.0.1:" + Host.hosts.devicePort + "/oneapi/v1/user")
                .header("Authorization", "Bearer " + Screens.token(phone))
                .post(RequestBody.create(MediaType.parse("application/json"),
                        "{\"method\":\"access\",\"session\":\"\",\"params\":{\"uuid\":\"" + uuid + "\"}}")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The device must answer with result true.
            assertTrue(response.body().string().contains("\"result\":true"));
        }
    }

    private static UserTerminalsManageActivity openTerminals(UserManageActivity users, int position) {
        // Clears earlier intents so started() next returns the terminals screen's intent.
        Host.clearStarted();
        Host.clickItem(users.findViewById(R.id.recycler_view), position);
        Intent intent = Host.started();
        return Host.open(UserTerminalsManageActivity.class, intent);
    }


    private static String clients(String uid) throws Exception {
        // Lists the clients of one user on the test device, queried with the signed-in admin's
        // token.
        return Screens.cloud("/v2/device/user/clients?sn=" + Host.SN + "&uid=" + uid, token());
    }

    private static String token() {
        // The signed-in user's access token, read at each call.
        return LoginManage.getInstance().getOneServerUserInfo().getAccessVt();
    }
}
