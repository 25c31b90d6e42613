/*
 * Shows a read-only summary of the saved finals record: project title, role, actor first and last
 * name, and phone number. Agency and agent fields appear only when the record is marked as
 * represented. Everything happens once in onCreateView: the record is loaded from
 * SettingsSingleton, written into the inflated views, and the soft keyboard is hidden. No state is
 * kept in fields.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.KeyboardUtility;

public class SlateInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_slate_info, container, false);

        SettingsSingleton mSettingsSingleton = SettingsSingleton.getInstance();
        // Loaded each time the view is created, so the screen reflects whatever record was last
        // saved.
        Finals finalsItem = mSettingsSingleton.loadFinal(getActivity());

        ((TextView) rootView.findViewById(R.id.projectTitleTextView)).setText(finalsItem.getmProjectTitle() );
        ((TextView) rootView.findViewById(R.id.roleInProjectTextView)).setText(finalsItem.getmRoleInProject());
        ((TextView) rootView.findViewById(R.id.actorFirstNameTextView)).setText(finalsItem.getmActorFirstName());
        ((TextView) rootView.findViewById(R.id.actorLastNameTextView)).setText(finalsItem.getmActorLastName());

        // A represented record fills the agency and agent fields and relabels textView5 as the
        // agency phone number. Otherwise, both titles and values of the three agent fields are set
        // to GONE.
        if (finalsItem.isRepresented()) {
            TextView agencyNameTextView = (TextView) rootView.findViewById(R.id.agencyNameTextView);
            agencyNameTextView.setText(finalsItem.getAgencyName());

            TextView agentFirstNameTextView = (TextView) rootView.findViewById(R.id.agentFirstNameTextView);
            agentFirstNameTextView.setText(finalsItem.getAgentFirstName());

            TextView agentLastNameTextView = (TextView) rootView.findViewById(R.id.agentLastNameTextView);
            agentLastNameTextView.setText(finalsItem.getAgentLastName());

            TextView phoneNumberInfoTextView = (TextView) rootView.findViewById(R.id.textView5);
            phoneNumberInfoTextView.setText(R.string.encoding_confirm_slate_info_agency_phone_number);
        } else {
            // Hide fields
            rootView.findViewById(R.id.agencyNameTitleTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agencyNameTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agentFirstNameTitleTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agentFirstNameTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agentLastNameTitleTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agentLastNameTextView).setVisibility(View.GONE);
        }

        ((TextView) rootView.findViewById(R.id.phoneNumberTextView)).setText(finalsItem.getmPhoneNumber());

        // Hides the soft keyboard as the screen is built, passing the newly inflated root view.
        KeyboardUtility.hideKeyBoard(getActivity(), rootView);

        return rootView;
    }
}
