// Small replacement for AChartEngine (not served from Maven Central): the settings a bar chart is
// drawn with. Ticks, axes, legend, panning and zooming are never drawn or offered, so their
// switches keep nothing.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {

    /**
     * Unlike AChartEngine, whose orientations carry an angle (0 and 90 degrees), these constants
     * carry no value.
     */
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public Orientation orientation = Orientation.HORIZONTAL;
    public int[] margins = {20, 30, 10, 20};
    public int marginsColor = Color.WHITE;
    public int xLabelsColor = Color.BLACK;
    public int yLabelsColor = Color.BLACK;
    public float labelsTextSize = 10;
    public float xLabelsPadding;
    public float yLabelsPadding;
    public double barSpacing;
    public float barWidth = -1;
    public double xMin, xMax, yMin, yMax;
    public final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
    public final Map<Double, String> yTextLabels = new LinkedHashMap<Double, String>();
    public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

    public void setShowTickMarks(boolean show) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setShowAxes(boolean show) {
    }

    public void setAxesColor(int color) {
    }

    /** The number of numeric labels; only text labels are drawn, so none are. */
    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /** Top, left, bottom and right. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setLabelsColor(int color) {
        xLabelsColor = color;
        yLabelsColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    /**
     * The scale argument is ignored and one colour serves every scale in this stub, unlike
     * AChartEngine, which keeps a Y label colour for each scale.
     */
    public void setYLabelsColor(int scale, int color) {
        yLabelsColor = color;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setXLabelsPadding(float padding) {
        xLabelsPadding = padding;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public void setYAxisMin(double min) {
        yMin = min;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }
}
