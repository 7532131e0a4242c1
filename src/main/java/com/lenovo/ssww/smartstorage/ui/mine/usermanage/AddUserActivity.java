/*
 * Shows an invite code for adding a user to the device, both as text and as a QR image. Each
 * onResume calls getInviteCode, which asks the server for a code for the current device's serial
 * number. On success the code is shown with a label, and a longer string containing it is passed
 * to createQrCode. createQrCode renders a 167 by 167 matrix with ZXing, and deleteWhite trims it
 * to the code's bounding box. If the first failure is a token timeout, the token is refreshed once
 * and the request retried after 1500 ms; isFirst is only ever set to false, so any later timeout
 * in this activity's life just shows the error.
 */
package com.lenovo.ssww.smartstorage.ui.mine.usermanage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerInviteGenCodeApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.Hashtable;

public class AddUserActivity extends MyBaseActivity {

    ImageView mCodeImageView;
    TextView mCodeTv;
    /**
     * Allows a single refresh-and-retry per activity instance, across all resumes.
     */
    boolean isFirst = true;
    private LoginEliSt mLoginEliSt;

    /**
     * Any exception thrown while encoding, trimming or building the bitmap returns null, and
     * setImageBitmap then receives that null.
     */
    public static Bitmap createQrCode(String content, int wide, int high) {
        try {
            //配置参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            //容错级别
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            //设置空白边距的宽度
            hints.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix result = writer.encode(content, BarcodeFormat.QR_CODE, wide, high, hints);

            // After trimming, the bitmap takes its size from the code's own extent, not from wide
            // and high, so it can come out smaller than requested and has no outer white padding.
            result = deleteWhite(result);

            int width = result.getWidth();
            int height = result.getHeight();
            // Row-major ARGB pixels: for a width of 150, the pixel at column 3, row 2 sits at
            // index 2 * 150 + 3 = 303.
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    if (result.get(col, row)) {
                        // Set modules become opaque black, and clear ones opaque white.
                        pixels[row * width + col] = 0xff000000;
                    } else {
                        pixels[row * width + col] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the region that getEnclosingRectangle reports as {left, top, width, height} into a
     * new matrix of rec[2] + 1 by rec[3] + 1; if no bit is set the rectangle is null, and the
     * dereference throws into createQrCode's catch.
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                // Shifting by rec[0] and rec[1] moves the top-left of the enclosing rectangle to
                // (0, 0).
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }

    /**
     * Requests a fresh invite code, then fills mCodeTv and mCodeImageView from the result.
     */
    final void getInviteCode() {

        String sn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();

        OneServerInviteGenCodeApi oneServerInviteGenCodeApi = new OneServerInviteGenCodeApi();
        oneServerInviteGenCodeApi.setGenCodeListener(new OneServerInviteGenCodeApi.OnGenCodeListener() {
            @Override
            public void onStart(String s) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String url, String code) {
                dismissLoading();

                String qrTxt = getString(R.string.txt_invite_code_tips);
                // The QR content is the tip text, a fixed prefix and the code, while the text view
                // shows only the label and the code, so a scanner reads the longer string.
                String qrCode = qrTxt + "lenovo_" + code;
                mCodeTv.setText(String.format("%s%s", getString(R.string.txt_pre_invite_code), code));
                // 167 px per side is the size before deleteWhite trims it.
                Bitmap bitmap = AddUserActivity.createQrCode(qrCode, 167, 167);
                mCodeImageView.setImageBitmap(bitmap);

            }

            @Override
            public void onFailure(String tag, int errorCode, String msg) {
                String failTips = HttpErrorNo.getServerMsg(errorCode, msg);

                // Only the first token timeout is retried; every other failure, and any later
                // timeout, closes the loading dialog and shows the mapped message.
                if (isFirst && errorCode == HttpErrorNo.ERR_TOKEN_TIMEOUT) {
                    EliVtManage.getInstance().refreshEliVt();
                    isFirst = false;
                    // The retry reruns getInviteCode from the start, with a new API object and a
                    // new onStart, and the loading dialog stays shown in between.
                    new Handler().postDelayed(() -> {
                        try {
                            // Any exception thrown by the retried call is ignored.
                            getInviteCode();
                        } catch (Exception ignored) {

                        }
                    }, 1500);
                } else {

                    dismissLoading();
                    ToastHelper.showToast(failTips);
                }
            }
        });

        oneServerInviteGenCodeApi.genCode(sn, "");
    }

    private void initViews() {
        TitleBackLayout mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setTitle(R.string.txt_tool_add_user);
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setTransBtnVisible(View.INVISIBLE);
        mTitleBackLayout.setTransButtonRes(R.drawable.nav_back_black);

        mCodeTv = $(R.id.tv_invite_code);
        mCodeImageView = $(R.id.invite_code);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_add_user);

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new code is requested each time the screen returns to the foreground.
        getInviteCode();
    }
}
