/*
 * Custom view that plots entries as points joined left to right, with a zero line and a vertical
 * guide per point. setChartData sets the list and its vertical scale; xOf and yOf map index and
 * gain to pixels for both drawing and touch. onTouchEvent picks the nearest point on press and
 * writes clamped gains into the same Entry objects while the finger moves, so the caller's entries
 * change in place.
 */
package com.braneno.kupoo.tool.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of EQ gains: x is the band index, y the gain in dB, drawn around a 0 dB line. When
 * touch is enabled a point can be dragged up or down to change its gain.
 */
public class DragLineChart extends View {
    private static final float MIN_RANGE_DB = 12f;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Entry> entries = new ArrayList<>();
    private boolean touchEnabled = true;
    private int dragIndex = -1;
    /**
     * Half-height of the plot in dB: at least MIN_RANGE_DB, widened by setChartData to the largest
     * absolute gain so every point fits.
     */
    private float range = MIN_RANGE_DB;

    public DragLineChart(Context context) {
        this(context, null);
    }

    public DragLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.rgb(0x00, 0x96, 0x88));
        linePaint.setStrokeWidth(2 * density);
        axisPaint.setColor(Color.LTGRAY);
        axisPaint.setStrokeWidth(density);
        setMinimumHeight((int) (160 * density));
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setChartData(List<Entry> chartEntries) {
        entries = chartEntries;
        range = MIN_RANGE_DB;
        for (Entry e : entries) range = Math.max(range, Math.abs(e.getY()));
        invalidate();
    }

    private float xOf(int index) {
        // Entries are spread evenly over the width inset by three stroke widths on each side; with
        // one entry n is 1, avoiding a division by zero. Example: width 1000, no padding, stroke 4
        // and five entries give x = 12, 256, 500, 744, 988.
        int n = Math.max(entries.size() - 1, 1);
        return getPaddingLeft() + linePaint.getStrokeWidth() * 3
                + index * (getWidth() - getPaddingLeft() - getPaddingRight() - linePaint.getStrokeWidth() * 6) / n;
    }

    private float yOf(float gain) {
        float mid = getHeight() / 2f;
        // Gain 0 maps to the middle and plus or minus range to three stroke widths inside the
        // bottom or top edge. Example: height 400, stroke 4, range 12 gives mid 200 and span 188,
        // so +6 dB lands at y 106.
        return mid - gain / range * (mid - linePaint.getStrokeWidth() * 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(0, yOf(0), getWidth(), yOf(0), axisPaint);
        for (int i = 0; i < entries.size(); i++) {
            float x = xOf(i), y = yOf(entries.get(i).getY());
            canvas.drawLine(x, 0, x, getHeight(), axisPaint);
            canvas.drawCircle(x, y, linePaint.getStrokeWidth() * 2, linePaint);
            if (i > 0) canvas.drawLine(xOf(i - 1), yOf(entries.get(i - 1).getY()), x, y, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || entries.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The press picks the entry whose x is closest to the touch, a tie keeping the
                // lower index; the press's height is not used.
                dragIndex = 0;
                for (int i = 1; i < entries.size(); i++) {
                    if (Math.abs(xOf(i) - event.getX()) < Math.abs(xOf(dragIndex) - event.getX())) dragIndex = i;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float mid = getHeight() / 2f;
                // Inverse of yOf, then clamped to plus or minus range so a drag past the edges
                // stops at the plot limit; range itself does not grow while dragging.
                float gain = (mid - event.getY()) / (mid - linePaint.getStrokeWidth() * 3) * range;
                entries.get(dragIndex).setY(Math.max(-range, Math.min(range, gain)));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragIndex = -1;
                return true;
            default:
                return true;
        }
    }
}
