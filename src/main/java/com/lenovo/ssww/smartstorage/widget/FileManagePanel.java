/*
 * Shows a row of equal-width action buttons for the current file selection and slides it in or out
 * from the bottom. Each updatePanelItems overload picks the item list for one kind of selection
 * (device files, phone files, recent entries). It hands that list and the selection to showItems,
 * which rebuilds every button and stores the selection. Clicks report the button, the stored
 * selection and the item's action to the listener, and hidePanel can also report a dismissal. Only
 * the device-file "more" case builds its list here, from three shared static items.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageItem;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageItemGenerator;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.MultipleRecent;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;

import java.util.ArrayList;

/**
 * Bottom bar of actions for the selected files, one button per item from FileManageItemGenerator.
 * A tap on an enabled button reports the button, the selection and the item's action. The "more"
 * item set is the single-file actions plus BACK to return to the normal set.
 */
public class FileManagePanel extends LinearLayout {

    /**
     * Static, so every panel shares these items; updatePanelItems flips the disable flag of
     * OPT_ATTR and OPT_RENAME in place, and their state follows the latest call.
     */
    private static final FileManageItem OPT_ATTR = new FileManageItem(268435456 + 32, 0, 0,
            R.string.txt_file_attr1, FileManageAction.ATTR);
    private static final FileManageItem OPT_RENAME = new FileManageItem(268435456 + 33, 0, 0,
            R.string.tip_rename_file, FileManageAction.RENAME);
    private static final FileManageItem OPT_BACK = new FileManageItem(268435456 + 34, 0, 0,
            R.string.txt_back, FileManageAction.BACK);

    private OnFileManageListener mListener;
    private ArrayList<?> mSelectedList = new ArrayList<>();

    public FileManagePanel(Context context) {
        this(context, null);
    }

    public FileManagePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileManagePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
    }

    public void setOnOperateListener(OnFileManageListener listener) {
        mListener = listener;
    }

    public void updatePanelItems(OneFileType type, boolean more, ArrayList<OneFile> selectedList) {
        ArrayList<FileManageItem> items;
        if (more) {
            // FileManageItemGenerator has no "more" set for device files; these are the actions
            // OneFileManage runs on a single file.
            boolean single = selectedList != null && selectedList.size() == 1;
            OPT_ATTR.setDisable(!single);
            OPT_RENAME.setDisable(!single);
            items = new ArrayList<>();
            items.add(OPT_ATTR);
            items.add(OPT_RENAME);
            items.add(OPT_BACK);
        } else {
            items = FileManageItemGenerator.generate(type, selectedList);
        }
        showItems(items, selectedList);
    }

    public void updatePanelItems(LocalFileType type, boolean more, ArrayList<LocalFile> selectedList) {
        ArrayList<FileManageItem> items;
        if (more) {
            items = FileManageItemGenerator.generateMore(type, selectedList);
            // BACK is appended to the list that generateMore returns, so that list must accept
            // add.
            items.add(OPT_BACK);
        } else {
            items = FileManageItemGenerator.generate(type, selectedList);
        }
        showItems(items, selectedList);
    }

    public void updatePanelItems(ArrayList<MultipleRecent> selectedList) {
        showItems(FileManageItemGenerator.generate(selectedList), selectedList);
    }

    public void showPanel(boolean anim) {
        // Cancelling first stops a running hide animation, whose end action would otherwise set
        // the view GONE after it is shown.
        animate().cancel();
        setVisibility(VISIBLE);
        // Height is 0 before the first layout, so the slide is skipped and the panel just appears.
        // Otherwise it starts one panel-height below its place and slides up over 200 ms.
        if (anim && getHeight() > 0) {
            setTranslationY(getHeight());
            animate().translationY(0).setDuration(200).start();
        } else {
            setTranslationY(0);
        }
    }

    /**
     * @param notify whether the listener's onDismiss is called
     */
    public void hidePanel(boolean anim, boolean notify) {
        animate().cancel();
        if (anim && getVisibility() == VISIBLE && getHeight() > 0) {
            // The view stays VISIBLE while it slides. The end action then hides it and clears the
            // translation, so the next showPanel starts from rest.
            animate().translationY(getHeight()).setDuration(200).withEndAction(() -> {
                setVisibility(GONE);
                setTranslationY(0);
            }).start();
        } else {
            setVisibility(GONE);
            setTranslationY(0);
        }
        // The listener is told at once, even while the slide is still running.
        if (notify && mListener != null) {
            mListener.onDismiss();
        }
    }

    private void showItems(ArrayList<FileManageItem> items, ArrayList<?> selectedList) {
        // Click handlers read this field at click time, so they report the selection passed to the
        // latest call.
        mSelectedList = selectedList;
        removeAllViews();
        Context context = getContext();
        int padding = DisplayUtil.dip2px(context, 8);
        for (FileManageItem item : items) {
            LinearLayout button = new LinearLayout(context);
            button.setOrientation(VERTICAL);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, padding, 0, padding);
            // The item's id becomes the button's view id, which the listener receives through v.
            button.setId(item.getId());
            // An item whose normal icon is 0 gets a text-only button. Otherwise the pressed icon
            // shows while the button is pressed, because the icon copies its parent's state.
            if (item.getNormalIcon() != 0) {
                ImageView icon = new ImageView(context);
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed},
                        ContextCompat.getDrawable(context, item.getPressedIcon()));
                drawable.addState(new int[]{}, ContextCompat.getDrawable(context, item.getNormalIcon()));
                icon.setImageDrawable(drawable);
                icon.setDuplicateParentStateEnabled(true);
                button.addView(icon);
            }
            TextView text = new TextView(context);
            text.setText(item.getTextId());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            text.setTextColor(0xFF271C0C);
            button.addView(text);
            boolean enabled = !item.isDisable();
            button.setEnabled(enabled);
            // Disabled buttons are dimmed to 40% and made non-clickable. setClickable comes after
            // setOnClickListener because setting a listener makes a view clickable again.
            button.setAlpha(enabled ? 1f : 0.4f);
            final FileManageAction action = item.getAction();
            button.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClick(v, mSelectedList, action);
                }
            });
            button.setClickable(enabled);
            // Width 0 with weight 1 splits the row equally: with four items, each takes a quarter.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public interface OnFileManageListener {
        void onClick(View v, ArrayList<?> selected, FileManageAction action);

        void onDismiss();
    }
}
