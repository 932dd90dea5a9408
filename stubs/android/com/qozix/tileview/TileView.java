/*
 * Lays out marker children at map points, offset by anchor fractions of their size, and scrolls
 * within the map's bounds on drag.
 */
package com.qozix.tileview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the TileView map renderer, which is not served: a plain view of the map's size
 * that pans by drag and holds marker views at map points. No tiles are drawn.
 */
public class TileView extends ViewGroup {
    private int baseWidth;
    private int baseHeight;
    private final float scale = 1f;
    private float lastX;
    private float lastY;

    /** Where a marker stands: map point and anchor (fractions of the marker's own size). */
    private static class MarkerParams extends LayoutParams {
        final double x;
        final double y;
        final float anchorX;
        final float anchorY;

        MarkerParams(double x, double y, float anchorX, float anchorY) {
            super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    public TileView(Context context) {
        super(context);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The map's size in pixels at scale 1. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    /**
     * Always 1 in this stub, which never zooms, unlike TileView, whose scale follows pinches and
     * setScale.
     */
    public float getScale() {
        return scale;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        addView(view, new MarkerParams(x, y, anchorX, anchorY));
        return view;
    }

    public void removeMarker(View view) {
        removeView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof MarkerParams) {
                MarkerParams p = (MarkerParams) child.getLayoutParams();
                int left = (int) (p.x * scale + p.anchorX * child.getMeasuredWidth());
                int top = (int) (p.y * scale + p.anchorY * child.getMeasuredHeight());
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else {
                child.layout(0, 0, (int) (baseWidth * scale), (int) (baseHeight * scale));
            }
        }
    }

    /** A drag pans the map within its bounds. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int maxX = Math.max(0, (int) (baseWidth * scale) - getWidth());
            int maxY = Math.max(0, (int) (baseHeight * scale) - getHeight());
            scrollTo(Math.min(maxX, Math.max(0, (int) (getScrollX() + lastX - event.getX()))),
                    Math.min(maxY, Math.max(0, (int) (getScrollY() + lastY - event.getY()))));
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
