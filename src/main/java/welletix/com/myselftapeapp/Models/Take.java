/*
 * Records one take: its name, the video and thumbnail image as names and File paths, a duration
 * string, a list position, and two flags. Accessors set and read these directly; only
 * setmVideoFileName adds a side effect, a debug log line. Takes compare equal by image file name
 * alone. ArrayList lookups such as indexOf, contains or remove match a take by that name.
 */
package welletix.com.myselftapeapp.Models;

import android.util.Log;

import java.io.File;
import java.io.Serializable;

public class Take implements Serializable {

    private String mTakeName;
    private String mVideoFileName;
    private String mImageFileName;
    private File mVideoFilePath;
    private File mImageFilePath;
    /**
     * Boxed flags with opposite defaults: the image-layout flag starts true and the add-take flag
     * starts false.
     */
    private Boolean isImageLayoutTapped = true;
    private Boolean isAddTakeButtonClicked = false;
    private String mTimeDuration;
    private int mPosition;

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public String getmVideoFileName() {
        return mVideoFileName;
    }

    public void setmVideoFileName(String mVideoFileName) {
        // Logs each incoming name at debug level under the tag "TAG" before storing it.
        Log.d("TAG", "setmVideoFileName " + mVideoFileName);
        this.mVideoFileName = mVideoFileName;
    }

    public String getmImageFileName() {
        return mImageFileName;
    }

    public void setmImageFileName(String mImageFileName) {
        this.mImageFileName = mImageFileName;
    }

    public File getmVideoFilePath() {
        return mVideoFilePath;
    }

    public void setmVideoFilePath(File mVideoFilePath) {
        this.mVideoFilePath = mVideoFilePath;
    }

    public File getmImageFilePath() {
        return mImageFilePath;
    }

    public void setmImageFilePath(File mImageFilePath) {
        this.mImageFilePath = mImageFilePath;
    }

    public String getmTimeDuration() {
        return mTimeDuration;
    }

    public void setmTimeDuration(String mTimeDuration) {
        this.mTimeDuration = mTimeDuration;
    }

    public String getmTakeName() {
        return mTakeName;
    }

    public void setmTakeName(String mTakeName) {
        this.mTakeName = mTakeName;
    }

    public Boolean getIsImageLayoutTapped() {
        return isImageLayoutTapped;
    }

    public void setIsImageLayoutTapped(Boolean imageLayoutTapped) {
        isImageLayoutTapped = imageLayoutTapped;
    }

    public Boolean getIsAddTakeButtonClicked() {
        return isAddTakeButtonClicked;
    }

    public void setIsAddTakeButtonClicked(Boolean addTakeButtonClicked) {
        isAddTakeButtonClicked = addTakeButtonClicked;
    }

    /**
     * Identity is mImageFileName only, via String.equals. Two takes with the same image name but
     * different videos, durations or positions are equal. The argument's name is read first, so
     * the argument must have its image file name set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Take)) {
            return false;
        } else {
            Take take = (Take) obj;
            if (take.getmImageFileName().equals(this.getmImageFileName()))
                return true;
            else
                return false;
        }
    }
}
