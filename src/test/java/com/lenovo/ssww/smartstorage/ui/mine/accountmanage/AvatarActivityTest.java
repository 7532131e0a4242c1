/*
 * Drives the avatar screen under Robolectric after Host.startWithDevice and a sign-in: the user
 * picks a preset or a photo and confirms with the title bar's right button. Each test then reads
 * the file the device holds under the user's avatar path. The photo tests feed a generated
 * red-over-blue PNG in through the album or camera result and follow the intent to
 * ClipImageActivity. They then check that the crop is square and taken from the middle, and that
 * the cropped JPEG reaches the device byte for byte. Helpers open the screen by way of the account
 * screen, build the device path, and compare pictures by their centre pixel or by rounding JPEG
 * colours to pure ones.
 */
package com.lenovo.ssww.smartstorage.ui.mine.accountmanage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.mine.ClipImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Native graphics mode makes BitmapFactory, Canvas and compress work on real pixels, which every
 * sameAs and getPixel check below depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarActivityTest {

    /**
     * A preset picked in the grid is written out and uploaded as the user's avatar on the device;
     * the Mine tab then shows it instead of the earlier avatar.
     */
    @Test
    public void pickedPresetBecomesTheDeviceAvatar() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        // Puts the preset's resource bytes on the device first, so the Mine tab has an earlier
        // avatar that the picked one must replace; the path is relative to the working directory.
        Host.put(deviceAvatar("avatar_5.png"), Files.readAllBytes(new File("src/main/res/drawable/avatar_5.png").toPath()));
        // The view is looked up once and checked again at the end, so the last wait relies on the
        // tab reusing this same ImageView after the tab switch.
        ImageView photo = Host.tab(main, 4).getView().findViewById(R.id.user_photo);
        Host.until("earlier avatar", () -> shows(photo, R.drawable.avatar_5), 10000);

        AvatarActivity avatar = openAvatar(main);
        // Grid position 1 is expected to upload as avatar_2.png, so the preset at index n is
        // stored under number n + 1.
        Host.clickItem(avatar.findViewById(R.id.recycler_view), 1);
        avatar.findViewById(R.id.tv_title_right).performClick();
        // The upload finishes in the background, so the test polls for the file instead of reading
        // it at once.
        File stored = Host.onDevice(deviceAvatar("avatar_2.png"));
        Host.until("avatar upload", stored::isFile, 10000);
        Bitmap preset = BitmapFactory.decodeResource(avatar.getResources(), R.drawable.avatar_2);
        // sameAs compares size, config and every pixel, so the PNG written out must decode to
        // exactly the bundled preset.
        assertTrue(decode(stored).sameAs(preset));
        // The screen is expected to finish only after the upload, hence this wait comes after the
        // file check.
        Host.until("screen closed", avatar::isFinishing, 10000);

        // The Mine tab shown again asks the device for the avatar once more.
        Host.tab(main, 0);
        Host.tab(main, 4);
        Host.until("new avatar", () -> shows(photo, R.drawable.avatar_2), 10000);
    }

    /**
     * The album's and the camera's photo go to the crop screen; its square crop of the middle of
     * the photo is what the device gets.
     */
    @Test
    public void photoFromAlbumOrCameraIsCroppedSquareAndUploaded() throws Exception {
        Host.startWithDevice();
        // With CAMERA already granted, picking the camera starts the capture intent directly
        // instead of asking for the permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.grantAllFiles();
        AvatarActivity avatar = openAvatar(Host.signIn());
        RecyclerView grid = avatar.findViewById(R.id.recycler_view);

        // Grid position 8 opens the choice whose album and camera texts are clicked next.
        Host.clickItem(grid, 8);
        Host.clickText(avatar.getString(R.string.txt_select_from_photo));
        Intent album = Host.started();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // 300 by 600 portrait: rows 0 to 299 red, 300 to 599 blue; a centred square is rows 150 to
        // 449, so half red on top and half blue below.
        byte[] photo = halves(300, 600);
        // The content resolver serves the generated PNG for the picked URI, standing in for the
        // album's image.
        Shadows.shadowOf(avatar.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        Shadows.shadowOf(avatar).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = Host.started();
        assertEquals(ClipImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the album URI itself, not a copy of the image.
        assertEquals(picked, crop.getData());

        Host.clickItem(grid, 8);
        Host.clickText(avatar.getString(R.string.txt_camera));
        Intent camera = Host.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test acts as the camera: it writes the photo to the URI the activity put in
        // EXTRA_OUTPUT, and the camera result carries no data.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = avatar.getContentResolver().openOutputStream(shot)) {
            out.write(photo);
        }
        Shadows.shadowOf(avatar).receiveResult(camera, Activity.RESULT_OK, null);
        crop = Host.started();
        // The crop intent's data is a file path holding exactly the bytes written through the
        // output URI.
        assertArrayEquals(photo, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));

        ClipImageActivity clip = Host.open(ClipImageActivity.class, crop);
        // Lets the crop screen's pending work run before OK is pressed.
        Host.run(200);
        clip.findViewById(R.id.bt_ok).performClick();
        // The crop screen returns the cropped file's path under the clipImagePath extra.
        Intent cropped = Shadows.shadowOf(clip).getResultIntent();
        File file = new File(cropped.getStringExtra("clipImagePath"));
        Bitmap square = decode(file);
        assertEquals(square.getWidth(), square.getHeight());
        // The frame sits on the middle of the photo: its upper half red, its lower half blue.
        assertEquals(Color.RED, near(square.getPixel(square.getWidth() / 2, square.getHeight() / 4)));
        assertEquals(Color.BLUE, near(square.getPixel(square.getWidth() / 2, square.getHeight() * 3 / 4)));

        // Read before the result is handed back so the upload is compared against the crop
        // screen's own output.
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Shadows.shadowOf(avatar).receiveResult(crop, Activity.RESULT_OK, cropped);
        avatar.findViewById(R.id.tv_title_right).performClick();
        // The device stores the upload under the cropped file's own name.
        File stored = Host.onDevice(deviceAvatar(file.getName()));
        Host.until("avatar upload", stored::isFile, 10000);
        // Byte equality shows the avatar screen uploads the cropped JPEG unchanged, with no
        // re-encoding.
        assertArrayEquals(jpeg, Files.readAllBytes(stored.toPath()));
    }

    /** The camera's photo still goes to the crop screen when the avatar screen is rebuilt while
     * the camera is in front (the phone turned, or the app's process reclaimed). */
    @Test
    public void cameraPhotoSurvivesTheScreenBeingRebuilt() throws Exception {
        Host.startWithDevice();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.grantAllFiles();
        // Keeps the controller rather than the activity so the test can rebuild the screen later.
        ActivityController<AvatarActivity> screen = avatarScreen(Host.signIn());
        Host.clickItem(screen.get().findViewById(R.id.recycler_view), 8);
        Host.clickText(screen.get().getString(R.string.txt_camera));
        Intent camera = Host.started();
        byte[] photo = halves(300, 600);
        try (OutputStream out = screen.get().getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }

        // recreate destroys the activity and builds a new one from its saved state; the camera
        // result then goes to the new instance, which must still know the output URI it chose.
        screen.recreate();
        Shadows.shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = Host.started();
        assertArrayEquals(photo, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));
    }

    /** With the ninth preset as the current avatar, confirming without picking keeps it: the device
     * gets it again and the screen closes. */
    @Test
    public void currentNinthPresetIsKeptOnConfirm() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        // Makes the ninth preset the user's current avatar before the account screen reads it.
        Host.put(deviceAvatar("avatar_9.png"), Files.readAllBytes(new File("src/main/res/drawable/avatar_9.png").toPath()));
        AccountManageActivity account = AccountManageActivityTest.openAccount(main);
        // Waiting until the account screen shows it ensures the avatar screen opens with that
        // preset as current.
        Host.until("current avatar", () -> shows(account.findViewById(R.id.iv_account_icon), R.drawable.avatar_9), 10000);
        // Clears earlier intents so started() next returns the avatar screen's intent.
        Host.clearStarted();
        account.findViewById(R.id.layout_account_icon).performClick();
        AvatarActivity avatar = Host.open(AvatarActivity.class, Host.started());

        // Confirms without touching the grid.
        avatar.findViewById(R.id.tv_title_right).performClick();
        Host.until("screen closed", avatar::isFinishing, 10000);
        Bitmap preset = BitmapFactory.decodeResource(avatar.getResources(), R.drawable.avatar_9);
        // The device copy under avatar_9.png must still decode to exactly the bundled preset after
        // the confirm.
        assertTrue(decode(Host.onDevice(deviceAvatar("avatar_9.png"))).sameAs(preset));
    }

    private static AvatarActivity openAvatar(MainActivity main) {
        return avatarScreen(main).get();
    }

    /**
     * Opens the account screen, clears recorded intents, taps the icon row and builds the avatar
     * activity from the intent that tap started; setup runs it through create, start and resume.
     */
    private static ActivityController<AvatarActivity> avatarScreen(MainActivity main) {
        AccountManageActivity account = AccountManageActivityTest.openAccount(main);
        Host.clearStarted();
        account.findViewById(R.id.layout_account_icon).performClick();
        return Robolectric.buildActivity(AvatarActivity.class, Host.started()).setup();
    }

    /** The device path of the signed-in user's avatar uploaded under this name. */
    private static String deviceAvatar(String name) {
        // Joins with backslashes: uid 42 and name avatar_2.png give avatar\42\avatar_2.png.
        return "avatar\\" + LoginManage.getInstance().getOneServerUserInfo().getUid() + "\\" + name;
    }

    /** Whether the view shows the preset: the middle of its picture has the preset's colour. */
    private static boolean shows(ImageView view, int preset) {
        // Returns false while no bitmap has been set yet, so a polling caller just tries again.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap expected = BitmapFactory.decodeResource(view.getResources(), preset);
        // Only one pixel is compared, so a scaled or rounded display still matches as long as its
        // centre keeps the preset's colour.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2);
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // decodeByteArray returns null for bytes it cannot read, so callers then fail on the null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** A PNG, red above and blue below. */
    private static byte[] halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // After the blue fill, the clip limits the red fill to the top half: for a height of 600,
        // rows 0 to 299.
        canvas.clipRect(0, 0, width, height / 2);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the colours stay exact; the quality argument does not affect PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The pure colour a JPEG pixel stands for. */
    private static int near(int pixel) {
        // Each channel is rounded to 0 or 255 at 128: a JPEG pixel of (250, 6, 3) becomes (255, 0,
        // 0), which equals Color.RED.
        return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
    }
}
