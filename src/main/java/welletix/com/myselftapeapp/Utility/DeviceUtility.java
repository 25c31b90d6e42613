package welletix.com.myselftapeapp.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import welletix.com.myselftapeapp.R;

/**
 * Screen size, density, grid column counts and status bar colour for the device the app runs on.
 * Sizes are read from the context's display metrics, in pixels.
 */
public class DeviceUtility {
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;
    public static final int PORTRAIT_UPSIDEDOWN = 2;
    public static final int LANDSCAPE_UPSIDEDOWN = 3;
    private static final Integer NUMBER_OF_COLS_PHONE_PORTRAIT = 2;
    private static final Integer NUMBER_OF_COLS_PHONE_LANDSCAPE = 3;
    private static final Integer NUMBER_OF_COLS_TABLET_PORTRAIT = 4;
    private static final Integer NUMBER_OF_COLS_TABLET_LANDSCAPE = 5;
    private static final Integer NUMBER_OF_COLS_PHONE_PORTRAIT_2 = 1;
    private static final Integer NUMBER_OF_COLS_PHONE_LANDSCAPE_2 = NUMBER_OF_COLS_PHONE_PORTRAIT;
    /**
     * This resolves through PHONE_LANDSCAPE_2 to PHONE_PORTRAIT, giving 2.
     */
    private static final Integer NUMBER_OF_COLS_TABLET_PORTRAIT_2 = NUMBER_OF_COLS_PHONE_LANDSCAPE_2;
    private static final Integer NUMBER_OF_COLS_TABLET_LANDSCAPE_2 = NUMBER_OF_COLS_PHONE_LANDSCAPE;


    public static float getDeviceDensity(Context context) {
        if(context != null && context.getResources() != null) {
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

            return displaymetrics.density;
        } else {
            // Without a context or resources, 1.0 keeps dp and pixel values equal rather than
            // scaling them.
            return 1.0F;
        }
    }


    public static int getRotation(Context context){
        // Unlike getDeviceDensity, a null context has no fallback here.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            // Any value other than the four Surface constants falls through to PORTRAIT, so
            // callers always get 0 to 3.
            default:
            case Surface.ROTATION_0:
                return PORTRAIT;
            case Surface.ROTATION_90:
                return LANDSCAPE;
            case Surface.ROTATION_180:
                return PORTRAIT_UPSIDEDOWN;
            case Surface.ROTATION_270:
                return LANDSCAPE_UPSIDEDOWN;
        }
    }


    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Rounds to the nearest pixel, so 1dp at density 1.5 gives 2.
     */
    public static int getPixelValueFromDp(Context context, int dp) {
        return Math.round(dp * getDeviceDensity(context));
    }

    /**
     * Large and extra large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Landscape when the screen is wider than it is high, portrait otherwise (a square screen too).
     * Unlike getRotation, this gives the Configuration constants.
     */
    public static int getScreenOrientationFromSize(Context context) {
        if (getDeviceWidth(context) > getDeviceHeight(context)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    // Columns of the project and take grids
    public static int getNumberofCols(Context context) {
        boolean isLandscape = getScreenOrientationFromSize(context) == Configuration.ORIENTATION_LANDSCAPE;
        if (isTablet(context)) {
            return isLandscape ? NUMBER_OF_COLS_TABLET_LANDSCAPE : NUMBER_OF_COLS_TABLET_PORTRAIT;
        }
        return isLandscape ? NUMBER_OF_COLS_PHONE_LANDSCAPE : NUMBER_OF_COLS_PHONE_PORTRAIT;
    }

    // Columns of the wider cells: encoded selftapes, history and the encode strip
    public static int getNumberofCols2(Context context) {
        boolean isLandscape = getScreenOrientationFromSize(context) == Configuration.ORIENTATION_LANDSCAPE;
        if (isTablet(context)) {
            return isLandscape ? NUMBER_OF_COLS_TABLET_LANDSCAPE_2 : NUMBER_OF_COLS_TABLET_PORTRAIT_2;
        }
        return isLandscape ? NUMBER_OF_COLS_PHONE_LANDSCAPE_2 : NUMBER_OF_COLS_PHONE_PORTRAIT_2;
    }

    public static void setStatusBarSetup(Activity activity) {
        setStatusBarColor(activity, R.color.primary_app_color);
    }

    public static void setBoxOfficeStatusBarSetup(Activity activity) {
        setStatusBarColor(activity, R.color.box_office_color);
    }

    /**
     * Status bar colours exist from Lollipop on; older devices keep the theme's bar.
     */
    private static void setStatusBarColor(Activity activity, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorId));
        }
    }
}
