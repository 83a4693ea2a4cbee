/*
 * Builds a per-day traffic line chart for one month and returns it inside an Intent. execute reads
 * each day's rx+tx byte total from DailyTrafficDao into an array, where -1 marks a day with no
 * data. It then sets a Y maximum with headroom, configures an achartengine renderer and stores a
 * CustomLineChart under the "chart" extra. CustomLineChart paints its own axis labels and grid
 * lines. It fills a path only through days up to the day index that have data, and hands dot
 * drawing to CustomScatterChart. The path and the dots share the value array and the day index, so
 * both skip the same days.
 */
package com.huawei.netassistant.chart;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.netassistant.DataGraphActivityForTablet;
import com.huawei.netassistant.R;
import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.util.DateUtil;
import com.huawei.netassistant.util.MobileDataApiUtil;
import com.huawei.netassistant.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.MathHelper;

public class MonthTrafficChart extends AbstractChart {
    /**
     * Fixed when the class loads: 15 on tablets, 10 otherwise. execute multiplies it by the
     * display density.
     */
    private static final int LABELS_TEXT_SIZE = getLabelsTextSize();

    private static final int AXES_COLOR = Color.parseColor("#FF4790D5");

    /**
     * title
     */
    private String mTitle;

    /**
     * the data value
     */
    private double[] mValues;

    /**
     * 上限值
     */
    private double mYMax;

    /**
     * Used to build the DailyTrafficDao, read resources and format the title.
     */
    private Context mContext;

    /**
     * Month string: the title prefix, the DAO query key and the prefix that getDayIndex matches
     * against today's yyyy-MM-dd string.
     */
    private String mDate;

    /**
     * Day count of mDate from DateUtil.getMonthDay; it sizes the per-day value array.
     */
    private int mDays;

    /**
     * Pixel height of the chart; CustomLineChart derives its baseline from it as mChartHeight -
     * 25.
     */
    private int mChartHeight;

    private float mDisplayDensity = 1.0f;

    /**
     * Passed unchanged to DailyTrafficDao.getListByMonth to choose which records are read.
     */
    private int mType;

    private boolean mIsLandscape;

    /**
     * Only stores state. The database is read later in execute, so until then mValues is a single
     * zero and mYMax is 0.
     */
    public MonthTrafficChart(Context context, String date, int height, int type) {

        mTitle = date + context.getResources().getString(R.string.time_traffic_monthly);

        mValues = new double[] {
            0
        };

        mYMax = 0d;

        this.mContext = context;
        mDate = date;
        mDays = DateUtil.getMonthDay(mDate);
        mDisplayDensity = mContext.getResources().getDisplayMetrics().density;
        mChartHeight = height;
        mType = type;

        mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * LineChart subclass that replaces the library's label and grid drawing and draws the fill
     * path and dots for elapsed days only.
     */
    private static class CustomLineChart extends LineChart {

        /**
             * serialVersionUID
             */
        private static final long serialVersionUID = 1L;

        private float mDisplayDensity;

        /**
         * Days 1..mDayIndex are drawn; a point whose index is mDayIndex or higher is skipped by
         * drawPath and the scatter dots.
         */
        private int mDayIndex;

        private int mChartHeight;

        private boolean mIsLandscape;

        /**
         * Computed once in the constructor and reused by every draw call, so the labels match the
         * adjusted Y maximum.
         */
        private List<Double> mYAxesValuesList;

        /**
         * The same array the dataset was built from; a value of -1 here hides that point.
         */
        private double[] mYPointValues;

        public CustomLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, int chartHeight,
            float displayDensity, int dayIndex, double[] yPointValue, boolean isLandscape) {
            super(dataset, renderer);
            mChartHeight = chartHeight;
            mDisplayDensity = displayDensity;
            mDayIndex = dayIndex;
            mIsLandscape = isLandscape;

            // Floors the Y maximum at 1.5 MiB (1572864 bytes), so a quiet month still has a
            // readable scale; e.g. a maximum of 200000 becomes 1572864.
            if (renderer.getYAxisMax() < 1.5 * 1024 * 1024) {
                renderer.setYAxisMax(1.5 * 1024 * 1024);
            }

            // Leave half a label step of headroom above the highest Y label
            mYAxesValuesList =
                    NumberUtil.getLabels(mRenderer.getYAxisMin(), mRenderer.getYAxisMax(), mRenderer.getYLabels());
            // Needs at least two labels. get(1) works as the label step because the Y minimum is
            // set to 0 in execute. With labels 0, 0.5M, 1M and 1.5M, the maximum becomes 1.75M.
            if (mYAxesValuesList.size() > 1) {
                mRenderer.setYAxisMax(mYAxesValuesList.get(mYAxesValuesList.size() - 1) + mYAxesValuesList.get(1) * 0.5);
            }

            mYPointValues = yPointValue;
        }

        @Override
        public void draw(Canvas canvas, int x, int y, int width, int height) {

            int marginLeft = getMarginLeft();

            int charw = getLineChartWidth(canvas, mIsLandscape);
            // The library draws the series from the left margin, across the computed width, with
            // height mChartHeight + 5.
            super.draw(canvas, marginLeft, 0, charw, mChartHeight + 15 - 10);

            // startX,startY,stopX,stopY:X軸的開始XY座標和結束XY座標
            int startY = -10;
            // stopY is taken from startY before it is reset to 0, then lowered by 30. It ends at
            // mChartHeight - 25, the same baseline drawPath uses; for a height of 300 it is 275.
            int stopY = startY + mChartHeight + 15;
            int startX = marginLeft + 20;
            startY += 10;
            int stopX = marginLeft + charw;
            stopY += (-30);
            double xMin = mRenderer.getXAxisMin(), xMax = mRenderer.getXAxisMax();
            double yMin = mRenderer.getYAxisMin(), yMax = mRenderer.getYAxisMax();
            double xAxisScale = 0, yAxisScale = 0;

            // A zero range leaves the scale at 0, so every label collapses onto startX or stopY
            // instead of dividing by zero.
            if (xMax - xMin != 0) {
                xAxisScale = (stopX - startX) / (xMax - xMin);
            }
            if (yMax - yMin != 0) {
                yAxisScale = (float)((stopY - startY) / (yMax - yMin));
            }

            Paint paint = new Paint();
            paint.setAntiAlias(mRenderer.isAntialiasing());
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextSize(mRenderer.getLabelsTextSize());
            paint.setTextAlign(Paint.Align.CENTER);

            // X labels span 0..31.5 with about the 20 labels set in execute, so day numbers fall
            // between 0 and 31.
            List<Double> xAxesValuesList =
                    MathHelper.getLabels(mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mRenderer.getXLabels());

            for (int i = 0, size = xAxesValuesList.size(); i < size; i++) {
                double label = xAxesValuesList.get(i);
                float xLabel = (float)(startX + xAxisScale * (label - xMin));
                paint.setColor(mRenderer.getLabelsColor());
                String xLabelValue = getLabel(label);
                // Each X label sits 14 dp below the baseline; its vertical grid line runs from 10
                // px below the top down to the baseline.
                drawText(canvas, xLabelValue, xLabel, stopY + 14 * mDisplayDensity, paint, 0);
                paint.setColor(GRID_COLOR);
                canvas.drawLine(xLabel, startY + 10, xLabel, stopY, paint);
            }

            for (int i = 0, size = mYAxesValuesList.size(); i < size; i++) {
                double label = mYAxesValuesList.get(i);
                // Maps the label value to pixels with yMin at stopY, so larger values sit higher.
                float yLabel = (float)(stopY - yAxisScale * (label - yMin));
                paint.setColor(mRenderer.getLabelsColor());

                String yLabelValue = getLabel(label);
                int yLabelLength = yLabelValue.length();
                int offsetSize = 0;

                // Labels longer than six characters use the smaller indent (23 or 19 dp instead of
                // 25 or 21).
                if (yLabelLength > 6) {
                    offsetSize = getLeftIndentValue(false);
                } else {
                    offsetSize = getLeftIndentValue(true);
                }
                // The "0" label text is left out, but its grid line is still drawn as the bottom
                // line.
                if (!yLabelValue.equals("0")) {
                    drawText(canvas, getLabel(label), startX - offsetSize * mDisplayDensity,
                            yLabel + 4 * mDisplayDensity, paint, 0);
                }
                paint.setColor(GRID_COLOR);
                canvas.drawLine(startX, yLabel, stopX, yLabel, paint);
            }

        }

        /**
         * 返回标签显示的文本
         * 
         * @param label 标签
         * @return 标签显示的文本
         */
        @Override
        protected String getLabel(double label) {

            String labelVaule;

            // Values under 32 keep the library's plain number format, which covers the day numbers
            // on the X axis; larger values are shown as traffic sizes by NumberUtil.
            if (label < 32) {
                labelVaule = super.getLabel(label);
            } else {
                labelVaule = NumberUtil.trafficTransToString(label);
            }

            return labelVaule;
        }

        @Override
        public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex) {
            // After the library draws the series, a new CustomScatterChart draws the dots with
            // series renderer 0, whatever seriesIndex is passed.
            super.drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, seriesIndex);
            CustomScatterChart scatterchart =
                    new CustomScatterChart(mDisplayDensity, mDayIndex, mYPointValues);
            scatterchart.drawSeries(canvas, paint, points, mRenderer.getSeriesRendererAt(0), 0, seriesIndex);
        }

        @Override
        protected void drawPath(Canvas canvas, float[] points, Paint paint, boolean circular) {

            // The path starts on the baseline under the first valid point, rises through each
            // valid point, drops back to the baseline after the last one and, if circular, returns
            // under the first. Days marked -1 are skipped, so the line joins the neighbours on
            // either side. Example: values [-1, 5, 7] with day index 3 give moveTo(x1, base),
            // lineTo(x1, y1), lineTo(x2, y2), lineTo(x2, base).
            Path path = new Path();

            boolean firstPointFlag = false;
            float lastPointX = -1;
            float firstPointX = -1;

            int len = mYPointValues.length;
            int pSize = points.length;
            for (int j = 0; j < pSize; j += 2) {
                // Each point takes two floats, so j / 2 is the day index; the modulo keeps it
                // inside the value array.
                double yPointValue = mYPointValues[(j / 2) % len];
                if (j < mDayIndex * 2 && yPointValue > -1) {
                    if (!firstPointFlag) {
                        firstPointFlag = true;
                        firstPointX = points[j];
                        path.moveTo(points[j], mChartHeight + 15 - 40);
                        // revisit the same point so the line is drawn up to it
                        j -= 2;
                        continue;
                    }
                    path.lineTo(points[j], points[j + 1]);
                    lastPointX = points[j];
                }
            }

            if (lastPointX != -1) {
                path.lineTo(lastPointX, mChartHeight + 15 - 40);
            }

            if (circular && firstPointX != -1) {
                path.lineTo(firstPointX, mChartHeight + 15 - 40);
            }

            canvas.drawPath(path, paint);
        }

        @Override
        protected void drawXLabels(List<Double> xLabels, Double[] xTextLabelLocations, Canvas canvas, Paint paint,
            int left, int top, int bottom, double xPixelsPerUnit, double minX) {
            // The library only draws X labels while labels and grid are on. They are switched on
            // just for this call and switched off again, so the renderer stays in the off state
            // execute set.
            mRenderer.setShowLabels(true);
            mRenderer.setShowGrid(true);
            super.drawXLabels(xLabels, xTextLabelLocations, canvas, paint, left, top, bottom, xPixelsPerUnit, minX);
            mRenderer.setShowLabels(false);
            mRenderer.setShowGrid(false);
        }

        private int getMarginLeft() {
            float factor = mDisplayDensity;
            // Densities of 0.75 or less use a factor of 0.5. For example, a phone at density 2.0
            // gets 64 px, and an xlarge tablet in landscape at density 1.0 gets 320 px.
            if (mDisplayDensity <= 0.75) {
                factor = 0.5f;
            }
            return MobileDataApiUtil.IS_TABLET ? mIsLandscape
                    ? (DataGraphActivityForTablet.mIsXlarge ? (int)(320 * factor) : (int)(240 * factor)) : (DataGraphActivityForTablet.mIsXlarge
                            ? (int)(90 * factor) : (int)(75 * factor)) : (int)(32 * factor);
        }

    }

    /**
     * Not an achartengine chart: a helper that draws a dot of radius 2.5 dp at each point that
     * drawPath keeps, using the same day-index and -1 filter.
     */
    private static class CustomScatterChart {
        private float mDisplayDensity;

        private int mDayIndex;

        private double[] mYPointValues;

        public CustomScatterChart(float displayDensity, int dayIndex, double[] yPointValues) {
            this.mDisplayDensity = displayDensity;
            this.mDayIndex = dayIndex;
            this.mYPointValues = yPointValues;
        }

        private void drawCircle(Canvas canvas, Paint paint, float x, float y) {
            canvas.drawCircle(x, y, 2.5f * mDisplayDensity, paint);
        }

        public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex) {

            XYSeriesRenderer xyseriesrenderer = (XYSeriesRenderer)seriesRenderer;

            // Tablets use a fixed colour; other devices use the series colour. execute turns fill
            // points on, so dots are solid.
            if (MobileDataApiUtil.IS_TABLET) {
                paint.setColor(Color.rgb(153, 204, 0));
            } else {
                paint.setColor(xyseriesrenderer.getColor());
            }

            if (xyseriesrenderer.isFillPoints()) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }

            for (int k = 0, size = points.length; k < size; k += 2) {
                double yPointValue = mYPointValues[(k / 2) % mYPointValues.length];

                if (k < mDayIndex * 2 && yPointValue > -1) {
                    drawCircle(canvas, paint, points[k], points[k + 1]);
                }
            }
        }
    }

    /**
     * setValuesFromDb
     */
    private void setValuesFromDb() {

        // -1 marks days without data
        double[] monthlyTraffic = new double[mDays];
        for (int index = 0; index < mDays; index++) {
            monthlyTraffic[index] = -1;
        }

        DailyTrafficDao dtDao = new DailyTrafficDao(mContext);
        // Every returned bean is placed by its day of month; any day without a row keeps -1.
        List<DailyTrafficBean> dtBeanList = dtDao.getListByMonth(mDate, mType);

        for (int index = 0, len = dtBeanList.size(); index < len; index++) {

            DailyTrafficBean dtBean = dtBeanList.get(index);
            // A day's value is received plus transmitted bytes.
            double traffic = dtBean.getRxBytes() + dtBean.getTxBytes();

            try {
                // The day number is the text after the last '-'; a date ending "-07" goes to index
                // 6. A non-numeric or out-of-range day is logged and skipped. If two rows share a
                // day, the later one wins.
                monthlyTraffic[Integer.parseInt(dtBean.getDate()
                                                .substring(dtBean.getDate().lastIndexOf("-") + 1)) - 1] = traffic;
            } catch (Exception e) {
                Log.e("MonthTrafficChart", "getValuesFromDb Exception " + e.toString());
            }
        }

        mValues = monthlyTraffic;
    }

    /**
     * set y axes max value
     */
    private void setYaxesMax() {
        // Starts from the current mYMax, which is 0 after construction, so -1 entries never raise
        // it.
        for (int i = 0, size = mValues.length; i < size; i++) {
            if (mValues[i] > mYMax) {
                mYMax = mValues[i];
            }
        }

        // Adds 10% headroom, e.g. 1,000,000 becomes 1,100,000. CustomLineChart still raises it to
        // at least 1.5 MiB.
        mYMax = mYMax * 1.1f;
    }

    /**
     * Builds the chart intent.
     * 
     * @param context the context
     * @return the built intent
     */
    public Intent execute(Context context) {

        // Values must be loaded before setYaxesMax, which scans mValues.
        setValuesFromDb();

        setYaxesMax();

        PointStyle[] styles = new PointStyle[] {
            PointStyle.POINT
        };
        int[] colors = new int[] {
            getLineColor()
        };

        XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);

        // A translucent area is filled under the line, and the points are filled.
        for (int i = 0; i < colors.length; i++) {
            ((XYSeriesRenderer)renderer.getSeriesRendererAt(i)).setFillBelowLine(true);
            ((XYSeriesRenderer)renderer.getSeriesRendererAt(i)).setFillBelowLineColor(getBelowLineColor());
            ((XYSeriesRenderer)renderer.getSeriesRendererAt(i)).setFillPoints(true);

        }

        // X runs from 0 to 31.5 so day 31 fits; Y runs from 0 to mYMax.
        setChartSettings(renderer, "", "", "", 0., 31.5, 0, mYMax, AXES_COLOR, Color.LTGRAY);

        renderer.setXLabels(20);

        // Charts shorter than 200 px request 7 Y labels instead of 10 to avoid crowding.
        if (mChartHeight < 200) {
            renderer.setYLabels(7);
        } else {
            renderer.setYLabels(10);
        }

        renderer.setDisplayChartValues(false);
        // The renderer's own grid and labels stay off because CustomLineChart.draw paints them
        // itself.
        renderer.setShowGrid(false);
        renderer.setShowLabels(false);
        renderer.setShowLegend(false);

        renderer.setLabelsTextSize(LABELS_TEXT_SIZE * mDisplayDensity);

        XYSeriesRenderer r = (XYSeriesRenderer)renderer.getSeriesRendererAt(0);

        r.setFillPoints(true);

        Intent intent = new Intent();

        List<double[]> valuesList = new ArrayList<double[]>();
        valuesList.add(mValues);

        int dayIndx = getDayIndex();
        LineChart lineChart =
                new CustomLineChart(buildBarDataset(new String[] {
                    mTitle
                }, valuesList), renderer, mChartHeight, mDisplayDensity, dayIndx, mValues, mIsLandscape);

        // The chart goes into the intent as a Serializable extra under "chart", with an empty
        // title.
        intent.putExtra("chart", lineChart);
        intent.putExtra("title", "");

        return intent;
    }

    private int getDayIndex() {
        // 32 is kept if parsing throws, so every day of any month then counts as elapsed.
        int dayIndex = 32;
        try {
            String currentDate = DateUtil.getDateString(new Date(), "yyyy-MM-dd");

            // If mDate is not a prefix of today's date, the month is not the current one and all
            // its days are shown. Otherwise only days up to today are shown; a date ending "-09"
            // gives 9.
            if (TextUtils.isEmpty(mDate) || TextUtils.isEmpty(currentDate) || !currentDate.startsWith(mDate)) {
                dayIndex = DateUtil.getMonthDay(mDate);
            } else {
                dayIndex = Integer.parseInt(currentDate.substring(currentDate.lastIndexOf("-") + 1));
            }

        } catch (Exception e) {
            Log.e("MonthTrafficChart", "getDayIndex() parse Exception " + e.toString());
        }

        return dayIndex;
    }

    private static int getLabelsTextSize() {
        int labelsTextSize;
        if (MobileDataApiUtil.IS_TABLET) {
            labelsTextSize = 15;
        } else {
            labelsTextSize = 10;
        }
        return labelsTextSize;
    }

    private static int getLineColor() {
        return MobileDataApiUtil.IS_TABLET ? Color.rgb(74, 96, 7) : Color.rgb(74, 96, 7);
    }

    private static int getBelowLineColor() {
        // Fill colours use alpha 50 of 255, so the area under the line is translucent; the RGB
        // differs on tablets.
        return MobileDataApiUtil.IS_TABLET ? Color.argb(50, 153, 204, 0) : Color.argb(50, 254, 188, 47);
    }

    /**
     * Left offsets in dp for Y label text: true is used for labels of six characters or fewer.
     */
    private static int getLeftIndentValue(boolean status) {
        return MobileDataApiUtil.IS_TABLET ? (status ? 25 : 23) : (status ? 21 : 19);
    }

    private static int getLineChartWidth(Canvas canvas, boolean isLandscape) {
        // Share of the canvas width given to the plot: 53% on tablets in landscape, 80% in
        // portrait and 83% on phones. A 1000 px phone canvas gives 830.
        return MobileDataApiUtil.IS_TABLET ? (isLandscape ? (int)(canvas.getWidth() * 0.53)
                : (int)(canvas.getWidth() * 0.8)) : (int)(canvas.getWidth() * 0.83);
    }

}
