// Small replacement for AChartEngine (not served from Maven Central): how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {

    public int color = Color.BLUE;
}
