/*
 * A view that draws one filled rectangle per ByteRange, scaled to the view's width, over a dark
 * grey background. The state setters replace the list or set the completed flag and request a
 * redraw with postInvalidate. They can be called from any thread, and onDraw reads the state on
 * the UI thread. Once the completed flag is set, the whole bar is filled and any ranges are
 * ignored. setSegments or clear turns the flag off again. Each range carries its own total, so
 * ranges with different totals in one list are each scaled on their own.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Progress bar that draws one filled segment per byte range (one per connection), each placed
 * at its share of the total length. Callers set the segment colour through paint.
 */
public class SegmentedDownloadProgressBar extends View {
    /**
     * Public and cyan by default; a colour change shows on the next draw.
     */
    public Paint paint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private ArrayList<ByteRange> segments = new ArrayList<ByteRange>();
    private boolean completed;

    public SegmentedDownloadProgressBar(Context context) {
        super(context);
        init();
    }

    public SegmentedDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.DKGRAY);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /** Draws the given ranges instead of the current ones. */
    public void setSegments(ArrayList<ByteRange> segments) {
        // The list is kept by reference, not copied, so the caller's later changes appear on the
        // next redraw.
        this.segments = segments != null ? segments : new ArrayList<ByteRange>();
        this.completed = false;
        postInvalidate();
    }

    /** Fills the whole bar. */
    public void showCompleted() {
        this.segments = new ArrayList<ByteRange>();
        this.completed = true;
        postInvalidate();
    }

    public void setComplete() {
        showCompleted();
    }

    /** Empties the bar. */
    public void clear() {
        this.segments = new ArrayList<ByteRange>();
        this.completed = false;
        postInvalidate();
    }

    public void reset() {
        clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The background is painted first, so space not covered by a range stays dark grey.
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        if (completed) {
            canvas.drawRect(0, 0, width, height, paint);
            return;
        }
        for (ByteRange range : segments) {
            // Null ranges and ranges with no positive total are skipped, which also avoids
            // dividing by zero.
            if (range == null || range.total <= 0)
                continue;
            // With width 200 and a range of start 250, end 500 and total 1000, the rectangle spans
            // x = 50 to 100.
            float left = width * (float) range.start / range.total;
            // end is clamped to total, so a range that runs past the file never draws beyond the
            // right edge.
            float right = width * (float) Math.min(range.end, range.total) / range.total;
            canvas.drawRect(left, 0, right, height, paint);
        }
    }
}
