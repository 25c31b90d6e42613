// Stand-in for com.bigkoo.svprogresshud.SVProgressHUD (a progress overlay library): a small
// working replacement built on android.app.ProgressDialog.
package com.bigkoo.svprogresshud;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows a spinning progress indicator with a status text over the given screen until dismissed.
 * The user cannot close it.
 */
public class SVProgressHUD {

    private final Context mContext;
    private ProgressDialog mProgressDialog;

    /**
     * The context must be an Activity, since the indicator is shown as a dialog over it.
     */
    public SVProgressHUD(Context pContext) {
        mContext = pContext;
    }

    /**
     * Shows the indicator with the status text, or changes the text when it is already showing.
     */
    public void showWithStatus(String pStatus) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(pStatus);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Hides the indicator if it is showing.
     */
    public void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
