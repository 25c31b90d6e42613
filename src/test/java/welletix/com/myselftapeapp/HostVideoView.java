package welletix.com.myselftapeapp;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

/**
 * The host's VideoView, for tests that declare it with {@code @Config(shadows = HostVideoView.class)}:
 * as on a device, the view opens its video in a MediaPlayer (decoded by the host's media decoder,
 * see {@link AppHost#feedMedia}), hands that player to its OnPreparedListener once prepared, and
 * plays, pauses and seeks through it. Robolectric's own VideoView shadow only records the calls.
 */
@Implements(VideoView.class)
public class HostVideoView extends ShadowVideoView {

    @RealObject
    private VideoView mView;

    private MediaPlayer mPlayer;
    private boolean mPrepared;

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        open(Uri.parse(path));
    }

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        open(uri);
    }

    /** Opens the video as the view does once its surface exists; a video that fails reports an error. */
    private void open(Uri uri) {
        release();
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (getOnPreparedListener() != null) {
                getOnPreparedListener().onPrepared(mp);
            }
        });
        player.setOnCompletionListener(mp -> {
            if (getOnCompletionListener() != null) {
                getOnCompletionListener().onCompletion(mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) ->
                getOnErrorListener() != null && getOnErrorListener().onError(mp, what, extra));
        try {
            player.setDataSource(mView.getContext(), uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            mPlayer = null;
            player.release();
            if (getOnErrorListener() != null) {
                getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
        }
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (mPrepared) {
            mPlayer.start();
        }
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        if (mPrepared) {
            mPlayer.seekTo(msec);
        }
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : super.getCurrentPosition();
    }

    @Implementation
    @Override
    protected int getDuration() {
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        release();
    }

    @Implementation
    @Override
    protected void suspend() {
        super.suspend();
        release();
    }
}
