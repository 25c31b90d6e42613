// Stand-in for FFmpegAndroid's com.github.hiteshsondhi88.libffmpeg.exceptions
// .FFmpegCommandAlreadyRunningException (FFmpeg wrapper library).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Declared by FFmpeg.execute. The stand-in queues a command given while another runs, so it does
 * not throw this.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String pMessage) {
        super(pMessage);
    }
}
