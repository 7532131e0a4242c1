/*
 * Exercises the privacy guide, the sign-in screen and the launcher with no hosts started, building
 * each activity with Robolectric and tapping its buttons and links. Results are read from the next
 * started screen, the shared preference isNeedPrivateGuide, and the latest dialog and toast.
 * assertLinks checks the licence and privacy links on both the guide and the sign-in screen. The
 * network helper changes the active connection and delivers the change before the offline checks
 * read it.
 */
package com.lenovo.ssww.smartstorage.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.Screens;
import com.lenovo.ssww.smartstorage.constant.WebUrlType;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.ui.media.PdfViewActivity;
import com.lenovo.ssww.smartstorage.ui.mine.WebViewActivity;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The privacy guide and the sign-in screen, before any host is asked. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /** Agreeing is remembered, so the guide is not shown again, and the sign-in screen opens. */
    @Test
    public void privacyAgreeOpensSignIn() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        privacy.findViewById(R.id.btn_agree).performClick();

        assertEquals(LoginActivity.class.getName(), Screens.next());
        // The preference is read with a default of true, so false can only come from the agreement
        // having been stored.
        assertFalse(SharedPreferencesHelper.get("isNeedPrivateGuide", true));
        assertTrue(privacy.isFinishing());
    }

    /** Disagreeing hides the buttons behind the think-again dialog: read again brings them back,
     * exit ends the app. */
    @Test
    public void privacyDisagreeAsksToThinkAgain() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        View buttons = privacy.findViewById(R.id.layout_button);
        privacy.findViewById(R.id.btn_disagree).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Disagreeing shows the think-again dialog and hides the agree and disagree buttons.
        assertEquals(privacy.getString(R.string.txt_think_later), ((TextView) dialog.findViewById(R.id.txt_dialog_title)).getText().toString());
        assertEquals(View.GONE, buttons.getVisibility());

        dialog.findViewById(R.id.btn_dialog_right).performClick();
        // Idling the main looper runs the work posted by the click before the dialog and buttons
        // are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, buttons.getVisibility());

        privacy.findViewById(R.id.btn_disagree).performClick();
        // On the second disagreement the left button exits the app.
        Screens.expectExit(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_left).performClick());
        assertTrue(privacy.isFinishing());
        // The preference still returns its default true, since agreement was never stored.
        assertTrue(SharedPreferencesHelper.get("isNeedPrivateGuide", true));
    }

    /** The start button works only while the agreement box is ticked; it opens the sign-in page. */
    @Test
    public void agreementBoxEnablesStart() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View box = login.findViewById(R.id.layout_box);
        View start = login.findViewById(R.id.btn_start_use);
        // The box starts unticked, and each tap flips whether start is clickable, so three taps
        // leave it ticked for the tap on start.
        assertFalse(start.isClickable());
        box.performClick();
        assertTrue(start.isClickable());
        box.performClick();
        assertFalse(start.isClickable());
        box.performClick();

        start.performClick();
        assertEquals(WebLoginActivity.class.getName(), Screens.next());
    }

    /** The licence link opens the PDF viewer on the licence, the privacy link the privacy page, on
     * the privacy guide and on the sign-in screen; the sign-in screen's feedback link the feedback page. */
    @Test
    public void linksOpenTheirPages() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // Entries 0 and 2 of the click index are the text positions tapped for the licence and the
        // privacy links.
        int[] at = MultiUrlUtils.getPrivacyClickIndex();
        TextView links = privacy.findViewById(R.id.tv_link_title);
        assertLinks(links, at[0], at[2]);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        at = MultiUrlUtils.getLoginClickIndex();
        assertLinks(login.findViewById(R.id.tv_agree_privacy), at[0], at[2]);
        TextView feedback = login.findViewById(R.id.tv_accessibility);
        // Taps the character just after the first '[' in the feedback text.
        Screens.tapLink(feedback, feedback.getText().toString().indexOf('[') + 1);
        Intent page = Host.started(5000);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The started page must be WebViewActivity with the feedback load id in mLoadId.
        assertEquals(WebUrlType.WEB_URL_TYPE_FEEDBACK, page.getSerializableExtra("mLoadId"));
    }

    /**
     * Taps the licence position and expects PdfViewActivity with the licence URL under
     * PDF_FILE_KEY. It then taps the policy position and expects WebViewActivity with the privacy
     * load id in mLoadId. The guide and the sign-in screen share this check.
     */
    private static void assertLinks(TextView links, int licence, int policy) {
        Screens.tapLink(links, licence);
        Intent pdf = Host.started(5000);
        assertEquals(PdfViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(MultiUrlUtils.getLicenseUrl(), pdf.getStringExtra("PDF_FILE_KEY"));
        Screens.tapLink(links, policy);
        Intent page = Host.started(5000);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(WebUrlType.WEB_URL_TYPE_PRIVACY, page.getSerializableExtra("mLoadId"));
    }

    /** The launcher and the sign-in screen report a missing network only when neither Wi-Fi nor
     * mobile data is up. */
    @Test
    public void noNetworkOnlyWhenOffline() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String offline = login.getString(R.string.network_not_available);
        // Dialog history is reset after both screens are built, so the latest dialog below can
        // only come from a network change.
        ShadowDialog.reset();

        // With mobile data connected there is no offline toast and no dialog content.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertNotEquals(offline, ShadowToast.getTextOfLatestToast());
        assertNull(Host.content(ShadowDialog.getLatestDialog()));

        // With no active network the offline text shows both as a toast and as the latest dialog's
        // content, and the launcher stays open.
        network(null);
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        assertEquals(offline, Host.content(ShadowDialog.getLatestDialog()));
        assertFalse(launcher.isFinishing());
    }

    /** The phone's active network changes to the one given (null: none). */
    private static void network(NetworkInfo active) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the shadow connectivity manager's active network, which is null for none.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        // The connectivity broadcast tells registered receivers of the change, and idling the main
        // looper delivers it before the caller asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
