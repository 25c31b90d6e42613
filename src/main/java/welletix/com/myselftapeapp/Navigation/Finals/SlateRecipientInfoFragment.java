/*
 * Shows and edits the email subject, body and recipient list for a slate's final send, keeping
 * them in the shared Finals model. onCreateView loads Finals through SettingsSingleton and wires
 * listeners. Each edit writes into Finals, saves it back, and asks the listener whether the form
 * is complete; subject, body and recipients are also copied into the "selftape" preferences file.
 * Recipient rows are built at runtime: each row's tag equals its item's emailId, which must equal
 * both its list index and its child index in the container. setmListener must be called before the
 * view is created, because onCreateView already calls the listener.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Custom.AutoCompleteTextBackEvent;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.RecipientEmailItem;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.KeyboardUtility;

import java.util.ArrayList;

/**
 * Child fragment of a SlateFragment; the parent is reached through getParentFragment, so hosting
 * it elsewhere makes getSlateFragment throw ClassCastException.
 */
public class SlateRecipientInfoFragment extends Fragment {

    private AutoCompleteTextBackEvent mEmailSubjectEditText;
    private AutoCompleteTextBackEvent mEmailBodyEditText;
    private LinearLayout mAddRecipientListViewLayout;
    /**
     * Holds only the most recently added row's field; the row callbacks act on the view passed to
     * them, not on this field.
     */
    private AutoCompleteTextBackEvent mEmailAutoCompleteTextView;
    private Button mAddRecipientButton;
    /**
     * Assigned in onResume from Finals, so it is null until the first resume.
     */
    private ArrayList<RecipientEmailItem> mRecipientEmailItems;
    private SettingsSingleton mSettingsSingleton;
    private Finals mFinals;
    private OnSlateRecipientInfoFragmentListener mListener;

    public SlateRecipientInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_slate_recipient_info, container, false);
        mEmailSubjectEditText = (AutoCompleteTextBackEvent) view.findViewById(R.id.emailSubjectEditText);
        mEmailBodyEditText = (AutoCompleteTextBackEvent) view.findViewById(R.id.emailBodyEditText);
        mAddRecipientListViewLayout = (LinearLayout) view.findViewById(R.id.addRecipientListViewLayout);
        mAddRecipientButton = (Button) view.findViewById(R.id.addRecipientButton);
        // A null transformation method shows the button label as written rather than in all
        // capitals.
        mAddRecipientButton.setTransformationMethod(null);

        mSettingsSingleton = SettingsSingleton.getInstance();
        // Loads the saved Finals each time the view is created, so restored text reflects the last
        // save rather than any in-memory copy.
        mFinals = mSettingsSingleton.loadFinal(getActivity());
        mEmailSubjectEditText.setText(mFinals.getmEmailSubject());
        mEmailBodyEditText.setText(mFinals.getmEmailBody());

        // The fields are written back through the update methods so that the preferences copy and
        // the completeness check match the loaded text. The text watcher is added below, after
        // setText, so these setText calls do not trigger it.
        updateEmailSubject(mEmailSubjectEditText.getText().toString());
        updateEmailBody(mEmailBodyEditText.getText().toString());


        // Closing the keyboard with Back saves the subject and drops focus, so the cursor stops
        // blinking in an inactive field.
        mEmailSubjectEditText.setOnEditTextImeBackListener(new AutoCompleteTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(AutoCompleteTextBackEvent ctrl, String text) {
                updateEmailSubject(ctrl.getText().toString());
                ctrl.clearFocus();
                ctrl.setCursorVisible(false);
            }
        });
        // Fires on both gaining and losing focus, so the subject is saved twice per focus cycle;
        // each save is idempotent.
        mEmailSubjectEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AutoCompleteTextBackEvent editText = (AutoCompleteTextBackEvent) v;
                updateEmailSubject(editText.getText().toString());
            }
        });
        mEmailSubjectEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next, Done, or a hardware Enter press counts as committing the field; the key
                // check needs a non-null event because IME actions pass null.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    updateEmailSubject(v.getText().toString());
                }
                // Returning false lets the default action still run, such as moving focus to the
                // next field.
                return false;
            }
        });
        mEmailSubjectEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Falls back to an empty string, so a null Editable is stored as "" rather than
                // skipped.
                String text = "";
                if (s != null) {
                    text = s.toString();
                }
                updateEmailSubject(text);
                // Repeats the check that updateEmailSubject has just made, so the listener runs
                // twice per keystroke.
                mListener.checkRecipientInfoFormComplete(mFinals);
            }
        });

        // Unlike the subject, the body has no text watcher; it is saved only on Back, an editor
        // action or a focus change.
        mEmailBodyEditText.setOnEditTextImeBackListener(new AutoCompleteTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(AutoCompleteTextBackEvent ctrl, String text) {
                updateEmailBody(ctrl.getText().toString());
                ctrl.clearFocus();
                ctrl.setCursorVisible(false);
            }
        });
        mEmailBodyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    updateEmailBody(v.getText().toString());
                }
                return false;
            }
        });
        mEmailBodyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AutoCompleteTextBackEvent editText = (AutoCompleteTextBackEvent) v;
                updateEmailBody(editText.getText().toString());
            }
        });

        mAddRecipientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new item takes the current list size as its id. For example, with two rows
                // (ids 0 and 1) the new one gets id 2, so ids keep matching positions.
                RecipientEmailItem recipientEmailItem = new RecipientEmailItem();
                recipientEmailItem.setmEmailId(mRecipientEmailItems.size());
                mRecipientEmailItems.add(recipientEmailItem);
                addRow(recipientEmailItem);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows from Finals on every resume; clearing first prevents duplicate rows
        // when the fragment returns from the background.
        mRecipientEmailItems = mFinals.getmRecipientEmails();
        mAddRecipientListViewLayout.removeAllViews();
        populateRow(mRecipientEmailItems);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Hide soft keyboard
        KeyboardUtility.hideKeyBoard(getActivity(), mAddRecipientButton);
    }

    private SlateFragment getSlateFragment() {
        return ((SlateFragment) getParentFragment());
    }

    private Button getNextButton() {
        return getSlateFragment().getNextButton();
    }

    /**
     * Removes by child position, which is correct only while tags equal positions; updateTag
     * restores that after each removal.
     */
    private void removeRow(int emailId) {
        mAddRecipientListViewLayout.removeViewAt(emailId);
    }

    private void addRow(final RecipientEmailItem recipientEmailItem) {
        // Inflated with a null parent, so the row's layout parameters come from the container when
        // addView runs.
        View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.layout_add_recipient_list_item, null);
        mEmailAutoCompleteTextView = (AutoCompleteTextBackEvent) textEntryView.findViewById(R.id.emailAutoCompleteTextView);
        mEmailAutoCompleteTextView.setText(recipientEmailItem.getmEmail());
        Button removeButton = (Button) textEntryView.findViewById(R.id.removeButton);

        mAddRecipientListViewLayout.addView(textEntryView);
        removeButton.setTag(recipientEmailItem.getmEmailId());
        mEmailAutoCompleteTextView.setTag(recipientEmailItem.getmEmailId());
        // The first recipient's remove button is hidden, so the list can never be emptied from
        // this screen.
        if (recipientEmailItem.getmEmailId() == 0) {
            removeButton.setVisibility(View.GONE);
        } else {
            removeButton.setVisibility(View.VISIBLE);
        }

        // use for IME action next or done
        mEmailAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The tag holds the row's emailId as an Integer; converting through toString
                    // and parseInt gives back the list index.
                    int indexOfAddRecipient = Integer.parseInt(v.getTag().toString());
                    validateCorrectEmail(indexOfAddRecipient, v.getText().toString());
                    saveLatestRecipients();
                }
                return false;
            }
        });

        mEmailAutoCompleteTextView.setOnEditTextImeBackListener(new AutoCompleteTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(AutoCompleteTextBackEvent ctrl, String text) {
                // On Back, the text is stored and the comma-joined recipients are rewritten before
                // focus is cleared, which would otherwise fire the focus listener first.
                int indexOfAddRecipient = Integer.parseInt(ctrl.getTag().toString());
                validateCorrectEmail(indexOfAddRecipient, ctrl.getText().toString());
                saveLatestRecipients();
                ctrl.clearFocus();
                ctrl.setCursorVisible(false);
            }
        });
        mEmailAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AutoCompleteTextBackEvent editText = (AutoCompleteTextBackEvent) v;
                int indexOfAddRecipient = Integer.parseInt(editText.getTag().toString());
                validateCorrectEmail(indexOfAddRecipient, editText.getText().toString());
                saveLatestRecipients();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal runs in a fixed order: drop the view, drop the item, renumber ids from
                // 0, then retag the rows. For example, removing id 1 from ids 0, 1, 2 leaves the
                // old item 2 as id 1, and its row is retagged 1.
                int iterator = 0;
                int indexOfAddRecipient = Integer.parseInt(((Button) v).getTag().toString());
                removeRow(indexOfAddRecipient);
                mRecipientEmailItems.remove(indexOfAddRecipient);
                for (RecipientEmailItem tempRecipient : mRecipientEmailItems) {
                    tempRecipient.setmEmailId(iterator);
                    // set replaces an element without changing the list's size, so calling it
                    // inside the for-each loop does not throw ConcurrentModificationException.
                    mRecipientEmailItems.set(iterator++, tempRecipient);
                }
                updateTag(mRecipientEmailItems);
                mFinals.setmRecipientEmails(mRecipientEmailItems);
                mSettingsSingleton.saveFinal(getActivity(), mFinals);

            }
        });
    }

    /**
     * Walks items and container children in step by position, assuming both have the same count
     * and order.
     */
    private void updateTag(ArrayList<RecipientEmailItem> mRecipientEmailItems) {
        int iterator = 0;
        for (RecipientEmailItem tempRecipient : mRecipientEmailItems) {
            View view = mAddRecipientListViewLayout.getChildAt(iterator++);
            Button removeButton = ((Button) view.findViewById(R.id.removeButton));
            removeButton.setTag(tempRecipient.getmEmailId());
            AutoCompleteTextView emailAutoCompleteTextView = ((AutoCompleteTextView) view.findViewById(R.id.emailAutoCompleteTextView));
            emailAutoCompleteTextView.setTag(tempRecipient.getmEmailId());
        }
    }

    private void populateRow(ArrayList<RecipientEmailItem> mRecipientEmailItems) {
        for (RecipientEmailItem recipientEmailItem : mRecipientEmailItems) {
            addRow(recipientEmailItem);
        }

    }

    /**
     * Trims surrounding whitespace and stores the text in the item at the given index, then saves
     * Finals and rechecks completeness. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void validateCorrectEmail(int indexOfAddRecipient, String text) {

        final ArrayList<RecipientEmailItem> persistingRecipients = mFinals.getmRecipientEmails();
        RecipientEmailItem recipientEmailItem = persistingRecipients.get(indexOfAddRecipient);
        recipientEmailItem.setmEmail(text.toString().trim());
        persistingRecipients.set(indexOfAddRecipient, recipientEmailItem);
        mFinals.setmRecipientEmails(persistingRecipients);
        mSettingsSingleton.saveFinal(getActivity(), mFinals);
        mListener.checkRecipientInfoFormComplete(mFinals);

    }

    private void saveLatestSubject(String latestSubject) {
        // commit writes synchronously on the calling thread, so the value is on disk before the
        // method returns.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("selftape", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("latest_subject", latestSubject)
                .commit();
    }

    private void saveLatestMessage(String latestMessage) {
        Log.d("DEBUG", "<api> saveLatestMessage: " + latestMessage);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("selftape", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("latest_message", latestMessage)
                .commit();
    }

    private void saveLatestRecipients() {
        final ArrayList<RecipientEmailItem> persistingRecipients = mFinals.getmRecipientEmails();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("selftape", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String latestRecipients = "";
        if (!persistingRecipients.isEmpty()) {
            for (int i = 0; i < persistingRecipients.size(); i++) {
                latestRecipients = latestRecipients + persistingRecipients.get(i).getmEmail();
                if (i < persistingRecipients.size() - 1) {
                    latestRecipients = latestRecipients + ",";
                }
            }
        }
        editor.putString("latest_recipients", latestRecipients)
                .commit();
    }

    /**
     * Fixed order: update the model, save the whole Finals, run the completeness check, then keep
     * a separate copy of the latest message.
     */
    private void updateEmailBody(String text) {
        mFinals.setmEmailBody(text);
        mSettingsSingleton.saveFinal(getActivity(), mFinals);
        mListener.checkRecipientInfoFormComplete(mFinals);
        saveLatestMessage(text);
    }

    private void updateEmailSubject(String text) {
        mFinals.setmEmailSubject(text);
        mSettingsSingleton.saveFinal(getActivity(), mFinals);
        mListener.checkRecipientInfoFormComplete(mFinals);
        saveLatestSubject(text);
    }

    /**
     * Must be called before the view is created, since onCreateView and every update method call
     * the listener without a null check.
     */
    public void setmListener(OnSlateRecipientInfoFragmentListener listener) {
        this.mListener = listener;
    }

    public interface OnSlateRecipientInfoFragmentListener {
        /**
         * Called after each change with the current Finals; the boolean result is never read here.
         */
        boolean checkRecipientInfoFormComplete(Finals mFinals);
    }

}
