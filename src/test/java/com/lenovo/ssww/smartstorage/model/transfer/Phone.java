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
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileManage;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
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

    /** UploadFileApi's block. */
    public static final int BLOCK = 2 * 1024 * 1024;

    private Phone() {
    }

    /**
     * Signs in (Host.signIn) and lets the 3 s pass, on the main looper's clock, after which the
     * service restores the stored transfers and starts the backups, so that a test's own transfers
     * and backups start after that.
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

    /** The queued transfer of srcPath, or null. */
    public static <T extends BaseTransferElement> T find(List<T> queue, String srcPath) {
        for (T element : queue) {
            if (element.getSrcPath().equals(srcPath)) {
                return element;
            }
        }
        return null;
    }

    /** Queues phone files for upload the way the pickers do. */
    public static void upload(MainActivity main, LocalFileType type, String toPath, File... files) {
        LocalFileManage manage = new LocalFileManage(main, null);
        manage.setUploadPath(toPath);
        ArrayList<LocalFile> list = new ArrayList<>();
        for (File file : files) {
            list.add(new LocalFile(file));
        }
        manage.manage(type, FileManageAction.UPLOAD, list);
    }

    /** Queues device files for download the way the file screens' download action does. */
    public static void download(MainActivity main, OneFile... files) {
        new OneFileManage(main, LoginManage.getInstance().getLoginEliSt(), false, null)
                .manage(FileManageAction.DOWNLOAD, new ArrayList<>(List.of(files)));
        Host.until("download queued", () -> find(MyApplication.getService().getDownloadList(), files[0].getPath()) != null, 10000);
    }

    /** The unfinished history rows of a phone file's upload to toPath. */
    public static List<TransferHistory> records(File file, String toPath) {
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();
        return TransferHistoryDao.query(login.getUserInfo().getUid(), login.getDevice().getSn(),
                file.getAbsolutePath(), toPath, false);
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
