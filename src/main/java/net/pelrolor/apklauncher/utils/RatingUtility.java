/*
 * Maps an age rating to the drawable id of its badge, using upper-bound thresholds for each rating
 * system. When no badge applies, callers get their own fallback id back.
 */
package net.pelrolor.apklauncher.utils;

import net.pelrolor.apklauncher.R;
import net.pelrolor.apklauncher.project.AppSettings;

public class RatingUtility {

    /**
     * Returns defaultValue for a null rating, for types other than IARC and PEGI, and for values
     * above 18.
     */
    public static int getIcon(AppSettings.Rating rating, int defaultValue) {
        if (rating == null) {
            return defaultValue;
        }

        AppSettings.Rating.Type type = rating.getType();
        int value = rating.getValue();
        switch (type) {
            case IARC:
                // Thresholds are checked in rising order, so each value lands on the smallest band
                // that covers it. A negative IARC value gets iarc_3.
                if (value <= 3) {
                    return R.drawable.iarc_3;
                }

                if (value <= 7) {
                    return R.drawable.iarc_7;
                }

                if (value <= 12) {
                    return R.drawable.iarc_12;
                }

                if (value <= 16) {
                    return R.drawable.iarc_16;
                }

                if (value <= 18) {
                    return R.drawable.iarc_18;
                }
                break;
            case PEGI:
                // -1 must be tested first, because the value <= 3 check below would otherwise turn
                // it into PEGI 3. Example: 10 fails <= 7 and passes <= 12, giving pegi_12.
                if (value == -1) {
                    return R.drawable.pegi_parental_guidance_recommended;
                }

                if (value <= 3) {
                    return R.drawable.pegi_3;
                }

                if (value <= 7) {
                    return R.drawable.pegi_7;
                }

                if (value <= 12) {
                    return R.drawable.pegi_12;
                }

                if (value <= 16) {
                    return R.drawable.pegi_16;
                }

                if (value <= 18) {
                    return R.drawable.pegi_18;
                }
                break;
        }

        return defaultValue;
    }
}
