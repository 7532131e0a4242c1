/*
 * The view stacks a MATRIX-scaled ImageView under a FrameView overlay, and the single mMatrix,
 * mapping bitmap pixels to view pixels, holds all pan and zoom state. onSizeChanged sets mFrame
 * and setImageSrc sets mBitmap. Whichever of the two runs second lets fitImage do its work, since
 * fitImage returns early until both exist. Touch events go to the scale detector and to the drag
 * code. Each of these edits mMatrix and then calls keepFrameCovered, which also pushes the matrix
 * to the ImageView. clip() reads the same matrix to copy out the framed area.
 */
package com.lenovo.ssww.smartstorage.ui.mine.avatar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Avatar cropper: the picture can be dragged and pinch-zoomed under a square frame (the rest is
 * dimmed); clip() returns the part of the picture inside the frame. The picture always covers
 * the frame.
 */
public class ClipViewLayout extends FrameLayout {

    /**
     * Frame side as a share of the smaller side of the view.
     */
    private static final float FRAME_RATIO = 0.8f;
    /**
     * Upper zoom limit as a multiple of mMinScale; for example, a minimum of 0.5 allows scales up
     * to 2.0.
     */
    private static final float MAX_ZOOM = 4f;

    private final ImageView mImageView;
    /**
     * Only postScale with equal x and y factors and postTranslate are applied, so the matrix stays
     * uniform with no rotation, and MSCALE_X alone gives the scale.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Square frame in view coordinates, empty until the first size change.
     */
    private final RectF mFrame = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    private Bitmap mBitmap;
    /**
     * Scale at which the bitmap just covers the frame; it stays zero until fitImage has run.
     */
    private float mMinScale;
    /**
     * Pointer centre from the previous event, so the next ACTION_MOVE translates by the
     * difference.
     */
    private float mLastX;
    private float mLastY;

    public ClipViewLayout(Context context) {
        this(context, null);
    }

    public ClipViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new FrameView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                float factor = detector.getScaleFactor();
                // Clamps the factor so the resulting scale stays between mMinScale and mMinScale *
                // MAX_ZOOM. Example: with a minimum of 0.5 and a current scale of 1.8, a factor of
                // 1.2 would reach 2.16, so it is cut to 2.0 / 1.8 ≈ 1.11.
                factor = Math.max(mMinScale / scale, Math.min(factor, mMinScale * MAX_ZOOM / scale));
                // Scaling about the focus point keeps the spot under the fingers still; zooming
                // out there can open a gap at the frame, which keepFrameCovered closes.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                return true;
            }
        });
    }

    /**
     * Loads the picture at uri, fitted so that it just covers the frame.
     */
    public void setImageSrc(Uri uri) {
        // decode yields null for a null uri or a failed read; then touches are ignored, clip
        // returns null and fitImage does nothing.
        mBitmap = decode(uri);
        mImageView.setImageBitmap(mBitmap);
        fitImage();
    }

    /**
     * Centres the picture on the frame at the smallest scale that covers it.
     */
    private void fitImage() {
        if (mBitmap == null || mFrame.isEmpty()) {
            return;
        }
        // Taking the larger ratio makes the bitmap's shorter side fill the frame. Example: an 800
        // frame and a 2000x1000 bitmap give max(0.4, 0.8) = 0.8, a 1600x800 image that overflows
        // only in width.
        mMinScale = Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
        mMatrix.reset();
        mMatrix.postScale(mMinScale, mMinScale);
        // Puts the scaled image's centre on the frame's centre; in the example above, left =
        // centerX - 800.
        mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * mMinScale / 2,
                mFrame.centerY() - mBitmap.getHeight() * mMinScale / 2);
        mImageView.setImageMatrix(mMatrix);
    }

    /**
     * The picture inside the frame, at the picture's resolution, or null without a picture.
     */
    public Bitmap clip() {
        if (mBitmap == null) {
            return null;
        }
        float scale = currentScale();
        // The frame side divided by the scale is the side in bitmap pixels; for example, 800 at
        // scale 0.8 is 1000. The minimum of 1 keeps createBitmap from getting a zero size.
        int size = Math.max(1, Math.round(mFrame.width() / scale));
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix(mMatrix);
        // On a copy of the matrix, the frame's top-left is moved to the origin, and dividing by
        // the scale then makes one bitmap pixel one output pixel.
        matrix.postTranslate(-mFrame.left, -mFrame.top);
        matrix.postScale(1 / scale, 1 / scale);
        // Filtering smooths the sampling when the offset falls between bitmap pixels.
        canvas.drawBitmap(mBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = Math.min(w, h) * FRAME_RATIO;
        // The frame is centred; for example, 1080x1920 gives a side of 864 with left 108 and top
        // 528.
        mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        // Refitting on every size change discards the user's pan and zoom.
        fitImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass on; keepFrameCovered also needs a bitmap.
        if (mBitmap == null) {
            return false;
        }
        // The detector sees every event first, and the drag below still runs during a pinch, so
        // two fingers pan and zoom together.
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The drag follows the centre of all fingers, so lifting one does not make it jump.
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            // On ACTION_POINTER_UP the leaving finger is still in the event; it is skipped here.
            // At least one finger remains, so count is never zero.
            if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()) {
                continue;
            }
            x += event.getX(i);
            y += event.getY(i);
            count++;
        }
        x /= count;
        y /= count;
        // DOWN, POINTER_DOWN and POINTER_UP only reset the last centre, so a finger change gives
        // no jump.
        if (action == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            keepFrameCovered();
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the picture back so that no part of the frame is left uncovered.
     */
    private void keepFrameCovered() {
        // Maps the bitmap bounds through the matrix to get the image's rectangle on screen.
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(image);
        float dx = 0;
        float dy = 0;
        // The scale never falls below mMinScale, so the image is at least as large as the frame,
        // and only one side per axis can be uncovered. Example: image.left 120 against frame.left
        // 108 gives dx = -12.
        if (image.left > mFrame.left) {
            dx = mFrame.left - image.left;
        } else if (image.right < mFrame.right) {
            dx = mFrame.right - image.right;
        }
        if (image.top > mFrame.top) {
            dy = mFrame.top - image.top;
        } else if (image.bottom < mFrame.bottom) {
            dy = mFrame.bottom - image.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        mImageView.setImageMatrix(mMatrix);
    }

    /**
     * Decodes uri at a power-of-two reduction that keeps its longer side at least twice the
     * screen's longer side.
     */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size; the stream cannot be rewound, so it is opened
            // again for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int limit = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels) * 2;
            options.inSampleSize = 1;
            // Doubles the sample size while the halved side would still reach the limit. Example:
            // a 12000 side with a 4800 limit stops at 2 and gives 6000. A failed bounds read
            // leaves outWidth at -1, so the sample size stays 1.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= limit) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            // A missing file or permission gives null, the same as no picture.
            return null;
        }
    }

    /**
     * Dims everything outside the frame and outlines the frame.
     */
    private final class FrameView extends View {
        private final Paint mDimPaint = new Paint();
        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        FrameView(Context context) {
            super(context);
            // Translucent black for the dimmed area.
            mDimPaint.setColor(0x99000000);
            mLinePaint.setColor(Color.WHITE);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPath.reset();
            // Under EVEN_ODD the frame rectangle, which lies inside the full-view rectangle, is
            // covered twice, so it stays unfilled as a hole.
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mPath.addRect(mFrame, Path.Direction.CW);
            canvas.drawPath(mPath, mDimPaint);
            canvas.drawRect(mFrame, mLinePaint);
        }
    }
}
