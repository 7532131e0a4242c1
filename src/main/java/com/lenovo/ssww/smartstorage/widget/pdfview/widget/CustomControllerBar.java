/*
 * A page label for PdfView that stays hidden until setPage receives a positive total.
 */
package com.lenovo.ssww.smartstorage.widget.pdfview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Page indicator of a PdfView: "current / total" on a dark rounded label.
 */
public class CustomControllerBar extends AppCompatTextView {

    public CustomControllerBar(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        setPadding((int) (12 * density), (int) (4 * density), (int) (12 * density), (int) (4 * density));
        GradientDrawable background = new GradientDrawable();
        // Black with alpha 0x99 behind the white text.
        background.setColor(0x99000000);
        background.setCornerRadius(12 * density);
        setBackground(background);
        setVisibility(GONE);
    }

    /**
     * @param current page shown, from 1
     */
    public void setPage(int current, int total) {
        setText(current + " / " + total);
        // For example, setPage(3, 10) shows "3 / 10"; a total of 0 hides the bar.
        setVisibility(total > 0 ? VISIBLE : GONE);
    }
}
