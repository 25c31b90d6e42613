package welletix.com.myselftapeapp.Navigation.Projects;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.R;

import java.util.ArrayList;

/**
 * adapter to supply view for projects gridview
 */
public class ProjectGridItemAdapter extends ArrayAdapter<Project> {


    private ArrayList<Project> mProjectGridItems;   // data model object
    private int mGridItemResourceId;                // layout resourse id
    private Context mContext;

    // viewholder to reference all views
    private ViewHolder mViewHolder;
    /**
     * Scratch fields overwritten on every getView call; they only hold meaning during that call.
     */
    private Project mProject;

    /**
     * Unboxed when the layout params are built, so a null width throws a NullPointerException in
     * getView.
     */
    private Integer mGridItemWidth;
    private Boolean isAddToProject = false;

    /**
     * constructor
     * @param context   context
     * @param resource  gridview item resource id
     * @param objects   list of data models
     */
    public ProjectGridItemAdapter(Context context, int resource, ArrayList<Project> objects, Integer gridItemWidth){
        super(context, resource, objects);

        // This is the same list object handed to the superclass. The item count (getCount) and
        // the items read in getView both come from this field, also after setmProjectGridItems.
        mProjectGridItems = objects;
        mGridItemResourceId = resource;
        mContext = context;
        mGridItemWidth = gridItemWidth;

    }

    /**
     * return the view of the gridview by assigning the correct values to widget objects using
     * viewholder to minimize lookups
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // check if viewholder exists
        if(convertView == null) {

            // inflate view
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(mGridItemResourceId, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.mProjectGridLayout = (RelativeLayout) convertView.findViewById(R.id.projectGridLayout);
            mViewHolder.mCreateNewSelfTapeLayout = (LinearLayout) convertView.findViewById(R.id.createNewSelfTapeLayout);
            mViewHolder.mProjectLayout = (RelativeLayout) convertView.findViewById(R.id.projectLayout);
            mViewHolder.mProjectNameTextView = (TextView) convertView.findViewById(R.id.projectNameTextView);
            mViewHolder.mTakeNameTextView = (TextView) convertView.findViewById(R.id.takeNameTextView);
            mViewHolder.mTicketImage = (ImageView) convertView.findViewById(R.id.ticket_image_view);
            mViewHolder.mBottomBar = convertView.findViewById(R.id.bottom_bar);

            // cache view
            convertView.setTag(mViewHolder);

        } else {

            // load viewholder if exists
            mViewHolder = (ViewHolder) convertView.getTag();

        }

        // get current model
        mProject = this.getProjectGridItem(position);

        // set gridview item size
        mViewHolder.mProjectGridLayout.setLayoutParams(new AbsListView.LayoutParams(mGridItemWidth, mGridItemWidth));

        // Outside add-to-project mode the first cell always shows the create-new layout, and the
        // project at index 0 is fetched but not displayed. The list therefore needs an entry at
        // index 0 that stands for that cell.
        if(!isAddToProject && position == 0) {

            // set layout
            mViewHolder.mCreateNewSelfTapeLayout.setVisibility(View.VISIBLE);
            mViewHolder.mProjectLayout.setVisibility(View.GONE);

        } else {

            // set create new project layout
            mViewHolder.mCreateNewSelfTapeLayout.setVisibility(View.GONE);

            // set project layout
            mViewHolder.mProjectLayout.setVisibility(View.VISIBLE);

            // set text
            mViewHolder.mProjectNameTextView.setText(mProject.getmProjectRole().getmProjectTitle());

            // check if project has final
            if(mProject.getmFinalses() != null && mProject.getmFinalses().size() > 0) {

                // set final layout as visible
                mViewHolder.mTicketImage.setVisibility(View.VISIBLE);

            } else {

                mViewHolder.mTicketImage.setVisibility(View.GONE);

            }

            // get  take count
            int takeCount = mProject.getmTakes().size();

            // set singular and plural string
            String takeCountString;
            // Zero takes also uses the singular label, e.g. "Lead \n 0" followed by the singular
            // word; 3 takes gives "Lead \n 3" followed by the plural word.
            if(takeCount <= 1) {

                takeCountString = String.format("%s \n %d %s", mProject.getmProjectRole().getmRoleInProject(), takeCount, mContext.getString(R.string.project_cell_prject_info_label_take_count_singular));
                mViewHolder.mTakeNameTextView.setText(takeCountString);

            } else {

                takeCountString = String.format("%s \n %d %s", mProject.getmProjectRole().getmRoleInProject(), takeCount, mContext.getString(R.string.project_cell_prject_info_label_take_count_plural));
                mViewHolder.mTakeNameTextView.setText(takeCountString);

            }

            // The bottom bar is shown only in add-to-project mode, highlighted in the app colour
            // when the project is selected and light gray otherwise.
            if(isAddToProject) {

                mViewHolder.mBottomBar.setVisibility(View.VISIBLE);

                if(mProject.getIsSelected()) {

                    mViewHolder.mBottomBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_app_color));

                } else {

                    mViewHolder.mBottomBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_light));

                }

            }

        }

        return convertView;

    }

    /**
     * counts the list getView reads, so a list set with setmProjectGridItems is counted
     *
     * @return
     */
    @Override
    public int getCount() {

        return mProjectGridItems.size();

    }

    /**
     * returns the project data model at position
     *
     * @return
     */
    private Project getProjectGridItem(int position) {

        return mProjectGridItems.get(position);

    }


    /**
     * set isAddToProject flag
     *
     * @param isAddToProject
     */
    public void setIsAddToProject(Boolean isAddToProject) {

        this.isAddToProject = isAddToProject;

    }


    /**
     * set project grid items
     *
     * @param mProjectGridItems
     */
    public void setmProjectGridItems(ArrayList<Project> mProjectGridItems) {

        // Replaces the list counted and shown. No refresh is triggered here.
        this.mProjectGridItems = mProjectGridItems;

    }

    /**
     * set grid item width
     *
     * @param gridItemWidth
     */
    public void setmGridItemWidth(Integer gridItemWidth) {
        // Takes effect for cells bound after this call, because the size is applied on every
        // getView.
        this.mGridItemWidth = gridItemWidth;
    }

    /**
     * viewholder class caches views and their states
     */
    private static class ViewHolder {

        private RelativeLayout mProjectGridLayout;
        private LinearLayout mCreateNewSelfTapeLayout;
        private RelativeLayout mProjectLayout;
        private TextView mProjectNameTextView;
        private ImageView mTicketImage;
        private TextView mTakeNameTextView;
        private View mBottomBar;

    }

}
