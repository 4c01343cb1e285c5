// Stand-in for com.newventuresoftware.waveform.WaveformView (library not served by any registry).
// Draws the last PCM samples it was given as a line across the view's width, centred vertically.
package com.newventuresoftware.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private short[] mSamples;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        // Colour and stroke width are fixed here, and attrs only reach View, whereas the library's
        // view reads its own attributes, such as the waveform colour, from attrs.
        mPaint.setColor(Color.WHITE);
    }

    public void setSamples(short[] samples) {
        mSamples = samples;
        postInvalidate();
    }

    /** Drops the samples, so the view draws nothing until new ones arrive. */
    public void cleanup() {
        mSamples = null;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        short[] samples = mSamples;
        int width = getWidth();
        if (samples == null || samples.length == 0 || width == 0) {
            return;
        }
        float centreY = getHeight() / 2f;
        float scale = centreY / Short.MAX_VALUE;
        mPath.reset();
        for (int x = 0; x < width; x++) {
            int index = (int) ((long) x * samples.length / width);
            float y = centreY - samples[index] * scale;
            if (x == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
        }
        canvas.drawPath(mPath, mPaint);
    }
}
