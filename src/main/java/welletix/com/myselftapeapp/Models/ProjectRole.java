/*
 * Pairs a project title and the role played in it with a LoginCredentials object; all three are
 * set and read through plain accessors with no checks.
 */
package welletix.com.myselftapeapp.Models;

import java.io.Serializable;

public class ProjectRole implements Serializable {

    private String mProjectTitle;
    private String mRoleInProject;
    /**
     * Serializing a ProjectRole also writes this object, so LoginCredentials must itself be
     * serializable.
     */
    private LoginCredentials mLoginCredentials;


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

    public LoginCredentials getmLoginCredentials() {
        return mLoginCredentials;
    }

    public void setmLoginCredentials(LoginCredentials mLoginCredentials) {
        this.mLoginCredentials = mLoginCredentials;
    }
}
