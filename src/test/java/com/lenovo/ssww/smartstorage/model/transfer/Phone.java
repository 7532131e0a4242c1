package com.lenovo.ssww.smartstorage.model.transfer;

import static org.junit.Assert.assertArrayEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Test support for the transfer jobs: the phone's side (network, files in shared storage, its
 * media store) and files of the device stand-in as transfers see them.
 */
public final class Phone {

    private Phone() {
    }

    /**
     * Signs in (Host.signIn) and lets the 3 s pass after which the service restores the stored
     * transfers and starts the backups, so that transfers a test starts are not restored twice.
     */
    public static MainActivity signIn() throws Exception {
        MainActivity main = Host.signIn();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        return main;
    }

    /** The phone joins a Wi-Fi network (Robolectric starts on mobile data). */
    public static void onWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A file of size random bytes in shared storage, e.g. file("Documents/a.txt", 3000). */
    public static File file(String path, int size) throws IOException {
        return write(new File(Environment.getExternalStorageDirectory(), path), size);
    }

    /** Writes size random bytes to the file, creating its folder. */
    public static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), random(file.getName().hashCode() + size, size));
        return file;
    }

    private static byte[] random(long seed, int size) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** The phone's media store lists these files (newest first, as given), each under its kind. */
    public static void mediaStore(File... files) {
        MediaRows.files.clear();
        MediaRows.files.addAll(List.of(files));
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    }

    /** Random bytes written to a device path; returns the file entry as a device listing gives it. */
    public static OneFile deviceFile(String devicePath, int size) throws IOException {
        File file = Host.put(devicePath, random(devicePath.hashCode() + size, size));
        OneFile oneFile = new OneFile();
        oneFile.setPath(devicePath);
        oneFile.setName(file.getName());
        oneFile.setSize(size);
        oneFile.setType("other");
        oneFile.setFileArea(devicePath.startsWith("safebox") ? 2 : 8);
        return oneFile;
    }

    public static void waitFor(String what, File file, long timeoutMs) {
        Host.until(what, file::isFile, timeoutMs);
    }

    public static void assertSameBytes(File expected, File actual) throws IOException {
        assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** The media provider's rows: only the file path column the app reads. */
    public static class MediaRows extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            String kind = uri.getPath();
            for (File file : files) {
                String name = file.getName();
                if (kind.contains("/images/") ? !FileUtils.isPictureFile(name)
                        : kind.contains("/video/") ? !FileUtils.isVideoFile(name) : !FileUtils.isAudioFile(name)) {
                    continue;
                }
                cursor.addRow(new Object[]{file.getAbsolutePath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
