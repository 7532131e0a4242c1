package com.lenovo.ssww.smartstorage.widget.freshmanguide;

import android.view.View;

import java.util.ArrayList;

/**
 * Collects the settings of one highlight step and creates its {@link Guide}.
 */
public class GuideBuilder {

    /**
     * Graph style of the highlight: a rounded rectangle, or a circle around the target.
     */
    public static final int RECTANGLE = 0;
    public static final int CIRCLE = 1;

    View targetView;
    int alpha = 150;
    /**
     * Corner radius and padding of the highlight, in dp.
     */
    int corner;
    int padding;
    int graphStyle = RECTANGLE;
    boolean autoDismiss = true;
    OnVisibilityChangedListener listener;
    final ArrayList<FreshmanGuideComponent> components = new ArrayList<>();

    public GuideBuilder setTargetView(View view) {
        targetView = view;
        return this;
    }

    /**
     * Opacity of the dark mask, 0 to 255.
     */
    public GuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        this.corner = corner;
        return this;
    }

    /**
     * Grows the highlight beyond the target on every side; negative values shrink it.
     */
    public GuideBuilder setHighTargetPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public GuideBuilder setHighTargetGraphStyle(int style) {
        graphStyle = style;
        return this;
    }

    /**
     * When true (the default), a tap anywhere on the mask dismisses the guide.
     */
    public GuideBuilder setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public GuideBuilder addComponent(FreshmanGuideComponent component) {
        components.add(component);
        return this;
    }

    public Guide createGuide() {
        return new Guide(this);
    }

    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }
}
