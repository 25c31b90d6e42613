/*
 * Describes one row of a list dialog: the text to show, a text colour, and the take and project
 * positions the row refers to.
 */
package welletix.com.myselftapeapp.Models;

import welletix.com.myselftapeapp.R;

import java.io.Serializable;

public class ListDialogItem implements Serializable {

    int mTakePosition;
    int mProjectPosition;
    String mListText;
    /**
     * Holds a colour resource id, not a colour value, so it must be resolved through resources
     * before it is applied; it starts as the light grey resource.
     */
    Integer mTextColor = R.color.gray_light;

    public String getmListText() {
        return mListText;
    }

    public void setmListText(String mListText) {
        this.mListText = mListText;
    }

    public int getmTakePosition() {
        return mTakePosition;
    }

    public void setmTakePosition(int mTakePosition) {
        this.mTakePosition = mTakePosition;
    }

    public int getmProjectPosition() {
        return mProjectPosition;
    }

    public void setmProjectPosition(int mProjectPosition) {
        this.mProjectPosition = mProjectPosition;
    }

    public Integer getmTextColor() {
        return mTextColor;
    }

    public void setmTextColor(Integer mTextColor) {
        this.mTextColor = mTextColor;
    }
}
