package welletix.com.myselftapeapp.Navigation.Projects;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.R;

/**
 * fragment that presents the info of how to record a take
 */
public class TakeRecordingInfoDialogFragment extends Fragment {

    private SettingsSingleton mSettingsSingleton;

    private Button mDontShowAgainButton;
    private Button mRecordButton;
    private View mView;
    public WebView mWebView;
    private WebSettings mWebSettings;

    private LayoutInflater mLayoutInflater;
    /**
     * Must be set through setmListener before either button is tapped, otherwise the click
     * handlers throw a NullPointerException.
     */
    private OnTakeRecordinginfoListener mListener;

    private String mVideoCaptureHtmlFilePath;   // html document path

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mLayoutInflater = getActivity().getLayoutInflater();
        mView = mLayoutInflater.inflate(R.layout.fragment_dialog_take_recording_info, container, false);

        mWebView = (WebView) mView.findViewById(R.id.webView);

        mRecordButton = (Button) mView.findViewById(R.id.recordButton);
        mDontShowAgainButton = (Button) mView.findViewById(R.id.dontShowAgainButton);

        mSettingsSingleton = SettingsSingleton.getInstance();


        // record button click listener
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // use communication interface to signal activity to record
                mListener.recordButtonPressed();

            }
        });

        // dont show again button click listener
        mDontShowAgainButton.setOnClickListener(new View.OnClickListener() {
            // Saves the preference and then starts recording just as the record button does, so
            // both buttons lead to recording.
            @Override
            public void onClick(View v) {

                // save don't show again state
                mSettingsSingleton.saveDontShowAgainState(getActivity(), true);

                // use communication interface to signal activity to record
                mListener.recordButtonPressed();

            }
        });

        // load video capture info html document
        mVideoCaptureHtmlFilePath = "file:///android_asset/" + getActivity().getResources().getString(R.string.video_capture_info_html);
        mWebView.loadUrl(mVideoCaptureHtmlFilePath);


        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());



        // onCreateView still runs again after a configuration change, so the views, click handlers
        // and page are rebuilt each time.
        setRetainInstance(true); // retain fragment across configuration changes

        return mView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    /**
     * set objet that will respond to interface elements
     *
     * @param listener
     */
    public void setmListener(OnTakeRecordinginfoListener listener) {
        this.mListener = listener;
    }

    /**
     *  interface for communication between frgment and activity
     */
    public interface OnTakeRecordinginfoListener {

        /**
         * interface to signal the activity that the record button has been pressed
         */
        void recordButtonPressed();

    }

}
