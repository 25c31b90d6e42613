// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (crash reporting service SDK):
// reports go to the device log through android.util.Log instead of the service.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * The crash reporting kit. Handled exceptions and messages are written to the log with the tag
 * "Crashlytics", unless the kit installed through Fabric.with has a disabled core.
 */
public class Crashlytics extends Kit {

    final static private String TAG = "Crashlytics";

    private final CrashlyticsCore mCore;

    private Crashlytics(CrashlyticsCore pCore) {
        mCore = pCore;
    }

    /**
     * Reports a caught exception, with its stack trace.
     */
    public static void logException(Throwable pThrowable) {
        if (isReporting()) {
            Log.e(TAG, "Non-fatal exception reported", pThrowable);
        }
    }

    /**
     * Records a message that goes with the next report.
     */
    public static void log(String pMessage) {
        if (isReporting()) {
            Log.i(TAG, pMessage);
        }
    }

    /**
     * Reports go out unless the installed kit's core was built with disabled(true).
     */
    private static boolean isReporting() {
        Crashlytics wCrashlytics = Fabric.getKit(Crashlytics.class);
        return wCrashlytics == null || wCrashlytics.mCore == null || !wCrashlytics.mCore.isDisabled();
    }

    public static class Builder {

        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore pCore) {
            mCore = pCore;
            return this;
        }

        public Crashlytics build() {
            if (mCore == null) {
                mCore = new CrashlyticsCore.Builder().build();
            }
            return new Crashlytics(mCore);
        }
    }
}
