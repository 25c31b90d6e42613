// Stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore (crash reporting service
// SDK): holds the "disabled" setting that decides whether reports are written.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * The reporting core that Crashlytics.Builder takes. A disabled core drops every report.
 */
public class CrashlyticsCore extends Kit {

    private final boolean mDisabled;

    private CrashlyticsCore(boolean pDisabled) {
        mDisabled = pDisabled;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public static class Builder {

        private boolean mDisabled = false;

        public Builder disabled(boolean pDisabled) {
            mDisabled = pDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
