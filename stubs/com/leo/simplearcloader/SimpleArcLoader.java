// Replacement for the SimpleArcLoader library, which no registry serves:
// a view that spins arcs in the given colours, for layouts and for SimpleArcDialog.
package com.leo.simplearcloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class SimpleArcLoader extends View {

    public enum STYLE { SIMPLE_ARC }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int[] colors;
    private int speed = 4;
    private float angle;

    public SimpleArcLoader(Context context) {
        this(context, null);
    }

    public SimpleArcLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        colors = new int[]{found ? accent.data : Color.DKGRAY};
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Sets the arc colours (one arc each) and the turn in degrees per frame. */
    void configure(int[] colors, int speed) {
        if (colors != null && colors.length > 0) {
            this.colors = colors.clone();
        }
        this.speed = speed;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float half = stroke / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        float side = Math.min(oval.width(), oval.height());
        oval.inset((oval.width() - side) / 2, (oval.height() - side) / 2);
        paint.setStrokeWidth(stroke);
        float slice = 360f / colors.length;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawArc(oval, angle + i * slice, slice * 0.6f, false, paint);
        }
        angle = (angle + speed) % 360;
        postInvalidateOnAnimation();
    }
}
