/*
 * Builds and shows a dialog from the settings held in a LenovoDialog's builder. init inflates one
 * shared layout, then fills or hides each section in turn: title, optional image, content, prompt,
 * buttons, an input area (PIN, single text field or two-field form), checkbox and a selectable
 * list. Each control's clicks and text changes are wired back to the builder's callbacks, with the
 * LenovoDialog passed as the source. The builder is also written to: list taps store the chosen
 * position in builder.listSelectedPos, which the nested adapter reads when it rebinds rows.
 * Finally a Dialog window is configured, given the view and listeners, shown and returned.
 */
package com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chaos.view.PinView;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.MyItemDecoration;
import com.lenovo.ssww.smartstorage.widget.NoMenuEditText;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogAction;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogInputType;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.ListItemGenerator;

import java.util.List;

/**
 * Holds no state: the static init does all the work, so nothing carries over from one dialog to
 * the next.
 */
public class LenovoDialogInit {
    private static final String TAG = "LenovoDialogInit";

    /**
     * Reads every setting from lenovoDialog.builder and returns a Dialog that is already showing;
     * the callbacks wired here receive lenovoDialog, not the returned Dialog.
     */
    public static Dialog init(final LenovoDialog lenovoDialog){
        LenovoDialog.Builder builder = lenovoDialog.builder;
        // Every optional view is looked up in this one layout, and a section is turned off by
        // setting it GONE rather than being left out of the layout.
        View view = LayoutInflater.from(builder.context).inflate(R.layout.layout_lenovo_dialog, null);
        Context context = builder.context;

        TextView titleTv = view.findViewById(R.id.txt_dialog_title);
        TextView cancelTv = view.findViewById(R.id.btn_dialog_left);
        TextView confirmTv = view.findViewById(R.id.btn_dialog_right);
        TextView midTv = view.findViewById(R.id.btn_dialog_mid);
        PinView pinView = view.findViewById(R.id.pin_view);
        NoMenuEditText editText = view.findViewById(R.id.et_dialog_input);
        NoMenuEditText editText1 = view.findViewById(R.id.edit_input_one);
        NoMenuEditText editText2 = view.findViewById(R.id.edit_input_two);
        TextView txtUserName = view.findViewById(R.id.tv_dialog_two);
        LinearLayout layoutInput = view.findViewById(R.id.layout_input);

        // An empty title hides the title view; builder.titleTextSize is applied as raw pixels,
        // unlike the prompt and button sizes further down, which are in sp.
        if(EmptyUtils.isEmpty(builder.title)){
            titleTv.setVisibility(View.GONE);
        }else{
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,builder.titleTextSize);
            titleTv.setTextColor(builder.titleTextColor);
            titleTv.setGravity(builder.titleGravity.getGravity());
            titleTv.setText(builder.title);
        }

        ImageView preContentIv = view.findViewById(R.id.iv_pre_content);
        // A zero resource id keeps the layout's default image; visibility depends only on
        // showPreContentIv, so an image set here stays hidden when that flag is false.
        if (builder.preContentIvRes != 0) {
            preContentIv.setImageResource(builder.preContentIvRes);
        }
        if(builder.showPreContentIv){
            preContentIv.setVisibility(View.VISIBLE);
        }else{
            preContentIv.setVisibility(View.GONE);
        }

        TextView contentTv = view.findViewById(R.id.txt_dialog_content);
        if(EmptyUtils.isEmpty(builder.content)){
            contentTv.setVisibility(View.GONE);
        }else{
            // The 23dp top margin is added only when there is content, so a dialog without content
            // keeps no gap for it.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentTv.getLayoutParams();
            params.topMargin = DisplayUtil.dip2px(context, 23);
            contentTv.setLayoutParams(params);
            contentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,builder.contentTextSize);
            contentTv.setTextColor(builder.contentTextColor);
            contentTv.setGravity(builder.contentGravity.getGravity());
            contentTv.setText(builder.content);

            // Content taps report DialogAction.CONTENT; with no onContentCallback the tap is
            // ignored and the dialog stays open.
            contentTv.setOnClickListener(v -> {
                if (builder.onContentCallback != null) {
                    builder.onContentCallback.onClick(lenovoDialog, DialogAction.CONTENT);
                }
            });
        }

        TextView promptTv = view.findViewById(R.id.txt_dialog_prompt);
        if(EmptyUtils.isEmpty(builder.prompt)){
            promptTv.setVisibility(View.GONE);
        }else{
            // The prompt gets a smaller 10dp top margin, and its size is read in sp rather than
            // pixels.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) promptTv.getLayoutParams();
            params.topMargin = DisplayUtil.dip2px(context, 10);
            promptTv.setLayoutParams(params);
            promptTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,builder.promptTextSize);
            promptTv.setTextColor(builder.promptTextColor);
            promptTv.setGravity(builder.promptGravity.getGravity());
            promptTv.setText(builder.prompt);
        }

        // hideButton removes both button styles; confirmMode picks the two-button row (negative
        // and positive), and otherwise only the middle neutral button is made visible.
        if(!builder.hideButton){
            if (builder.confirmMode) {
                LinearLayout layoutButton = view.findViewById(R.id.layout_button);
                layoutButton.setVisibility(View.VISIBLE);
                cancelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,builder.negativeTextSize);
                cancelTv.setTextColor(builder.negativeTextColor);
                cancelTv.setBackgroundResource(builder.negativeBgDrawable);
                cancelTv.setText(builder.negativeText);
                // Without an onNegativeCallback the negative button just dismisses; when a
                // callback is set, dismissing is left to that callback.
                cancelTv.setOnClickListener(v -> {
                    if (builder.onNegativeCallback != null) {
                        builder.onNegativeCallback.onClick(lenovoDialog, DialogAction.NEGATIVE);
                    } else {
                        lenovoDialog.dismiss();
                    }
                });

                confirmTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,builder.positiveTextSize);
                confirmTv.setTextColor(builder.positiveTextColor);
                confirmTv.setText(builder.positiveText);
                // The positive button never dismisses by itself. In input mode inputCallback gets
                // the PIN text for the PIN type and the single field's text for any other type,
                // while inputCallbacks gets the two fields only for PASSWORD; both fire when both
                // are set. onPositiveCallback is used only when input is off.
                confirmTv.setOnClickListener(v -> {
                    if (builder.inputAble) {
                        if (builder.inputCallback != null) {
                            if(builder.inputType == DialogInputType.PIN){
                                builder.inputCallback.onInput(lenovoDialog, pinView.getText());
                            }else{
                                builder.inputCallback.onInput(lenovoDialog, editText.getText());
                            }
                        }
                        if(builder.inputCallbacks != null){
                            if(builder.inputType == DialogInputType.PASSWORD){
                                builder.inputCallbacks.onInput(lenovoDialog, editText1.getText(),editText2.getText());
                            }
                        }
                    }else{
                        if (builder.onPositiveCallback != null) {
                            builder.onPositiveCallback.onClick(lenovoDialog, DialogAction.POSITIVE);
                        }
                    }
                });
            } else {
                midTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,builder.neutralTextSize);
                midTv.setTextColor(builder.neutralTextColor);
                midTv.setText(builder.neutralText);
                // Neutral taps with no callback do nothing and leave the dialog open.
                midTv.setOnClickListener(v -> {
                    if (builder.onNeutralCallback != null)
                        builder.onNeutralCallback.onClick(lenovoDialog, DialogAction.NEUTRAL);
                });
                midTv.setVisibility(View.VISIBLE);
            }
        }

        if (builder.inputAble) {
            // editInputType is applied to the single field for every input type, even when that
            // field ends up hidden.
            editText.setInputType(builder.editInputType);
            if(builder.inputType == DialogInputType.PIN){
                // The hint sets both the number of PIN boxes and the exact text that enables
                // confirm; an empty hint skips all PIN setup, leaving the PIN view at its layout
                // defaults and confirm enabled.
                int count = builder.hint.length();
                if(count > 0){
                    // Spacing spreads count boxes across a fixed width less two dp_30 insets. For
                    // example, if dp_30 is 60px and dp_40 is 80px with a four-character hint,
                    // mArea = 900 - 120 = 780 and the span is (780 - 4*80)/3 = 153.33, truncated
                    // to 153.
                    float mArea = 900f - 2f*context.getResources().getDimension(R.dimen.dp_30);
                    float mPinWidth = context.getResources().getDimension(R.dimen.dp_40);
                    int mSpan = (int)(((mArea-count*mPinWidth)/(count-1f)));
                    pinView.setItemSpacing(mSpan);
                    pinView.setHint(builder.hint);
                    pinView.setItemCount(count);
                    pinView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Confirm is enabled only when the typed PIN equals builder.hint
                            // exactly; partial or different input greys it out with hintTextColor.
                            if(!EmptyUtils.isEmpty(s) && (s.toString().contentEquals(builder.hint))){
                                confirmTv.setEnabled(true);
                                confirmTv.setTextColor(builder.positiveTextColor);
                            }else{
                                confirmTv.setEnabled(false);
                                confirmTv.setTextColor(builder.hintTextColor);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    pinView.setVisibility(View.VISIBLE);
                    pinView.setAnimationEnable(true);
                    // Confirm starts disabled because the PIN view begins empty and the watcher
                    // reacts only to later changes.
                    confirmTv.setEnabled(false);
                    confirmTv.setTextColor(builder.hintTextColor);
                    // The delay puts focus and the keyboard request after dialog.show() at the end
                    // of init.
                    pinView.postDelayed(() -> {
                        pinView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 100);
                }
            }else if(builder.inputType == DialogInputType.NORMAL){
                // The NORMAL type uses the single field, with the same 23dp top margin as the
                // content text and a pixel text size.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
                params.topMargin = DisplayUtil.dip2px(context, 23);
                editText.setLayoutParams(params);
                editText.setTextColor(builder.inputTextColor);
                editText.setHintTextColor(builder.hintTextColor);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,builder.inputTextSize);
                editText.setHint(builder.hint);
                // The text is set before the watcher is added, so this preset value triggers no
                // callback; the inputAllowEmpty check below sets the starting confirm state
                // instead.
                editText.setText(builder.input);
                // A max length of zero or less means no limit; the filter is set after the preset
                // text, so it acts on later edits.
                if (builder.inputMaxLength > 0)
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.inputMaxLength)});
                // For files the preset name is selected up to its last dot, leaving the extension
                // unselected: in "report.pdf" the last dot is at index 6, so 0 to 6 selects
                // "report". A leading dot (index 0), no dot (-1) or isDir selects the whole text.
                int selectionEnd = builder.input.length();
                if (!builder.isDir) {
                    int index = builder.input.toString().lastIndexOf(".");
                    if (index > 0) {
                        selectionEnd = index;
                    }
                }
                editText.setSelection(0, selectionEnd);

                // When empty input is not allowed and the preset text is empty, confirm starts
                // disabled.
                if (!builder.inputAllowEmpty) {
                    if (EmptyUtils.isEmpty(builder.input)) {
                        confirmTv.setEnabled(false);
                        confirmTv.setTextColor(builder.hintTextColor);
                    }
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each change enables or disables confirm by whether the field is empty.
                        // With alwaysCallInputCallback it also passes the live text to
                        // inputCallback on every edit, on top of the positive button's call.
                        if (s.toString().length() == 0 && !builder.inputAllowEmpty) {
                            confirmTv.setEnabled(false);
                            confirmTv.setTextColor(builder.hintTextColor);
                        } else {
                            confirmTv.setEnabled(true);
                            confirmTv.setTextColor(builder.positiveTextColor);
                        }

                        if (builder.inputCallback != null && builder.alwaysCallInputCallback)
                            builder.inputCallback.onInput(lenovoDialog, s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                editText.setVisibility(View.VISIBLE);
                // This is the same deferred focus and soft keyboard request as for the PIN view,
                // here for the single field.
                editText.postDelayed(() -> {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }else{
                // Any other input type swaps the single field for the two-field form labelled with
                // builder.userName, and focus goes to the first field. Confirm is never disabled
                // here, and the fields are read only when the positive button is pressed.
                editText.setVisibility(View.GONE);
                layoutInput.setVisibility(View.VISIBLE);

                txtUserName.setText(builder.userName);

                editText1.postDelayed(() -> {
                    editText1.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(editText1, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }
        } else
            editText.setVisibility(View.GONE);

        RelativeLayout checkBoxLayout = view.findViewById(R.id.layout_check);
        TextView tvCheckBox = view.findViewById(R.id.tv_cb);
        if(builder.showCheckBox){
            checkBoxLayout.setVisibility(View.VISIBLE);
            if(builder.checkboxText != null){
                tvCheckBox.setText(builder.checkboxText);
            }
        }else{
            checkBoxLayout.setVisibility(View.GONE);
        }
        // The checkbox is checked before its listener is attached, so its starting state never
        // reaches checkBoxCallback; this runs even when the checkbox row is hidden.
        CheckBox checkBox = view.findViewById(R.id.cb_select);
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(builder.checkBoxCallback != null){
                builder.checkBoxCallback.onCheckBoxChange(lenovoDialog,isChecked);
            }
        });

        LinearLayout layoutContent = view.findViewById(R.id.layout_list);
        // A null itemsList hides the list section. Otherwise the title becomes a dp_65 high,
        // vertically centred header with no top margin, done by editing its layout params in
        // place.
        if (builder.itemsList != null) {
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTv.getLayoutParams();
            params.topMargin = 0;
            params.height = (int) context.getResources().getDimension(R.dimen.dp_65);
            params.gravity = Gravity.CENTER_VERTICAL;
            recyclerView.addItemDecoration(new MyItemDecoration.Builder(context).setHorizontalSpan(2f).setVerticalSpan(2f).setColor(builder.dividerColor).setShowLastLine(true).build());
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter shares the builder, so later changes to listSelectedPos show up when
            // rows rebind. With a negative listSelectedPos none of the branches below runs, both
            // colors stay 0, and each row uses its own item's color.
            final ListAdapter adapter = new ListAdapter(builder.context, builder.itemsList, builder);
            // selected color from the selected item, unselected color from a neighbouring item
            if (builder.listSelectedPos > 0) {
                adapter.initColor(builder.itemsList.get(builder.listSelectedPos).getTextColor(), builder.itemsList.get(builder.listSelectedPos - 1).getTextColor());
            } else if (builder.listSelectedPos == 0 && builder.itemsList.size() > 1) {
                adapter.initColor(builder.itemsList.get(builder.listSelectedPos).getTextColor(), builder.itemsList.get(builder.listSelectedPos + 1).getTextColor());
            } else if (builder.listSelectedPos == 0 && builder.itemsList.size() == 1) {
                adapter.initColor(builder.itemsList.get(0).getTextColor(), builder.itemsList.get(0).getTextColor());
            }
            recyclerView.setAdapter(adapter);
            // A tap moves the selection only when there is a listCallback: the position is stored
            // in the builder, every row is rebound to repaint its color, and the item's display
            // value is passed on. Without a callback, taps change nothing.
            adapter.setOnItemClickListener((adapter1, view1, position) -> {
                if (builder.listCallback != null) {
                    builder.listSelectedPos = position;
                    adapter.notifyDataSetChanged();
                    builder.listCallback.onSelection(lenovoDialog, view1, position, adapter.getItem(position).getDisplayValue());
                }
            });
            adapter.notifyDataSetChanged();
        } else {
            layoutContent.setVisibility(View.GONE);
        }

        // The window is stretched to full width minus 10dp of padding on each side, wraps its
        // content in height, and is centred vertically.
        Dialog dialog = new Dialog(builder.context, R.style.LenovoDialogTheme);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(DisplayUtil.dip2px(context, 10), 0, DisplayUtil.dip2px(context, 10), 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
        dialog.setContentView(view);
        // cancelable controls back-key cancelling and touchCancelable controls taps outside the
        // window; the builder's listeners are passed on unchanged.
        dialog.setCancelable(builder.cancelable);
        dialog.setCanceledOnTouchOutside(builder.touchCancelable);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.setOnShowListener(builder.showListener);
        dialog.setOnDismissListener(builder.dismissListener);
        dialog.setOnCancelListener(builder.cancelListener);
        dialog.setOnKeyListener(builder.keyListener);

        dialog.show();
        return dialog;
    }


    /**
     * Binds each ListItemGenerator to one item_dialog_list row and colors the row by comparing its
     * position with builder.listSelectedPos.
     */
    private static class ListAdapter extends BaseQuickAdapter<ListItemGenerator,BaseViewHolder> {

        private final Context context;
        LenovoDialog.Builder builder;
        /**
         * Color resource ids, not color values, since convert resolves them with
         * ContextCompat.getColor; both stay 0 until initColor is called.
         */
        int mSelectedColor = 0;
        int mUnSelectedColor = 0;

        public ListAdapter(Context context, List<ListItemGenerator> mData, LenovoDialog.Builder builder) {
            super(R.layout.item_dialog_list,mData);
            this.context = context;
            this.builder = builder;
        }

        public void initColor(int mSelectedColor, int mUnSelectedColor) {
            this.mSelectedColor = mSelectedColor;
            this.mUnSelectedColor = mUnSelectedColor;
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, ListItemGenerator data) {
            TextView txt = baseViewHolder.getView(R.id.txt_title);
            // Rows are always centred vertically, combined with whatever item gravity the builder
            // holds.
            txt.setGravity(builder.itemsGravity.getGravity() | Gravity.CENTER_VERTICAL);
            txt.setText(data.getDisplayValue());
            // Items that are not clickable are drawn disabled, and any click listener on their
            // text view is removed.
            txt.setEnabled(data.isClickable());
            if (!data.isClickable())
                txt.setOnClickListener(null);

            // A non-negative selection paints the matching row with mSelectedColor and every other
            // row with mUnSelectedColor; a negative one falls back to each item's own color
            // resource.
            if (builder.listSelectedPos >= 0) {
                // 当前选中项
                if (builder.listSelectedPos == baseViewHolder.getLayoutPosition()) {
                    txt.setTextColor(ContextCompat.getColor(context, mSelectedColor));
                } else {
                    txt.setTextColor(ContextCompat.getColor(context, mUnSelectedColor));
                }
            } else {
                txt.setTextColor(ContextCompat.getColor(context, data.getTextColor()));
            }
        }

    }
}
