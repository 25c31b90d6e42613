/*
 * Plays, measures and snapshots video files and assembles MP4 files for takes and slates. The
 * duration helpers open a throwaway MediaPlayer on the file and release it once read.
 * saveVideoThumbnail uses the seconds helper to find the middle of the video and hands the frame
 * to saveBitmap. createImageFromLayout renders a slate layout to an image through saveBitmapAsPng,
 * while saveMovieFile and addAudioFileToSlates build containers with mp4parser. Failures are
 * logged to Crashlytics and printed rather than thrown, so callers get no error back.
 */
package welletix.com.myselftapeapp.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.R;

import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MediaPlayerUtility {
    private static final String TAG = MediaPlayerUtility.class.getSimpleName();

    /**
     * Media type codes accepted by getOutputMediaFileUri; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_HIGH_RES_VIDEO = 3;

    public static final int PORTRAIT = 1;
    public static final int PORTRAIT_CANCEL = 2;
    public static final int CAMERA = 0;
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int CAMERA_OVERLAY_REQUEST_CODE = 10000;

    /**
     * Exact pixel sizes createImageFromLayout measures a slate layout at: 1280x720 when isHds is
     * true, 960x540 otherwise.
     */
    public static final int HD_IMAGE_WIDTH = 1280;
    public static final int HD_IMAGE_HEIGHT = 720;
    public static final int NON_HD_IMAGE_WIDTH = 960;
    public static final int NON_HD_IMAGE_HEIGHT = 540;

    /** Releases a player once it has played its file through. */
    public static final MediaPlayer.OnCompletionListener RELEASE_WHEN_PLAYED = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    /**
     * Starts playback and returns without waiting for it to end. The player frees itself on
     * completion through RELEASE_WHEN_PLAYED, and is released here if setting the source or
     * preparing throws IOException.
     */
    public static void openMediaPlayer(Context context, String fileNameWithPath) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(RELEASE_WHEN_PLAYED);
        try {
            mediaPlayer.setDataSource(fileNameWithPath);
            // A local file prepares at once; start is only valid once prepared.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    /**
     * Returns the duration as mm:ss text. A null path, a missing file or a file no player can open
     * all yield 00:00.
     */
    public static String getVideoTimeDuration( Context context, String mFileNameWithAbsolutePath ){
        long duration = 0;
        if( mFileNameWithAbsolutePath == null ){
            return "00:00";
        }

        File fileVideo = new File( mFileNameWithAbsolutePath );
        String time = "";
        if (fileVideo.exists()) {
            Uri fileUri = Uri.parse( mFileNameWithAbsolutePath );
            // From API 23 the player gets a content URI from the app's FileProvider authority
            // instead of a parsed path; getUriForFile throws IllegalArgumentException for a file
            // outside the provider's configured paths.
            if (Build.VERSION.SDK_INT >= 23 ) {
                fileUri = FileProvider.getUriForFile(context, "welletix.com.myselftapeapp.provider", new File( mFileNameWithAbsolutePath ));
            }
            if( fileUri == null ) {
                return "00:00";
            }
            MediaPlayer mediaPlayer = MediaPlayer.create( context, fileUri );
            if( mediaPlayer == null ) {
                return "00:00";
            }
            duration = mediaPlayer.getDuration();
            mediaPlayer.release();

        }
        // Seconds are what is left after whole minutes: 125900 ms gives 2 minutes and 125 - 120 =
        // 5 seconds, so 02:05. Minutes are not capped at 59, so 100 minutes shows as 100:00.
        time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes( duration ), TimeUnit.MILLISECONDS.toSeconds( duration ) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes( duration )));
        return  time;
    }

    /**
     * Returns whole seconds, truncated: 125900 ms gives 125. The path is not checked for null or
     * existence here; a file no player can be created for gives 0.
     */
    public static int getVideoTimeDurationInSecs(final Context context, final String mFileNameWithAbsolutePath ){
        Uri fileUri = Uri.parse( mFileNameWithAbsolutePath );
        if( Build.VERSION.SDK_INT >= 23 ) {
            fileUri = FileProvider.getUriForFile(context, "welletix.com.myselftapeapp.provider", new File( mFileNameWithAbsolutePath ));
        }
        MediaPlayer mediaPlayer = MediaPlayer.create( context, fileUri );
        if( mediaPlayer == null ) {
            return 0;
        }
        int duration = mediaPlayer.getDuration();
        mediaPlayer.release();
        duration = duration / 1000;
        return duration;
    }

    /**
     * Grabs a frame near the middle of the video and writes it as a PNG named fileName through
     * saveBitmap. Returns null when no frame is found. If an exception is thrown, thumb can stay
     * null, and saveBitmap then returns the target file without writing to it.
     */
    public static File saveVideoThumbnail(final Context context, final File videoFile, final String fileName) {
        Bitmap thumb = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFile.getAbsolutePath());
            // duration in microseconds; the frame is taken from the middle of the video
            long duration = getVideoTimeDurationInSecs(context, videoFile.getAbsolutePath()) * 1000000L;
            // OPTION_CLOSEST_SYNC returns the sync frame nearest that time rather than the exact
            // frame.
            thumb = retriever.getFrameAtTime(duration / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            retriever.release();

            if (thumb == null) {
                Log.e("MediaPlayerUtility", "Failed to generate video preview");
                return null;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.d(TAG, e.toString());
        }
        return saveBitmap(context, thumb, fileName);

    }

    /**
     * The target directory comes from FileUtility for the image type. The File is returned even
     * when the bitmap is null or writing fails, so a returned File does not by itself mean the
     * image exists on disk.
     */
    private static File saveBitmap(final Context context, Bitmap thumb, final String fileName) {
        File path = FileUtility.getFilePath(context, "image");
        File file = new File(path, fileName);

        if (thumb == null) {
            Log.e("MediaPlayerUtility", "Bitmap was null");
            return file;
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Maps a media type code to a file URI with a fixed name in the matching FileUtility
     * directory, so repeated calls for one type name the same file.
     */
    public static Uri getOutputMediaFileUri( Context context, int mediaType ) {
        Uri uri = null;
        if( mediaType == MEDIA_TYPE_IMAGE ) {
            uri = Uri.fromFile(FileUtility.getFile(context, "image", "image.png"));
        }
        else if( mediaType == MEDIA_TYPE_VIDEO ) {
            uri = Uri.fromFile(FileUtility.getFile(context, "video", "video.mp4"));
        }
        else if( mediaType == MEDIA_TYPE_HIGH_RES_VIDEO ) {
            uri = Uri.fromFile(FileUtility.getFile(context, "video", "high_res_video.mp4"));
        }
        return uri;
    }

    /**
     * Serializes the movie with DefaultMp4Builder and writes the whole container to the take's
     * video path through a read-write file channel. I/O errors are logged, not thrown, so the
     * caller gets no failure signal.
     */
    public static void saveMovieFile(Movie finalMovie, Take take) {
        BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(finalMovie);
        WritableByteChannel fc;

        try {
            fc = new RandomAccessFile(take.getmVideoFilePath(), "rw").getChannel();
            out.writeContainer(fc);
            fc.close();
        }
        catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Renders a slate layout off screen to an image at imageName, with slateName in its slateText
     * view. The view is never attached to a window, so measure must run first with exact specs,
     * then layout sets its bounds from the measured size, and only then can draw paint it. Without
     * the measure step, createBitmap would get a zero width and fail.
     */
    public static void createImageFromLayout(Context context, int layoutId, String imageName, String slateName, Boolean showSlateButtons, Boolean isHds) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = inflater.inflate(layoutId, null);
        TextView textView = (TextView) inflatedLayout.findViewById(R.id.slateText);
        textView.setText(slateName);

        if( isHds ) {
            inflatedLayout.measure( View.MeasureSpec.makeMeasureSpec( HD_IMAGE_WIDTH, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( HD_IMAGE_HEIGHT, View.MeasureSpec.EXACTLY) );
        } else {
            inflatedLayout.measure( View.MeasureSpec.makeMeasureSpec( NON_HD_IMAGE_WIDTH, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( NON_HD_IMAGE_HEIGHT, View.MeasureSpec.EXACTLY) );
        }
        inflatedLayout.layout(0, 0, inflatedLayout.getMeasuredWidth(), inflatedLayout.getMeasuredHeight());

        // ARGB_8888 takes 4 bytes per pixel: 1280x720 needs 3,686,400 bytes and 960x540 needs
        // 2,073,600.
        Bitmap bitmap = Bitmap.createBitmap( inflatedLayout.getMeasuredWidth(), inflatedLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas( bitmap );
        inflatedLayout.draw( canvas );

        saveBitmapAsPng( bitmap, imageName );
    }

    /**
     * fileName is used as a full path, and the bitmap is encoded as JPEG at quality 100. The
     * stream is closed in finally whether or not compress threw.
     */
    public static void saveBitmapAsPng(Bitmap bitmap, String fileName) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream( fileName);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Crashlytics.logException( e );
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the bundled silence.aac asset as an AAC track to the slate movie and writes the result
     * as a new MP4 at slateFilePathWithAudio; the source file is only read. The track must be
     * added before DefaultMp4Builder.build, which fixes the container's tracks.
     */
    public static void addAudioFileToSlates(Context context, String slateFilePathWithoutAudio, String slateFilePathWithAudio) {
        try {
            File silenceFile = FileUtility.getAssetsFile(context,"silence.aac");
            Movie video = MovieCreator.build( slateFilePathWithoutAudio );
            video.addTrack(new AACTrackImpl(new FileDataSourceImpl( silenceFile )));
            BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(video);
            WritableByteChannel fc = new RandomAccessFile( slateFilePathWithAudio, "rw").getChannel();
            out.writeContainer(fc);
            fc.close();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.d("DEBUG", e.toString());
        }
    }

    public static void encodeVideos(Context context, ArrayList<String> videoFilelist, Project project) {

    }
}
