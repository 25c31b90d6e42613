/*
 * DialogFragment that shows a title and a list of ListDialogItems taken from its arguments, and
 * turns a tap into an action. The tapped row's button text decides the action: fixed labels for
 * edit, play, create new, replace and encode, or a label built from a saved project. After
 * dismissing, it calls one of two listener interfaces with the item's take position. Which
 * listener must be set depends on which labels the list holds. onResume centers the window.
 */
package welletix.com.myselftapeapp.Navigation.Projects;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.ListDialogItem;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.R;

import java.util.ArrayList;

public class ListDialogFragment extends DialogFragment {

    private final String TAG = ListDialogFragment.class.getSimpleName();

    private ListView mListView;
    private Button mListButton;
    private Button mCancelButton;
    private LayoutInflater mLayoutInflater;
    private View mView;
    private ListDialogAdapter mListDialogAdapter;
    private TextView mTitleTextView;
    private ArrayList<ListDialogItem> mListDialogItems;

    //-- For measuring the dialog width
    private Display display;
    private Point mSize;
    private Window mWindow;
    private Integer mDialogWidth;

    private ListDialogFragment.OnListDialogListener mListener;
    private ListDialogFragment.OnListTakeEditDialogListener mTakeEditListener;

    private Project mProject;

    public ListDialogFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        this.mLayoutInflater = getActivity().getLayoutInflater();
        this.mView = this.mLayoutInflater.inflate(R.layout.fragment_list_dialog, container, false);
        this.mCancelButton= (Button)this.mView.findViewById(R.id.cancelButton);
        this.mListView = (ListView)this.mView.findViewById(R.id.listView);
        this.mListButton = (Button)this.mView.findViewById(R.id.listItemButton);
        this.mTitleTextView = (TextView)this.mView.findViewById(R.id.titleTextView);


        // The arguments must hold a serializable ArrayList under "ListItems" and may hold "Title"
        // and "TitleColor"; getArguments() is used without a null check.
        this.mListDialogItems = (ArrayList<ListDialogItem>)getArguments().getSerializable("ListItems");

        this.mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.mTitleTextView.setText(getArguments().getString("Title"));
        // getInt returns 0 for a missing key, so 0 means no title color. A color value of exactly
        // 0 therefore keeps the layout color.
        if (getArguments().getInt("TitleColor") != 0) {
            this.mTitleTextView.setTextColor(getArguments().getInt("TitleColor"));
        }

        // The title bar is removed here in onCreateView, before the dialog gets its content view.
        // Window.requestFeature is rejected once content has been added.
        this.mWindow = this.getDialog().getWindow();
        //Remove default title bar
        this.mWindow.requestFeature(Window.FEATURE_NO_TITLE);


        this.mListDialogAdapter = new ListDialogAdapter(getActivity(), R.layout.layout_dialog_list_item, mListDialogItems);
        this.mListView.setAdapter(mListDialogAdapter);
        this.mListView.setItemsCanFocus(false);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The action is chosen from the clicked row's visible text, not from a type field
                // on the item.
                mListButton = (Button)view.findViewById(R.id.listItemButton);
                Log.d(TAG, mListButton.getText().toString());

                //Edit Click
                if (mListButton.getText().toString().equals(getActivity().getString(R.string.edit_play_action_edit_title))) {
                    // Every branch dismisses first and then notifies the listener.
                    dismiss();
                    mListener.editVideoClicked(mListDialogItems.get(position).getmTakePosition());

                //Play Click
                } else if (mListButton.getText().equals(getActivity().getString(R.string.edit_play_action_play_title))) {
                    dismiss();
                    mListener.playVideoClicked(mListDialogItems.get(position).getmTakePosition());

                //Take edit result choice, create new
                } else if (mListButton.getText().equals(getActivity().getString(R.string.take_edit_result_choice_create_new))) {
                    dismiss();
                    mTakeEditListener.createNewClicked(mListDialogItems.get(position).getmTakePosition());

                //Take edit result choice, overwrite
                } else if (mListButton.getText().equals(getActivity().getString(R.string.take_edit_result_choice_replace))) {
                    dismiss();
                    mTakeEditListener.overwriteClicked(mListDialogItems.get(position).getmTakePosition());

                //Move To Project Click
                } else if (getProjectName(mListButton.getText().toString())) {
                    dismiss();
                    mListener.moveProjectClicked(mListDialogItems.get(position).getmTakePosition(), mProject);
                } else if (mListButton.getText().equals(getActivity().getString(R.string.launch_selftape_encoding_yes))) {
                    dismiss();
                    mListener.encodeButtonClicked();
                }
                else {
                    // Any text that matches nothing just closes the dialog.
                    dismiss();
                }
            }
        });

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //-- Measure the screen width and center the window
        mSize = new Point();
        // The display size in pixels goes into mSize, and its width is kept in mDialogWidth.
        display = mWindow.getWindowManager().getDefaultDisplay();
        display.getSize(mSize);
        mDialogWidth = mSize.x;
        mWindow.setGravity(Gravity.CENTER);
    }

    /**
     * Builds each saved project's "title - role" label and compares it with projectString. For
     * title "Hamlet" and role "Ophelia" the label is "Hamlet - Ophelia". The first match is stored
     * in mProject and returns true. With no match it returns false and leaves mProject unchanged.
     */
    private boolean getProjectName(String projectString) {

        SettingsSingleton settingsSingleton = SettingsSingleton.getInstance();
        ArrayList<Project> projects;
        projects = settingsSingleton.loadProjects(getActivity());
        String projectLabel;


        //--Build the label shown in the move dialog for each project and compare
            for (int i = 0; i < projects.size(); i++) {
                projectLabel = String.format("%s - %s", projects.get(i).getmProjectRole().getmProjectTitle(), projects.get(i).getmProjectRole().getmRoleInProject());

                //-- Log the project label being compared
                Log.d(TAG, projectLabel);
                if (projectString.equals(projectLabel)) {
                    this.mProject = projects.get(i);
                    return true;
                }
            }



        return false;
    }

    /**
     * Needed only when the list holds the create-new or replace labels, since the click handler
     * calls this listener without a null check.
     */
    public void setmTakeEditListener(ListDialogFragment.OnListTakeEditDialogListener mTakeEditListener) {
        this.mTakeEditListener = mTakeEditListener;
    }

    /**
     * Needed for the edit, play, move-to-project and encode labels.
     */
    public void setmListener(OnListDialogListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Each take argument is the getmTakePosition() value of the clicked item.
     */
    public interface OnListDialogListener {
        void editVideoClicked(int take);
        void playVideoClicked(int take);
        void moveProjectClicked(int take, Project project);
        void encodeButtonClicked();
    }

    public interface OnListTakeEditDialogListener {
        void createNewClicked(int take);
        void overwriteClicked(int take);
    }
}
