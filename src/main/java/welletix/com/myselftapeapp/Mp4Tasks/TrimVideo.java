package welletix.com.myselftapeapp.Mp4Tasks;

import android.content.Context;
import android.os.AsyncTask;

import welletix.com.myselftapeapp.Models.Take;

import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Trims a take's video between two times in milliseconds using mp4parser. The cropped Movie is
 * delivered to the listener on the UI thread.
 */
public class TrimVideo extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    public interface AsyncResponse {
        void processFinish(Movie pMovie);
    }

    public AsyncResponse mListener = null;

    private Take mTake;
    private double mStartTime;
    private double mEndTime;

    public Movie mTrimmedMovie;

    /**
     * Times are in milliseconds and are converted to seconds in trimVideo.
     */
    public TrimVideo(Context pContext, Take pTake, int pStartTime, int pEndTime){
        mContext = pContext;
        mTake = pTake;
        mStartTime = pStartTime;
        mEndTime = pEndTime;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... params) {

        trimVideo();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // mListener must be set. If building the movie threw IOException, it receives whatever
        // mTrimmedMovie holds, possibly null.
        mListener.processFinish(mTrimmedMovie);
    }

    private void trimVideo(){
        try {
            mTrimmedMovie = MovieCreator.build(new FileDataSourceImpl(mTake.getmVideoFilePath().toString()));

            // The original tracks are kept before clearing, so each one can be re-added in cropped
            // form.
            List<Track> tracks = mTrimmedMovie.getTracks();
            mTrimmedMovie.setTracks(new LinkedList<Track>());
            // remove all tracks we will create new tracks from the old
            double startTime = mStartTime / 1000;
            double endTime = mEndTime / 1000;


            boolean timeCorrected = false;

            // Here we try to find a track that has sync samples. Since we can only start decoding
            // at such a sample we SHOULD make sure that the start of the new fragment is exactly
            // such a frame
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        // This could be a false positive when several tracks have sync samples
                        // at exactly the same positions.
                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    // Start uses next=false, taking the last sync point at or before the cut. End
                    // uses next=true, taking the first one after it. This is only called for
                    // tracks with at least one sync sample.
                    startTime = correctTimeToSyncSample(track, startTime, endTime, startTime, false);
                    endTime = correctTimeToSyncSample(track, startTime, endTime, endTime, true);
                    timeCorrected = true;
                }
            }

            for (Track track : tracks) {
                long currentSample = 0;
                double currentTime = 0;
                long startSample = -1;
                long endSample = -1;

                // startSample ends as the last sample starting at or before startTime. endSample
                // ends as the last sample starting at or before endTime.
                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    if (currentTime <= startTime) {
                        // current sample is still before the new starttime
                        startSample = currentSample;
                    }
                    if (!(currentTime <= endTime)) {
                        // current sample is past the new endtime
                        break;
                    }
                    long delta = track.getSampleDurations()[i];
                    // Sample durations are in timescale units. A delta of 1001 at timescale 30000
                    // adds about 0.0334 s.
                    currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    endSample = currentSample;
                    currentSample++;
                }
                mTrimmedMovie.addTrack(new CroppedTrack(track, startSample, endSample));
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private double correctTimeToSyncSample(Track track, double cutHere, double cutEnd, double currentCutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            // Sync sample numbers start at 1, the sample index here at 0.
            int syncIndex = Arrays.binarySearch(track.getSyncSamples(), i + 1);
            if (syncIndex >= 0) {
                timeOfSyncSamples[syncIndex] = currentTime;
                // The first sync sample after the end is the last one either cut can need.
                if (!(currentTime <= cutEnd)) {
                    break;
                }
            }
            long delta = track.getSampleDurations()[i];
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
        }
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > currentCutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        // An empty sync-sample array would index -1 here. The caller avoids this by checking
        // length > 0.
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    public void setmListener(AsyncResponse pListener){
        mListener = pListener;
    }

}
