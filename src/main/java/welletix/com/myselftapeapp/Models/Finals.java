/*
 * Holds everything that describes one finished self-tape. That covers the project and role, the
 * actor's contact details, the recipients and email text, and the encoding date and duration. It
 * also holds the combined video and its thumbnail as names and File paths, remote URLs, and agent
 * details. It is a plain bean whose fields are set and read one by one through accessors, with no
 * checks or derived values. Serializable lets a whole instance, including its recipient list and
 * File fields, be written with Java serialization. Two instances count as equal when their
 * thumbnail and combined-video paths match, whatever the other fields hold.
 */
package welletix.com.myselftapeapp.Models;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class Finals implements Serializable {

    private String mProjectTitle;
    private String mRoleInProject;
    private String mActorFirstName;
    private String mActorLastName;
    private String mPhoneNumber;
    /**
     * The setter stores the list passed in rather than a copy, so later changes made by the caller
     * or through the getter show up in this object.
     */
    private ArrayList<RecipientEmailItem> mRecipientEmails;
    private String mEmailSubject;
    private String mEmailBody;
    private String mDateEncoded;
    private String mDuration;
    /**
     * Boxed flag that starts at false rather than null, so an untouched instance reports false.
     */
    private Boolean mToggle = false;
    /**
     * Both URLs start as empty strings rather than null, so reading them before any set returns a
     * usable String.
     */
    private String mThumbUrl = "";
    private String mVideoFileUrl = "";
    private String mCombinedVideoFileName;
    /**
     * This and mThumbnailFilePath are the only fields equals looks at, so setting just the name
     * fields leaves an instance's identity unchanged.
     */
    private File mCombinedVideoFilePath;
    private String mThumbnailFileName;
    private File mThumbnailFilePath;

    /**
     * Primitive flag, so it defaults to false and can never hold null, unlike the boxed mToggle.
     */
    private boolean mIsRepresented;
    private String mAgencyName;
    private String mAgentFirstName;
    private String mAgentLastName;

    public String getmProjectTitle() {
        return mProjectTitle;
    }

    public void setmProjectTitle(String mProjectTitle) {
        this.mProjectTitle = mProjectTitle;
    }

    public String getmRoleInProject() {
        return mRoleInProject;
    }

    public void setmRoleInProject(String mRoleInProject) {
        this.mRoleInProject = mRoleInProject;
    }

    public String getmActorFirstName() {
        return mActorFirstName;
    }

    public void setmActorFirstName(String mActorFirstName) {
        this.mActorFirstName = mActorFirstName;
    }

    public String getmActorLastName() {
        return mActorLastName;
    }

    public void setmActorLastName(String mActorLastName) {
        this.mActorLastName = mActorLastName;
    }

    public String getmPhoneNumber() {
        return mPhoneNumber;
    }

    public void setmPhoneNumber(String mPhoneNumber) {
        this.mPhoneNumber = mPhoneNumber;
    }

    public ArrayList<RecipientEmailItem> getmRecipientEmails() {
        return mRecipientEmails;
    }

    public void setmRecipientEmails(ArrayList<RecipientEmailItem> mRecipientEmails) {
        this.mRecipientEmails = mRecipientEmails;
    }

    public String getmEmailSubject() {
        return mEmailSubject;
    }

    public void setmEmailSubject(String mEmailSubject) {
        this.mEmailSubject = mEmailSubject;
    }

    public String getmEmailBody() {
        return mEmailBody;
    }

    public void setmEmailBody(String mEmailBody) {
        this.mEmailBody = mEmailBody;
    }

    public String getmDateEncoded() {
        return mDateEncoded;
    }

    public void setmDateEncoded(String mDateEncoded) {
        this.mDateEncoded = mDateEncoded;
    }

    public String getmDuration() {
        return mDuration;
    }

    public void setmDuration(String mDuration) {
        this.mDuration = mDuration;
    }

    public Boolean getmToggle() {
        return mToggle;
    }

    public void setmToggle(Boolean mToggle) {
        this.mToggle = mToggle;
    }

    public String getmThumbUrl() {
        return mThumbUrl;
    }

    public void setmThumbUrl(String mThumbUrl) {
        this.mThumbUrl = mThumbUrl;
    }

    public String getmVideoFileUrl() {
        return mVideoFileUrl;
    }

    public void setmVideoFileUrl(String mVideoFileUrl) {
        this.mVideoFileUrl = mVideoFileUrl;
    }

    public File getmCombinedVideoFilePath() {
        return mCombinedVideoFilePath;
    }

    public void setmCombinedVideoFilePath(File mCombinedVideoFilePath) {
        this.mCombinedVideoFilePath = mCombinedVideoFilePath;
    }

    public String getmCombinedVideoFileName() {
        return mCombinedVideoFileName;
    }

    public void setmCombinedVideoFileName(String mCombinedVideoFileName) {
        this.mCombinedVideoFileName = mCombinedVideoFileName;
    }

    public File getmThumbnailFilePath() {
        return mThumbnailFilePath;
    }

    public void setmThumbnailFilePath(File mThumbnailFilePath) {
        this.mThumbnailFilePath = mThumbnailFilePath;
    }

    public String getmThumbnailFileName() {

        return mThumbnailFileName;
    }

    public void setmThumbnailFileName(String mThumbnailFileName) {
        this.mThumbnailFileName = mThumbnailFileName;
    }

    public boolean isRepresented() {
        return mIsRepresented;
    }

    public String getAgencyName() {
        return mAgencyName;
    }

    public String getAgentFirstName() {
        return mAgentFirstName;
    }

    public String getAgentLastName() {
        return mAgentLastName;
    }


    public void setRepresented(boolean represented) {
        mIsRepresented = represented;
    }

    public void setAgencyName(String agencyName) {
        mAgencyName = agencyName;
    }

    public void setAgentFirstName(String agentFirstName) {
        mAgentFirstName = agentFirstName;
    }

    public void setAgentLastName(String agentLastName) {
        mAgentLastName = agentLastName;
    }

    /**
     * Equality rests on mThumbnailFilePath and mCombinedVideoFilePath alone, compared with
     * File.equals, which compares abstract pathnames, not file contents. For example, two finals
     * with different subjects and recipients but the same two paths are equal. The other
     * instance's fields are read directly and this one's through getters that return the same
     * fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // instanceof also accepts subclasses of Finals, and it has already returned false for
        // null.
        if (!(obj instanceof Finals)) {
            return false;
        } else {
            Finals finals = (Finals) obj;
            if (finals.mThumbnailFilePath.equals(this.getmThumbnailFilePath()) && finals.mCombinedVideoFilePath.equals(this.getmCombinedVideoFilePath())) {
                return true;
            } else {
                return false;
            }
        }
    }
}
