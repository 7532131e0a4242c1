/*
 * Shows the view_pop_player layout in a wrap-content popup with a rounded white background; it
 * accepts touches but takes no focus and ignores touches outside it.
 */
package com.lenovo.ssww.smartstorage.widget.audioPlayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.R;

public class MediaPopWindow extends PopupWindow {
    public MediaPopWindow(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        LinearLayout container = new LinearLayout(context);
        // A non-null root attaches the inflated layout, so the LinearLayout wrapper is returned
        // and becomes the content view.
        View view = inflater.inflate( R.layout.view_pop_player, container );

        setHeight( LayoutParams.WRAP_CONTENT );
        setWidth( LayoutParams.WRAP_CONTENT );
        setOutsideTouchable(false);
        setFocusable(false);
        setTouchable(true);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_radius_15_white));


        setContentView( view );

    }

}
