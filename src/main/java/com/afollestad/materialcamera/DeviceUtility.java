package com.afollestad.materialcamera;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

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
}
