/*
 * Stateless static checks: one reads the screen size class from a Context's configuration, the
 * other compares the running SDK level.
 */
package com.telmevio.free.lawinfo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Facts about the device that the portal's URLs and the print path depend on.
 */
public class DeviceUtil {

    /**
     * A screen of size large or larger counts as a tablet.
     */
    public static boolean detectTablet(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small 1
        // through normal 2 and large 3 to xlarge 4, so xlarge gives 4 >= 3 and counts, while an
        // undefined size of 0 does not.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True only on API levels below 19.
     */
    public static boolean isLowerThanKitkat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }
}
