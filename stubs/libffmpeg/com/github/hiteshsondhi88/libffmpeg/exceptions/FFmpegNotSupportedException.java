// Stand-in for FFmpegAndroid's com.github.hiteshsondhi88.libffmpeg.exceptions
// .FFmpegNotSupportedException (FFmpeg wrapper library).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Declared by FFmpeg.loadBinary. The stand-in reports a missing ffmpeg through the handler's
 * onFailure instead, so it does not throw this.
 */
public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String pMessage) {
        super(pMessage);
    }
}
