/*
 * Binds a list of Finals items to grid cells, each showing a thumbnail, a 1-based index, duration,
 * project title, role and encode date, plus play, export, resend and delete controls. getView
 * inflates a new cell on every call, sizes it to the given width and a 160dp height, and tags each
 * control with its position. Each click handler reads that tag back and passes the position to the
 * EncodeSelftapeGridAdapterListener set through setmListener. getCount and getItem read
 * mFinalsItems directly, so the list set through setmFinalsItems is what the grid shows, and each
 * item's toggle flag chooses between its overlay and its image layout.
 */
package welletix.com.myselftapeapp.Navigation.EncodeSelftape;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.BitmapUtility;
import welletix.com.myselftapeapp.Utility.DeviceUtility;

import java.util.ArrayList;

public class EncodeSelftapeGridAdapter extends ArrayAdapter<Finals> {

    /*
    UI Elements
     */
    private static class ViewHolder {
        private LinearLayout mEncodeSelftapeGridLayout;
        private ImageView mEncodeImage;
        private RelativeLayout mOverlayLayout;
        private RelativeLayout mImageLayout;
        private LinearLayout mPlayLayout;
        private LinearLayout mExportLayout;
        private LinearLayout mResendLayout;
        private LinearLayout mDeleteLayout;
        private TextView mIndexText;
        private TextView mDurationText;
        private TextView mProjectTitleText;
        private TextView mRoleText;
        private TextView mDateEncodedText;
    }

    /*
    Instance Variables
     */
    private final String DEBUG = EncodeSelftapeGridAdapter.class.getSimpleName();
    /**
     * The list the grid actually reads; getCount and getItem use this field rather than the
     * ArrayAdapter's own list, so replacing it with setmFinalsItems changes what later redraws
     * show.
     */
    private ArrayList<Finals> mFinalsItems;
    /**
     * Scratch field overwritten on each getView call; only the item of the call in progress is
     * meaningful here.
     */
    private Finals mFinalsItem;
    private int mGridItemResourceId;
    private Context mContext;
    /**
     * Also overwritten per call; the holder that belongs to a cell is the one stored as that
     * cell's tag.
     */
    private ViewHolder mViewHolder;
    /**
     * Cell width in pixels, used both for the cell's layout and as the target width when decoding
     * thumbnails.
     */
    private int mGridItemWidth;
    /**
     * Receives all four control actions; it has to be set before any control in a cell is clicked.
     */
    private EncodeSelftapeGridAdapterListener mListener;

    public EncodeSelftapeGridAdapter(Context context, int resource, ArrayList<Finals> objects, int gridItemWidth) {
        super(context, resource, objects);
        this.mFinalsItems = objects;
        this.mGridItemResourceId = resource;
        this.mContext = context;
        this.mGridItemWidth = gridItemWidth;
    }

    @Override
    public int getCount() {
        return mFinalsItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call builds a fresh cell with fresh tags and click
        // listeners.
        View view = LayoutInflater.from(getContext()).inflate(mGridItemResourceId, parent, false);
        mViewHolder = new ViewHolder();

        mViewHolder.mEncodeSelftapeGridLayout = (LinearLayout) view.findViewById(R.id.encode_selftape_grid_layout);
        // Height is 160dp converted to pixels for this device, the same height the thumbnail
        // decode aims for.
        mViewHolder.mEncodeSelftapeGridLayout.setLayoutParams(new AbsListView.LayoutParams(mGridItemWidth, DeviceUtility.getPixelValueFromDp(mContext, 160)));
        mViewHolder.mOverlayLayout = (RelativeLayout) view.findViewById(R.id.overlay_layout);
        mViewHolder.mImageLayout = (RelativeLayout) view.findViewById(R.id.image_layout);
        mViewHolder.mPlayLayout = (LinearLayout) view.findViewById(R.id.play_layout);
        mViewHolder.mExportLayout = (LinearLayout) view.findViewById(R.id.export_layout);
        mViewHolder.mResendLayout = (LinearLayout) view.findViewById(R.id.resend_layout);
        mViewHolder.mDeleteLayout = (LinearLayout) view.findViewById(R.id.delete_layout);
        mViewHolder.mIndexText = (TextView) view.findViewById(R.id.index_text);
        mViewHolder.mDurationText = (TextView) view.findViewById(R.id.duration_text);
        mViewHolder.mProjectTitleText = (TextView) view.findViewById(R.id.project_title_text);
        mViewHolder.mRoleText = (TextView) view.findViewById(R.id.role_text);
        mViewHolder.mDateEncodedText = (TextView) view.findViewById(R.id.date_encoded_text);
        mViewHolder.mEncodeImage = (ImageView) view.findViewById(R.id.encode_image);
        // The position stored on each control is what the click handlers read back, so each
        // handler acts on the cell it belongs to.
        mViewHolder.mPlayLayout.setTag(position);
        mViewHolder.mExportLayout.setTag(position);
        mViewHolder.mResendLayout.setTag(position);
        mViewHolder.mDeleteLayout.setTag(position);
        view.setTag(mViewHolder);

        mFinalsItem = getItem(position);

        if (mFinalsItem != null && mFinalsItem.getmThumbnailFilePath() != null) {
            // Decoded at the cell's size; with a width of 300 the target is 300 by the pixel value
            // of 160dp.
            Bitmap bitmap = BitmapUtility.decodeImageFile(mFinalsItem.getmThumbnailFilePath().toString(), mGridItemWidth, DeviceUtility.getPixelValueFromDp(mContext, 160));
            mViewHolder.mEncodeImage.setImageBitmap(bitmap);

        } else {
            // Clears the image when there is no item or no thumbnail path.
            mViewHolder.mEncodeImage.setImageBitmap(null);
        }

        // Index shown is 1-based: position 0 shows "1", position 4 shows "5".
        mViewHolder.mIndexText.setText(String.format("%d", position + 1));
        mViewHolder.mDurationText.setText(mFinalsItem.getmDuration());
        mViewHolder.mProjectTitleText.setText(mFinalsItem.getmProjectTitle());
        mViewHolder.mRoleText.setText(mFinalsItem.getmRoleInProject());
        mViewHolder.mDateEncodedText.setText(mFinalsItem.getmDateEncoded());

        // A toggled item shows its overlay layout and hides the image layout; otherwise the
        // reverse.
        if (mFinalsItem.getmToggle()) {
            mViewHolder.mOverlayLayout.setVisibility(View.VISIBLE);
            mViewHolder.mImageLayout.setVisibility(View.GONE);
        } else {
            mViewHolder.mOverlayLayout.setVisibility(View.GONE);
            mViewHolder.mImageLayout.setVisibility(View.VISIBLE);
        }

        mViewHolder.mPlayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag was set from an int, so toString followed by parseInt gives back the
                // same position.
                int position = Integer.parseInt(((LinearLayout)v).getTag().toString());
                Log.d(DEBUG, String.format("Play Video Clicked positon %d", position));
                mListener.playEncodedSelftape(position);
            }
        });

        mViewHolder.mExportLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = Integer.parseInt(((LinearLayout)v).getTag().toString());
                Log.d(DEBUG, String.format("Export Video Clicked positon %d", position));
                mListener.exportVideoToMediaFolder(position);
            }
        });


        mViewHolder.mResendLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = Integer.parseInt(((LinearLayout)v).getTag().toString());
                Log.d(DEBUG, String.format("Clicked positon %d", position));
                mListener.resendEmail(position);
            }
        });

        mViewHolder.mDeleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = Integer.parseInt(((LinearLayout)v).getTag().toString());
                Log.d(DEBUG, String.format("Clicked positon %d", position));
                mListener.deleteEncodedSelftape(position);
            }
        });

        return view;
    }

    @Override
    public Finals getItem(int position) {
        // Reads from mFinalsItems, throwing IndexOutOfBoundsException for a position outside that
        // list.
        return mFinalsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item ID, so IDs are not stable when the list changes.
        return position;
    }

    public void setmFinalsItems(ArrayList<Finals> mFinalsItems) {
        this.mFinalsItems = mFinalsItems;
    }

    public void setmListener(EncodeSelftapeGridAdapterListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Only cells built after this call use the new width.
     */
    public void setmGridItemWidth(int mGridItemWidth) {
        this.mGridItemWidth = mGridItemWidth;
    }

    /**
     * Each method gets the position of the cell whose control was clicked.
     */
    public interface EncodeSelftapeGridAdapterListener
    {
        void playEncodedSelftape(int position);
        void exportVideoToMediaFolder(int position);
        void resendEmail(int position);
        void deleteEncodedSelftape(int position);
    }

}
