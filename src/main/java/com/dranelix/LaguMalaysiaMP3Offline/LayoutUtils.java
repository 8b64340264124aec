/*
 * Reads two layout settings from resources through the caller's Context on every call, so resource
 * qualifiers can vary them; nothing is kept between calls.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.content.Context;

/**
 * The layout settings that ColumnGridLayoutManager reads from the app's resources.
 */
final class LayoutUtils {

    /**
     * Whether grids fit their column count to their width (R.bool.fit_columns).
     */
    static boolean shouldFitColumns(Context context) {
        return context.getResources().getBoolean(R.bool.fit_columns);
    }

    /**
     * The width in pixels at which a grid's base column count is right (R.dimen.reference_width).
     */
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize rounds to whole pixels, giving at least 1 for a nonzero size.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
