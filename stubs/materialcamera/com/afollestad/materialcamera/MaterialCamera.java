// Stand-in for com.afollestad.materialcamera.MaterialCamera (a video capture library with its own
// camera screen): starts CaptureActivity, the stand-in for the camera device.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * Builds the camera screen's settings and starts it for result. The result is RESULT_OK with the
 * recording's file Uri as data, or RESULT_CANCELED.
 * The stand-in records without a screen, so the look-and-feel settings (colour, icons, labels,
 * retry and timer behaviour, bit rates, camera choice) are accepted and have no effect; the save
 * folder, preferred height and aspect shape the recording.
 */
public class MaterialCamera {

    private final Activity mContext;
    private File mSaveDir;
    private int mVideoPreferredHeight = 720;
    private float mVideoPreferredAspect = 16f / 9f;

    public MaterialCamera(Activity pContext) {
        mContext = pContext;
    }

    public MaterialCamera allowRetry(boolean pAllowRetry) {
        return this;
    }

    public MaterialCamera autoSubmit(boolean pAutoSubmit) {
        return this;
    }

    /**
     * The folder the recording is written into.
     */
    public MaterialCamera saveDir(File pSaveDir) {
        mSaveDir = pSaveDir;
        return this;
    }

    public MaterialCamera primaryColorAttr(int pColorAttr) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean pShowWarning) {
        return this;
    }

    public MaterialCamera defaultToFrontFacing(boolean pFrontFacing) {
        return this;
    }

    public MaterialCamera retryExits(boolean pRetryExits) {
        return this;
    }

    public MaterialCamera restartTimerOnRetry(boolean pRestart) {
        return this;
    }

    public MaterialCamera continueTimerInPlayback(boolean pContinue) {
        return this;
    }

    public MaterialCamera videoEncodingBitRate(int pBitRate) {
        return this;
    }

    public MaterialCamera audioEncodingBitRate(int pBitRate) {
        return this;
    }

    /**
     * The recording's height in pixels, e.g. 720.
     */
    public MaterialCamera videoPreferredHeight(int pHeight) {
        mVideoPreferredHeight = pHeight;
        return this;
    }

    /**
     * The recording's width over its height, e.g. 16f / 9f.
     */
    public MaterialCamera videoPreferredAspect(float pAspect) {
        mVideoPreferredAspect = pAspect;
        return this;
    }

    public MaterialCamera iconRecord(int pIconRes) {
        return this;
    }

    public MaterialCamera iconStop(int pIconRes) {
        return this;
    }

    public MaterialCamera iconFrontCamera(int pIconRes) {
        return this;
    }

    public MaterialCamera iconRearCamera(int pIconRes) {
        return this;
    }

    public MaterialCamera iconPlay(int pIconRes) {
        return this;
    }

    public MaterialCamera iconPause(int pIconRes) {
        return this;
    }

    public MaterialCamera iconRestart(int pIconRes) {
        return this;
    }

    public MaterialCamera labelRetry(int pLabelRes) {
        return this;
    }

    public MaterialCamera labelConfirm(int pLabelRes) {
        return this;
    }

    public MaterialCamera audioDisabled(boolean pDisabled) {
        return this;
    }

    public MaterialCamera forceCamera1() {
        return this;
    }

    /**
     * Starts the camera screen; its result reaches the activity's onActivityResult with
     * pRequestCode.
     */
    public void start(int pRequestCode) {
        Intent wIntent = new Intent(mContext, CaptureActivity.class)
                .putExtra(CaptureActivity.EXTRA_SAVE_DIR, mSaveDir.getAbsolutePath())
                .putExtra(CaptureActivity.EXTRA_VIDEO_PREFERRED_HEIGHT, mVideoPreferredHeight)
                .putExtra(CaptureActivity.EXTRA_VIDEO_PREFERRED_ASPECT, mVideoPreferredAspect);
        mContext.startActivityForResult(wIntent, pRequestCode);
    }
}
