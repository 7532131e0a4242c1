/*
 * Opens the back camera once the surface exists and the screen is resumed, and closes it on pause
 * or when the surface goes away. Frames are taken one at a time: each one-shot preview callback
 * hands a frame to a single background thread, which runs the ZXing QR reader and posts the result
 * to the main thread. A frame without a code re-arms the one-shot callback for the next frame; a
 * frame with one ends the screen with the result.
 */
package com.lenovo.ssww.smartstorage.ui.capture;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a QR code from the back camera's preview (extra "title" in the title bar) and returns its
 * text as RESULT_OK with the extra "inviteCode". The camera permission is asked for by the caller
 * before this screen starts; without a usable camera the screen stays empty and back leaves it.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends MyBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder mHolder;
    /**
     * Set by the surface callbacks; lets onResume reopen the camera only when the surface survived
     * a pause, since surfaceCreated does the opening otherwise.
     */
    private boolean hasSurface = false;
    private Camera mCamera;
    /**
     * Read when the camera opens; each frame is decoded with this width and height.
     */
    private Camera.Size mPreviewSize;

    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * A single thread, so frames are decoded one after another and the shared reader is used from
     * this thread only.
     */
    private final ExecutorService mDecodeExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        TitleBackLayout titleLayout = $(R.id.layout_title);
        mRootView = titleLayout;
        titleLayout.setTitle(getIntent().getStringExtra("title"));
        titleLayout.setOnClickBack(this);

        SurfaceView surfaceView = $(R.id.surface_view);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Closed on every pause; onResume or surfaceCreated opens it again.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the decode thread; a frame still waiting in the queue is dropped.
        mDecodeExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        hasSurface = true;
        // On the first start onResume sees hasSurface false, so the camera is first opened here.
        openCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        hasSurface = false;
        // The preview draws into this surface, so the camera is closed along with it.
        closeCamera();
    }

    private void openCamera() {
        // Guards against a second open when both onResume and surfaceCreated fire.
        if (mCamera != null) {
            return;
        }
        // -1 means no back camera; when the loop breaks, info still holds the chosen camera's
        // data, which the orientation step reads.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            return;
        }
        try {
            mCamera = Camera.open(cameraId);
            if (mCamera == null) {
                return;
            }
            // Sensor orientation minus display rotation, plus 360 to stay positive. Example:
            // sensor 90 and display 0 give 90; sensor 90 and display 270 give (90 - 270 + 360) %
            // 360 = 180.
            mCamera.setDisplayOrientation((info.orientation - getDisplayDegrees() + 360) % 360);
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only where supported; otherwise the parameters are left
            // unchanged.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            // No preview size is chosen, so the camera's current size is what decoding uses.
            mPreviewSize = parameters.getPreviewSize();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            // Asks for just the next frame; onDecoded asks again after a frame without a code.
            mCamera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // In use by another app or refused: no preview.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // Clears the pending frame callback, one-shot included, before stopping and releasing.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Null marks the camera closed, so openCamera may open again and onDecoded skips
            // re-arming.
            mCamera = null;
        }
    }

    private int getDisplayDegrees() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * One frame at a time is decoded off the main thread; a frame without a code asks for the next.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read now on the main thread and captured for the background task.
        final int width = mPreviewSize.width;
        final int height = mPreviewSize.height;
        mDecodeExecutor.execute(() -> {
            String text = decode(data, width, height);
            mHandler.post(() -> onDecoded(text));
        });
    }

    /**
     * The preview's NV21 frames start with the luminance plane, which is all the reader needs.
     */
    private String decode(byte[] data, int width, int height) {
        // The crop is the whole frame from (0, 0) and false means no mirror, so only the first
        // width * height luminance bytes are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // No code in this frame; null tells onDecoded to ask for another.
            return null;
        } finally {
            // Reset after every attempt, found or not, so nothing from one frame carries into the
            // next.
            mReader.reset();
        }
    }

    private void onDecoded(String text) {
        // A result arriving after finish has started is ignored.
        if (isFinishing()) {
            return;
        }
        if (text == null) {
            // A null camera means the screen paused or lost its surface; reopening re-arms the
            // callback then.
            if (mCamera != null) {
                mCamera.setOneShotPreviewCallback(this);
            }
            return;
        }
        Intent intent = new Intent();
        // The decoded text is returned whole under the extra the caller reads.
        intent.putExtra("inviteCode", text);
        setResult(RESULT_OK, intent);
        finish();
    }
}
