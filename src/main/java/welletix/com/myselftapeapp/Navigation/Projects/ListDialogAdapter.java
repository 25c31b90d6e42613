/*
 * ArrayAdapter that draws each ListDialogItem as a row with one button, showing the item's text
 * and, if set, its color. Each new row caches its button and the layout's original text colors in
 * a ViewHolder kept in the row's tag. Recycled rows reuse that holder and can be reset to the
 * original color.
 */
package welletix.com.myselftapeapp.Navigation.Projects;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import welletix.com.myselftapeapp.Models.ListDialogItem;
import welletix.com.myselftapeapp.R;

import java.util.ArrayList;

public class ListDialogAdapter extends ArrayAdapter<ListDialogItem> {

    private Context mContext;
    private ListDialogItem mListDialogItem;
    private ArrayList<ListDialogItem> mListDialogItems;
    private ViewHolder mViewHolder;

    /**
     * Holds the row's button and the text colors it was inflated with, so a recycled row can
     * restore them.
     */
    private static class ViewHolder{

        private Button mListButton;
        private ColorStateList mLayoutTextColors;
    }

    public ListDialogAdapter(Context context, int resource, ArrayList<ListDialogItem> listDialogItems) {
        super(context, resource, listDialogItems);

        this.mContext = context;
        this.mListDialogItems = listDialogItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_list_item, parent, false);
            // The holder is built only for a newly inflated row. Recycled rows fetch it back from
            // the tag, so findViewById runs once per row view.
            mViewHolder = new ViewHolder();
            mViewHolder.mListButton = (Button)convertView.findViewById(R.id.listItemButton);
            // The colors are captured before any item color is applied, so they are the layout's
            // default colors.
            mViewHolder.mLayoutTextColors = mViewHolder.mListButton.getTextColors();
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder)convertView.getTag();
        }

        // Reads from the same list handed to the ArrayAdapter constructor, so the positions match
        // getItem.
        mListDialogItem = getListDialogItem(position);
        mViewHolder.mListButton.setText(mListDialogItem.getmListText());
        // A null color gives the layout's text color, also in a row recycled from a colored item.
        if (mListDialogItem.getmTextColor() != null) {
            mViewHolder.mListButton.setTextColor(mListDialogItem.getmTextColor());
        } else {
            mViewHolder.mListButton.setTextColor(mViewHolder.mLayoutTextColors);
        }

        return convertView;
    }

    public ListDialogItem getListDialogItem(int position) {
        return mListDialogItems.get(position);
    }
}
