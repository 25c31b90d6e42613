// Stand-in for FFmpegAndroid's com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
// (FFmpeg wrapper library).
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Receives the course of one FFmpeg.execute command on the main thread: onStart, onProgress for
 * each line ffmpeg writes, then onSuccess or onFailure with the whole output, then onFinish.
 * Callers override the callbacks they need; the others do nothing.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /**
     * One line of ffmpeg's output, e.g. "frame=   90 ... time=00:00:03.01 bitrate= 205.5kbits/s".
     */
    public void onProgress(String message) {
    }

    /**
     * ffmpeg exited with status 0. The message is all its output, one line per line.
     */
    public void onSuccess(String message) {
    }

    /**
     * ffmpeg exited with another status or could not be started. The message is all its output.
     */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
