/*
 * Shows the saved projects in a grid that starts with a placeholder cell for a new self tape, and
 * reports taps to the host through OnProjectSelectedListener. Each onCreateView reloads the
 * projects and puts an empty Project at index 0, so a grid position is also the list index.
 * getGridItemWidth sets the grid's column count and column width from DeviceUtility and returns
 * the width per cell. resizeGridItems reapplies that width and redraws after a size change.
 */
package welletix.com.myselftapeapp.Navigation.Projects;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;

import java.util.ArrayList;

public class ProjectFragment extends Fragment {

    private SettingsSingleton mSettingsSingleton;

    private LayoutInflater mLayoutInflater;
    private View mView;
    private GridView mGridView;
    private ArrayList<Project> mProjectGridItems;
    private ProjectGridItemAdapter mProjectGridItemAdapter;

    private OnProjectSelectedListener mListener;

    public ProjectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives configuration changes, but onCreateView still runs again,
        // reloading projects and rebuilding the adapter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.mLayoutInflater = getActivity().getLayoutInflater();
        this.mView = this.mLayoutInflater.inflate(R.layout.fragment_project, container, false);
        this.mGridView = (GridView)this.mView.findViewById(R.id.projectGridView);

        this.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The first grid item is the "new self tape" placeholder
                if (position==0) {
                    mListener.launchNewSelfTapeFragment();
                } else {
                    // Position 0 is the placeholder, so the first real project is at position 1.
                    // The grid position is passed on unchanged, placeholder included.
                    mListener.launchTakesFragment(mProjectGridItems.get(position), position);
                }
            }
        });

        this.mSettingsSingleton = SettingsSingleton.getInstance();
        this.mProjectGridItems = this.mSettingsSingleton.loadProjects(getActivity());
        // With 3 saved projects the list holds 4 entries, and the grid shows the placeholder plus
        // the 3 projects.
        this.mProjectGridItems.add(0,new Project());

        // getGridItemWidth also configures mGridView, so it must run after the grid view is found
        // above.
        this.mProjectGridItemAdapter = new ProjectGridItemAdapter(getActivity(), R.layout.layout_project_grid_item, mProjectGridItems, getGridItemWidth());

        this.mGridView.setAdapter(mProjectGridItemAdapter);

        return this.mView;
    }

    /**
     * Requires onCreateView to have run, since it uses the adapter and the grid built there.
     */
    public void resizeGridItems() {

        this.mProjectGridItemAdapter.setmGridItemWidth(getGridItemWidth());

        this.mProjectGridItemAdapter.notifyDataSetChanged();
    }

    private int getGridItemWidth() {
        int deviceWidth = DeviceUtility.getDeviceWidth(getActivity());
        //grid item variables
        int gridItemWidth;
        int numberofCols = DeviceUtility.getNumberofCols(getActivity());
        Log.d("Debug",String.format("%d", numberofCols));

        mGridView.setNumColumns(numberofCols);
        // The column width is set to the full device width, while the adapter gets the per-column
        // width returned below.
        mGridView.setColumnWidth(deviceWidth);

        // Integer division drops the remainder. For a 1080-pixel width and 3 columns each cell is
        // 360; for 1081 it is still 360.
        gridItemWidth = deviceWidth/numberofCols;

        return gridItemWidth;
    }

    /**
     * The host must set this before any grid tap, because the click handler calls it without a
     * null check.
     */
    public void setListener(OnProjectSelectedListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Implemented by the host to react to project grid selections.
     */
    public interface OnProjectSelectedListener {
        void launchTakesFragment(Project project, int position);
        void launchNewSelfTapeFragment();
    }
}
