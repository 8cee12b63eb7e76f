/*
 * Converts dp to pixels by multiplying by the screen density: 10dp at density 2.0 gives 20px.
 */
package app.util;

import android.content.Context;

public class DisplayUtils {
    public static float dpToPx(float dp, Context context) { return dp * getDensity(context); }
    public static float getDensity(Context context) { return context.getResources().getDisplayMetrics().density; }
}
