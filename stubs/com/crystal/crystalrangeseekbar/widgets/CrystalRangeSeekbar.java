// Replacement for the CrystalRangeSeekbar library, which no registry serves:
// two thumbs on one horizontal line over 0..100; a touch drags the nearer thumb,
// neither passing the other, and the listeners hear the range as Integers.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {

    /**
     * The range is fixed at 0 to 100 in this stub. The library takes its bounds from XML
     * attributes and from setMinValue and setMaxValue.
     */
    private static final int MIN = 0;
    private static final int MAX = 100;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;
    private static final int EITHER = 3;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int minValue = MIN;
    private int maxValue = MAX;
    /** The dragged thumb: MIN_THUMB, MAX_THUMB, or EITHER while both sit together and the way is not known yet. */
    private int dragged;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    /**
     * Here attrs only reach View. The library also reads its own attributes from them, such as bar
     * and thumb colours, while this stub always paints with the theme accent or dark grey.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        TypedValue accent = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint.setColor(found ? accent.data : Color.DKGRAY);
        rangePaint.setStrokeWidth(4 * density);
    }

    /** Sets the listener and tells it the current range at once. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        if (listener != null) {
            listener.valueChanged(minValue, maxValue);
        }
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = toX(minValue);
        float maxX = toX(maxValue);
        canvas.drawLine(toX(MIN), cy, toX(MAX), cy, linePaint);
        canvas.drawLine(minX, cy, maxX, cy, rangePaint);
        canvas.drawCircle(minX, cy, thumbRadius, rangePaint);
        canvas.drawCircle(maxX, cy, thumbRadius, rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toX(minValue));
                float toMax = Math.abs(x - toX(maxValue));
                dragged = toMin < toMax ? MIN_THUMB : toMax < toMin ? MAX_THUMB : EITHER;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                moveTo(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(x);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (finalValueListener != null) {
                    finalValueListener.finalValue(minValue, maxValue);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the dragged thumb to x, no further than the other thumb. */
    private void moveTo(float x) {
        int value = toValue(x);
        if (dragged == EITHER) {
            if (value == minValue) {
                return;
            }
            dragged = value > maxValue ? MAX_THUMB : MIN_THUMB;
        }
        if (dragged == MAX_THUMB) {
            value = Math.max(value, minValue);
            if (value == maxValue) {
                return;
            }
            maxValue = value;
        } else {
            value = Math.min(value, maxValue);
            if (value == minValue) {
                return;
            }
            minValue = value;
        }
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(minValue, maxValue);
        }
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float span() {
        return Math.max(1f, getWidth() - getPaddingRight() - thumbRadius - left());
    }

    private float toX(int value) {
        return left() + span() * (value - MIN) / (MAX - MIN);
    }

    private int toValue(float x) {
        int value = Math.round(MIN + (x - left()) / span() * (MAX - MIN));
        return Math.max(MIN, Math.min(MAX, value));
    }
}
