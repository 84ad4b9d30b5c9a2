/*
 * Draws a time chart of a baby's height or weight records on the view's canvas, using AFreeChart.
 * A caller first passes the records and a unit label through setMeasurement and the drawing size
 * through setRect, and each onDraw then rebuilds the whole chart from those fields. When the
 * device's country is Japan and the selected baby's birthday and sex are stored in the default
 * shared preferences, two reference curves from the built-in 3% and 97% tables are added and the
 * band between them is filled. The reference curves stop at the first table point after the newest
 * record.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.time.Day;
import org.afree.data.time.TimeSeries;
import org.afree.data.time.TimeSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleInsets;

public class GraphView
extends View {

    /**
     * One paint, reused on every draw as both fill paints of the band between the two reference
     * curves.
     */
    private Paint mPaint = new Paint();

    /**
     * Records shown by the chart. setMeasurement replaces this with the caller's list itself, and
     * onDraw reads it afresh each time, so later changes to that list appear on the next draw.
     */
    private List<Measurement> mData = new ArrayList<Measurement>();

    /**
     * Axis label, and also the switch between height and weight. It is compared with the height
     * and weight resource strings when skipping empty records, and with the literal "cm" when
     * picking values and reference curves. It must be set before a draw that has records, or
     * mUnit.equals throws.
     */
    private String mUnit;

    /**
     * Size in pixels of the rectangle the chart is drawn into; both stay 0 until setRect is
     * called.
     */
    private int mWidth;
    private int mHeight;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Logger.v("--- BEGIN GraphView#onDraw ---");

        /** 身長・体重 */
        TimeSeries series = new TimeSeries("");
        // One Calendar converts each record's millisecond date into the day, month and year that a
        // Day needs.
        Calendar cal = Calendar.getInstance();
        // today ends as the newest record date in milliseconds. It is updated before the
        // empty-value check, so a record skipped below still extends the reference curves. With no
        // records it stays 0, and each reference curve then keeps only its birth point, because
        // that point's date is already past 0.
        long today = 0L;
        for (Measurement m : mData) {
            if (today == 0 || today < m.getDate())
                today = m.getDate();

            /** 身長と体重でデータのあるなしを判断する */
            if ( (mUnit.equals(getResources().getString(Unit.getHeight()))
                    && m.getHeight() == 0.0f)
                || (mUnit.equals(getResources().getString(Unit.getWeight()))
                    && m.getWeight() == 0.0f)) {
                // A record without the value being charted is left out rather than plotted as 0.
                // For example, with the weight unit, a record with height 75.0 and weight 0.0 is
                // skipped.
                continue;
            }

            cal.setTime(new Date(m.getDate()));
            // Calendar.MONTH counts from 0 while Day takes 1 to 12, hence the +1. addOrUpdate
            // keeps one value per day, so when two records share a day the later one in mData
            // wins.
            series.addOrUpdate(
                    new Day(cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.YEAR)),
                    mUnit.equals("cm") ? m.getHeight() : m.getWeight());
        }

        /** 成長曲線 */
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int selected = pref.getInt("baby_selected_index", 0);
        // Birthday and sex are stored per baby under keys suffixed with the selected index, e.g.
        // baby_birthday_2 for index 2. A missing birthday reads as 0 and a missing sex as -1.
        long birthday = pref.getLong(String.format("baby_birthday_%d", selected), 0L);
        int babySex = pref.getInt(String.format("baby_sex_%d", selected), -1); // 0:Boy 1:Girl
        // Reference curves are drawn only when the device country equals Japan's and both birthday
        // and sex are stored.
        if (Locale.getDefault().getCountry().equals(Locale.JAPAN.getCountry())
                && birthday > 0
                && babySex != -1) {
            // ref 0 asks getPhysicalGrowth for heights and 1 for weights; only the unit "cm"
            // selects heights.
            int ref = mUnit.equals("cm") ? 0 : 1;
            /** 3% */
            dataset.addSeries(getPhysicalGrowth(babySex, ref, 0, birthday, today));
            /** 97% */
            dataset.addSeries(getPhysicalGrowth(babySex, ref, 1, birthday, today));
        }

        // The records series is added last. It is therefore series 0 when there are no reference
        // curves and series 2 when there are, with the 3% and 97% curves at indexes 0 and 1, which
        // the renderer setup below depends on.
        dataset.addSeries(series);

        // No title and no time-axis label are set; the unit becomes the value-axis label, and the
        // three false flags turn off the legend, tooltips and URLs.
        AFreeChart chart = ChartFactory.createTimeSeriesChart(null, null, mUnit,
                dataset, false, false, false);
        XYPlot plot = chart.getXYPlot();

        // A fully transparent plot background lets the view's own background show through.
        plot.setBackgroundAlpha(0);

        ValueAxis rangeAxis = plot.getRangeAxis();
        // The tick unit is chosen automatically among whole-number units only.
        rangeAxis.setAutoTickUnitSelection(true);
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // The cast holds because a time series chart is built with a date axis as its domain axis.
        DateAxis domainAxis = (DateAxis)plot.getDomainAxis();
        // Date labels on the time axis follow the device's medium date format.
        domainAxis.setDateFormatOverride(DateFormat.getMediumDateFormat(getContext()));

        // More than one series means the two reference curves are present.
        if (dataset.getSeriesCount() > 1) {
            mPaint.setColor(getResources().getColor(R.color.physical_growth_background));
            // Passing the same paint for the positive and negative areas fills the band between
            // series 0 and 1 with one colour, whichever curve is higher; false hides the point
            // shapes.
            XYDifferenceRenderer render = new XYDifferenceRenderer(mPaint, mPaint, false);
            // Series 0, the 3% curve, and series 1, the 97% curve, each get their own line colour
            // from resources.
            render.setSeriesPaintType(0, new SolidColor(getResources().getColor(R.color.physical_growth_line_high)));
            render.setSeriesPaintType(1, new SolidColor(getResources().getColor(R.color.physical_growth_line_low)));
            plot.setRenderer(0, render);
        }
        // RectangleInsets takes top, left, bottom and right, so this leaves 8 units on the right
        // only.
        chart.setPadding(new RectangleInsets(0, 0, 0, 8));

        // With no border or background paint, only the plot and axes are painted over the view.
        chart.setBorderPaintType(null);
        chart.setBackgroundPaintType(null);
        // The chart fills the rectangle from setRect, not the view's measured size.
        chart.draw(canvas, new RectShape(0, 0, mWidth, mHeight));
    }


    /**
     * Keeps the list without copying it; nothing here requests a redraw.
     */
    public void setMeasurement(List<Measurement> data, String unit) {
        mData = data;
        mUnit = unit;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the drawing rectangle used by onDraw, independently of onMeasure.
     */
    public void setRect(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * One point of a reference table: month and day are added to the birthday to get the point's
     * date, and height or weight is the value plotted there.
     */
    private static class PhysicalGrowth {
        public int month;
        public int day;
        public float height;
        public float weight;

        PhysicalGrowth(int m, int d, float h, float w) {
            month = m;
            day = d;
            height = h;
            weight = w;
        }
   }

    /**
     * Each of the four tables has 25 points: the birth day, 30 days after it, then 15 days past
     * each whole month from 1 to 23. Points must stay in date order, because getPhysicalGrowth
     * stops at the first point past the newest record. This table is chosen for sex 0 with percent
     * 0.
     */
    private final PhysicalGrowth[] mBoy03 = {
            new PhysicalGrowth(0,   0, 44.0f,  2.10f),
            new PhysicalGrowth(0,  30, 48.7f,  3.00f),
            new PhysicalGrowth(1,  15, 50.9f,  3.53f),
            new PhysicalGrowth(2,  15, 54.5f,  4.41f),
            new PhysicalGrowth(3,  15, 57.5f,  5.12f),
            new PhysicalGrowth(4,  15, 59.9f,  5.67f),
            new PhysicalGrowth(5,  15, 61.9f,  6.10f),
            new PhysicalGrowth(6,  15, 63.6f,  6.44f),
            new PhysicalGrowth(7,  15, 65.0f,  6.73f),
            new PhysicalGrowth(8,  15, 66.3f,  6.96f),
            new PhysicalGrowth(9,  15, 67.4f,  7.16f),
            new PhysicalGrowth(10, 15, 68.4f,  7.34f),
            new PhysicalGrowth(11, 15, 69.4f,  7.51f),
            new PhysicalGrowth(12, 15, 70.3f,  7.68f),
            new PhysicalGrowth(13, 15, 71.2f,  7.85f),
            new PhysicalGrowth(14, 15, 72.1f,  8.02f),
            new PhysicalGrowth(15, 15, 73.0f,  8.19f),
            new PhysicalGrowth(16, 15, 73.9f,  8.36f),
            new PhysicalGrowth(17, 15, 74.8f,  8.53f),
            new PhysicalGrowth(18, 15, 75.6f,  8.70f),
            new PhysicalGrowth(19, 15, 76.5f,  8.86f),
            new PhysicalGrowth(20, 15, 77.3f,  9.03f),
            new PhysicalGrowth(21, 15, 78.1f,  9.19f),
            new PhysicalGrowth(22, 15, 78.9f,  9.36f),
            new PhysicalGrowth(23, 15, 79.7f,  9.52f),
   };
    /**
     * Chosen for sex 0 with percent 1.
     */
    private final PhysicalGrowth[] mBoy97 = {
            new PhysicalGrowth(0,   0, 52.60f, 3.76f),
            new PhysicalGrowth(0,  30, 57.40f, 5.17f),
            new PhysicalGrowth(1,  15, 59.60f, 5.96f),
            new PhysicalGrowth(2,  15, 63.20f, 7.18f),
            new PhysicalGrowth(3,  15, 66.10f, 8.07f),
            new PhysicalGrowth(4,  15, 68.50f, 8.72f),
            new PhysicalGrowth(5,  15, 70.40f, 9.20f),
            new PhysicalGrowth(6,  15, 72.10f, 9.57f),
            new PhysicalGrowth(7,  15, 73.60f, 9.87f),
            new PhysicalGrowth(8,  15, 75.00f, 10.14f),
            new PhysicalGrowth(9,  15, 76.20f, 10.37f),
            new PhysicalGrowth(10, 15, 77.40f, 10.59f),
            new PhysicalGrowth(11, 15, 78.50f, 10.82f),
            new PhysicalGrowth(12, 15, 79.60f, 11.04f),
            new PhysicalGrowth(13, 15, 80.60f, 11.28f),
            new PhysicalGrowth(14, 15, 81.70f, 11.51f),
            new PhysicalGrowth(15, 15, 82.80f, 11.75f),
            new PhysicalGrowth(16, 15, 83.80f, 11.98f),
            new PhysicalGrowth(17, 15, 84.80f, 12.23f),
            new PhysicalGrowth(18, 15, 85.90f, 12.47f),
            new PhysicalGrowth(19, 15, 86.90f, 12.71f),
            new PhysicalGrowth(20, 15, 87.90f, 12.96f),
            new PhysicalGrowth(21, 15, 88.80f, 13.20f),
            new PhysicalGrowth(22, 15, 89.80f, 13.45f),
            new PhysicalGrowth(23, 15, 90.70f, 13.69f),
    };
    /**
     * Chosen for sex 1 with percent 0.
     */
    private final PhysicalGrowth[] mGirl03 = {
            new PhysicalGrowth(0,   0, 44.00f, 2.13f),
            new PhysicalGrowth(0,  30, 48.10f, 2.90f),
            new PhysicalGrowth(1,  15, 50.00f, 3.39f),
            new PhysicalGrowth(2,  15, 53.30f, 4.19f),
            new PhysicalGrowth(3,  15, 56.00f, 4.84f),
            new PhysicalGrowth(4,  15, 58.20f, 5.35f),
            new PhysicalGrowth(5,  15, 60.10f, 5.74f),
            new PhysicalGrowth(6,  15, 61.70f, 6.06f),
            new PhysicalGrowth(7,  15, 63.10f, 6.32f),
            new PhysicalGrowth(8,  15, 64.40f, 6.53f),
            new PhysicalGrowth(9,  15, 65.50f, 6.71f),
            new PhysicalGrowth(10, 15, 66.50f, 6.86f),
            new PhysicalGrowth(11, 15, 67.40f, 7.02f),
            new PhysicalGrowth(12, 15, 68.30f, 7.16f),
            new PhysicalGrowth(13, 15, 69.30f, 7.31f),
            new PhysicalGrowth(14, 15, 70.20f, 7.46f),
            new PhysicalGrowth(15, 15, 71.10f, 7.61f),
            new PhysicalGrowth(16, 15, 72.10f, 7.75f),
            new PhysicalGrowth(17, 15, 73.00f, 7.90f),
            new PhysicalGrowth(18, 15, 73.90f, 8.05f),
            new PhysicalGrowth(19, 15, 74.80f, 8.20f),
            new PhysicalGrowth(20, 15, 75.70f, 8.34f),
            new PhysicalGrowth(21, 15, 76.60f, 8.49f),
            new PhysicalGrowth(22, 15, 77.50f, 8.64f),
            new PhysicalGrowth(23, 15, 78.30f, 8.78f),
    };
    /**
     * Chosen for sex 1 with percent 1, and for every sex and percent pair not matched by the other
     * three tables.
     */
    private final PhysicalGrowth[] mGirl97 = {
            new PhysicalGrowth(0,   0, 52.00f, 3.67f),
            new PhysicalGrowth(0,  30, 56.40f, 4.84f),
            new PhysicalGrowth(1,  15, 58.40f, 5.54f),
            new PhysicalGrowth(2,  15, 61.70f, 6.67f),
            new PhysicalGrowth(3,  15, 64.50f, 7.53f),
            new PhysicalGrowth(4,  15, 66.80f, 8.18f),
            new PhysicalGrowth(5,  15, 68.70f, 8.67f),
            new PhysicalGrowth(6,  15, 70.40f, 9.05f),
            new PhysicalGrowth(7,  15, 71.90f, 9.37f),
            new PhysicalGrowth(8,  15, 73.20f, 9.63f),
            new PhysicalGrowth(9,  15, 74.50f, 9.85f),
            new PhysicalGrowth(10, 15, 75.60f, 10.06f),
            new PhysicalGrowth(11, 15, 76.70f, 10.27f),
            new PhysicalGrowth(12, 15, 77.80f, 10.48f),
            new PhysicalGrowth(13, 15, 78.90f, 10.69f),
            new PhysicalGrowth(14, 15, 79.90f, 10.90f),
            new PhysicalGrowth(15, 15, 81.00f, 11.12f),
            new PhysicalGrowth(16, 15, 82.10f, 11.33f),
            new PhysicalGrowth(17, 15, 83.20f, 11.55f),
            new PhysicalGrowth(18, 15, 84.20f, 11.77f),
            new PhysicalGrowth(19, 15, 85.30f, 11.99f),
            new PhysicalGrowth(20, 15, 86.30f, 12.21f),
            new PhysicalGrowth(21, 15, 87.40f, 12.44f),
            new PhysicalGrowth(22, 15, 88.40f, 12.67f),
            new PhysicalGrowth(23, 15, 89.40f, 12.90f),
    };

    /**
     * Builds one reference curve. sex 0 is boy and any other value girl; ref 0 is height,
     * otherwise weight; percent 0 uses the 3% table, otherwise the 97% table. birthday is in
     * milliseconds.
     */
    private TimeSeries getPhysicalGrowth(int sex, int ref, int percent, long birthday, long today) {
        Calendar cal = Calendar.getInstance();
        TimeSeries ts = new TimeSeries(String.format("%s %s %d%%",
                sex == 0 ? "Boy" : "Girl",
                ref == 0 ? "Height" : " Weight",
                percent == 0 ? 3 : 97));

        PhysicalGrowth[] growth;
        // Only exact values of 0 or 1 pick the first three tables; any other sex or percent falls
        // through to mGirl97, e.g. sex 2 with percent 0.
        if (sex == 0 && percent == 0) {
            Logger.v("  --- boy 3% ---");
            growth = mBoy03;
        } else if (sex == 0 && percent == 1) {
            Logger.v("  --- boy 97% ---");
            growth = mBoy97;
        } else if (sex == 1 && percent == 0) {
            Logger.v("  --- girl 3% ---");
            growth = mGirl03;
        } else {
            Logger.v("  --- girl 97% ---");
            growth = mGirl97;
        }
        for (int i=0; i<growth.length; i++) {
            // Each point starts again from the birthday, so the offsets never build on the
            // previous point.
            cal.setTimeInMillis(birthday);
            // Months are added before days, and Calendar clamps to the month's end. A January 31
            // birthday plus 1 month gives February 28 in a non-leap year, and 15 more days lands
            // on March 15.
            cal.add(Calendar.MONTH, growth[i].month);
            cal.add(Calendar.DAY_OF_MONTH, growth[i].day);
            Logger.v(String.format("  %1$tY-%1$tm-%1$td  %2$2.2f  %3$2.2f", cal, growth[i].height, growth[i].weight));

            Day day = new Day(cal.get(Calendar.DAY_OF_MONTH),
                              cal.get(Calendar.MONTH) + 1,
                              cal.get(Calendar.YEAR));
            // The point is added before the cutoff test below, so the curve ends on the first
            // point after the newest record instead of stopping short of it.
            ts.add(day, ref == 0 ? growth[i].height : growth[i].weight);

            // 最新の測定日を過ぎたら打ち切る.
            if (cal.getTimeInMillis() > today)
                break;
        }

        return ts;
    }
}
