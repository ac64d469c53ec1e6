// Small replacement for AChartEngine (not served from Maven Central): a view that draws each
// series' points as bars between the axis ranges, with the renderer's text labels.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer.Orientation;

import java.util.Map;

public class ChartFactory {

    /**
     * The type argument is ignored, so a stacked request draws like the default one, unlike
     * AChartEngine, which passes it to its BarChart. This view also draws no axes or legend, which
     * the library's renderer shows by default.
     */
    public static View getBarChartView(Context context, final XYMultipleSeriesDataset dataset,
            final XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new View(context) {

            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            /** The x axis runs along the bars' feet: left to right, or top to bottom when vertical. */
            private boolean vertical() {
                return renderer.orientation == Orientation.VERTICAL;
            }

            private float along(double x) {
                int[] m = renderer.margins;
                float length = vertical() ? getHeight() - m[0] - m[2] : getWidth() - m[1] - m[3];
                double span = renderer.xMax > renderer.xMin ? renderer.xMax - renderer.xMin : 1;
                return (float) ((x - renderer.xMin) / span * length) + (vertical() ? m[0] : m[1]);
            }

            private float across(double y) {
                int[] m = renderer.margins;
                float length = vertical() ? getWidth() - m[1] - m[3] : getHeight() - m[0] - m[2];
                double span = renderer.yMax > renderer.yMin ? renderer.yMax - renderer.yMin : 1;
                float v = (float) ((Math.min(y, Math.max(renderer.yMax, renderer.yMin)) - renderer.yMin) / span * length);
                return vertical() ? m[1] + v : getHeight() - m[2] - v;
            }

            private void text(Canvas canvas, String text, float x, float y) {
                for (String line : text.split("\n")) {
                    canvas.drawText(line, x, y, paint);
                    y += paint.getTextSize();
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(renderer.marginsColor);
                float base = across(renderer.yMin);
                for (int i = 0; i < dataset.series.size(); i++) {
                    XYSeries series = dataset.series.get(i);
                    paint.setColor(renderer.seriesRenderers.get(i).color);
                    float half = (renderer.barWidth > 0 ? renderer.barWidth : 20) / 2;
                    for (double[] p : series.points) {
                        float at = along(p[0]);
                        float top = across(p[1]);
                        if (vertical()) {
                            canvas.drawRect(base, at - half, top, at + half, paint);
                        } else {
                            canvas.drawRect(at - half, top, at + half, base, paint);
                        }
                    }
                }
                paint.setTextSize(renderer.labelsTextSize);
                paint.setColor(renderer.xLabelsColor);
                for (Map.Entry<Double, String> label : renderer.xTextLabels.entrySet()) {
                    float at = along(label.getKey());
                    if (vertical()) {
                        text(canvas, label.getValue(), 0, at);
                    } else {
                        text(canvas, label.getValue(), at, base + renderer.xLabelsPadding);
                    }
                }
                paint.setColor(renderer.yLabelsColor);
                for (Map.Entry<Double, String> label : renderer.yTextLabels.entrySet()) {
                    float value = across(label.getKey());
                    if (vertical()) {
                        text(canvas, label.getValue(), value, getHeight() - renderer.margins[2] + paint.getTextSize());
                    } else {
                        text(canvas, label.getValue(), 0, value);
                    }
                }
            }
        };
    }
}
