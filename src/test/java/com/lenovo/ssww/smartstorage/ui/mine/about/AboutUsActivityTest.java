/*
 * Robolectric tests of the about area. The first test opens AboutUsActivity, opens each page
 * button's intent as a WebViewActivity, and reads the URL that the shadow WebView last loaded. The
 * second serves two queued MockWebServer responses to two PdfViewActivity instances: a 404 that
 * must produce the failure toast, and a delayed body whose cached copy is compared byte for byte.
 * The third toggles UserExperienceActivity's switch twice, across two instances, and checks the
 * analytics permission and the stored preference after each toggle.
 */
package com.lenovo.ssww.smartstorage.ui.mine.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.ssww.smartstorage.BuildConfig;
import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.ui.media.PdfViewActivity;
import com.lenovo.ssww.smartstorage.ui.mine.Screens;
import com.lenovo.ssww.smartstorage.ui.mine.WebViewActivity;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /** The about screen shows the version; privacy, open-source and feedback open their pages, the licence its PDF. */
    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        AboutUsActivity about = Host.open(AboutUsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutUsActivity.class));
        // The version label is the resource text, then "V", then BuildConfig.VERSION_NAME.
        assertEquals(about.getString(R.string.txt_app_cur_version) + "V" + BuildConfig.VERSION_NAME,
                Screens.text(about.getWindow().getDecorView(), R.id.app_version));
        // Each row pairs a button id with the URL its page must load.
        Object[][] pages = {{R.id.btn_about_privacy_policy, "https://www.vendor.example/privacy"},
                {R.id.btn_about_open_licenses, "https://app-download.vendor.example/pc-client-update/meta/license/open_source/android.html"},
                {R.id.btn_about_feedback, "https://feedback.vendor.example/smart-storage-consumer"}};
        for (Object[] page : pages) {
            Host.clearStarted();
            about.findViewById((Integer) page[0]).performClick();
            WebViewActivity web = Host.open(WebViewActivity.class, Host.started());
            WebView view = web.findViewById(R.id.web_view);
            assertEquals(page[1], Shadows.shadowOf(view).getLastLoadedUrl());
        }
        // The licence button does not open a web page; it starts PdfViewActivity with the URL from
        // MultiUrlUtils.getLicenseUrl in its PDF_FILE_KEY extra.
        about.findViewById(R.id.btn_about_licenses).performClick();
        Intent licence = Host.started();
        assertEquals(PdfViewActivity.class.getName(), licence.getComponent().getClassName());
        assertEquals(MultiUrlUtils.getLicenseUrl(), licence.getStringExtra("PDF_FILE_KEY"));
    }

    /**
     * The licence page fetches the PDF into the cache (a failed fetch is told). The pages are drawn
     * by the platform's PdfRenderer, whose native part Robolectric lacks on SDK 35, so the drawing
     * is left untested: the main looper is not run once the file is there.
     */
    @Test
    public void licencePageFetchesThePdf() throws Exception {
        // A minimal body of a PDF header and an end marker, used only to compare the cached bytes.
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer serves queued responses in order, whatever the path, so the first
            // request gets the 404 and the second gets the delayed body.
            server.enqueue(new MockResponse().setResponseCode(404));
            // Late enough that the page is up before the file is there.
            server.enqueue(new MockResponse().setBody(new Buffer().write(pdf)).setBodyDelay(1, TimeUnit.SECONDS));
            server.start();
            PdfViewActivity missing = licence(server.url("/missing.pdf").toString());
            String failed = missing.getString(R.string.download_failed);
            Host.until("failure told", () -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);

            String url = server.url("/licence.pdf").toString();
            PdfViewActivity page = licence(url);
            // Before any file is there the page shows the indicator "1 / 0".
            assertTrue(Host.find(page.findViewById(R.id.pdf_view), "1 / 0") != null);
            // The cache name is "pdf_" plus the hex of url.hashCode plus ".pdf".
            // Integer.toHexString writes negatives in two's complement, so a hash of -1 becomes
            // "pdf_ffffffff.pdf".
            File cached = new File(page.getCacheDir(), "pdf_" + Integer.toHexString(url.hashCode()) + ".pdf");
            // Polls the file on the wall clock, with a limit of 10000 ms, using Thread.sleep
            // instead of Host calls.
            long end = System.currentTimeMillis() + 10000;
            while (!cached.isFile() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertArrayEquals(pdf, Files.readAllBytes(cached.toPath()));
        }
    }

    /** The user-experience switch turns the analytics reports on and off and is remembered. */
    @Test
    public void userExperienceSwitchDrivesTheAnalyticsReports() {
        UserExperienceActivity experience = experience();
        CompoundButton toggle = experience.findViewById(R.id.switch_user_experience);
        // On a fresh start the switch is off.
        assertFalse(toggle.isChecked());
        // Screens.touch first gives the switch a size and a layout, so the synthetic tap lands
        // inside it.
        Screens.touch(toggle);
        assertTrue(AnalyticsTracker.getInstance().isPermitReportData());
        // The default false means only a stored true passes.
        assertTrue(SharedPreferencesHelper.get("isOpenludp", false));

        // A new instance must read back the remembered state, which is on.
        CompoundButton again = experience().findViewById(R.id.switch_user_experience);
        assertTrue(again.isChecked());
        Screens.touch(again);
        assertFalse(AnalyticsTracker.getInstance().isPermitReportData());
        // The default true here means only a stored false passes.
        assertFalse(SharedPreferencesHelper.get("isOpenludp", true));
    }

    /**
     * Opens PdfViewActivity with the given URL in the PDF_FILE_KEY extra, as the licence button
     * does.
     */
    private static PdfViewActivity licence(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewActivity.class);
        return Host.open(PdfViewActivity.class, intent.putExtra("PDF_FILE_KEY", url));
    }

    private static UserExperienceActivity experience() {
        return Host.open(UserExperienceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserExperienceActivity.class));
    }

}
