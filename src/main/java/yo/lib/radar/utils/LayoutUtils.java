/*
 * Converts dp to pixels as dp times screen density, rounded: 4 dp at density 1.5 gives 6.
 */
package yo.lib.radar.utils;

import android.content.Context;

public class LayoutUtils {
    public static int convertDipToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
