package welletix.com.myselftapeapp.Navigation;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import welletix.com.myselftapeapp.R;

/**
 * Plays the string passed in the VIDEO_PATH extra. That extra is required, since it is parsed as a
 * URI on every start.
 */
public class VideoActivity extends AppCompatActivity {
    public static final String VIDEO_PATH = "VIDEO_PATH";
    private VideoView mVideoView;
    private String videoPath;
    private int mCurrentPosition = 0;
    /**
     * Bundle key for the saved playback position.
     */

    private static final String PLAYBACK_TIME = "play_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        mVideoView = (VideoView) findViewById(R.id.videoview);

        // Restore saved instance state
        if (savedInstanceState != null) {

            // After recreation playback resumes from the saved position. A stop and start without
            // recreation resumes from the position releasePlayer kept.
            mCurrentPosition = savedInstanceState.getInt(PLAYBACK_TIME);

        }
        Intent intent = getIntent();
        videoPath = intent.getStringExtra(VIDEO_PATH);

        MediaController mediaController = new
                MediaController(this);

        mediaController.setMediaPlayer(mVideoView);
        // Set the view to act as the controller for the VideoView
        mVideoView.setMediaController(mediaController);

    }


    @Override
    protected void onStart() {
        super.onStart();

        initializePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From API 24 a paused activity can still be visible in multi-window mode, so playback
        // continues there and stops in onStop instead.
        if (Build.VERSION.SDK_INT < 24) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with initializePlayer in onStart, so the video is set up again on every start.
        releasePlayer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // From API 28 the state is saved after onStop, when releasePlayer has kept the position.
        if (Build.VERSION.SDK_INT < 28) {
            mCurrentPosition = mVideoView.getCurrentPosition();
        }
        outState.putInt(PLAYBACK_TIME, mCurrentPosition);
    }

    private void initializePlayer() {

        Uri videoUri = getMedia(videoPath);
        mVideoView.setVideoURI(videoUri);
        mVideoView.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (mCurrentPosition > 0) {
                            mVideoView.seekTo(mCurrentPosition);
                        } else {
                            // Skipping to 1 shows the first frame of the video.
                            mVideoView.seekTo(1);
                        }
                        mVideoView.start();
                    }
                });

        mVideoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        Toast.makeText(VideoActivity.this, R.string.toast_message, Toast.LENGTH_SHORT).show();

                        // Return the video position to the start.
                        mVideoView.seekTo(0);
                    }
                });
    }

    private void releasePlayer() {
        mCurrentPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    private Uri getMedia(String mediaPath) {

                return Uri.parse(mediaPath);

    }
}
