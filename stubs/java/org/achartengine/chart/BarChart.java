// Small replacement for AChartEngine (not served from Maven Central): the bar chart's kinds.
package org.achartengine.chart;

public class BarChart {

    public enum Type {
        DEFAULT, STACKED
    }
}
