// Stand-in for Fabric's io.fabric.sdk.android.Fabric (crash reporting service SDK): keeps the kits
// it is given instead of starting the service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Installs kits for the application. The first call to with sets them up; later calls return the
 * same instance and leave its kits as they are.
 */
public class Fabric {

    final static private String TAG = "Fabric";

    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(List<Kit> pKits) {
        mKits = pKits;
    }

    public static synchronized Fabric with(Context pContext, Kit... pKits) {
        if (sInstance == null) {
            sInstance = new Fabric(Arrays.asList(pKits.clone()));
            for (Kit wKit : pKits) {
                Log.d(TAG, "Initialized kit " + wKit.getClass().getSimpleName());
            }
        }
        return sInstance;
    }

    /**
     * Returns the installed kit of the given class, or null when Fabric.with has not installed one.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> pKitClass) {
        if (sInstance == null) {
            return null;
        }
        for (Kit wKit : sInstance.mKits) {
            if (pKitClass.isInstance(wKit)) {
                return pKitClass.cast(wKit);
            }
        }
        return null;
    }
}
