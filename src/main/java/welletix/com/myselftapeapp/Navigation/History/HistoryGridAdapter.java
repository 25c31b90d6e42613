package welletix.com.myselftapeapp.Navigation.History;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * getCount and getItem are overridden to read mFinalsItems, so a list passed to setmFinalsItems is
 * what the grid shows, not the list given to the superclass.
 */
public class HistoryGridAdapter extends ArrayAdapter<Finals> {

    private final String DEBUG = "DEBUG";
    /*Holds a reference to the current context of the adaper*/
    private Context mContext;
    /*Holds a lit of Finals item needed to populate the history grids*/
    private ArrayList<Finals> mFinalsItems;
    /*Holds reference to adapter's listener*/
    private OnHistoryGridApapterListener mListener;
    /*Holds the resource id of the value of the layout that is used for each individual items in the grid*/
    private int mGridItemResourceId;


    public HistoryGridAdapter(Context context, int resource,
                              ArrayList<Finals> objects) {
        super(context, resource, objects);
        mFinalsItems = objects;
        mGridItemResourceId = resource;
        mContext = context;
    }

    /**
     * Shared by every getView call and overwritten on each, so the image callback below works from
     * final copies instead.
     */
    private Finals mFinalsItem;
    private ViewHolder mViewHolder;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; its holder is kept as the
        // view's tag for reuse.
        if(convertView== null){
            convertView = LayoutInflater.from(getContext())
                    .inflate(mGridItemResourceId, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.mIndeterminateProgressLayout = (RelativeLayout) convertView.findViewById(R.id.indeterminate_progress_layout);
            mViewHolder.mImageLayout = (RelativeLayout) convertView.findViewById(R.id.image_layout);
            mViewHolder.mHistoryImage = (ImageView) convertView.findViewById(R.id.history_image);
            mViewHolder.mDurationText = (TextView) convertView.findViewById(R.id.duration_text);
            mViewHolder.mProjectTitleText = (TextView) convertView.findViewById(R.id.project_title_text);
            mViewHolder.mRoleText = (TextView) convertView.findViewById(R.id.role_text);
            mViewHolder.mDateEncodedText = (TextView) convertView.findViewById(R.id.date_encoded_text);
            mViewHolder.mEmailRecipientsText = (TextView) convertView.findViewById(R.id.email_recipients_text);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        mFinalsItem = getItem(position);
        mViewHolder.mDurationText.setText(mFinalsItem.getmDuration());
        mViewHolder.mProjectTitleText.setText(mFinalsItem.getmProjectTitle());
        mViewHolder.mRoleText.setText(mFinalsItem.getmRoleInProject());
        mViewHolder.mDateEncodedText.setText(mFinalsItem.getmDateEncoded());
        // Each recipient item is added to the text after a comma. A comma-separated value becomes
        // one entry per line, with spaces around the commas dropped: "a , b" shows as "a\nb\n",
        // and an item added after that line break joins the list. A single value without a comma
        // is shown as is.
        String emailRecipientsString ="";
        if(mFinalsItem.getmRecipientEmails() != null) {
            for (int index = 0; index < mFinalsItem.getmRecipientEmails().size(); index++) {
                emailRecipientsString += (index > 0 ? "," : "") + (mFinalsItem.getmRecipientEmails().get(index)).getmEmail() ;
                if(emailRecipientsString.contains(",")){
                    List<String> emails = Arrays.asList(emailRecipientsString.split("\\s*,\\s*"));
                    emailRecipientsString = "";
                    for(int index2 = 0; index2 < emails.size(); index2++){
                        emailRecipientsString +=  String.format("%s\n", emails.get(index2));
                    }
                }
            }
        }
        mViewHolder.mEmailRecipientsText.setText(emailRecipientsString);
        /*Load the thumbnail with Picasso, which also caches it*/
        if(mFinalsItem.getmThumbUrl() != null) {
        /*Keep this item's holder and data for the asynchronous callback*/
        final ViewHolder viewHolder = mViewHolder;
        // The callback may run after this method returns and after the fields are reused for
        // another position.
        final Finals finalsItem = mFinalsItem;

        // Scaled to the history image dimensions; on failure the error drawable is shown in the
        // image view.
        Picasso.with(mContext).load(mFinalsItem.getmThumbUrl())
                .resizeDimen(R.dimen.history_image_width, R.dimen.history_image_height)
                .error(R.drawable.phone_record_selftape)
                .into(mViewHolder.mHistoryImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(DEBUG, String.format("Position;%d", position+1));
                        Log.d(DEBUG, String.format("Image Caching Success %s",finalsItem.getmThumbUrl()));

                        // Only success swaps the spinner for the image; onError leaves both
                        // layouts as they are.
                        viewHolder.mIndeterminateProgressLayout.setVisibility(View.GONE);
                        viewHolder.mImageLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        Log.d(DEBUG, String.format("Image Caching Failed %s", finalsItem.getmThumbUrl()));
                    }
                });
        } else {
            // A recycled cell drops the thumbnail and state of the item it showed before.
            Picasso.with(mContext).cancelRequest(mViewHolder.mHistoryImage);
            mViewHolder.mIndeterminateProgressLayout.setVisibility(View.VISIBLE);
            mViewHolder.mImageLayout.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return mFinalsItems.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Finals getItem(int position) {
        return mFinalsItems.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered or replaced.
        return position;
    }

    /**
     * Replaces the reference only; the caller must call notifyDataSetChanged, as the fragment
     * does, for the grid to redraw.
     */
    public void setmFinalsItems(ArrayList<Finals> mFinalsItems) {
        this.mFinalsItems = mFinalsItems;
    }



    public void setmListener(OnHistoryGridApapterListener mListener) {
        this.mListener = mListener;
    }

    /*Views Holder pattern*/
    private static class ViewHolder{
        private TextView mDurationText;
        private ImageView mHistoryImage;
        private TextView mProjectTitleText;
        private TextView mRoleText;
        private TextView mDateEncodedText;
        private TextView mEmailRecipientsText;
        private RelativeLayout mIndeterminateProgressLayout;
        private RelativeLayout mImageLayout;
    }

    /*
    *OnHistoryGridApapterListener define the behaviors that the parent/Fragment class that has implemented this rule must
    *supply.
     */
    public interface OnHistoryGridApapterListener{
        void onImageLoadSuccess(int position);
    }
}
