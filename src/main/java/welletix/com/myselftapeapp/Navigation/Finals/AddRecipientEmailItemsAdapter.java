/*
 * Backs a list of editable recipient email rows, each with an autocomplete field and a remove
 * button that is hidden on the first row. Rows are recycled through a ViewHolder that records
 * which position it is showing at the moment. A text watcher, added once when a row is inflated,
 * writes whatever is typed into the RecipientEmailItem at that position, so the backing list holds
 * the edited addresses. This adapter only shows or hides the remove button and sets no click
 * handler on it.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import welletix.com.myselftapeapp.Models.RecipientEmailItem;
import welletix.com.myselftapeapp.R;

import java.util.ArrayList;

public class AddRecipientEmailItemsAdapter extends ArrayAdapter<RecipientEmailItem> {

    /*
    UI Elements
     */
    private static class ViewHolder {
        private AutoCompleteTextView mEmailAutoCompleteTextView;
        private Button mRemoveButton;
        /**
         * Position the row currently displays; it is rewritten on every bind and read by the text
         * watcher when the text changes.
         */
        private int mPosition;
    }

    /*
    Instance Variables
     */
    private ArrayList<RecipientEmailItem> mRecipientEmailItems;
    /**
     * Points at the holder of the last row bound; each row's own holder is the one stored as its
     * view's tag.
     */
    private ViewHolder mViewHolder;
    private int mListItemResourceId;
    private RecipientEmailItem mRecipientEmailItem;
    private Context mContext;

    public AddRecipientEmailItemsAdapter(Context context, int resource, ArrayList<RecipientEmailItem> objects) {
        super(context, resource, objects);
        this.mRecipientEmailItems = objects;
        this.mListItemResourceId = resource;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(mListItemResourceId, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.mEmailAutoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.emailAutoCompleteTextView);
            mViewHolder.mRemoveButton = (Button) view.findViewById(R.id.removeButton);
            view.setTag(mViewHolder);
            // What the user types is kept in the item the row shows now.
            final ViewHolder viewHolder = mViewHolder;
            mViewHolder.mEmailAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The item is looked up when the text changes, not when the watcher is
                    // created, so after a row is recycled the text goes to the item it shows now.
                    getRecipientEmailItem(viewHolder.mPosition).setmEmail(s.toString());
                }
            });
        } else {
            view = convertView;
            // A recycled row keeps its holder and watcher; only the holder's position and the
            // row's contents are updated below.
            mViewHolder = (AddRecipientEmailItemsAdapter.ViewHolder) view.getTag();
        }

        mRecipientEmailItem = getRecipientEmailItem(position);
        mViewHolder.mPosition = position;

        if(position == 0){
            // first position does not have remove button
            mViewHolder.mRemoveButton.setVisibility(View.GONE);
        } else {
            mViewHolder.mRemoveButton.setVisibility(View.VISIBLE);
        }

        // The text is set every time so a recycled row never shows the previous row's email. The
        // position is set first, so the watcher stores this text back in this row's own item.
        mViewHolder.mEmailAutoCompleteTextView.setText(mRecipientEmailItem.getmEmail());

        return view;
    }

    private RecipientEmailItem getRecipientEmailItem(int position)
    {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return mRecipientEmailItems.get(position);
    }

}
