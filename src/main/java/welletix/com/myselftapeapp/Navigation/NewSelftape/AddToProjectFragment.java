/*
 * Shows the saved projects in a grid and lets the user pick one to add the new selftape to. The
 * project list comes in through the arguments from newInstance and is shared with the
 * ProjectGridItemAdapter. A tap marks that project as selected and clears the mark on the previous
 * one. The add button then hands the chosen project to the registered
 * OnAddToProjectFragmenListener. The column count is worked out from the device width each time
 * the grid is laid out or resized.
 */
package welletix.com.myselftapeapp.Navigation.NewSelftape;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Navigation.Projects.ProjectGridItemAdapter;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;

import java.util.ArrayList;

public class AddToProjectFragment extends Fragment {

    private final String TAG = AddToProjectFragment.class.getSimpleName();

    private OnAddToProjectFragmenListener mListener;

    private static final String ARG_PARAM1 = "param1";
    /**
     * Read from the arguments in onCreate; each Project carries its own selected flag, which the
     * grid adapter is given again after every tap.
     */
    private ArrayList<Project> mProjects;
    private ProjectGridItemAdapter mProjectGridItemAdapter;
    private GridView mGridView;
    /**
     * Index in mProjects of the currently selected project; null until the first tap, so the add
     * button does nothing before then.
     */
    private Integer mLastPosition;
    private Button mAddToProjectButton;
    private View mView;

    public AddToProjectFragment(){}

    /**
     * The list is stored in the arguments bundle under ARG_PARAM1, which is why Project must be
     * Serializable for this to work.
     */
    public static AddToProjectFragment newInstance(ArrayList<Project> projects){
        AddToProjectFragment fragment = new AddToProjectFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1,projects);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mProjects stays null and the adapter in onCreateView is built with a
        // null list.
        if (getArguments() != null){
            mProjects = (ArrayList<Project>)getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_add_to_project, container, false);
        mGridView = (GridView)mView.findViewById(R.id.add_to_project_grid_view);
        mAddToProjectButton = (Button)mView.findViewById(R.id.add_to_project_button);
        // getGridViewItem sets the column count on mGridView as a side effect, so it must run
        // after mGridView is found above.
        mProjectGridItemAdapter = new ProjectGridItemAdapter(getActivity(),R.layout.layout_project_grid_item,mProjects,getGridViewItem());
        mProjectGridItemAdapter.setIsAddToProject(true);
        mGridView.setAdapter(mProjectGridItemAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the old flag first keeps at most one project marked by this code; e.g.
                // tapping 2 then 5 clears 2, sets 5 and leaves mLastPosition at 5.
                if (null != mLastPosition){
                    Project project = mProjects.get(mLastPosition);
                    project.setIsSelected(false);
                }
                Project project  = mProjects.get(position);
                project.setIsSelected(true);
                mProjectGridItemAdapter.setmProjectGridItems(mProjects);
                mProjectGridItemAdapter.notifyDataSetChanged();
                // The button turns the primary colour on the first pick; nothing in this class
                // sets it back.
                mAddToProjectButton.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.primary_app_color));
                mLastPosition = position;
            }
        });

        mAddToProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected flag is cleared before the project is passed on, so the listener
                // gets it unmarked; the listener must have been set through setmListener.
                if (null != mLastPosition){
                    Project project  = mProjects.get(mLastPosition);
                    project.setIsSelected(false);
                    mListener.addToProjectButtonPressed(project);
                }
            }
        });

        return mView;
    }

    /**
     * Needs onCreateView to have run, since getGridViewItem writes the column count to mGridView;
     * the width it returns is not used here.
     */
    public void resizeGridItems(){
        getGridViewItem();
        if (null != mProjectGridItemAdapter)
            mProjectGridItemAdapter.notifyDataSetChanged();
    }

    private int getGridViewItem() {
        int screenWidth = DeviceUtility.getDeviceWidth(getActivity());
        final int cols = DeviceUtility.getNumberofCols(getActivity());
        Log.d(TAG,String.format("%d",cols));
        // Integer division truncates, e.g. a width of 1080 with 7 columns gives 154 per item,
        // leaving 2 pixels over.
        int itemWidth = screenWidth/cols;
        mGridView.setNumColumns(cols);
        return itemWidth;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setmListener(OnAddToProjectFragmenListener listener){
        this.mListener = listener;
    }

    public interface OnAddToProjectFragmenListener {
        void addToProjectButtonPressed(Project project);
    }


}
