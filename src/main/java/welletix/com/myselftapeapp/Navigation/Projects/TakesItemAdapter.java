package welletix.com.myselftapeapp.Navigation.Projects;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.BitmapUtility;

import java.util.ArrayList;

/**
 * ArrayAdapter to supply views to the TakesGridView
 */
public class TakesItemAdapter extends ArrayAdapter<Take> {

    private ArrayList<Take>         mTakeItems;             // data item object
    private int                     mGridItemResourceId;    // layout id
    private Context                 mContext;               // context
    private int                     mGridItemWidth;         // gridview item width in pixel
    private int                     mGridItemHeight;        // gridview item height in pixel

    /**
     * Unboxed in getView, so a null flag throws there.
     */
    private Boolean                 isEncode;               // whether the gridview is in encode state


    /**
     * Scratch fields overwritten on every getView call; they only hold meaning during that call.
     */
    private ViewHolder              mViewHolder;            // reduce amount of lookups
    private Take                    mTakeItem;              // item data model object


    /**
     * Needed before any reel, edit, move or delete click. mEncodeTakesListener is needed before
     * any large delete click. A missing listener throws on click.
     */
    private OnTakesItemAdapterListener      mListener;                  // communication with activity
    private OnEncodeTakesItemAdapterListener  mEncodeTakesListener;     // communication with encode activity

    /**
     * constructor
     * @param context           activity context
     * @param resource          layout id
     * @param objects           data model objects
     * @param isEncode          flag indicates if is encode state
     * @param gridItemWidth     gridview item width
     * @param gridItemHeight    gridview item height
     */
    public TakesItemAdapter(Context context, int resource, ArrayList<Take> objects, Boolean isEncode, int gridItemWidth, int gridItemHeight) {
        super(context, resource, objects);

        mTakeItems = objects;
        mGridItemResourceId = resource;
        mContext = context;
        this.isEncode = isEncode;
        mGridItemWidth = gridItemWidth;
        mGridItemHeight = gridItemHeight;
    }

    /**
     * Recycled cells keep their click handlers while showing a different item, so the handlers
     * read the position from the view tag at click time rather than capturing it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // check if viewholder has been initialized before
        if(convertView == null){

            // inflate new view
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(mGridItemResourceId, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.mTakeLayout = (RelativeLayout) convertView.findViewById(R.id.takeLayout);
            mViewHolder.mTakeLayout.setLayoutParams(new AbsListView.LayoutParams(mGridItemWidth, mGridItemHeight));
            mViewHolder.mActionLayout = (RelativeLayout) convertView.findViewById(R.id.actionLayout);
            mViewHolder.mImageLayout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);
            mViewHolder.mEncodeActionLayout = (LinearLayout) convertView.findViewById(R.id.encode_action_layout);
            mViewHolder.mTakeImageButton = (ImageView) convertView.findViewById(R.id.takeImageButton);

            mViewHolder.mVideoTimeDurationTextView = (TextView) convertView.findViewById(R.id.videoTimeDurationTextView);
            mViewHolder.mIdTextView = (TextView) convertView.findViewById(R.id.idTextView);
            mViewHolder.mReelButton = (Button) convertView.findViewById(R.id.reelButton);
            mViewHolder.mEditButton = (Button) convertView.findViewById(R.id.editButton);
            mViewHolder.mMoveButton = (Button) convertView.findViewById(R.id.moveButton);
            mViewHolder.mDeleteButton = (Button) convertView.findViewById(R.id.deleteButton);
            mViewHolder.mCameraMiniImageView = (ImageView) convertView.findViewById(R.id.cameraMiniImageView);
            mViewHolder.mDragImageView     = (ImageView) convertView.findViewById(R.id.drag_image);
            mViewHolder.mLargeDeleteButton = (ImageView) convertView.findViewById(R.id.large_delete_button);
            mViewHolder.mEncodeActionRoundedCornerLayout = (RelativeLayout) convertView.findViewById(R.id.encode_action_rounded_corner);


            // button click listeners
            mViewHolder.mReelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // get position of item from tag
                    int pos = Integer.parseInt(((Button) v).getTag().toString());
                    // The reel handler passes the Take itself; the other handlers pass only the
                    // position.
                    Take takeModel = mTakeItems.get(pos);

                    // signal activity that reel button has been pressed
                    mListener.reelButtonPressed(takeModel);

                }
            });

            mViewHolder.mEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // get position of item from tag
                    int pos = Integer.parseInt(((Button) v).getTag().toString());

                    // signal activity that edit button has been pressed
                    mListener.playOrEditButtonPressed(pos);

                }
            });

            mViewHolder.mMoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // get position of item from tag
                    int pos = Integer.parseInt(((Button) v).getTag().toString());

                    // signal activity that move button has been pressed
                    mListener.moveButtonPressed(pos);

                }
            });

            mViewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // get position of item from tag
                    int pos = Integer.parseInt(((Button) v).getTag().toString());

                    // signal activity that delete button has been pressed
                    mListener.deleteButtonPressed(pos);

                }
            });

            mViewHolder.mLargeDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // get position of item from tag
                    int pos = Integer.parseInt(((ImageView) v).getTag().toString());

                    // signal encode activity that large delete button has been pressed
                    mEncodeTakesListener.largeDeleteButtonPressed(pos);

                }
            });

            // cache viewholder
            convertView.setTag(mViewHolder);

        } else {

            // just assign current view to viewholder
            mViewHolder = (ViewHolder) convertView.getTag();

        }


        // The size is applied on every bind, so recycled cells take the size last set with
        // setmGridItemWidth and setmGridItemHeight. The grid's own layout params are kept.
        mViewHolder.mTakeLayout.getLayoutParams().width = mGridItemWidth;
        mViewHolder.mTakeLayout.getLayoutParams().height = mGridItemHeight;

        // tag views with position of item
        mViewHolder.mReelButton.setTag(position);
        // The tags must be refreshed on every bind so that a recycled cell reports its current
        // position and not the one it was first inflated for.
        mViewHolder.mEditButton.setTag(position);
        mViewHolder.mMoveButton.setTag(position);
        mViewHolder.mDeleteButton.setTag(position);
        mViewHolder.mLargeDeleteButton.setTag(position);

        // get model object
        mTakeItem = this.getItem(position);


        mViewHolder.mVideoTimeDurationTextView.setText(mTakeItem.getmTimeDuration());

        if(isEncode) {

            // In encode mode the label is the take's stored position. Otherwise it is the 1-based
            // grid index, e.g. grid position 0 shows "1".
            mViewHolder.mIdTextView.setText(String.format("%d", mTakeItem.getPosition()));

        } else {

            mViewHolder.mIdTextView.setText(String.format("%d",position + 1));

        }

        // set take image
        mViewHolder.mTakeImageButton.setImageBitmap(BitmapUtility.decodeImageFile(mTakeItem.getmImageFilePath().toString(), 128, 128));
        // A tapped image layout hides the action layout for the current mode, and an untapped one
        // shows it. Both branches set visibility so that recycled cells do not keep the previous
        // item's state.
        if(mTakeItem.getIsImageLayoutTapped()) {

            mViewHolder.mImageLayout.setVisibility(View.VISIBLE);

            if(isEncode) {

                mViewHolder.mEncodeActionLayout.setVisibility(View.GONE);

            } else {

                mViewHolder.mActionLayout.setVisibility(View.GONE);

            }


        } else {

            mViewHolder.mImageLayout.setVisibility(View.GONE);

            if(isEncode) {

                mViewHolder.mEncodeActionLayout.setVisibility(View.VISIBLE);
                mViewHolder.mEncodeActionRoundedCornerLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.layout_rounded_corner));

            } else {

                mViewHolder.mActionLayout.setVisibility(View.VISIBLE);

            }


        }

        // A take already added shows "remove", is dimmed to half opacity and hides its overlays.
        // Both branches set every one of these views, so recycled cells reset fully.
        if(mTakeItem.getIsAddTakeButtonClicked()) {

            mViewHolder.mReelButton.setText(R.string.action_remove);
            mViewHolder.mImageLayout.setAlpha(0.5f);
            mViewHolder.mCameraMiniImageView.setVisibility(View.GONE);
            mViewHolder.mVideoTimeDurationTextView.setVisibility(View.GONE);
            mViewHolder.mIdTextView.setVisibility(View.GONE);
            mViewHolder.mDragImageView.setVisibility(View.GONE);

        } else {

            mViewHolder.mReelButton.setText(R.string.action_add);
            mViewHolder.mImageLayout.setAlpha(1.0f);
            mViewHolder.mCameraMiniImageView.setVisibility(View.VISIBLE);
            mViewHolder.mVideoTimeDurationTextView.setVisibility(View.VISIBLE);
            mViewHolder.mIdTextView.setVisibility(View.VISIBLE);
            mViewHolder.mDragImageView.setVisibility(View.VISIBLE);

        }

        convertView.requestLayout();

        return convertView;

    }

    /**
     * set cell view width
     *
     * @param mGridItemWidth
     */
    public void setmGridItemWidth(int mGridItemWidth) {
        this.mGridItemWidth = mGridItemWidth;
    }

    /**
     * get cell view width
     *
     * @return
     */
    public int getmGridItemWidth() {
        return mGridItemWidth;
    }

    /**
     * get cell view height
     *
     * @return
     */
    public int getmGridItemHeight() {
        return mGridItemHeight;
    }

    /**
     * set cell view height
     *
     * @param mGridItemHeight
     */
    public void setmGridItemHeight(int mGridItemHeight) {
        this.mGridItemHeight = mGridItemHeight;
    }

    /**
     * get data model
     *
     * @return
     */
    public ArrayList<Take> getTakeItems() {
        // Returns the adapter's live list. Changes to it appear in the grid only after
        // notifyDataSetChanged.
        return mTakeItems;
    }

    /**
     * replace item at specified position and refresh the views
     *
     * @param position
     * @param item
     */
    public void set(int position, Take item) {

        // mTakeItems is the list the superclass also reads, so getItem sees the replacement. The
        // notify call redraws the visible cells.
        mTakeItems.set(position, item);
        notifyDataSetChanged();

    }

    /**
     * get reference of object listening to this class
     *
     * @return
     */
    public OnTakesItemAdapterListener getmListener() {
        return mListener;
    }

    /**
     * set reference of object that will listen to this class
     * @param listener
     */
    public void setmListener(OnTakesItemAdapterListener listener) {
        this.mListener = listener;
    }

    /**
     * set reference of object that listens to encode activity
     * @param listener
     */
    public void setmEncodeTakesListener(OnEncodeTakesItemAdapterListener listener){

        mEncodeTakesListener = listener;

    }

    /**
     * interface that will respond to button clicks in each takes gridview cell
     */
    public interface OnTakesItemAdapterListener {

        /**
         * listener for add/remove reel button
         *
         * @param takeItem
         */
        void reelButtonPressed(Take takeItem);

        /**
         * listener for play/edit button
         *
         * @param position
         */
        void playOrEditButtonPressed(int position);

        /**
         * listener for move button
         *
         * @param position
         */
        void moveButtonPressed(int position);

        /**
         * listener for delete button
         *
         * @param position
         */
        void deleteButtonPressed(int position);

    }


    /**
     * respond to button clicks in the encode gridview
     */
    public interface OnEncodeTakesItemAdapterListener {

        /**
         * The position comes from the large delete button's tag at click time.
         */
        void largeDeleteButtonPressed(int position);

    }


    /**
     * ViewHolder class to cache the view of each individual cell and
     * to reduce view lookup
     */
    private static class ViewHolder {

        private RelativeLayout      mTakeLayout;
        private RelativeLayout      mActionLayout;
        private ImageView           mCameraMiniImageView;
        private RelativeLayout      mImageLayout;
        private LinearLayout        mEncodeActionLayout;
        private ImageView           mTakeImageButton;

        private TextView            mVideoTimeDurationTextView;
        private TextView            mIdTextView;
        private Button              mReelButton;
        private Button              mEditButton;
        private Button              mMoveButton;
        private Button              mDeleteButton;
        private ImageView           mDragImageView;

        private ImageView           mLargeDeleteButton;
        private RelativeLayout      mEncodeActionRoundedCornerLayout;

    }

}
