/*
 * Checks how a tapped file in the public space screen is opened according to its type. Pictures
 * open in the picture viewer and videos in the player; a PDF is first downloaded in a dialog and
 * handed to a viewer through FileProvider; other types go to the system as an ACTION_VIEW link to
 * the device's download endpoint. Each test puts files on the device, signs in, opens
 * ShareSpaceFileActivity, checks the listed names in order with shows, then taps rows and inspects
 * the next activity or the started intent.
 */
package com.lenovo.ssww.smartstorage.utils;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.eventbus.EventFileMsg;
import com.lenovo.ssww.smartstorage.ui.main.cloud.share.ShareSpaceFileActivity;
import com.lenovo.ssww.smartstorage.ui.media.PictureViewActivity;
import com.lenovo.ssww.smartstorage.ui.media.VideoPlayerActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    /** A tapped picture opens in the picture viewer at its place among the pictures, a video in the
     * player. */
    @Test
    public void picturesAndVideosOpenInTheApp() throws Exception {
        Host.startWithDevice();
        put("public\\a.jpg", "a");
        put("public\\b.jpg", "b");
        put("public\\c.mp4", "c");
        put("public\\d.txt", "d");
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "a.jpg", "b.jpg", "c.mp4", "d.txt");

        clickItem(list, 1);
        PictureViewActivity viewer = Host.next(PictureViewActivity.class);
        // Row 1 is b.jpg, and the title 2/2 places it second of two pictures, so the video and the
        // text file are not counted among the pictures.
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.txt_title)).getText().toString());

        clickItem(list, 2);
        Host.next(VideoPlayerActivity.class);
        // The player's file is read from the sticky EventFileMsg on the default EventBus.
        assertEquals("c.mp4", EventBus.getDefault().getStickyEvent(EventFileMsg.class).getFile().getName());
    }

    /** A document is downloaded from the device in the download dialog, then handed to a viewer
     * app as a local file. */
    @Test
    public void documentsAreDownloadedThenOpened() throws Exception {
        Host.startWithDevice();
        put("public\\report.pdf", "%PDF-1.4 report");
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        shows(list, "report.pdf");
        clickItem(list, 0);
        // The tap first shows the download dialog; started(10000) then waits up to ten seconds for
        // the viewer intent that follows the download.
        assertEquals(text(R.string.txt_download_open), ((TextView) dialog().findViewById(R.id.txt_dialog_title)).getText().toString());
        Intent view = started(10000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets the provider's address of the downloaded file (under its "root" name).
        File local = new File(view.getData().getPath().replaceFirst("^/root", ""));
        assertEquals(FileProvider.getUriForFile(share, Constants.FILE_PROVIDER_AUTHORITY, local), view.getData());
        // Documents are saved in a Files folder inside the download path.
        assertEquals(new File(LoginManage.getInstance().getLoginEliSt().getDownloadPath(), "Files"), local.getParentFile());
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(local.toPath())));
        Host.until("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
    }

    /** Other files go to the system as the device's open link. */
    @Test
    public void otherFilesGoToTheSystem() throws Exception {
        Host.startWithDevice();
        put("public\\song.mp3", "s");
        put("public\\pack.zip", "z");
        Host.signIn();
        ShareSpaceFileActivity share = open(ShareSpaceFileActivity.class, new Intent());
        RecyclerView list = share.findViewById(R.id.recycler_view);
        // shows lists pack.zip before song.mp3, so the loop's i 0 is the zip and i 1 is the mp3.
        shows(list, "pack.zip", "song.mp3");
        for (int i = 0; i < 2; i++) {
            clickItem(list, i);
            Intent view = started(10000);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            Uri uri = view.getData();
            // The link points at /oneapi/v1/file/download with action open and the device path,
            // and the intent carries the file's MIME type.
            assertEquals("/oneapi/v1/file/download", uri.getPath());
            assertEquals("open", uri.getQueryParameter("action"));
            assertEquals("public\\" + (i == 0 ? "pack.zip" : "song.mp3"), uri.getQueryParameter("path"));
            assertEquals(i == 0 ? "application/zip" : "audio/mpeg", view.getType());
            // A real OkHttp GET on that Uri has to succeed, so the link must be served by the
            // device started for the test.
            assertTrue(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(uri.toString()).build()).execute().isSuccessful());
        }
    }
}
