/*
 * A fluent Builder collects a dialog's texts, list items, callbacks, colours, text sizes and
 * alignments, and build() passes it to a LenovoDialog. That constructor hands itself to
 * LenovoDialogInit.init, which creates the platform Dialog once. show() and dismiss() then drive
 * that Dialog, and each checks isShowing() first. Builder setters return the builder for chaining,
 * and a later call overwrites an earlier one. Several setters have side effects: hint, input and
 * input-type setters switch input mode on, and any neutral-button setter leaves the two-button
 * default. The nested callback interfaces are how callers receive button clicks, content clicks,
 * typed input, list selections and check box changes.
 */
package com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.Html;
import android.text.InputType;
import android.view.View;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogAction;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogGravity;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogInputType;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.ListItemGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Wraps one platform Dialog together with the Builder that configured it. Outside this package and
 * subclasses, instances come only from Builder.build() or Builder.show(), because the constructor
 * is protected.
 */
public class LenovoDialog {
    /**
     * The Dialog returned by LenovoDialogInit.init; show() and dismiss() both check it for null
     * before using it.
     */
    protected Dialog dialog;
    /**
     * Kept after construction so getBuilder() and getTag() can read the settings this dialog was
     * built from.
     */
    final Builder builder;

    protected LenovoDialog(Builder builder) {
        // Assigned before init runs, so the builder field is already set on the object passed to
        // LenovoDialogInit.init.
        this.builder = builder;
        // The Dialog is created once, here; every later show() and dismiss() call acts on this
        // same instance.
        this.dialog = LenovoDialogInit.init(this);
    }

    @UiThread
    public void dismiss() {
        // Acts only on a dialog that exists and is on screen, so calling dismiss() twice, or
        // before show(), does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public final Builder getBuilder() {
        return this.builder;
    }

    public final Dialog getDialog() {
        return this.dialog;
    }

    /**
     * Returns whatever object Builder.tag() stored, or null when tag() was never called.
     */
    @Nullable
    public Object getTag() {
        return builder.tag;
    }

    @UiThread
    public void show() {
        // The isShowing() check makes a second show() on an already visible dialog a no-op.
        if (dialog != null && !dialog.isShowing()) dialog.show();
    }

    /** 对话框的事件 */

    /**
     * 对话框内容的事件回调
     */
    public interface ContentCallback {
        /**
         * Receives clicks on the dialog content and is registered through Builder.onContent; the
         * action argument names the part that was clicked.
         */
        void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction action);
    }

    /**
     * Two-value input callback, registered by Builder.input(username, callback), which stores the
     * user name in the same call.
     */
    public interface InputCallbacks {
        void onInput(@NonNull LenovoDialog dialog, CharSequence userName, CharSequence input);
    }

    /**
     * Single-value input callback; every input(...) overload that takes a hint and a prefill
     * registers one of these.
     */
    public interface InputCallback {
        /**
         * 输入后的回调事件
         *
         * @param dialog 被点击的对话框
         * @param input  被输入的内容
         */
        void onInput(@NonNull LenovoDialog dialog, CharSequence input);
    }

    /**
     * One interface serves all three buttons: onPositive, onNeutral and onNegative each store
     * their own instance, and the action argument lets one shared implementation tell the buttons
     * apart.
     */
    public interface SingleButtonCallback {
        /**
         * 按钮的点击事件
         *
         * @param dialog 被点击的对话框
         * @param action 指示按钮的点击事件
         */
        void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction action);
    }

    /**
     * Registered through itemsCallback; which is the position of the chosen item and text is the
     * string shown for it.
     */
    public interface ListCallback {
        /**
         * 列表被选择其中一项
         *
         * @param dialog   被点击的对话框
         * @param itemView 被点击的条目
         * @param which    选中的条目的下标
         * @param text     选中条目对应的文字内容
         */
        void onSelection(@NonNull LenovoDialog dialog, View itemView, int which, CharSequence text);
    }

    /**
     * Registered through checkCallback; isChecked carries the new state of the box.
     */
    public interface CheckBoxCallback {
        void onCheckBoxChange(@NonNull LenovoDialog dialog, boolean isChecked);
    }

    /**
     * 对象类
     */
    public static class Builder {
        /**
         * 判断是否可以输入
         */
        protected boolean inputAble = false;

        /**
         * Marked NonNull but has no default; the title(...) overloads, taking text or a string
         * resource, are the only way to set it.
         */
        @NonNull
        protected CharSequence title;

        protected CharSequence content;
        protected CharSequence hint;
        protected CharSequence input;
        protected CharSequence prompt;//输入框后的提示信息
        protected CharSequence userName;
        protected CharSequence checkboxText;
        /**
         * Button captions; each stays null until its positive, neutral or negative setter runs.
         */
        protected CharSequence positiveText;
        protected CharSequence neutralText;
        protected CharSequence negativeText;

        /**
         * Plain item strings from the items(...) overloads; every call replaces the whole list,
         * and an empty collection gives an empty list rather than null.
         */
        protected ArrayList<CharSequence> items;
        /**
         * Filled by itemsCuston with a copy of the caller's list, so later edits to that list are
         * not seen here.
         */
        protected ArrayList<ListItemGenerator> itemsList; //自定义弹出菜单

        /**
         * Platform listeners, stored exactly as given; calling a setter again replaces the earlier
         * listener.
         */
        protected DialogInterface.OnCancelListener cancelListener;
        protected DialogInterface.OnDismissListener dismissListener;
        protected DialogInterface.OnKeyListener keyListener;
        protected DialogInterface.OnShowListener showListener;

        /**
         * Callbacks for input, list selection, content clicks and the check box; each stays null
         * until its setter is called.
         */
        protected InputCallbacks inputCallbacks;
        protected InputCallback inputCallback;
        protected ListCallback listCallback;
        protected ContentCallback onContentCallback;
        protected CheckBoxCallback checkBoxCallback;

        /**
         * One SingleButtonCallback per button, set by onNegative, onNeutral and onPositive.
         */
        protected SingleButtonCallback onNegativeCallback;
        protected SingleButtonCallback onNeutralCallback;
        protected SingleButtonCallback onPositiveCallback;

        /**
         * Every ...Res setter resolves its colour, colour state list or text through this context
         * at the moment it is called, not at build time.
         */
        @NonNull
        protected final Context context;

        /**
         * Changed only by input overloads that take allowEmptyInput; the shorter overloads pass
         * true.
         */
        protected boolean inputAllowEmpty;
        /**
         * Starts as true; only the input overload with an isDir parameter changes it.
         */
        protected boolean isDir = true;
        /**
         * Both start as true in the constructor and are changed by setCancelable and
         * setTouchCancelable.
         */
        protected boolean cancelable;
        protected boolean touchCancelable;
        /**
         * Only hideButton() writes this, and it can only switch it on.
         */
        protected boolean hideButton = false;   //是否隐藏按钮
        /**
         * Starts as true. neutral(...), neutralTextSize and neutralColorRes clear it, and nothing
         * sets it back to true.
         */
        protected boolean confirmMode = true;   //默认为双按钮模式

        /**
         * This flag and the next two are stored exactly as passed to checkBox, confirmCheckBox and
         * showPreContentIv.
         */
        protected boolean showCheckBox = false;

        protected boolean showConfirmCheckBox = false;

        protected boolean showPreContentIv = false;

        /**
         * 0 until preContentIvRes stores a drawable id.
         */
        @DrawableRes
        protected int preContentIvRes;

        /**
         * -1 until setListPosition stores a position.
         */
        protected int listSelectedPos = -1;
        /**
         * Only alwaysCallInputCallback() writes this, setting it to true; nothing in the builder
         * clears it.
         */
        protected boolean alwaysCallInputCallback = false;

        /**
         * Any caller object, handed back by LenovoDialog.getTag().
         */
        protected Object tag;

        /**
         * The constructor sets every alignment to CENTER except itemsGravity, which starts as
         * LEFT.
         */
        protected DialogGravity titleGravity;
        protected DialogGravity contentGravity;
        protected DialogGravity hintGravity;
        protected DialogGravity promptGravity;
        protected DialogGravity buttonsGravity;
        protected DialogGravity itemsGravity;

        /**
         * Final ARGB colour ints, already resolved from resources by the constructor or by the
         * ...Res setters.
         */
        @ColorInt
        protected int widgetColor;

        @ColorInt
        protected int backgroundColor;

        @ColorInt
        protected int titleTextColor;

        @ColorInt
        protected int contentTextColor;

        @ColorInt
        protected int hintTextColor;

        @ColorInt
        protected int promptTextColor;

        @ColorInt
        protected int inputTextColor;
        @ColorInt
        protected int dividerColor;

        /**
         * Colour state lists, so button text colour can change with view state such as pressed;
         * they are loaded through AppCompatResources.
         */
        protected ColorStateList positiveTextColor;

        protected ColorStateList negativeTextColor;

        protected ColorStateList neutralTextColor;
        /**
         * A drawable resource id kept unresolved; it starts as
         * R.drawable.selector_radius_20_white_stroke_black.
         */
        @DrawableRes
        protected int negativeBgDrawable;

        /**
         * These fields hold sizes, not ids: the constructor stores pixel values from
         * Resources.getDimension, and each ...TextSize setter stores its int argument as it is.
         */
        @DimenRes
        protected float titleTextSize;

        @DimenRes
        protected float contentTextSize;

        @DimenRes
        protected float inputTextSize;

        @DimenRes
        protected float hintTextSize;

        @DimenRes
        protected float itemTextSize;

        @DimenRes
        protected float positiveTextSize;

        @DimenRes
        protected float neutralTextSize;

        @DimenRes
        protected float negativeTextSize;

        @DimenRes
        protected float promptTextSize;

        /**
         * NORMAL by default; inputType() changes it and also switches input mode on.
         */
        protected DialogInputType inputType;
        protected RecyclerView.LayoutManager layoutManager;
        /**
         * Both start at -1; inputMaxLength() sets the maximum.
         */
        protected int inputMinLength;
        protected int inputMaxLength;

        @ColorInt
        protected int inputRangeErrorColor;
        /**
         * Android InputType flags for the edit field; TYPE_CLASS_TEXT unless editInputType()
         * replaces them.
         */
        protected int editInputType;

        /**
         * @param context 上下文对象
         */
        public Builder(@NonNull Context context) {
            // Stored first, because every default below is resolved through this context.
            this.context = context;
            this.cancelable = true;
            this.touchCancelable = true;
            this.titleGravity = DialogGravity.CENTER;
            this.contentGravity = DialogGravity.CENTER;
            this.hintGravity = DialogGravity.CENTER;
            this.promptGravity = DialogGravity.CENTER;
            this.buttonsGravity = DialogGravity.CENTER;
            this.itemsGravity = DialogGravity.LEFT;
            // ContextCompat.getColor resolves each resource now, so the fields hold actual colours
            // rather than resource ids.
            this.widgetColor = ContextCompat.getColor(context, R.color.white);
            this.backgroundColor = ContextCompat.getColor(context, R.color.white);
            this.titleTextColor = ContextCompat.getColor(context, R.color.color_271C0C);
            this.contentTextColor = ContextCompat.getColor(context, R.color.color_271C0C);
            this.hintTextColor = ContextCompat.getColor(context, R.color.color_707070);
            this.promptTextColor = ContextCompat.getColor(context, R.color.color_271C0C);
            this.inputTextColor = ContextCompat.getColor(context, R.color.color_271C0C);
            this.dividerColor = ContextCompat.getColor(context, R.color.white80);

            // getColorStateList is used here because these selector resources map view states to
            // colours, which a single colour int cannot hold.
            this.positiveTextColor = AppCompatResources.getColorStateList(context, R.color.selector_button_text_white);
            this.negativeTextColor = AppCompatResources.getColorStateList(context, R.color.selector_button_text_black);
            this.neutralTextColor = AppCompatResources.getColorStateList(context, R.color.selector_button_text_white);

            //默认是白色的，带黑色边框的圆角drawable
            this.negativeBgDrawable = R.drawable.selector_radius_20_white_stroke_black;

            // getDimension converts each dimension resource to pixels for this context's display
            // density.
            this.titleTextSize = context.getResources().getDimension(R.dimen.text_size_16);
            this.contentTextSize = context.getResources().getDimension(R.dimen.text_size_14);
            this.inputTextSize = context.getResources().getDimension(R.dimen.text_size_14);
            this.hintTextSize = context.getResources().getDimension(R.dimen.text_size_12);
            this.itemTextSize = context.getResources().getDimension(R.dimen.text_size_12);

            this.positiveTextSize = context.getResources().getDimension(R.dimen.text_size_6);
            this.neutralTextSize = context.getResources().getDimension(R.dimen.text_size_6);
            this.negativeTextSize = context.getResources().getDimension(R.dimen.text_size_6);
            this.promptTextSize = context.getResources().getDimension(R.dimen.text_size_6);

            // Input defaults: plain text mode, both length bounds at -1 and an error colour of 0.
            this.inputType = DialogInputType.NORMAL;
            this.inputMinLength = -1;
            this.inputMaxLength = -1;
            this.inputRangeErrorColor = 0;
            this.editInputType = InputType.TYPE_CLASS_TEXT;
        }

        /**
         * 指示输入框的值当内容改变的时候调用回调事件
         */
        public Builder alwaysCallInputCallback() {
            this.alwaysCallInputCallback = true;
            return this;
        }

        /**
         * 构建LenovoDialog对象
         *
         * @return 返回构建好的LenovoDialog对象
         */
        @UiThread
        public LenovoDialog build() {
            // Each call creates a new LenovoDialog from this same builder; the builder is passed
            // by reference, not copied.
            return new LenovoDialog(this);
        }

        /**
         * 修改按钮的对齐方式
         *
         * @param gravity {@link DialogGravity}
         */
        public Builder buttonGravity(@NonNull DialogGravity gravity) {
            this.buttonsGravity = gravity;
            return this;
        }

        /**
         * 设置取消的回调事件
         *
         * @param listener 回调事件
         */
        public Builder cancelListener(@NonNull DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder checkBox(@NonNull boolean showCheckBox) {
            // Stored exactly as given; the text beside the box is set separately with
            // setCheckBoxContent.
            this.showCheckBox = showCheckBox;
            return this;
        }

        public Builder checkCallback(@NonNull CheckBoxCallback callback) {
            this.checkBoxCallback = callback;
            return this;
        }

        public Builder confirmCheckBox(@NonNull boolean showConfirmCheckBox) {
            this.showConfirmCheckBox = showConfirmCheckBox;
            return this;
        }

        /**
         * 修改内容的文字颜色
         *
         * @param color ColorRes
         */
        public Builder contentColor(@ColorRes int color) {
            // The resource is resolved at once, so the field holds a colour int from here on.
            this.contentTextColor = ContextCompat.getColor(context, color);
            return this;
        }

        /**
         * 修改内容的对齐方式
         *
         * @param gravity {@link DialogGravity}
         */
        public Builder contentGravity(@NonNull DialogGravity gravity) {
            this.contentGravity = gravity;
            return this;
        }

        /**
         * 修改内容的文字大小
         * @param size 具体数字
         */
        public Builder contentTextSize(@ColorRes int size) {
            // The int is widened to float and stored directly, without a resource lookup, so pass
            // the size value itself; for example contentTextSize(14) stores 14.0f.
            this.contentTextSize = size;
            return this;
        }

        /**
         * 设置消失的监听事件
         *
         * @param listener 监听的事件
         */
        public Builder dismissListener(@NonNull DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder editInputType(@Nullable int editInputType) {
            // Replaces the default TYPE_CLASS_TEXT outright, so callers combine flags themselves,
            // for example TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD.
            this.editInputType = editInputType;
            return this;
        }

        /**
         * @return 当前的上下文
         */
        public final Context getContext() {
            return context;
        }

        /**
         * 隐藏最底层的按钮块
         */
        public Builder hideButton() {
            this.hideButton = true;
            return this;
        }

        /**
         * 修改提示文字的颜色
         *
         * @param color 颜色
         */
        public Builder hintColor(@ColorInt int color) {
            // Styling the hint implies a text field, so input mode is switched on here, and also
            // in hintGravity and hintTextSize.
            this.inputAble = true;
            this.hintTextColor = color;
            return this;
        }

        /**
         * 修改提示文字的颜色
         *
         * @param color 颜色资源文件
         */
        public Builder hintColorRes(@ColorRes int color) {
            // Delegates to hintColor, so the resolved colour lands in the same field and input
            // mode is switched on as well.
            hintColor(ContextCompat.getColor(context, color));
            return this;
        }

        /**
         * 修改提示文字的对齐方式
         *
         * @param gravity {@link DialogGravity}
         */
        public Builder hintGravity(@NonNull DialogGravity gravity) {
            this.inputAble = true;
            this.hintGravity = gravity;
            return this;
        }

        /**
         * 修改提示文字的大小
         * @param size 具体数字
         */
        public Builder hintTextSize(@ColorRes int size) {
            this.inputAble = true;
            // Stored as given, like the other ...TextSize setters, with input mode switched on as
            // a side effect.
            this.hintTextSize = size;
            return this;
        }

        /**
         * 控制内容的最大长度
         *
         * @param maxLength 要控制的最大长度
         */
        public Builder inputMaxLength(int maxLength) {
            // No range check is made; 0, negative values and values below the minimum are all
            // stored.
            this.inputMaxLength = maxLength;
            return this;
        }

        public Builder inputType(DialogInputType value) {
            // Choosing an input type implies a text field, so inputAble is set in the same call.
            this.inputAble = true;
            this.inputType = value;
            return this;
        }

        /**
         * 修改列表的点击事件
         *
         * @param callback 点击事件
         */
        public Builder itemsCallback(@NonNull ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        //自定义弹出菜单
        public Builder itemsCuston(@NonNull List<ListItemGenerator> items) {
            // Each call builds a fresh list and replaces any earlier custom items; addAll throws
            // NullPointerException if the list itself is null.
            itemsList = new ArrayList<>();
            itemsList.addAll(items);
            return this;
        }

        /**
         * 修改列表条目的对齐方式
         *
         * @param gravity {@link DialogGravity}
         */
        public Builder itemsGravity(@NonNull DialogGravity gravity) {
            this.itemsGravity = gravity;
            return this;
        }

        /**
         * 修改列表条目的文字大小
         * @param size 具体数字
         */
        public Builder itemsTextSize(@DimenRes int size) {
            // Stored as given and widened to float, with no dimension lookup.
            this.itemTextSize = size;
            return this;
        }

        /**
         * 设置按键监听事件，可以实现屏蔽返回键的功能等
         *
         * @param listener 监听事件
         */
        public Builder keyListener(@NonNull DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        /**
         * 设置取消按钮的背景样式，{@link R.drawable}
         * @param negativeBgDrawable 具体资源id
         */
        public Builder negativeBgRes(@DrawableRes int negativeBgDrawable) {
            // Only the id is kept; it is not checked here that the id names a drawable.
            this.negativeBgDrawable = negativeBgDrawable;
            return this;
        }

        /**
         * 设置按钮的文字颜色
         * @param color 具体颜色ID
         */
        public Builder negativeColorRes(@ColorRes int color) {
            // Replaces the default black-text selector with the colour state list loaded from the
            // given resource.
            this.negativeTextColor = AppCompatResources.getColorStateList(context, color);
            return this;
        }

        /**
         * 修改第三个按钮的文字大小
         * @param size 具体数字
         */
        public Builder negativeTextSize(@ColorRes int size) {
            this.negativeTextSize = size;
            return this;
        }

        /**
         * 修改第二个按钮的文字大小
         * @param size 具体数字
         */
        public Builder neutralTextSize(@ColorRes int size) {
            // Styling the second button implies the three-button layout, so confirmMode is cleared
            // here, as it is in neutralColorRes and neutral().
            this.confirmMode = false;
            this.neutralTextSize = size;
            return this;
        }

        /**
         * 修改第二个按钮的文字颜色
         *
         * @param color 具体的按钮
         */
        public Builder neutralColorRes(@ColorRes int color) {
            this.confirmMode = false;
            // Makes the same confirmMode switch as neutralTextSize before storing the colour state
            // list.
            this.neutralTextColor = AppCompatResources.getColorStateList(context, color);
            return this;
        }

        /**
         * 设置内容点击的事件
         *
         * @param callback 点击事件
         */
        public Builder onContent(@NonNull ContentCallback callback) {
            this.onContentCallback = callback;
            return this;
        }

        /**
         * 设置第三个按钮的点击事件
         *
         * @param callback 点击事件 {@link SingleButtonCallback}
         */
        public Builder onNegative(@NonNull SingleButtonCallback callback) {
            this.onNegativeCallback = callback;
            return this;
        }

        /**
         * 设置第二个按钮的点击事件
         *
         * @param callback 点击事件 {@link SingleButtonCallback}
         */
        public Builder onNeutral(@NonNull SingleButtonCallback callback) {
            this.onNeutralCallback = callback;
            return this;
        }

        /**
         * 设置第一个按钮的点击事件
         *
         * @param callback 点击事件 {@link SingleButtonCallback}
         */
        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            this.onPositiveCallback = callback;
            return this;
        }

        /**
         * 修改确定按钮的文字颜色
         *
         * @param color 具体的按钮
         */
        public Builder positiveColorRes(@ColorRes int color) {
            this.positiveTextColor = AppCompatResources.getColorStateList(context, color);
            return this;
        }

        /**
         * 修改第一个按钮的文字大小
         * @param size 具体数字
         */
        public Builder positiveTextSize(@ColorRes int size) {
            this.positiveTextSize = size;
            return this;
        }

        /**
         * The image shown before the content while showPreContentIv is on. showPreContentIv is
         * not changed.
         */
        public Builder preContentIvRes(@DrawableRes int resId){
            this.preContentIvRes = resId;
            return this;
        }

        /**
         * 修改提示文字的颜色
         *
         * @param color 颜色
         */
        public Builder promptColor(@ColorInt int color) {
            // Unlike hintColor, prompt styling leaves inputAble unchanged.
            this.promptTextColor = color;
            return this;
        }

        /**
         * 修改提示文字的颜色
         *
         * @param color 颜色
         */
        public Builder promptColorRes(@ColorRes int color) {
            // Resolves the resource at once and delegates to promptColor, so both setters write
            // the same field.
            promptColor(ContextCompat.getColor(context, color));
            return this;
        }

        /**
         * 修改提示文字的对齐方式
         *
         * @param gravity {@link DialogGravity}
         */
        public Builder promptGravity(@NonNull DialogGravity gravity) {
            this.promptGravity = gravity;
            return this;
        }

        /**
         * 修改提示文字的大小
         * @param size 具体数字
         */
        public Builder promptTextSize(@ColorRes int size) {
            this.promptTextSize = size;
            return this;
        }

        /**
         * 设置对话框是否可以取消的
         *
         * @param cancelable true为可以取消，false为不可以取消
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 设置 对话框显示时的项优先显示
         *
         * @param position 列表的下标
         */
        public Builder setListPosition(int position) {
            // No bounds check is made: -1 stays the value until this is called, and a position
            // past the end of the list is stored unchanged.
            this.listSelectedPos = position;
            return this;
        }

        /**
         * 设置对话框点击对话框区域是否可以取消
         *
         * @param touchCancelable true为可以取消，false为不可以取消
         */
        public Builder setTouchCancelable(boolean touchCancelable) {
            this.touchCancelable = touchCancelable;
            return this;
        }

        @UiThread
        public LenovoDialog show() {
            // Creates a new LenovoDialog each time and shows it; keep the returned object in order
            // to dismiss that dialog later.
            LenovoDialog dialog = build();
            dialog.show();
            return dialog;
        }

        /**
         * 设置展示的事件
         *
         * @param listener 展示时的监听事件
         */
        public Builder showListener(@NonNull DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        public Builder showPreContentIv(@NonNull boolean showPreContentIv) {
            this.showPreContentIv = showPreContentIv;
            return this;
        }

        /**
         * 设置 {@link LenovoDialog} 对象对应的自定义对象
         *
         * @param object 自定义对象
         */
        public Builder tag(@Nullable Object object) {
            // Null is accepted and clears any earlier tag.
            this.tag = object;
            return this;
        }

        /**
         * 修改标题的文字颜色
         * @param color 具体的颜色值
         */
        public Builder titleColor(@ColorInt int color) {
            this.titleTextColor = color;
            return this;
        }

        /**
         * 修改标题的文字颜色
         * @param color 具体的颜色资源
         */
        public Builder titleColorRes(@ColorRes int color) {
            titleColor(ContextCompat.getColor(context, color));
            return this;
        }

        /**
         * 修改标题的对齐方式
         * @param gravity {@link DialogGravity}
         */
        public Builder titleGravity(@NonNull DialogGravity gravity) {
            this.titleGravity = gravity;
            return this;
        }

        /**
         * 修改标题的文字大小
         * @param size 具体数字
         */
        public Builder titleTextSize(@ColorRes int size) {
            this.titleTextSize = size;
            return this;
        }

        /**
         * 通过资源ID，设置内容(不经过Html转换)
         *
         * @param contentRes 内容的资源ID
         */
        public Builder content(@StringRes int contentRes) {
            // Java prefers the exact (int, boolean) overload to the varargs content(int,
            // Object...), so a plain content(res) applies no Html conversion.
            return content(contentRes, false);
        }

        /**
         * 通过资源ID，设置输入框的提示
         *
         * @param hintRes   提示的资源ID
         */
        public Builder hint(@StringRes int hintRes) {
            // context.getText keeps any styling in the string resource, where getString would
            // return plain text.
            hint(context.getText(hintRes));
            return this;
        }

        /**
         * 设置弹出输入框
         */
        public Builder input() {
            // Only switches input mode on; hint, prefill and callback keep whatever values they
            // already had.
            this.inputAble = true;
            return this;
        }

        /**
         * 显示所有的列表项
         *
         * @param items 设置列表的内容信息
         */
        public Builder items(@NonNull Collection items) {
            // Each element becomes its toString() text, and a null element throws
            // NullPointerException; for example a list of the integers 1 and 2 gives the items "1"
            // and "2".
            if (items.size() > 0) {
                CharSequence[] values = new CharSequence[items.size()];
                int index = 0;
                for (Object o : items) {
                    values[index] = o.toString();
                    index++;
                }
                // Hands the array to the varargs overload, which allocates the new list.
                return items(values);
            } else if (items.size() == 0) {
                // An empty collection still replaces the list, leaving an empty list rather than a
                // null or stale one.
                this.items = new ArrayList<>();
            }
            return this;
        }

        /**
         * 设置第三个按钮
         *
         * @param negativeText 设置第三个按钮的文字
         */
        public Builder negative(@StringRes int negativeText) {
            // The resource is resolved now and forwarded to the CharSequence overload, so both
            // overloads set the same field.
            negative(context.getText(negativeText));
            return this;
        }

        /**
         * 设置第二个按钮
         *
         * @param neutralText 展示在第二个按钮上的内容
         */
        public Builder neutral(@StringRes int neutralText) {
            neutral(context.getText(neutralText));
            return this;
        }

        /**
         * 设置第一个按钮
         *
         * @param positiveText 展示在第一个按钮上的内容
         */
        public Builder positive(@StringRes int positiveText) {
            positive(context.getText(positiveText));
            return this;
        }

        /**
         * 设置输入框后在对话框显示的提示
         *
         * @param promptRes 提示的内容
         */
        public Builder prompt(@StringRes int promptRes) {
            prompt(context.getText(promptRes));
            return this;
        }

        /**
         * 设置提示内容
         *
         * @param checkboxRes 提示内容
         */
        public Builder setCheckBoxContent(@StringRes int checkboxRes) {
            setCheckBoxContent(context.getText(checkboxRes));
            return this;
        }

        /**
         * 通过资源ID，设置对话框的标题
         *
         * @param titleRes 内容的资源ID
         */
        public Builder title(@StringRes int titleRes) {
            title(context.getText(titleRes));
            return this;
        }

        /**********************下方是字符串部分 *******************/

        /**
         * 通过资源ID，设置内容(经过Html转换)
         *
         * @param contentRes 内容的资源ID
         * @param html       true为进行Html转换，false为不进行转换
         */
        public Builder content(@StringRes int contentRes, boolean html) {
            CharSequence text = context.getText(contentRes);
            // Newlines become <br/> before parsing because Html.fromHtml treats a raw newline as
            // ordinary whitespace; "a\nb" therefore renders on two lines, not as "a b".
            return content(html ? Html.fromHtml(text.toString().replace("\n", "<br/>")) : text);
        }

        /**
         * 设置内容的提示
         *
         * @param hint 提示的内容
         */
        public Builder hint(@NonNull CharSequence hint) {
            // Setting a hint implies a text field, so input mode is switched on.
            this.inputAble = true;
            this.hint = hint;
            return this;
        }

        /**
         * 设置弹出框，回调事件
         *
         * @param hint            弹出的提示文字
         * @param prefill         输出框的初始值
         * @param allowEmptyInput 是否可以为空（true为可以，false为不可以）
         * @param callback        输入文字后的回调事件
         */
        public Builder input(@Nullable CharSequence hint, @Nullable CharSequence prefill, boolean allowEmptyInput, @NonNull InputCallback callback) {
            // Sets input mode, callback, hint, prefill and the empty-input rule in one call; a
            // null hint or prefill overwrites any earlier value.
            this.inputAble = true;
            this.inputCallback = callback;
            this.hint = hint;
            this.input = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            return this;
        }

        /**
         * 设置第三个按钮
         *
         * @param text 展示在第三个按钮上的内容
         */
        public Builder negative(@NonNull CharSequence text) {
            this.negativeText = text;
            return this;
        }

        /**
         * Adding a neutral button clears confirmMode, the two-button default.
         */
        public Builder neutral(@NonNull CharSequence text) {
            this.confirmMode = false;
            this.neutralText = text;
            return this;
        }

        /**
         * 设置第一个按钮
         *
         * @param text 展示在第一个按钮上的内容
         */
        public Builder positive(@NonNull CharSequence text) {
            this.positiveText = text;
            return this;
        }

        /**
         * 设置输入框后在对话框显示的提示
         *
         * @param value 提示的内容
         */
        public Builder prompt(@NonNull CharSequence value){
            this.prompt = value;
            return this;
        }

        /**
         * 设置提示内容
         *
         * @param text 提示内容
         */
        public Builder setCheckBoxContent(@NonNull CharSequence text) {
            this.checkboxText = text;
            return this;
        }

        /**
         * 设置标题
         *
         * @param title 设置的标题内容
         */
        public Builder title(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * 设置内容
         *
         * @param content 内容信息
         */
        public Builder content(@NonNull CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * 通过资源ID，设置内容，允许格式化(经过Html转换)
         *
         * @param contentRes 内容的资源ID
         * @param formatArgs 格式化的参数
         */
        public Builder content(@StringRes int contentRes, Object... formatArgs) {
            // Formats first, then converts. getString gives the plain pattern, String.format fills
            // in the arguments, newlines become <br/>, and the result is parsed as HTML. For
            // example, the pattern "Delete %s?\nSure" with "a.txt" shows "Delete a.txt?" and
            // "Sure" on separate lines.
            return content(
                    Html.fromHtml(
                            String.format(
                                    context.getString(contentRes), formatArgs
                            ).replace("\n", "<br/>")
                    )
            );
        }

        /**
         * 设置弹出框，回调事件
         *
         * @param hint            弹出的提示文字
         * @param prefill         输出框的初始值
         * @param allowEmptyInput 是否可以为空（true为可以，false为不可以）
         * @param isDir           新建时候区分文件夹还是文件
         * @param callback        输入文字后的回调事件
         */
        public Builder input(@Nullable CharSequence hint, @Nullable CharSequence prefill, boolean allowEmptyInput, boolean isDir, @NonNull InputCallback callback) {
            this.inputAble = true;
            this.inputCallback = callback;
            this.hint = hint;
            this.input = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            // Matches the four-argument input overload, but also sets isDir, which every other
            // overload leaves at its previous value.
            this.isDir = isDir;
            return this;
        }

        /**
         * 显示所有的列表项
         *
         * @param items 设置列表的内容信息
         */
        public Builder items(@ArrayRes int items) {
            // getTextArray keeps styled text from the array resource, and the result goes to the
            // varargs overload.
            return items(context.getResources().getTextArray(items));
        }

        /**
         * 显示所有的列表项
         *
         * @param items 设置列表的内容信息
         */
        public Builder items(@NonNull CharSequence... items) {
            // Each call starts a new list, so items are replaced rather than appended; duplicates
            // and their order are kept.
            this.items = new ArrayList<>();
            Collections.addAll(this.items, items);
            return this;
        }

        /**
         * 弹出输入框(默认可以为空）
         *
         * @param hint             输入框的提示信息
         * @param prefill          输入框的初始信息
         * @param inputCallback 用户点确认后的回调函数
         */
        public Builder input(@Nullable CharSequence hint, @Nullable CharSequence prefill, @NonNull InputCallback inputCallback) {
            // Passes true, so this shorter form allows empty input.
            return input(hint, prefill, true, inputCallback);
        }

        //input()方法第三个参数为boolean类型，指定在输入为空时，点击确认无效

        /**
         * 弹出输入框
         *
         * @param hintRes          输入框的提示信息
         * @param prefillRes       输入框的初始信息
         * @param allowEmptyInput 是否允许为空，true可以为空，false不可以为空
         * @param inputCallback    用户点确认后的回调函数
         */
        public Builder input(@StringRes int hintRes, @StringRes int prefillRes, boolean allowEmptyInput, @NonNull InputCallback inputCallback) {
            // A resource id of 0 means no text and maps to null, because 0 is never a valid
            // Android resource id and getText would throw for it.
            return input(
                    hintRes == 0 ? null : context.getText(hintRes),
                    prefillRes != 0 ? context.getText(prefillRes) : null,
                    allowEmptyInput,
                    inputCallback
            );
        }

        /**
         * 弹出输入框
         *
         * @param hintRes          输入框的提示信息
         * @param prefillRes       输入框的初始信息
         * @param inputCallback 用户点确认后的回调函数
         */
        public Builder input(@StringRes int hintRes, @StringRes int prefillRes, @NonNull InputCallback inputCallback) {
            // Also passes true for allowEmptyInput, like the CharSequence short form.
            return input(hintRes, prefillRes, true, inputCallback);
        }

        /**
         * 设置弹出框，注册或登录时输入用户名和密码的回调事件
         * @param username 用户名
         * @param callback        输入文字后的回调事件
         */
        public Builder input(@Nullable CharSequence username, @NonNull InputCallbacks callback) {
            // Stores only the user name and the two-value callback, leaving inputCallback, hint
            // and prefill untouched, so both kinds of callback can be set on one builder.
            this.inputAble = true;
            this.userName = username;
            this.inputCallbacks = callback;
            return this;
        }

    }
}
