// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.time.Day;
import org.afree.data.time.TimeSeries;
import org.afree.data.time.TimeSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleInsets;

import java.util.Map;

/**
 * Draws each series as a line, scaled to the dataset's date and value ranges, with the range
 * axis label and ticks, and fills between series 0 and 1 when a difference renderer is set.
 */
public class AFreeChart {
    private static final int[] COLORS = { Color.rgb(0x1e, 0x6f, 0xd9), Color.rgb(0xd9, 0x53, 0x1e), Color.rgb(0x2e, 0x9e, 0x3a) };
    private final String mTitle;
    private final XYPlot mPlot;
    private RectangleInsets mPadding = new RectangleInsets(0, 0, 0, 0);
    private SolidColor mBorder = new SolidColor(Color.BLACK);
    private SolidColor mBackground = new SolidColor(Color.WHITE);

    /**
     * This stub never draws a legend, unlike AFreeChart, whose two-argument constructor creates
     * one.
     */
    public AFreeChart(String title, XYPlot plot) {
        mTitle = title;
        mPlot = plot;
    }

    public XYPlot getXYPlot() {
        return mPlot;
    }

    public void setPadding(RectangleInsets padding) {
        mPadding = padding;
    }

    public void setBorderPaintType(SolidColor border) {
        mBorder = border;
    }

    public void setBackgroundPaintType(SolidColor background) {
        mBackground = background;
    }

    public void draw(Canvas canvas, RectShape area) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float left = area.x + (float) mPadding.left, top = area.y + (float) mPadding.top;
        float right = area.x + area.width - (float) mPadding.right, bottom = area.y + area.height - (float) mPadding.bottom;
        if (mBackground != null) {
            paint.setColor(mBackground.color);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (mBorder != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(mBorder.color);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        TimeSeriesCollection dataset = mPlot.getDataset();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            for (Map.Entry<Day, Double> e : dataset.getSeries(s).getValues().entrySet()) {
                minX = Math.min(minX, e.getKey().getMiddleMillisecond());
                maxX = Math.max(maxX, e.getKey().getMiddleMillisecond());
                minY = Math.min(minY, e.getValue());
                maxY = Math.max(maxY, e.getValue());
            }
        }
        float text = Math.max(10f, area.height / 30f);
        paint.setTextSize(text);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        ValueAxis range = mPlot.getRangeAxis();
        if (range.getLabel() != null)
            canvas.drawText(range.getLabel(), left + 2, top + text, paint);
        if (mTitle != null)
            canvas.drawText(mTitle, (left + right - paint.measureText(mTitle)) / 2, top + text, paint);
        float plotLeft = left + text * 3, plotTop = top + text * 2, plotBottom = bottom - text * 2;
        canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, paint);
        canvas.drawLine(plotLeft, plotBottom, right, plotBottom, paint);
        if (minX > maxX)
            return;

        double step = range.getTickStep(maxY - minY);
        minY = Math.floor(minY / step) * step;
        maxY = Math.max(Math.ceil(maxY / step) * step, minY + step);
        if (maxX == minX) {
            minX -= 43200000L;
            maxX += 43200000L;
        }
        float sx = (float) ((right - plotLeft - text) / (maxX - minX)), sy = (float) ((plotBottom - plotTop) / (maxY - minY));
        for (double y = minY; y <= maxY + step / 2; y += step) {
            float py = (float) (plotBottom - (y - minY) * sy);
            String label = step < 1 ? String.valueOf((float) y) : String.valueOf((long) y);
            canvas.drawText(label, left, py + text / 3, paint);
            canvas.drawLine(plotLeft - 3, py, plotLeft, py, paint);
        }
        // The date axis gets only two labels here, the first and last dates, whereas AFreeChart's
        // DateAxis places ticks along the whole axis.
        DateAxis domain = (DateAxis) mPlot.getDomainAxis();
        canvas.drawText(domain.format((long) minX), plotLeft, bottom - text / 2, paint);
        String last = domain.format((long) maxX);
        canvas.drawText(last, right - paint.measureText(last), bottom - text / 2, paint);

        Path[] paths = new Path[dataset.getSeriesCount()];
        for (int s = 0; s < paths.length; s++) {
            paths[s] = new Path();
            for (Map.Entry<Day, Double> e : dataset.getSeries(s).getValues().entrySet()) {
                float px = (float) (plotLeft + (e.getKey().getMiddleMillisecond() - minX) * sx);
                float py = (float) (plotBottom - (e.getValue() - minY) * sy);
                if (paths[s].isEmpty())
                    paths[s].moveTo(px, py);
                else
                    paths[s].lineTo(px, py);
            }
        }
        XYDifferenceRenderer renderer = mPlot.getRenderer();
        // The whole band uses the positive paint here, whereas XYDifferenceRenderer uses its
        // negative paint wherever series 1 lies above series 0.
        if (renderer != null && paths.length > 1) {
            // Series 0 forwards, then series 1 backwards, closes the band between them.
            Path band = new Path(paths[0]);
            TimeSeries high = dataset.getSeries(1);
            for (Map.Entry<Day, Double> e : high.getValues().descendingMap().entrySet())
                band.lineTo((float) (plotLeft + (e.getKey().getMiddleMillisecond() - minX) * sx),
                        (float) (plotBottom - (e.getValue() - minY) * sy));
            band.close();
            canvas.drawPath(band, renderer.getPositivePaint());
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, text / 5));
        for (int s = 0; s < paths.length; s++) {
            SolidColor color = renderer == null ? null : renderer.getSeriesPaintType(s);
            paint.setColor(color != null ? color.color : COLORS[s % COLORS.length]);
            canvas.drawPath(paths[s], paint);
        }
    }
}
