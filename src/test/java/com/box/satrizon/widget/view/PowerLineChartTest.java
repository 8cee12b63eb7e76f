package com.box.satrizon.widget.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerLineChartTest {

    /** Topmost row in column x drawn in the plug line's colour, or -1. */
    private static int lineTop(Bitmap bitmap, int x) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int c = bitmap.getPixel(x, y);
            if (Math.abs(((c >> 16) & 0xff) - 10) < 40 && Math.abs(((c >> 8) & 0xff) - 177) < 40
                    && Math.abs((c & 0xff) - 143) < 40) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void hourlyFiguresAreDrawnAsARisingLine() {
        LineChart view = new LineChart(RuntimeEnvironment.getApplication());
        PowerLineChart chart = new PowerLineChart(RuntimeEnvironment.getApplication());
        chart.setLineChartView(view);
        ArrayList<Float> watts = new ArrayList<Float>();
        for (int hour = 0; hour < 24; hour++) {
            watts.add(hour < 12 ? null : (float) hour * 10);
        }
        chart.updateChart(0, watts);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);

        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 300);
        Bitmap bitmap = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // 25 labels over the width: no line where the first 12 hours have no figure, then a line
        // rising to the right.
        assertTrue(lineTop(bitmap, 100) == -1);
        int at14 = lineTop(bitmap, 20 + 14 * 460 / 24);
        int at22 = lineTop(bitmap, 20 + 22 * 460 / 24);
        assertTrue("line at 14h: " + at14 + ", at 22h: " + at22, at14 > 0 && at22 > 0 && at22 < at14);
    }
}
