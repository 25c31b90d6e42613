/*
 * Shows a list of Finals in a grid where tapping an item toggles its selection. Each item's
 * actions play the combined video in an external player, delete it after confirmation, pass it to
 * the owner's launchSlateFragment, or copy it to the movies folder on a background task. The list
 * arrives through the arguments bundle; the fragment edits it in place and, after every change,
 * pushes it to the adapter with setmFinalsItems followed by notifyDataSetChanged. An empty list
 * shows a text view instead and leaves the grid without an adapter. The owner must supply the
 * listener through setmListener, since it is not taken from the host on attach, and onDetach
 * clears it.
 */
package welletix.com.myselftapeapp.Navigation.EncodeSelftape;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import welletix.com.myselftapeapp.Custom.TouchyGridView;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.AlertDialogUtility;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.FileUtility;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 A simple {@link Fragment} subclass.
 Interaction events are reported to the
 {@link EncodeSelftapeFragment.OnEncodeSelftapeFragmentListener} set with setmListener.
 Use the {@link EncodeSelftapeFragment#newInstance} factory method to
 create an instance of this fragment.
 */
public class EncodeSelftapeFragment extends Fragment {

    private static final String TAG = EncodeSelftapeFragment.class.getSimpleName();

    /**
     * Bundle key for the serialized list of Finals.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Shared with the adapter and CopyAsyncTask; grid positions index straight into this list.
     */
    private ArrayList<Finals> mFinalsItems;

    private OnEncodeSelftapeFragmentListener mListener;

    private TouchyGridView mEncodeSelftapeGridView;
    private TextView mEmptyTextView;
    private EncodeSelftapeGridAdapter mEncodeSelftapeGridAdapter;


    public EncodeSelftapeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EncodeSelftapeFragment.
     */
    public static EncodeSelftapeFragment newInstance(ArrayList<Finals> finals) {
        EncodeSelftapeFragment fragment = new EncodeSelftapeFragment();
        Bundle args = new Bundle();
        // ArrayList is Serializable, so the whole list fits in one bundle entry, provided each
        // Finals element is serializable too.
        args.putSerializable(ARG_PARAM1, finals);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFinalsItems = (ArrayList<Finals>) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_encode_selftape, container, false);

        // Find the grid view
        mEncodeSelftapeGridView = (TouchyGridView) rootView.findViewById(R.id.grid_view);
        mEmptyTextView = (TextView) rootView.findViewById(R.id.empty);

        // With no items, neither the adapter nor any click listener is set up.
        if (mFinalsItems.size()==0) {
            mEncodeSelftapeGridView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
        } else {
            mEncodeSelftapeGridView.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.GONE);

            // Setup Grid View
            mEncodeSelftapeGridAdapter = new EncodeSelftapeGridAdapter(getActivity(), R.layout.layout_encode_selftape_grid_item, mFinalsItems, getGridItemWidth());
            mEncodeSelftapeGridAdapter.setmListener(new EncodeSelftapeGridAdapter.EncodeSelftapeGridAdapterListener() {
                @Override
                public void playEncodedSelftape(int position) {
                    // Play in external player
                    Finals tmpFinals = mFinalsItems.get(position);
                    String filePath = tmpFinals.getmCombinedVideoFilePath().toString();

                    File videoFile = new File(filePath);
                    // The authority must match a FileProvider declared for the app; the resulting
                    // content URI lets the external player read the file.
                    Uri videoUri = FileProvider.getUriForFile(getActivity(), "welletix.com.myselftapeapp.provider", videoFile);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(videoUri, "video/*");
                    // Without this flag the receiving app cannot open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }

                @Override
                public void deleteEncodedSelftape(final int position) {
                    // Prompt the user
                    AlertDialogUtility.showAlertDialog(getActivity(),
                            getActivity().getString(R.string.selftape_delete_title),
                            getActivity().getString(R.string.selftape_delete_msg),
                            getActivity().getString(R.string.selftape_delete_delete),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    // Delete the encoded Selftape
                                    Finals tmpFinal = mFinalsItems.get(position);

                                    // Delete the object from the array to signify deletion successful
                                    mFinalsItems.remove(tmpFinal);

                                    // Redisplay the grid view
                                    mEncodeSelftapeGridAdapter.setmFinalsItems(mFinalsItems);
                                    mEncodeSelftapeGridAdapter.notifyDataSetChanged();

                                    Toast.makeText(getActivity(), R.string.selftape_delete_successful, Toast.LENGTH_LONG).show();

                                    // The owner is told only after the local list has changed, and
                                    // receives the removed item.
                                    mListener.updateProjectObject(tmpFinal);
                                }

                            },
                            getActivity().getString(R.string.selftape_delete_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            },
                            true);
                }

                @Override
                public void resendEmail(int position) {
                    // Resend video email for Final Approval
                    Finals tmpFinals = mFinalsItems.get(position);

                    // Send Callback
                    mListener.launchSlateFragment(tmpFinals);
                }

                @Override
                public void exportVideoToMediaFolder(int position) {
                    String file = mFinalsItems.get(position).getmCombinedVideoFileName();
                    Log.d(TAG, "file: " + file);
                    // For "take.mp4" the base is "take" and the extension "mp4"; the dot is added
                    // back in doInBackground.
                    String base = FilenameUtils.getBaseName(file);
                    Log.d(TAG, "base: " + base);
                    String ext = FilenameUtils.getExtension(file);
                    Log.d(TAG, "extension: " + ext);

                    // Arguments travel as Objects in a fixed order: index 0 the position, 1 the
                    // base name, 2 the extension.
                    new CopyAsyncTask().execute(position, base, ext);

                }
            });
            mEncodeSelftapeGridView.setAdapter(mEncodeSelftapeGridAdapter);

            // Handler for when the user clicks on the Grid View
            mEncodeSelftapeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Select the grid view item
                    for (int i = 0; i < mFinalsItems.size(); i++) {
                        Finals tmpFinals = mFinalsItems.get(i);
                        if (i == position) {
                            tmpFinals.setmToggle(!tmpFinals.getmToggle());
                        } else {
                            tmpFinals.setmToggle(false);
                        }
                        // set writes back the same object; the adapter refresh below redraws the
                        // grid.
                        mFinalsItems.set(i, tmpFinals);
                    }
                    mEncodeSelftapeGridAdapter.setmFinalsItems(mFinalsItems);
                    mEncodeSelftapeGridAdapter.notifyDataSetChanged();
                }
            });
            mEncodeSelftapeGridView.setOnNoItemClickListener(new TouchyGridView.OnNoItemClickListener() {
                @Override
                public void onNoItemClick() {
                    // Tapping empty grid space clears every selection.
                    resetFinalsToInitialState();
                    Log.d(TAG, "Encode Selftape Grid clicked on no grid item region");
                }
            });
        }

        return rootView;
    }

    /**
     * Divides the device width evenly among the columns with integer division: 1080 px over 3
     * columns gives 360 px, while 1000 px over 3 gives 333 and leaves 1 px unused. It also sets
     * the grid's column count and width, so mEncodeSelftapeGridView must already have been found.
     */
    public int getGridItemWidth() {
        int deviceWidth = DeviceUtility.getDeviceWidth(getActivity());
        int numberofCols = DeviceUtility.getNumberofCols2(getActivity());
        int gridItemWidth = (deviceWidth / numberofCols);

        mEncodeSelftapeGridView.setNumColumns(numberofCols);
        mEncodeSelftapeGridView.setColumnWidth(gridItemWidth);

        return gridItemWidth;
    }

    /**
     * Recomputes the width, for example after the device width changes, and lets the adapter
     * redraw its items at the new size.
     */
    public void resizeGridItems() {
        // Redraw Grid View
        int singleItemWidth = getGridItemWidth();
        mEncodeSelftapeGridAdapter.setmGridItemWidth(singleItemWidth);
        mEncodeSelftapeGridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener has to be set again through setmListener after reattaching, before any
        // delete or resend.
        mListener = null;
    }

    // Reset project items to initial state
    private void resetFinalsToInitialState() {
        // Skips the adapter refresh when the list is empty.
        if (mFinalsItems.size() > 0) {
            for (int i = 0; i < mFinalsItems.size(); i++) {
                Finals tmpFinals = mFinalsItems.get(i);
                tmpFinals.setmToggle(false);
                mFinalsItems.set(i, tmpFinals);
            }
            mEncodeSelftapeGridAdapter.setmFinalsItems(mFinalsItems);
            mEncodeSelftapeGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks for interactions in this fragment that the owner
     * of the fragment has to handle.
     */
    public interface OnEncodeSelftapeFragmentListener {
        void launchSlateFragment(Finals finals);
        void updateProjectObject(Finals finals);
    }

    public void setmListener(OnEncodeSelftapeFragmentListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Copies one item's combined video into the movies folder off the main thread while an
     * indeterminate progress dialog is shown; the Boolean result picks the success or failure
     * toast.
     */
    private class CopyAsyncTask extends AsyncTask<Object, Boolean, Boolean> {
        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the dialog is up before the copy starts.
            mProgress = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.takes_photos_export_to_photo_album), true);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result;
            try {
                // Create a file to copy to
                File newFile = FileUtility.createFileInMovieFolder((String) params[1], "." + (String) params[2]);

                // Copy file content
                FileUtility.copyAndRenameFile(getActivity(), mFinalsItems.get((Integer) params[0]).getmCombinedVideoFilePath(), newFile);
            } catch (IOException e) {
                // An IOException from creating or copying the file is reported to Crashlytics and
                // turned into a false result rather than thrown.
                Crashlytics.logException(e);
                result = false;
                e.printStackTrace();
                return result;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread once the copy ends, so the dialog closes before the toast
            // appears.
            mProgress.dismiss();

            if (result) {
                Toast.makeText(getContext(), R.string.takes_photos_export_success_title, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.takes_photos_export_failed_title, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
