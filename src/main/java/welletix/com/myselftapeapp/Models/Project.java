/*
 * Groups one audition project: its role details, profile credentials, the recorded takes, a
 * separate list of takes for encoding, and the finished finals. It also carries flags for
 * launching a final, for selection and for starting a new self-tape, each starting false. The
 * lists are stored and returned by reference, so callers share and mutate them directly. Two
 * projects are equal when their names match.
 */
package welletix.com.myselftapeapp.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class Project implements Serializable {


    private ProjectRole mProjectRole;
    private ProfileCredentials mProfileCredentials;
    private ArrayList<Take> mTakes;
    /**
     * Kept apart from mTakes; nothing here moves items between the two lists, so callers decide
     * what each one holds.
     */
    private ArrayList<Take> mEncodeTakes;
    private ArrayList<Finals> mFinalses;
    private String projectName;
    private Boolean mLaunchFinal = false;
    private Integer mFinalId = -1;
    private Boolean isSelected = false;
    private Boolean isRecordNewSelftape = false;

    public ProjectRole getmProjectRole() {
        return mProjectRole;
    }

    public void setmProjectRole(ProjectRole mProjectRole) {
        this.mProjectRole = mProjectRole;
    }

    public ProfileCredentials getmProfileCredentials() {
        return mProfileCredentials;
    }

    public void setmProfileCredentials(ProfileCredentials mProfileCredentials) {
        this.mProfileCredentials = mProfileCredentials;
    }

    public ArrayList<Take> getmTakes() {
        return mTakes;
    }

    public void setmTakes(ArrayList<Take> mTakes) {
        this.mTakes = mTakes;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public ArrayList<Take> getmEncodeTakes() {
        return mEncodeTakes;
    }

    public void setmEncodeTakes(ArrayList<Take> mEncodeTakes) {
        this.mEncodeTakes = mEncodeTakes;
    }

    public ArrayList<Finals> getmFinalses() {
        return mFinalses;
    }

    public void setmFinalses(ArrayList<Finals> mFinalses) {
        this.mFinalses = mFinalses;
    }

    public Boolean getmLaunchFinal() {
        return mLaunchFinal;
    }

    public void setmLaunchFinal(Boolean mLaunchFinal) {
        this.mLaunchFinal = mLaunchFinal;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Boolean selected) {
        isSelected = selected;
    }

    public Boolean getIsRecordNewSelftape() {
        return isRecordNewSelftape;
    }

    public void setIsRecordNewSelftape(Boolean recordNewSelftape) {
        isRecordNewSelftape = recordNewSelftape;
    }

    /**
     * Identity is the project name alone, compared with String.equals and so case-sensitive. For
     * example, two projects named "Audition" with different takes are equal, and
     * ArrayList.contains or indexOf will match either one. The argument's name is read through its
     * getter and this one's directly, so the argument's name must be set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Project)) {
            return false;
        } else {
            Project project = (Project) obj;
            if (project.getProjectName().equals(this.projectName))
                return true;
            else
                return false;
        }
    }
}
