package com.weldabex.utillib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout with setters for fit and draw callbacks.
 */
public class RelativeLayoutExt extends RelativeLayout {
    /**
     * Fit callback type.
     */
    public abstract static class FitCallback {
    };

    /**
     * Draw callback type.
     */
    public abstract static class DrawCallback {
    };

    public RelativeLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the fit callback; the callback is ignored.
     *
     * @param cb FitCallback passed by app.
     */
    public void setOnFitCallback(FitCallback cb) {
    }

    /**
     * Sets the draw callback; the callback is ignored.
     *
     * @param cb DrawCallback passed by app.
     */
    public void setOnDrawCallback(DrawCallback cb) {
    }

    /**
     * Delegates unchanged. The fit callback is never stored, so insets are handled exactly as
     * RelativeLayout does.
     */
    @Override
    protected boolean fitSystemWindows(Rect i) {
        return super.fitSystemWindows(i);
    }

    /**
     * Draws as RelativeLayout does. The draw callback is ignored and never invoked.
     */
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
    }
}
