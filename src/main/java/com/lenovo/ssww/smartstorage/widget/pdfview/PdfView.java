/*
 * Shows a remote PDF as a vertical list of page images. loadPdf downloads on a new thread to a
 * cache file, writing a .part file first and renaming it once the copy is complete. open then runs
 * on the main thread: it closes any earlier document, opens a file descriptor and a PdfRenderer on
 * it, and installs a fresh PageAdapter. Each bound row renders its page to a bitmap as wide as the
 * list. Scrolls, opens and a newly set controller refresh the page label. Detaching removes the
 * adapter and closes the renderer and descriptor. These two fields are touched only on the main
 * thread.
 */
package com.lenovo.ssww.smartstorage.widget.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.http.OkHttpUtil;
import com.lenovo.ssww.smartstorage.widget.pdfview.widget.CustomControllerBar;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a PDF into the cache folder and shows its pages one under the other, each rendered by
 * the platform's PdfRenderer to the view's width.
 */
public class PdfView extends FrameLayout {

    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * After open returns, these are either both set or both null.
     */
    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mDescriptor;
    private CustomControllerBar mController;

    public PdfView(Context context) {
        this(context, null);
    }

    public PdfView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PdfView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecyclerView = new RecyclerView(context);
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setBackgroundColor(Color.LTGRAY);
        addView(mRecyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateController();
            }
        });
    }

    /**
     * Downloads url on a background thread, then shows it. A null or empty url shows nothing.
     */
    public void loadPdf(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The name is the url's hashCode in hex, so the same url maps to the same cache path; a
        // hash of -1 gives pdf_ffffffff.pdf.
        final File file = new File(getContext().getCacheDir(), "pdf_" + Integer.toHexString(url.hashCode()) + ".pdf");
        new Thread(() -> {
            try {
                download(url, file);
                // Posted, because the renderer and the RecyclerView are used only on the main
                // thread.
                mMainHandler.post(() -> open(file));
            } catch (IOException | IllegalArgumentException e) {
                mMainHandler.post(() -> ToastHelper.showToast(R.string.download_failed));
            }
        }).start();
    }

    /**
     * Shows the page position in controller, at the bottom centre.
     */
    public void setPDFController(CustomControllerBar controller) {
        if (mController != null) {
            // Removing the previous bar keeps at most one controller child.
            removeView(mController);
        }
        mController = controller;
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = (int) (16 * getResources().getDisplayMetrics().density);
        addView(controller, params);
        // Refreshed at once, so a bar set after a document has opened shows the right page
        // straight away.
        updateController();
    }

    private static void download(String url, File file) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpUtil.getInstance().getOkHttpClient(10 * 1000).newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            File part = new File(file.getPath() + ".part");
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The final path is reached only after the whole body is written.
            if (!part.renameTo(file)) {
                throw new IOException("cannot move " + part);
            }
        }
    }

    private void open(File file) {
        // Once detached, onDetachedFromWindow has already run, and nothing would close a renderer
        // opened now.
        if (!isAttachedToWindow()) {
            return;
        }
        close();
        try {
            mDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mDescriptor);
        } catch (IOException | SecurityException e) {
            // The constructor may fail after the descriptor opened, so both are released and
            // reset.
            close();
            ToastHelper.showToast(R.string.download_failed);
            return;
        }
        mRecyclerView.setAdapter(new PageAdapter());
        updateController();
    }

    private void close() {
        try {
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mDescriptor != null) {
                mDescriptor.close();
            }
        } catch (IOException ignored) {
            // nothing left to release
        }
        // Reset even when a close threw, so the view never keeps a closed renderer.
        mRenderer = null;
        mDescriptor = null;
    }

    private void updateController() {
        if (mController == null) {
            return;
        }
        int total = mRenderer == null ? 0 : mRenderer.getPageCount();
        // With no items the first visible position is RecyclerView.NO_POSITION (-1); the clamp
        // turns it into page 1. A first visible index of 2 shows "3 / total".
        int first = Math.max(mLayoutManager.findFirstVisibleItemPosition(), 0);
        mController.setPage(first + 1, total);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The adapter goes first, so no row binds against the renderer that close is about to
        // shut.
        mRecyclerView.setAdapter(null);
        close();
    }

    private Bitmap render(int index) {
        // Before the first layout the list width is 0, so the screen width is used.
        int width = mRecyclerView.getWidth() > 0 ? mRecyclerView.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        // PdfRenderer allows only one open page at a time; try-with-resources closes it before the
        // next row renders.
        try (PdfRenderer.Page page = mRenderer.openPage(index)) {
            // Keeps the page's aspect ratio: a width of 1080 and a 612x792 page give 1080 * 792 /
            // 612 = 1397 by integer division. The minimum is 1 px.
            int height = Math.max(1, width * page.getHeight() / page.getWidth());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Page rendering draws only the content, so the bitmap is filled white first to give
            // the page a paper background.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView page = new ImageView(parent.getContext());
            page.setAdjustViewBounds(true);
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = (int) (4 * getResources().getDisplayMetrics().density);
            page.setLayoutParams(params);
            return new RecyclerView.ViewHolder(page) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ImageView) holder.itemView).setImageBitmap(render(position));
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            ((ImageView) holder.itemView).setImageDrawable(null);
        }

        @Override
        public int getItemCount() {
            return mRenderer == null ? 0 : mRenderer.getPageCount();
        }
    }
}
