// Stand-in for FFmpegAndroid's com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
// (FFmpeg wrapper library).
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Receives the outcome of FFmpeg.loadBinary on the main thread: onStart, then onSuccess or
 * onFailure, then onFinish. Callers override the callbacks they need; the others do nothing.
 */
public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    /**
     * ffmpeg cannot be run.
     */
    public void onFailure() {
    }

    /**
     * ffmpeg is ready; commands may be executed.
     */
    public void onSuccess() {
    }

    public void onFinish() {
    }
}
