/*
 * One recipient address with a numeric id; the address starts as an empty string, so reading it
 * before setting gives a String rather than null.
 */
package welletix.com.myselftapeapp.Models;

import java.io.Serializable;

public class RecipientEmailItem implements Serializable {

    private String mEmail = "";
    private int mEmailId;

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public int getmEmailId() {
        return mEmailId;
    }

    public void setmEmailId(int mEmailId) {
        this.mEmailId = mEmailId;
    }
}
