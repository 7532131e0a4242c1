/*
 * Lets the user crop the image given as the intent's data URI and returns the crop as a JPEG file.
 * onResume shows the first ClipViewLayout with that image and hides the second. On confirm, the
 * clipped bitmap is written at quality 90 to a timestamped file in the cache folder under
 * Constants.getSdPath(). The file path and file URI are then returned with RESULT_OK. Back, cancel
 * and the title bar's back close the screen without setting a result, so the caller gets the
 * default RESULT_CANCELED.
 */
package com.lenovo.ssww.smartstorage.ui.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.mine.avatar.ClipViewLayout;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.gyf.immersionbar.ImmersionBar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ClipImageActivity extends MyBaseActivity implements View.OnClickListener {
    private final int type = 1;
    private ClipViewLayout clipViewLayout1;
    /**
     * Hidden in the shown code; onResume sets it to GONE every time.
     */
    private ClipViewLayout clipViewLayout2;

    private void generateUriAndReturn() {
        // 调用返回剪切图
        Bitmap zoomedCropBitmap = clipViewLayout1.clip();
        // When clip returns null, nothing is saved and the screen stays open.
        if (zoomedCropBitmap != null) {
            // 生成图片URI 路径
            String photoPath = Constants.getSdPath() + "/cache";
            // The folder is only created while external storage is mounted; otherwise the write
            // below can fail and the method returns quietly.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File folder = new File(photoPath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
            // The name uses the current millisecond time, giving paths such as
            // .../cache/cropped_<millis>.jpg, so repeated saves do not overwrite each other.
            photoPath = photoPath + File.separator + "cropped_" + System.currentTimeMillis() + ".jpg";
            Uri mSaveUri = Uri.fromFile(new File(photoPath));

            if (mSaveUri != null) {
                OutputStream outputStream = null;
                boolean saved = false;
                // RESULT_OK with the path is returned below only when the image was written and
                // closed without error.
                try {
                    outputStream = getContentResolver().openOutputStream(mSaveUri);
                    if (outputStream != null) {
                        // compress returns false when encoding fails, and that result becomes
                        // saved.
                        saved = zoomedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    }
                } catch (IOException e) {
                    // ignored
                } finally {
                    if (null != outputStream) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            // A failed close clears saved, since buffered data may not have
                            // reached the file.
                            saved = false;
                        }
                    }
                }
                // On failure no result is set and the screen stays open, so the user can press OK
                // again.
                if (!saved) {
                    return;
                }
                Intent intent = new Intent();
                // The caller can read the file either from this extra or from the intent data URI.
                intent.putExtra("clipImagePath", photoPath);
                intent.setData(mSaveUri);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private void initTitleLayout() {
        final int white90 = ContextCompat.getColor(this, R.color.white90);
        final TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.addBackClickListener(view -> finish());
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setBackBtnRes(R.drawable.nav_back_white);
        titleBackLayout.setBackground(R.color.black50);
        titleBackLayout.setTitleColor(white90);
        titleBackLayout.setRightTxtColor(R.color.white90);
        titleBackLayout.setTitleLineVisible(false);
        String title = getString(R.string.tv_scale);
        titleBackLayout.setTitle(title);
        titleBackLayout.setTransBtnVisible(View.INVISIBLE);
        titleBackLayout.setTransButtonRes(R.drawable.nav_back_black);
    }

    public void initView() {
        initTitleLayout();
        clipViewLayout1 = findViewById(R.id.clip_view_layout1);
        clipViewLayout2 = findViewById(R.id.clip_view_layout2);

        ImageView iv_back = findViewById(R.id.iv_back);
        TextView tv_cancel = findViewById(R.id.btn_cancel);
        TextView tv_ok = findViewById(R.id.bt_ok);
        iv_back.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back || id == R.id.btn_cancel) {
            finish();
        } else if (id == R.id.bt_ok) {
            generateUriAndReturn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        ImmersionBar.with(this).statusBarAlpha(1.0f).statusBarColor(R.color.black).statusBarDarkFont(false)
                .navigationBarDarkIcon(false).navigationBarColor(R.color.black)
                .init();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        clipViewLayout1.setVisibility(View.VISIBLE);
        clipViewLayout2.setVisibility(View.GONE);
        // This runs on every resume, so the layouts are reset and the image source is set again
        // from the intent each time the screen returns to the front.
        Uri uri = getIntent().getData();
        clipViewLayout1.setImageSrc(uri);
    }


}
