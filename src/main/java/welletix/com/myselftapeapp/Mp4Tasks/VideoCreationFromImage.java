/*
 * Encodes the frames read from an image file into an MP4 video on a background thread, with
 * JavaCV's FFmpegFrameGrabber as the source and FFmpegFrameRecorder as the output, sized from the
 * image the grabber reports. A progress dialog that cannot be cancelled is shown before the work
 * and dismissed after it. The listener's processFinish follows whether or not encoding succeeded.
 */
package welletix.com.myselftapeapp.Mp4Tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class VideoCreationFromImage extends AsyncTask<Void, Void, Void> {

    public interface AsyncResponse {
        void processFinish();
    }

    private AsyncResponse mListener = null;
    private String mVideoFilePath;
    private String mImageFilePath;
    private int mVideoHeight;
    private int mVideoWidth;
    private FFmpegFrameRecorder mRecorder;
    private Activity mActivity;
    private ProgressDialog mDialog;

    public VideoCreationFromImage(Activity pActivity, String pVideoFilePath, String pImageFilePath, int pVideoHeight, int pVideoWidth){
        mActivity = pActivity;
        mVideoFilePath = pVideoFilePath;
        mImageFilePath = pImageFilePath;
        mVideoHeight = pVideoHeight;
        mVideoWidth = pVideoWidth;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = new ProgressDialog(mActivity);
                mDialog.setMessage("Genrating video, Please wait.........");
                // The dialog can't be closed by the user, so it stays up until onPostExecute
                // dismisses it.
                mDialog.setCancelable(false);
                mDialog.show();
            }
        });
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            FrameGrabber wFrameGrabber = new FFmpegFrameGrabber(mImageFilePath);
            // The grabber knows the image's size only once started.
            wFrameGrabber.start();
            // The last argument is the audio channel count.
            mRecorder = new FFmpegFrameRecorder(mVideoFilePath, wFrameGrabber.getImageWidth(), wFrameGrabber.getImageHeight(), 2);
            mRecorder.setVideoCodec(13);
            mRecorder.setFormat("mp4");
            // 30 frames per second.
            mRecorder.setFrameRate(30);
            // Bits per second, as the app's other encodes use (-b:v 2400000).
            mRecorder.setVideoBitrate(2400000);
            final long startTime = System.currentTimeMillis();
            mRecorder.start();
            // If starting the recorder took 4 ms, videoTS is 1000 * 4 * 3 = 12000, and the
            // recorder's timestamp is raised to that only when its own is lower.
            final long videoTS = 1000 * (System.currentTimeMillis() - startTime) * 3;
            if (videoTS > mRecorder.getTimestamp()) {
                mRecorder.setTimestamp(videoTS);
            }

            Frame wFrame;
            // Records every frame the grabber returns until it returns null at the end of its
            // input.
            while ((wFrame = wFrameGrabber.grabFrame()) != null) {
                mRecorder.record(wFrame);
            }

            System.out.println("Total Time:- " + mRecorder.getTimestamp());
            // The recorder is stopped before the grabber; stopping it completes the output file.
            mRecorder.stop();
            wFrameGrabber.stop();



        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.dismiss();
            }
        });

        // setmListener must be called before the task finishes, since processFinish is called
        // without a null check.
        mListener.processFinish();
    }

    public void setmListener(AsyncResponse pListener){
        mListener = pListener;
    }
}
