/*
 * Screen for one project's takes: a grid of all takes, a horizontal strip of takes picked for a
 * combined selftape, and a grid of finished selftapes that a segmented switch swaps in for the
 * takes grid. The Project comes from the fragment arguments. The strip adapter is built when the
 * view is created and the other two on every resume. Each change to either take list's contents or
 * order goes out through OnTakesSelectedListener.saveTakes. Takes enter or leave the strip by the
 * reel button, the large delete button or a drag between grids, which share processDragEvent and
 * mDraggedTake. setListener must come first, since the handlers call the listener directly.
 */
package welletix.com.myselftapeapp.Navigation.Projects;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Custom.CustomHorizontalScrollView;
import welletix.com.myselftapeapp.Custom.TouchyGridView;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.ListDialogItem;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Navigation.EncodeSelftape.EncodeSelftapeGridAdapter;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.AlertDialogUtility;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.FileUtility;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Utility.TakesUtil;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class TakesFragment extends Fragment {

    private static final String TAG = TakesFragment.class.getSimpleName();
    //Custom Adapter for GridView
    private TakesItemAdapter mProjectTakesItemAdapter, mEncodeTakesItemAdapter;
    /**
     * Adapter for the grid of finished selftapes, over the project's Finals list. It is built
     * again in initialiseFinalAdapter on every resume.
     */
    private EncodeSelftapeGridAdapter mEncodeSelftapeGridAdapter;
    /**
     * mProjectGridView shows every take and mEncodeGridView the strip. Both send drags to
     * processDragEvent, which tells them apart by reference.
     */
    private TouchyGridView mProjectGridView, mEncodeGridView;
    private ImageButton mEncodeButton;
    private TextView mAddTakesText;
    private SegmentedGroup mSegmentedGroup;
    private RadioButton mTakesRadioButton;
    private RadioButton mMySelfTapeRadioButton;
    private TouchyGridView mMySelftapeGridView;
    /**
     * Holds mEncodeGridView when the strip is wider than the space it is given;
     * smoothScrollEncodingToPosition scrolls it.
     */
    private CustomHorizontalScrollView mHorizontalScrollView;
    /**
     * Set by showSelftapeSegmentOnResume and cleared by the next onResume, which then switches to
     * the selftape tab.
     */
    private boolean shouldShowSelftapes = false;
    //OBJECTS
    private Project mProject;
    // FRAGMENT LISTENER OBJECT
    private OnTakesSelectedListener mListener;
    /**
     * Holds whichever chooser dialog was opened last. Each launch replaces it, and
     * listDialogListener attaches the handlers to the new one.
     */
    private ListDialogFragment mListDialogFragment;
    //DRAGGED TAKE
    private Take mDraggedTake;
    /**
     * True until setEncodeGridViewSize first attaches mEncodeTakesItemAdapter to mEncodeGridView;
     * after that it only notifies the adapter. onCreateView sets it true again because both the
     * view and the adapter are new there.
     */
    private Boolean encodeInit = true;
    private boolean isCameraLaunchedForNoTakes = false;

    /**
     * Looked up in the activity's layout, not the fragment's, so the host layout has to contain
     * info_window_webview.
     */
    private WebView mTakeInfoWindowWebView;

    /**
     * All saved projects, read in onCreate to fill the move dialog and read again just before a
     * move is saved.
     */
    private ArrayList<Project> mProjects;

    SettingsSingleton mSettingsSingleton;

    private final int EDIT_VIDEO_REQUEST_CODE = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsSingleton = SettingsSingleton.getInstance();
        mProjects = mSettingsSingleton.loadProjects(getActivity());
        // The arguments must hold a Project, stored as a Serializable under the key "Project";
        // every later use of mProject depends on it.
        mProject = (Project) getArguments().getSerializable("Project");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_takes, container, false);

        mEncodeGridView = (TouchyGridView) view.findViewById(R.id.encodeGridView);
        mProjectGridView = (TouchyGridView) view.findViewById(R.id.projectGridView);
        mEncodeButton = (ImageButton) view.findViewById(R.id.encodeButton);
        mAddTakesText = (TextView) view.findViewById(R.id.addTakesText);
        mSegmentedGroup = (SegmentedGroup) view.findViewById(R.id.segmented);

        mTakesRadioButton = (RadioButton) view.findViewById(R.id.takes_radio_button);
        mMySelfTapeRadioButton = (RadioButton) view.findViewById(R.id.my_selftape_radio_button);

        mMySelftapeGridView = (TouchyGridView) view.findViewById(R.id.mySelfTapeGridView);
        mHorizontalScrollView = (CustomHorizontalScrollView) view.findViewById(R.id.horizontalScrollView);

        mTakeInfoWindowWebView = (WebView) getActivity().findViewById(R.id.info_window_webview);

        // Load the takes items in the ENCODE Array
        encodeInit = true;
        // launchEncodeTakesAdapter ends in setEncodeGridViewSize, which, with encodeInit true,
        // attaches the new adapter to the new grid instead of notifying an adapter that grid never
        // had.
        launchEncodeTakesAdapter();

        // The launch-final flag is a one-shot request to open on the selftape tab and is cleared
        // here. The radio listener below sets it again whenever the selftape tab is picked, so the
        // project object remembers the open tab.
        if(mProject.getmLaunchFinal()) {
            mMySelftapeGridView.setVisibility(View.VISIBLE);
            mProjectGridView.setVisibility(View.GONE);
            mSegmentedGroup.setVisibility(View.VISIBLE);
            mMySelfTapeRadioButton.setChecked(true);
            mProject.setmLaunchFinal(false);
            updateEncodeSelftapeAdapter();
        } else {
            mMySelftapeGridView.setVisibility(View.GONE);
            mProjectGridView.setVisibility(View.VISIBLE);
            // Checked before the listener is attached, so this does not run the handler below.
            mTakesRadioButton.setChecked(true);
            // The switch is only made visible here when the project has at least one final;
            // otherwise only the takes grid is reachable.
            if(mProject.getmFinalses() != null && mProject.getmFinalses().size() > 0) {
                mSegmentedGroup.setVisibility(View.VISIBLE);
            }
        }

        // Shows one grid, hides the other and stores the choice in the project's launch-final
        // flag. The selftape side also reattaches its adapter so its items rebuild.
        mSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.takes_radio_button) {
                    mMySelftapeGridView.setVisibility(View.GONE);
                    mProjectGridView.setVisibility(View.VISIBLE);
                    mProject.setmLaunchFinal(false);
                }
                else if (checkedId == R.id.my_selftape_radio_button) {
                    mMySelftapeGridView.setVisibility(View.VISIBLE);
                    mProjectGridView.setVisibility(View.GONE);
                    mProject.setmLaunchFinal(true);
                    updateEncodeSelftapeAdapter();
                }
                mProjectGridView.invalidate();
                mMySelftapeGridView.invalidate();
                view.invalidate();
            }
        });

        // A project with no takes opens the camera at once, once per screen (not again when the
        // view returns from the back stack). The null check covers setListener not yet called.
        if(mProject.getmTakes().size() == 0 && mListener != null && !isCameraLaunchedForNoTakes) {
            isCameraLaunchedForNoTakes = true;
            mListener.launchCamera();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both adapters are rebuilt from mProject on every resume and attached to their grids. Any
        // adapter state that was not written back to mProject or passed through saveTakes is lost
        // here.
        initialiseFinalAdapter();
        // Runs after initialiseFinalAdapter, so the selftape grid gets the adapter just built.
        updateEncodeSelftapeAdapter();
        initialiseTakesAdapter(mProject.getmTakes());
        setHasOptionsMenu(true);
        loadTakeWebView();
        // Checking the radio button runs the listener, which shows the selftape grid and sets the
        // launch-final flag; the reset then closes any open selftape item.
        if(shouldShowSelftapes) {
            shouldShowSelftapes = false;
            mMySelfTapeRadioButton.setChecked(true);
            resetFinalsToInitialState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete project and delete all takes only show a dialog here. Their work runs later in
        // the dialog's Yes handler, after this method has already returned true.
        switch (item.getItemId()) {
            case R.id.action_edit_project: {
                mListener.launchEditNewSelfTapeFragment();
                return true;
            }
            case R.id.action_delete_project: {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.take_more_options_delete_project_title)
                        .setMessage(R.string.take_more_options_delete_project_msg)
                        .setNegativeButton(R.string.take_more_options_delete_project_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(R.string.take_more_options_delete_project_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mListener.launchProjectFragment(true);
                                        Toast.makeText(getActivity(),
                                                R.string.take_more_options_delete_project_success,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }
            case R.id.action_delete_all_takes: {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.take_more_options_delete_all_takes_title)
                        .setMessage(R.string.take_more_options_delete_all_takes_msg)
                        .setNegativeButton(R.string.take_more_options_delete_all_takes_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(R.string.take_more_options_delete_all_takes_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Files are deleted for every take in the project grid.
                                        // Strip entries made by populateTake carry the same file
                                        // paths, so the strip needs no pass of its own.
                                        for (Take take : mProjectTakesItemAdapter.getTakeItems()) {
                                            FileUtility.deleteFileAtPath(getActivity(), take.getmVideoFilePath());
                                            FileUtility.deleteFileAtPath(getActivity(), take.getmImageFilePath());
                                        }
                                        mEncodeTakesItemAdapter.clear();
                                        mProjectTakesItemAdapter.clear();
                                        // Saving two empty lists replaces the host's stored takes.
                                        // setEncodeGridViewSize then shows the add-takes hint and
                                        // hides the encode button because the count is zero.
                                        mListener.saveTakes(mProjectTakesItemAdapter.getTakeItems(), mEncodeTakesItemAdapter.getTakeItems());
                                        setEncodeGridViewSize();
                                        Toast.makeText(getActivity(), R.string.take_more_options_delete_all_takes_success, Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .create()
                        .show();
                break;
            }
            case R.id.action_cancel: {
                break;
            }
            case R.id.action_encode_selftape: {
                // The strip's current order is copied into the project first, so the dialog and
                // the slate step see the takes as arranged.
                mProject.setmEncodeTakes(mEncodeTakesItemAdapter.getTakeItems());
                if (mProject.getmEncodeTakes().size() > 0) {
                    launchEncodeDialogFragment();
                } else {
                    Toast.makeText(getActivity(), R.string.take_more_options_encode_selftape_no_takes, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //=========================== DOWN ARROW TIMELINE ===========================//

    /* Drag and Drop Functionality */

    /* Long Click inside the Grid View */
    private Boolean processLongClickEvent(View view) {
        // The clip data is empty because the drop never reads it. The item view travels as local
        // state, and processDragEvent takes its parent to learn which grid the drag came from.
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                view);
        // Returning true lets the grid's long-click listener report the long press as consumed.
        view.startDrag(data, shadowBuilder, view, 0);
        return true;
    }

    /**
     * Shared drag listener of both grids. It returns true for every event; this matters for
     * ACTION_DRAG_STARTED, since a view that returns false there receives no further events, the
     * drop included, for that drag.
     */
    private Boolean processDragEvent(View view, DragEvent event) {
        String dragViewName;
        // The name only labels the log lines.
        if (view == mProjectGridView) {
            dragViewName = "ProjectGridView";
        } else if (view == mEncodeGridView) {
            dragViewName = "EncodeGridView";
        } else {
            dragViewName = "unknown";
        }

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                Log.d("Debug", "ACTION_DRAG_STARTED: " + dragViewName);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d("Debug", "ACTION_DRAG_ENTERED: " + dragViewName);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.d("Debug", "ACTION_DRAG_EXITED: " + dragViewName);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                Log.d("Debug", "ACTION_DRAG_ENDED: " + dragViewName);
                break;
            case DragEvent.ACTION_DROP:
                Log.d("Debug", "ACTION_DROP: " + dragViewName);
                // Local state is the item view passed to startDrag, so its parent is the grid the
                // drag started in.
                View dragView = (View) event.getLocalState();
                GridView oldGridView = (GridView) dragView.getParent();
                GridView targetGridView = (GridView) view;

                //In case the drop region is the same view, re-arrange dragged view
                if (targetGridView == mEncodeGridView) {
                    int dropIndex;
                    Log.d(TAG, "Both are encode grid views");
                    float xLeft = event.getX();
                    float yUp = event.getY();

                    Log.d(TAG, "Drop X: " + xLeft);
                    Log.d(TAG, "Drop Y: " + yUp);

                    if (mEncodeTakesItemAdapter.getCount() > 0) {
                        int itemWidth = mEncodeTakesItemAdapter.getmGridItemWidth();
                        // getDroppedGridPosition returns a slot from 0 up to the strip's current
                        // count.
                        dropIndex = getDroppedGridPosition(xLeft, itemWidth);
                    } else {
                        dropIndex = 0; //drop anywhere you want shlub
                    }

                    // The index of the item in the grid it came from; only the reorder branch
                    // below uses it.
                    int oldPos = oldGridView.getPositionForView(dragView);
                    Log.d(TAG, "Old Position: " + oldPos);
                    Log.d(TAG, "New Position: " + dropIndex);

                    if (oldGridView.equals(targetGridView)) {
                        // A reorder removes the take first, so a slot after its old place moves
                        // down by one. With 4 takes, a drop slot of 4 becomes 3, which means the
                        // end, and a drop on the take's own right half leaves it in place.
                        if (dropIndex > oldPos) {
                            dropIndex = dropIndex - 1;
                        }
                        if (dropIndex < 0) {
                            dropIndex = 0;
                        }
                        rearrangeEncodeTakes(oldPos, dropIndex);
                    } else {
                        // From the project grid: a copy of the take goes in at the slot, unless
                        // the strip already holds it.
                        dropEncodeTakeFunction(dropIndex);
                    }
                } else {
                    // A drag from the strip onto the project grid takes the take out of the strip.
                    // A drop inside the project grid changes nothing.
                    if (!oldGridView.equals(targetGridView)) {
                        dropProjectTakeFunction();
                    }
                }

            default:
                break;
        }

        return true;
    }

    /**
     * Replaces the project grid's adapter with one built from the given list, without changing
     * mProject.
     */
    public void setmProjectTakes(ArrayList<Take> takes) {
        initialiseTakesAdapter(takes);
    }

    /**
     * Sets the strip's column count, item size and total width from its take count, shows either
     * the hint or the encode button, and attaches or refreshes the adapter. Code that changes the
     * strip's contents calls it afterwards, so the columns match the new count.
     */
    public void setEncodeGridViewSize() {
        int encodeItemCount = mEncodeTakesItemAdapter.getCount();
        // One column per take keeps the strip a single row.
        mEncodeGridView.setNumColumns(mEncodeTakesItemAdapter.getCount());
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mEncodeGridView.getLayoutParams();
        //Grid view fixed
        int height = params1.height = (int) getActivity().getResources().getDimension(R.dimen.encode_grid_view_height);

        int minWidth = (int) getActivity().getResources().getDimension(R.dimen.encode_grid_view_width);

        int deviceWidth = DeviceUtility.getDeviceWidth(getActivity());
        int buttonWidth = (int) getActivity().getResources().getDimension(R.dimen.encode_button_width);
        // The strip shares the screen width with the encode button.
        int gridViewWidth = deviceWidth - buttonWidth;

        // The narrowest item width: two sevenths of the space less 60. For a space of 880 it is
        // (820/7)*2 = 234, so a little under four takes show at once.
        int maxItemWidth = ((gridViewWidth-60)/7) * 2;
        minWidth = Math.max(minWidth, maxItemWidth);

        // With no takes the product is 0, so for a positive space the else branch runs and the
        // division below never meets a zero count. With 234-wide items and 880: 3 takes need 702
        // and the strip stays 880. 4 takes need 936; 880/4 = 220 is under 234, so items stay 234
        // and the strip grows to 936 and scrolls.
        if (minWidth*encodeItemCount > gridViewWidth ) {
            minWidth = gridViewWidth/mEncodeTakesItemAdapter.getCount();
            // The even share can only exceed maxItemWidth when the dimension minimum is larger
            // than maxItemWidth; then the takes split the visible space exactly.
            if (minWidth > maxItemWidth) {
                params1.width = gridViewWidth;
            } else {
                minWidth = maxItemWidth;
                params1.width = minWidth*mEncodeTakesItemAdapter.getCount();
            }
        } else {
            params1.width = gridViewWidth;
        }

        if (mEncodeTakesItemAdapter.getCount() == 0) {
            mAddTakesText.setVisibility(View.VISIBLE);
            mEncodeButton.setVisibility(View.GONE);

        } else {
            mAddTakesText.setVisibility(View.GONE);
            mEncodeButton.setVisibility(View.VISIBLE);
        }

        mEncodeTakesItemAdapter.setmGridItemHeight(height);
        mEncodeTakesItemAdapter.setmGridItemWidth(minWidth);
        mEncodeGridView.setColumnWidth(minWidth);
        mEncodeGridView.setLayoutParams(params1);
        if (encodeInit) {
            encodeInit = false;
            mEncodeGridView.setAdapter(mEncodeTakesItemAdapter);
        } else {
            mEncodeTakesItemAdapter.notifyDataSetChanged();
        }
        // The encode button opens the same confirmation as the encode menu item, but without first
        // copying the strip into the project; encodeButtonClicked makes that copy later.
        mEncodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchEncodeDialogFragment();
            }
        });
    }


    /* CUSTOM ALERTS */
    private Bundle populateEncodeListItems() {
        // Builds the encode dialog's arguments: a title listing the strip's takes in strip order
        // by their 1-based place in the project grid, and a single confirm item.
        Bundle bundle = new Bundle();
        ArrayList<ListDialogItem> listItems = new ArrayList<>();
        String text = "";
        for(int i=0; i<mEncodeTakesItemAdapter.getCount(); i++) {
            Take encodeTake = mEncodeTakesItemAdapter.getItem(i);
            int projectTakePosition = mProjectTakesItemAdapter.getPosition(encodeTake);
            // The comma goes before every entry but the first. For strip takes at project places 2
            // and 0 the text is " 3, 1".
            if (i >= 1) {
                text += ",";
            }
            text += String.format(" %d", projectTakePosition+1);
        }

        // The list sits between the start and end messages, with a blank line on each side.
        String titleMessage = String.format("%s \n\n %s \n\n %s", getActivity().getString(R.string.launch_selftape_encoding_msg_start),
                text, getActivity().getString(R.string.launch_selftape_encoding_msg_end));

        //List items
        ListDialogItem firstItem = new ListDialogItem();
        firstItem.setmListText(String.format("%s", getActivity().getString(R.string.launch_selftape_encoding_yes)));
        firstItem.setmTextColor(Color.parseColor("#159DEB"));

        listItems.add(firstItem);
        // The keys ListItems and Title are shared by all three dialog bundles; only this one adds
        // TitleColor.
        bundle.putSerializable("ListItems", listItems);
        bundle.putString("Title", titleMessage);
        bundle.putInt("TitleColor", Color.BLACK);

        return bundle;
    }

    /**
     * Two items, play then edit, both carrying the take's grid position so the dialog's handlers
     * know which take to act on.
     */
    private Bundle populateEditListItems(int projectTakePosition) {
        Bundle bundle = new Bundle();
        //Play and Edit Video Take List Items
        String[] playEditListItems = new String[2];
        playEditListItems[0] = getActivity().getString(R.string.edit_play_action_play_title);
        playEditListItems[1] = getActivity().getString(R.string.edit_play_action_edit_title);

        //List items
        ArrayList<ListDialogItem> listItems = new ArrayList<>();
        for (int i = 0; i < playEditListItems.length; i++) {
            ListDialogItem item = new ListDialogItem();
            item.setmListText(playEditListItems[i]);
            item.setmTakePosition(projectTakePosition);
            listItems.add(item);

        }
        bundle.putSerializable("ListItems", listItems);
        bundle.putString("Title", getActivity().getString(R.string.edit_play_action_play_edit_title));

        return bundle;
    }

    /**
     * Lists the other projects as move targets, labelled "title - role". A project is left out
     * when it equals the current one, or when its title and role both match the current one's,
     * ignoring case.
     */
    private Bundle populateMoveListItems(int projectTakePosition, ArrayList<Project> projects) {

        Bundle bundle = new Bundle();
        //List items
        ArrayList<ListDialogItem> listItems = new ArrayList<>();
        for (int i = 0; i < projects.size(); i++) {
            if (!mProject.equals(projects.get(i))) {
                if (!(mProject.getmProjectRole().getmProjectTitle().equalsIgnoreCase(
                        projects.get(i).getmProjectRole().getmProjectTitle())
                        && mProject.getmProjectRole().getmRoleInProject().equalsIgnoreCase(
                        projects.get(i).getmProjectRole().getmRoleInProject()))) {
                    ListDialogItem item = new ListDialogItem();
                    item.setmListText(String.format("%s - %s",
                                    projects.get(i).getmProjectRole().getmProjectTitle(),
                                    projects.get(i).getmProjectRole().getmRoleInProject()
                            )
                    );
                    item.setmTakePosition(projectTakePosition);
                    // The index stored is the place in the full projects list, not in this shorter
                    // list. With projects [current, B, C], B gets 1 and C gets 2.
                    item.setmProjectPosition(i);
                    listItems.add(item);
                }
            } else {
                Log.d("TAG","same name");
            }
        }
        bundle.putSerializable("ListItems", listItems);
        bundle.putString("Title", getActivity().getString(R.string.take_move_title));
        return bundle;
    }

    /**
     * Gives the dialog held in mListDialogFragment its handlers. Each launcher assigns the new
     * dialog first and then calls this, since the handlers attach to the field's current value.
     */
    private void listDialogListener() {
        mListDialogFragment.setmListener(new ListDialogFragment.OnListDialogListener() {
            @Override
            public void editVideoClicked(final int projectTakePosition) {

                // The notice shows while the stored flag is true, and its second button stores
                // false so later edits skip it. The notice buttons and the no-notice path all do
                // the same three steps: mark the take, store it back, and ask the host to open the
                // editor.
                if(SettingsSingleton.getInstance().loadEditPopupDonState(getActivity())){
                    AlertDialogUtility.showAlertDialog(getActivity(), getString(R.string.android_editing_time_alert_title),
                            getString(R.string.android_editing_time_alert_message), getString(R.string.android_encoding_time_continue_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Take take = mProjectTakesItemAdapter.getItem(projectTakePosition);
                                    take.setIsImageLayoutTapped(false);
                                    mProjectTakesItemAdapter.set(projectTakePosition, take);
                                    mListener.setupEditVideoIntent(mProject, take);
                                }
                            }, getString(R.string.android_encoding_time_dont_show_again_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Take take = mProjectTakesItemAdapter.getItem(projectTakePosition);
                                    take.setIsImageLayoutTapped(false);
                                    mProjectTakesItemAdapter.set(projectTakePosition, take);
                                    mListener.setupEditVideoIntent(mProject, take);
                                    SettingsSingleton.getInstance().saveEditPopupState(getActivity(), false);
                                }
                            },false);
                }else {
                    Take take = mProjectTakesItemAdapter.getItem(projectTakePosition);
                    take.setIsImageLayoutTapped(false);
                    mProjectTakesItemAdapter.set(projectTakePosition, take);
                    mListener.setupEditVideoIntent(mProject, take);
                }
            }

            @Override
            public void playVideoClicked(final int projectTakePosition) {
                Take take = mProjectTakesItemAdapter.getItem(projectTakePosition);
                take.setIsImageLayoutTapped(false);
                mProjectTakesItemAdapter.set(projectTakePosition, take);

                // Closes any open item in the visible grid and the strip before the player opens.
                updateGridViewUIToInitialState();

                String videoFilePath = take.getmVideoFilePath().toString();
                File videoFile = new File(videoFilePath);
                // A content URI from the app's FileProvider, with the read-grant flag, lets
                // another app's player open the file. The authority has to match the provider
                // declared in the manifest.
                Uri videoURI = FileProvider.getUriForFile(
                        getActivity(),
                        "welletix.com.myselftapeapp.provider", //(use your app signature + ".provider" )
                        videoFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(videoURI, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }

            @Override
            public void moveProjectClicked(final int projectTakePosition, Project project) {
                ArrayList<Take> takes = project.getmTakes();
                Take take = mProjectTakesItemAdapter.getItem(projectTakePosition);

                // Runs while the take is still in the project grid: it drops the take from the
                // strip and saves both lists.
                uiUpdateWhenTakeDeletedOrMoved(take);

                // populateTake reads the take's place in the project grid, so the copy has to be
                // made before the remove below; its position is that place plus one.
                takes.add(populateTake(take));
                project.setmTakes(takes);

                // The target project must be present in mProjects, found by equality. Otherwise
                // indexOf gives -1 and set throws. The list is loaded again, so what was saved
                // since onCreate (a deleted selftape) is not written back over.
                mProjects = mSettingsSingleton.loadProjects(getActivity());
                mProjects.set(mProjects.indexOf(project), project);
                mSettingsSingleton.saveProjects(getActivity(), mProjects);

                mProjectTakesItemAdapter.remove(take);
                if(mEncodeTakesItemAdapter.getPosition(take) >= 0) {
                    mEncodeTakesItemAdapter.remove(take);
                }
                // The first save, inside uiUpdateWhenTakeDeletedOrMoved, still held the moved
                // take; this one stores the project grid without it.
                mListener.saveTakes(mProjectTakesItemAdapter.getTakeItems(), mEncodeTakesItemAdapter.getTakeItems());
                Toast.makeText(getActivity(), R.string.take_move_successful, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void encodeButtonClicked() {
                // A new, empty Finals goes to the slate step for a fresh selftape; resendEmail
                // passes an existing one instead.
                Finals finals = new Finals();
                mProject.setmEncodeTakes(mEncodeTakesItemAdapter.getTakeItems());
                mListener.launchSlateFragment(mProject, finals);
            }

        });
    }

    // ENCODE DIALOG FRAGMENT FUNCTIONS
    public Take populateTake(Take take) {
        // A fresh Take with the file names, paths, name and duration of the given one, in the
        // closed state and with the reel flag off. The third take in the project grid gets
        // position 3.
        Take projectTake = new Take();
        projectTake.setPosition(mProjectTakesItemAdapter.getPosition(take) + 1);
        projectTake.setmVideoFileName(take.getmVideoFileName());
        projectTake.setmImageFileName(take.getmImageFileName());
        projectTake.setmVideoFilePath(take.getmVideoFilePath());
        projectTake.setmImageFilePath(take.getmImageFilePath());
        projectTake.setmTakeName(take.getmTakeName());
        projectTake.setmTimeDuration(take.getmTimeDuration());
        projectTake.setIsImageLayoutTapped(true);
        projectTake.setIsAddTakeButtonClicked(false);
        return projectTake;
    }

    /**
     * Opens the encode confirmation that lists the strip's takes, with the shared dialog handlers
     * attached.
     */
    private void launchEncodeDialogFragment() {

        mListDialogFragment = new ListDialogFragment();
        mListDialogFragment.setArguments(populateEncodeListItems());
        listDialogListener();
        FragmentUtility.createDialogChildFragment(getChildFragmentManager(), mListDialogFragment, "fragment_list_dialog");
    }

    /**
     * Builds the selftape adapter over the project's Finals list, using the width from
     * getGridItemWidth, which also sets that grid's columns, and wires its item actions. Positions
     * passed back index mProject.getmFinalses() directly.
     */
    private void initialiseFinalAdapter() {

        mEncodeSelftapeGridAdapter = new EncodeSelftapeGridAdapter(getActivity(),
                R.layout.layout_encode_selftape_grid_item,
                mProject.getmFinalses(),
                getGridItemWidth(mMySelftapeGridView, false));
        mEncodeSelftapeGridAdapter.setmListener(new EncodeSelftapeGridAdapter.EncodeSelftapeGridAdapterListener() {
            @Override
            public void playEncodedSelftape(int position) {
                String videoFilePath = mProject.getmFinalses().get(position).getmCombinedVideoFilePath().toString();
                File videoFile = new File(videoFilePath);
                Uri videoURI = FileProvider.getUriForFile(
                        getActivity(),
                        "welletix.com.myselftapeapp.provider", //(use your app signature + ".provider" )
                        videoFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(videoURI, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);

            }

            @Override
            public void deleteEncodedSelftape(final int position) {
                AlertDialogUtility.showAlertDialog(getActivity(), getActivity().getString(R.string.selftape_delete_title),
                        getActivity().getString(R.string.selftape_delete_msg),
                        getActivity().getString(R.string.selftape_delete_delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The Finals object is kept after removal so the host can still
                                // delete its files once the grid is refreshed.
                                Finals finals = mProject.getmFinalses().get(position);
                                mProject.getmFinalses().remove(finals);
                                mEncodeSelftapeGridAdapter.setmFinalsItems(mProject.getmFinalses());
                                updateEncodeSelftapeAdapter();
                                mListener.deleteFinalFilesIfNecessary(finals);
                                Toast.makeText(getActivity(), R.string.selftape_delete_successful, 1).show();
                            }
                        },
                        getActivity().getString(R.string.selftape_delete_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true);
            }

            @Override
            public void resendEmail(int position) {
                Finals finals = mProject.getmFinalses().get(position);
                mListener.launchSlateFragment(mProject, finals);
            }

            @Override
            public void exportVideoToMediaFolder(int position) {

                // The export keeps the selftape's file name: "tape.mp4" gives base "tape" and
                // extension "mp4", which createFileInMovieFolder gets as "tape" and ".mp4".
                String filePath = mProject.getmFinalses().get(position).getmCombinedVideoFileName();
                Log.d(TAG, "file: " + filePath);

                String baseName = FilenameUtils.getBaseName(filePath);
                Log.d(TAG, "base: " + baseName);

                String extension = FilenameUtils.getExtension(filePath);
                Log.d(TAG, "extension: " + extension);

                // The arguments are position, base name and extension, in the order doInBackground
                // casts them.
                new CopyAsyncTask().execute(position, baseName, extension);

            }
        });

        // At most one selftape is open at a time: the tapped one flips and every other closes. The
        // list is then passed to the adapter, and the adapter is reattached so all items redraw.
        mMySelftapeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < mProject.getmFinalses().size(); i++) {
                    Finals finals = mProject.getmFinalses().get(i);
                    if (i == position) {
                        finals.setmToggle(!finals.getmToggle());
                    } else {
                        finals.setmToggle(false);
                    }
                    mProject.getmFinalses().set(i, finals);
                }
                mEncodeSelftapeGridAdapter.setmFinalsItems(mProject.getmFinalses());
                updateEncodeSelftapeAdapter();
            }
        });

        mMySelftapeGridView.setOnNoItemClickListener(new TouchyGridView.OnNoItemClickListener() {
            @Override
            public void onNoItemClick() {
                updateGridViewUIToInitialState();
                Log.d(TAG, "My Selftape Grid clicked on no grid item region");
            }
        });
    }

    /**
     * Copies a finished selftape's combined video off the main thread while an indeterminate
     * progress dialog shows. An IOException from creating or copying the file gives false, which
     * picks the failure toast.
     */
    private class CopyAsyncTask extends AsyncTask<Object, Boolean, Boolean> {
        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.takes_photos_export_to_photo_album), true);
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            try {
                // args[0] is the Finals position, args[1] the base name and args[2] the extension
                // without its dot.
                File filePath = mProject.getmFinalses().get((Integer) args[0]).getmCombinedVideoFilePath();
                File file = FileUtility.createFileInMovieFolder((String) args[1], ("." + (String) args[2]));
                FileUtility.copyAndRenameFile(getActivity(), filePath, file);

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            mProgress.dismiss();

            if (success) {
                Toast.makeText(getContext(), R.string.takes_photos_export_success_title, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.takes_photos_export_failed_title, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // TAKES DIALOG FRAGMENT FUNCTIONS
    // TakesGridViewAdapter Functions
    private void initialiseTakesAdapter(ArrayList<Take> mTakes) {

        // Items are square: the per-column width is passed as both width and height, and
        // getGridItemWidth also sets the grid's columns.
        int gridItemWidth = getGridItemWidth(mProjectGridView, true);
        mProjectTakesItemAdapter = new TakesItemAdapter(getActivity(), R.layout.layout_take_grid_item, TakesUtil.filterTakes(mTakes), false, gridItemWidth, gridItemWidth);
        mProjectGridView.setAdapter(mProjectTakesItemAdapter);
        mProjectTakesItemAdapter.setmListener(new TakesItemAdapter.OnTakesItemAdapterListener() {
            @Override
            public void reelButtonPressed(Take take) {

                // The reel flag records whether the take is in the strip. If it is on, the strip
                // entry equal to the take is removed; if it is off, a populateTake copy is
                // appended at the end. The flag then flips.
                if (take.getIsAddTakeButtonClicked()) {
                    mEncodeTakesItemAdapter.remove(take);
                } else {
                    mEncodeTakesItemAdapter.add(populateTake(take));
                }

                take.setIsAddTakeButtonClicked(!take.getIsAddTakeButtonClicked());
                take.setIsImageLayoutTapped(true);
                // The take is written back at its own place, then both lists are saved and the
                // strip is resized before any scroll.
                mProjectTakesItemAdapter.set(mProjectTakesItemAdapter.getPosition(take), take);
                mListener.saveTakes(mProjectTakesItemAdapter.getTakeItems(), mEncodeTakesItemAdapter.getTakeItems());
                setEncodeGridViewSize();
                if(take.getIsAddTakeButtonClicked()) {
                    smoothScrollEncodingToPosition(mEncodeTakesItemAdapter.getCount());
                }

            }

            @Override
            public void playOrEditButtonPressed(final int position) {
                // Each button opens a new dialog in mListDialogFragment and attaches the shared
                // handlers; play, edit and move answers all come back through listDialogListener.
                mListDialogFragment = new ListDialogFragment();
                mListDialogFragment.setArguments(populateEditListItems(position));
                listDialogListener();
                FragmentUtility.createDialogChildFragment(getChildFragmentManager(), mListDialogFragment, "fragment_list_dialog");
            }

            @Override
            public void moveButtonPressed(final int position) {
                // The saved list includes the current project, so one project means no target.
                // populateMoveListItems can still return an empty list when every other project
                // has the same title and role.
                if(mProjects.size() > 1) {
                    mListDialogFragment = new ListDialogFragment();
                    mListDialogFragment.setArguments(populateMoveListItems(position, mProjects));
                    listDialogListener();
                    FragmentUtility.createDialogChildFragment(getChildFragmentManager(), mListDialogFragment, "fragment_list_dialog");
                } else {
                    //No other projects exist to move to
                    AlertDialogUtility.showOkAlertDialog(getActivity(),
                            getActivity().getString(R.string.take_move_no_projects_title),
                            getActivity().getString(R.string.take_move_no_projects_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }

            @Override
            public void deleteButtonPressed(final int position) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.take_delete_title)
                        .setMessage(R.string.take_delete_msg)
                        .setNegativeButton(R.string.take_delete_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(R.string.take_delete_delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The take and its files are removed first;
                                // uiUpdateWhenTakeDeletedOrMoved then drops the take from the
                                // strip and saves both lists.
                                Take take = mProjectTakesItemAdapter.getItem(position);
                                FileUtility.deleteFileAtPath(getActivity(), take.getmVideoFilePath());
                                FileUtility.deleteFileAtPath(getActivity(), take.getmImageFilePath());

                                mProjectTakesItemAdapter.remove(take);
                                dialog.dismiss();
                                Toast.makeText(getActivity(), R.string.take_delete_successful, Toast.LENGTH_SHORT).show();

                                //update UI
                                uiUpdateWhenTakeDeletedOrMoved(take);
                            }
                        })
                        .create()
                        .show();
            }
        });

        mProjectGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only one take is open at a time: the tapped take flips, and every other returns
                // to true, the value the reset methods give.
                for (int i = 0; i < mProjectTakesItemAdapter.getCount(); i++) {

                    Take take = mProjectTakesItemAdapter.getItem(i);

                    if (i == position) {
                        take.setIsImageLayoutTapped(!take.getIsImageLayoutTapped());
                    } else {
                        take.setIsImageLayoutTapped(true);
                    }
                    mProjectTakesItemAdapter.set(i, take);
                }
            }
        });

        mProjectGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The long-pressed take is stored for the drop handlers, which act on mDraggedTake
                // rather than on the dragged view.
                mDraggedTake = mProjectTakesItemAdapter.getItem(i);
                return processLongClickEvent(view);
            }
        });

        mProjectGridView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                return processDragEvent(view, dragEvent);
            }
        });

        mProjectGridView.setOnNoItemClickListener(new TouchyGridView.OnNoItemClickListener() {
            @Override
            public void onNoItemClick() {
                updateGridViewUIToInitialState();
                Log.d(TAG, "Take Grid clicked on no grid item region");
            }
        });
    }

    /**
     * Builds the strip adapter from the project's saved encode takes and wires it like the project
     * grid: a long press starts a drag, the grid takes drops, a tap opens one take, and a tap on
     * empty space resets. The large delete button reuses the drop-on-project path by setting
     * mDraggedTake first.
     */
    private void launchEncodeTakesAdapter() {
        mEncodeTakesItemAdapter = new TakesItemAdapter(getActivity(), R.layout.layout_take_grid_item, TakesUtil.filterTakes(mProject.getmEncodeTakes()), true, getEncodeTakeGridItemWidth(),
                (int) getActivity().getResources().getDimension(R.dimen.encode_grid_view_height));

        mEncodeTakesItemAdapter.setmEncodeTakesListener(new TakesItemAdapter.OnEncodeTakesItemAdapterListener() {
            @Override
            public void largeDeleteButtonPressed(int position) {
                mDraggedTake = mEncodeTakesItemAdapter.getItem(position);
                dropProjectTakeFunction();
            }
        });
        mEncodeGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                mDraggedTake = mEncodeTakesItemAdapter.getItem(i);
                return processLongClickEvent(view);
            }
        });

        mEncodeGridView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                return processDragEvent(view, dragEvent);
            }
        });

        mEncodeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < mEncodeTakesItemAdapter.getCount(); i++) {

                    Take take = mEncodeTakesItemAdapter.getItem(i);

                    if (i == position) {
                        take.setIsImageLayoutTapped(!take.getIsImageLayoutTapped());
                    } else {
                        take.setIsImageLayoutTapped(true);
                    }
                    mEncodeTakesItemAdapter.set(i, take);
                }
                mEncodeTakesItemAdapter.notifyDataSetChanged();
            }
        });
        mEncodeGridView.setOnNoItemClickListener(new TouchyGridView.OnNoItemClickListener() {
            @Override
            public void onNoItemClick() {
                updateGridViewUIToInitialState();
                Log.d(TAG, "Encode Take Grid clicked on no grid item region");
            }
        });
        setEncodeGridViewSize();
    }

    /**
     * Same per-column width as the project grid, without changing any grid. setEncodeGridViewSize
     * replaces the adapter's item width right after.
     */
    private int getEncodeTakeGridItemWidth() {
        //Dynamic width and height
        int deviceWidth = DeviceUtility.getDeviceWidth(getActivity());
        int columnCount = DeviceUtility.getNumberofCols(getActivity());
        return deviceWidth / columnCount;
    }

    /**
     * Splits the screen width evenly into columns and applies both values to the given grid. 1080
     * wide with 4 columns gives 270; integer division drops the remainder of an uneven split.
     */
    private int getGridItemWidth(GridView gridView, boolean isTakeAdapter) {
        int deviceWidth = DeviceUtility.getDeviceWidth(getActivity());
        int columnCount;
        if(isTakeAdapter) {
            columnCount = DeviceUtility.getNumberofCols(getActivity());
        } else {
            columnCount = DeviceUtility.getNumberofCols2(getActivity());
        }
        int gridItemWidth =  deviceWidth / columnCount;
        gridView.setNumColumns(columnCount);
        gridView.setColumnWidth(gridItemWidth);
        return gridItemWidth;
    }

    /**
     * Takes mDraggedTake out of the strip and clears its reel flag. A drop on the project grid and
     * the strip's large delete button both use it.
     */
    private Boolean dropProjectTakeFunction() {
        mEncodeTakesItemAdapter.remove(mDraggedTake);
        mDraggedTake.setIsAddTakeButtonClicked(false);
        commonTakeFunction();
        return true;
    }

    /**
     * Puts a copy of mDraggedTake into the strip at dropIndex, or at the end for -1. A take that
     * Take.equals finds already in the strip leaves everything unchanged, its flag included.
     */
    private Boolean dropEncodeTakeFunction(int dropIndex) {
        for(int i = 0; i < mEncodeTakesItemAdapter.getCount(); i++) {
            Take take = mEncodeTakesItemAdapter.getItem(i);
            if(mDraggedTake.equals(take)) {
                return true;
            }
        }
        if (dropIndex == -1) {
            mEncodeTakesItemAdapter.add(populateTake(mDraggedTake));
        } else {
            mEncodeTakesItemAdapter.insert(populateTake(mDraggedTake), dropIndex);
        }
        mDraggedTake.setIsAddTakeButtonClicked(true);
        commonTakeFunction();
        return true;
    }

    /**
     * Shared tail of both drops: closes the take, writes it back at its place in the project grid,
     * saves both lists and resizes the strip for its new count.
     */
    private void commonTakeFunction() {
        mDraggedTake.setIsImageLayoutTapped(true);
        mProjectTakesItemAdapter.set(mProjectTakesItemAdapter.getPosition(mDraggedTake), mDraggedTake);
        mListener.saveTakes(mProjectTakesItemAdapter.getTakeItems(), mEncodeTakesItemAdapter.getTakeItems());
        setEncodeGridViewSize();
    }

    /**
     * Recomputes grid sizes from the current screen width. The strip width set first is replaced
     * by setEncodeGridViewSize. The grid resized next is the takes grid unless the project has
     * finals and the selftape tab is checked.
     */
    public void resizeGridItems() {
        mEncodeTakesItemAdapter.setmGridItemWidth(getEncodeTakeGridItemWidth());
        mEncodeTakesItemAdapter.setmGridItemHeight((int) getActivity().getResources().getDimension(R.dimen.encode_grid_view_height));
        setEncodeGridViewSize();
        mEncodeTakesItemAdapter.notifyDataSetChanged();

        if (mProject.getmFinalses().size() > 0 ) {
            if(mTakesRadioButton.isChecked()) {
                reconfigureProjectGridView();
            } else {
                int gridItemWidth = getGridItemWidth(mMySelftapeGridView, false);
                mEncodeSelftapeGridAdapter.setmGridItemWidth(gridItemWidth);
                updateEncodeSelftapeAdapter();
            }
        } else {
            reconfigureProjectGridView();
        }
    }

    /**
     * Same square sizing as initialiseTakesAdapter, applied to the existing adapter instead of a
     * new one.
     */
    private void reconfigureProjectGridView() {
        int gridItemWidth = getGridItemWidth(mProjectGridView, true);
        mProjectTakesItemAdapter.setmGridItemHeight(gridItemWidth);
        mProjectTakesItemAdapter.setmGridItemWidth(gridItemWidth);
        mProjectTakesItemAdapter.notifyDataSetChanged();
    }

    /**
     * Closes open items in whichever grid is on screen, and in the strip. With the switch hidden,
     * only the takes grid can be showing.
     */
    private void updateGridViewUIToInitialState() {

        if (mSegmentedGroup.getVisibility() == View.VISIBLE) {
            if(mTakesRadioButton.isChecked()) {
                resetTakesToInitialState();
            } else {
                resetFinalsToInitialState();
            }
        } else {
            resetTakesToInitialState();
        }

        resetEncodeTakesToInitialState();

    }

    private void resetTakesToInitialState() {
        if (mProjectTakesItemAdapter.getCount() > 0) {
            for (int i = 0; i < mProjectTakesItemAdapter.getCount(); i++) {
                Take take = mProjectTakesItemAdapter.getItem(i);
                take.setIsImageLayoutTapped(true);
                mProjectTakesItemAdapter.set(i, take);
            }
        }
    }

    private void resetEncodeTakesToInitialState() {
        if (mEncodeTakesItemAdapter.getCount() > 0) {
            for (int i = 0; i < mEncodeTakesItemAdapter.getCount(); i++) {
                Take encodeTake = mEncodeTakesItemAdapter.getItem(i);
                encodeTake.setIsImageLayoutTapped(true);
                mEncodeTakesItemAdapter.set(i, encodeTake);
            }
            mEncodeTakesItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes every selftape item and reattaches the adapter so the grid redraws; with no finals
     * nothing changes.
     */
    private void resetFinalsToInitialState() {
        if (mProject.getmFinalses().size() > 0) {
            for (int i = 0; i < mProject.getmFinalses().size(); i++) {
                Finals finals = mProject.getmFinalses().get(i);
                finals.setmToggle(false);
                mProject.getmFinalses().set(i, finals);
            }
            mEncodeSelftapeGridAdapter.setmFinalsItems(mProject.getmFinalses());
            updateEncodeSelftapeAdapter();
        }
    }

    // Call this onResume();
    private void loadTakeWebView() {

        final String PREFIX_HTML_FILE = "file:///android_asset/";

        final String fileURL = PREFIX_HTML_FILE + getString(R.string.info_window_wrapper_html);
        mTakeInfoWindowWebView.loadUrl(fileURL);
        mTakeInfoWindowWebView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Follow-up after a take leaves the project: removes it from the strip if it is there, then
     * sets the hint and button for the strip's count. The visibility is set here as well because
     * setEncodeGridViewSize only runs when the strip changed.
     */
    private void uiUpdateWhenTakeDeletedOrMoved(Take take) {
        if(mEncodeTakesItemAdapter.getPosition(take) >= 0) {
            mEncodeTakesItemAdapter.remove(take);
            setEncodeGridViewSize();
        }

        if (mEncodeTakesItemAdapter.getCount() == 0) {
            mAddTakesText.setVisibility(View.VISIBLE);
            mEncodeButton.setVisibility(View.GONE);

        } else {
            mAddTakesText.setVisibility(View.GONE);
            mEncodeButton.setVisibility(View.VISIBLE);
        }
        //Save the updated states
        mListener.saveTakes(mProjectTakesItemAdapter.getTakeItems(), mEncodeTakesItemAdapter.getTakeItems());
    }

    public void showSelftapeSegmentOnResume(boolean shouldSegmentBeShown) {
        shouldShowSelftapes = shouldSegmentBeShown;
    }

    /**
     * Only the reference changes. The takes and selftape grids pick up the new project at the next
     * onResume; the strip adapter only when the view is created again.
     */
    public void updateProject(Project project) {
        mProject = project;
    }

    //Drop location may not be the grid item view center

    /* Drop location X point is the new index in GridView, but 2 cases arise:
     * (a) Encode --> Encode
     * (b) Come to Encode Take from Project Take List
     */

    private int getDroppedGridPosition(float x, float itemWidth) {
        // Walks down from the slot past the last take: the first item whose centre lies left of x
        // gives the slot just after it. If none does, the result is 0, and it is clamped to the
        // take count. With itemWidth 200 and 3 takes the centres checked are 700, 500, 300 and
        // 100: x = 350 gives 2, x = 50 gives 0, and x = 800 gives 4, clamped to 3.
        float centerAt = itemWidth / 2;
        int positionFound = -1;
        int count = mEncodeTakesItemAdapter.getCount();
        while (count >= 0) {
            float xDropLoc = x;
            float checkLoc = (count * itemWidth) + centerAt;
            if (xDropLoc > checkLoc) {
                Log.d(TAG, "Drop index at " + count);
                positionFound = count;
                positionFound += 1;
                break;
            }
            count--;
        }

        positionFound = Math.max(0, positionFound);
        positionFound = Math.min(positionFound, Math.max(0, mEncodeTakesItemAdapter.getCount()));
        return positionFound;
    }

    /**
     * Moves one strip take by removing it and inserting it at newPos, an index into the shortened
     * list. [A, B, C, D] from 0 to 3 gives [B, C, D, A]. The new order is saved at once.
     */
    private void rearrangeEncodeTakes(int oldPos, int newPos) {
        int targetPos = newPos;
        if (newPos == -1) {
            targetPos = 0;
        }
        Take take = mEncodeTakesItemAdapter.getItem(oldPos);
        mEncodeTakesItemAdapter.remove(take);
        mEncodeTakesItemAdapter.insert(take, targetPos);
        mEncodeTakesItemAdapter.notifyDataSetChanged();
        mListener.saveTakes(mProjectTakesItemAdapter.getTakeItems(), mEncodeTakesItemAdapter.getTakeItems());
    }

    /**
     * Setting the adapter again, even the same one, makes the grid rebuild every item view; the
     * methods that change Finals toggles rely on this for their refresh.
     */
    private void updateEncodeSelftapeAdapter() {
        mMySelftapeGridView.setAdapter(mEncodeSelftapeGridAdapter);
    }
    /* DOWN ARROW TIMELINE FUNCTION ENDED */

    public void setListener(OnTakesSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Host callbacks. saveTakes always receives the full project-grid list first and the strip
     * list second.
     */
    public interface OnTakesSelectedListener {
        void launchCamera();
        void launchSlateFragment(Project project, Finals finals);
        void launchEditNewSelfTapeFragment();
        void launchProjectFragment(boolean launchOptions);
        void deleteFinalFilesIfNecessary(Finals finals);
        void setupEditVideoIntent(Project project, Take take);
        void saveTakes(ArrayList<Take> projectTakeArrayList, ArrayList<Take> encodeTakeArrayList);
    }

    /**
     * The scroll runs one second later, after setEncodeGridViewSize has set the strip's new size.
     * It only scrolls when the item width is at most two sevenths of the space left of the button
     * (minus 60), the narrowest setEncodeGridViewSize gives, as it does when the takes do not fit.
     * With 880 that limit is (820/7)*2 = 234. The target x is position times item width.
     */
    private void smoothScrollEncodingToPosition(final int mSmoothPosition) {

        // The Handler posts to the thread that calls this method, the UI thread for the
        // reel-button callback that uses it.
        new Handler().postDelayed(new  Runnable() {
            @Override
            public void run() {
                /* Actions to do after 1000 milliseconds */

                int maxItemWidth = ((DeviceUtility.getDeviceWidth(getActivity()) -
                        ((int) getActivity().getResources().getDimension(R.dimen.encode_button_width)) - 60)/7) * 2;
                int itemWidth = mEncodeTakesItemAdapter.getmGridItemWidth();

                if(itemWidth <= maxItemWidth) {
                    mHorizontalScrollView.smoothScrollTo(mSmoothPosition*itemWidth, 0);
                }
            }
        }, 1000);
    }
}
