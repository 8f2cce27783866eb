/*
 * Small stand-in for MPAndroidChart, written for this project from the calls its code makes (that
 * library is not served by any registry reachable here). It holds only what the app uses.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Draws each data set as a polyline in its colour, scaled into the content area, with the left
 * axis labels beside it, the x axis labels above or below it and the legend under it. A touch
 * selects the entry nearest to it and tells the listener.
 */
public class LineChart extends View {
    private static final int LABEL_COUNT = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("0.##");
    private LineData data;
    private Highlight highlight;
    private Entry highlightedEntry;
    private OnChartValueSelectedListener listener;

    // Worked out by layoutContent from the data, the axes and the view size
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;
    private float[] xLabels = new float[0];
    private float[] yLabels = new float[0];

    /**
     * Built on View, whereas MPAndroidChart's charts extend ViewGroup.
     */
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public LineData getData() {
        return data;
    }

    /** Replaces the data and clears the selection; invalidate() shows it. */
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        highlightedEntry = null;
        layoutContent();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutContent();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float textHeight(float textSizeDp) {
        paint.setTextSize(dp(textSizeDp));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    private float maxLabelWidth(AxisBase axis, float[] labels) {
        paint.setTextSize(dp(axis.getTextSize()));
        float width = 0f;
        for (float label : labels) {
            width = Math.max(width, paint.measureText(axis.getValueFormatter().getFormattedValue(label, axis)));
        }
        return width;
    }

    private boolean hasLegend() {
        if (!legend.isEnabled() || data == null) {
            return false;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getLabel() != null) {
                return true;
            }
        }
        return false;
    }

    /** Finds the value ranges and labels, and leaves the rest of the view as the content area. */
    private void layoutContent() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
            yMin = 0f;
            yMax = 1f;
        }
        if (xMin == xMax) {
            xMin -= 1f;
            xMax += 1f;
        }
        if (yMin == yMax) {
            yMin -= 1f;
            yMax += 1f;
        }
        xLabels = xAxis.isEnabled() ? xAxis.computeLabels(xMin, xMax, LABEL_COUNT) : new float[0];
        // The y range is the exact data range, with no space added above or below as
        // MPAndroidChart's left axis does by default. The highest and lowest points therefore sit
        // on the content edges.
        yLabels = axisLeft.isEnabled() ? axisLeft.computeLabels(yMin, yMax, LABEL_COUNT) : new float[0];

        float pad = dp(4f);
        float left = getPaddingLeft() + pad;
        float top = getPaddingTop() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        float bottom = getHeight() - getPaddingBottom() - pad;
        if (hasLegend()) {
            bottom -= textHeight(legend.getTextSize()) + pad;
        }
        if (yLabels.length > 0) {
            left += maxLabelWidth(axisLeft, yLabels) + pad;
            top += textHeight(axisLeft.getTextSize()) / 2;
        }
        if (xLabels.length > 0) {
            // The last label is centred on the right edge, so half of it needs room there
            right -= maxLabelWidth(xAxis, xLabels) / 2;
            float labelHeight = textHeight(xAxis.getTextSize()) + pad;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= labelHeight;
            } else {
                top += labelHeight;
            }
        }
        viewPortHandler.setContentRect(left, top, Math.max(left, right), Math.max(top, bottom));
    }

    private float xToPixel(float x) {
        float width = viewPortHandler.contentRight() - viewPortHandler.contentLeft();
        return viewPortHandler.contentLeft() + (x - xMin) / (xMax - xMin) * width;
    }

    private float yToPixel(float y) {
        float height = viewPortHandler.contentBottom() - viewPortHandler.contentTop();
        return viewPortHandler.contentBottom() - (y - yMin) / (yMax - yMin) * height;
    }

    /**
     * Grid lines take the axis text colour at reduced alpha; MPAndroidChart draws grid lines in
     * gray unless a grid colour is set.
     */
    private static int gridColor(int textColor) {
        return Color.argb(0x50, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutContent();
        float pad = dp(4f);
        float contentLeft = viewPortHandler.contentLeft();
        float contentTop = viewPortHandler.contentTop();
        float contentRight = viewPortHandler.contentRight();
        float contentBottom = viewPortHandler.contentBottom();
        paint.setStrokeWidth(dp(1f));

        // Left axis: labels right-aligned beside the content area, grid lines across it
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(dp(axisLeft.getTextSize()));
        for (float label : yLabels) {
            float y = yToPixel(label);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(gridColor(axisLeft.getTextColor()));
                canvas.drawLine(contentLeft, y, contentRight, y, paint);
            }
            paint.setColor(axisLeft.getTextColor());
            canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(label, axisLeft),
                    contentLeft - pad, y + paint.getTextSize() / 3, paint);
        }

        // X axis: labels centred under (or over) their value, grid lines down the content area
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(xAxis.getTextSize()));
        Paint.FontMetrics xMetrics = paint.getFontMetrics();
        float xLabelBaseline = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? contentBottom + pad - xMetrics.ascent
                : contentTop - pad - xMetrics.descent;
        for (float label : xLabels) {
            float x = xToPixel(label);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(gridColor(xAxis.getTextColor()));
                canvas.drawLine(x, contentTop, x, contentBottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(label, xAxis), x, xLabelBaseline, paint);
        }

        if (data == null) {
            return;
        }
        List<ILineDataSet> dataSets = data.getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            ILineDataSet set = dataSets.get(i);
            List<Entry> entries = set.getEntries();
            paint.setColor(set.getColor());
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            for (int j = 0; j < entries.size(); j++) {
                Entry e = entries.get(j);
                if (j == 0) {
                    path.moveTo(xToPixel(e.getX()), yToPixel(e.getY()));
                } else {
                    path.lineTo(xToPixel(e.getX()), yToPixel(e.getY()));
                }
            }
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(9f));
            for (Entry e : entries) {
                float x = xToPixel(e.getX());
                float y = yToPixel(e.getY());
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(x, y, dp(3f), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(valueFormat.format(e.getY()), x, y - dp(5f), paint);
                }
            }
            if (highlight != null && highlight.getDataSetIndex() == i) {
                float x = xToPixel(highlight.getX());
                float y = yToPixel(highlight.getY());
                // Highlight lines use the data set's line colour, whereas MPAndroidChart draws
                // them in the set's own highlight colour.
                if (set.isVerticalHighlightIndicatorEnabled()) {
                    canvas.drawLine(x, contentTop, x, contentBottom, paint);
                }
                if (set.isHorizontalHighlightIndicatorEnabled()) {
                    canvas.drawLine(contentLeft, y, contentRight, y, paint);
                }
            }
        }

        // Legend: a stroke of each data set's colour and its label, along the bottom
        if (hasLegend()) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(dp(legend.getTextSize()));
            float baseline = getHeight() - getPaddingBottom() - pad - paint.getFontMetrics().descent;
            float x = getPaddingLeft() + pad;
            for (ILineDataSet set : dataSets) {
                if (set.getLabel() == null) {
                    continue;
                }
                paint.setColor(set.getColor());
                float lineY = baseline - paint.getTextSize() / 3;
                // Each legend entry is a short line, whereas MPAndroidChart's default legend form
                // is a square.
                canvas.drawLine(x, lineY, x + dp(12f), lineY, paint);
                x += dp(16f);
                paint.setColor(legend.getTextColor());
                canvas.drawText(set.getLabel(), x, baseline, paint);
                x += paint.measureText(set.getLabel()) + dp(12f);
            }
        }
    }

    /** Selects the entry whose x is nearest the touch (then the nearest y) and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only down and move events select. There is no dragging, pinch zoom or double-tap zoom,
        // which MPAndroidChart's line chart does by default.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        layoutContent();
        Entry nearest = null;
        int nearestSet = -1;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        if (data != null) {
            List<ILineDataSet> dataSets = data.getDataSets();
            for (int i = 0; i < dataSets.size(); i++) {
                for (Entry e : dataSets.get(i).getEntries()) {
                    float dx = Math.abs(xToPixel(e.getX()) - event.getX());
                    float dy = Math.abs(yToPixel(e.getY()) - event.getY());
                    if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                        nearest = e;
                        nearestSet = i;
                        bestDx = dx;
                        bestDy = dy;
                    }
                }
            }
        }
        if (nearest == null) {
            if (highlight != null || action == MotionEvent.ACTION_DOWN) {
                highlight = null;
                highlightedEntry = null;
                invalidate();
                if (listener != null) {
                    listener.onNothingSelected();
                }
            }
        } else if (nearest != highlightedEntry) {
            highlightedEntry = nearest;
            highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            invalidate();
            if (listener != null) {
                listener.onValueSelected(nearest, highlight);
            }
        }
        return true;
    }
}
