package melody.ragas.chithra.songs;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * The display's portrait width in pixels: the smaller of its width and height.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Columns can only be adapted once the reference width is known.
     */
    public static boolean canAdaptColumns(Context context) {
        return getReferenceWidth(context) > 0;
    }
}
