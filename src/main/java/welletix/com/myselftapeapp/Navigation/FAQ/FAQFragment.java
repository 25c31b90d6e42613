/*
 * Shows an FAQ HTML page bundled in the app's assets inside a WebView with JavaScript enabled. A
 * custom WebViewClient checks each link: URLs containing a fixed host string are handed to an
 * outside viewer with ACTION_VIEW, and the WebView loads every other URL itself.
 */
package welletix.com.myselftapeapp.Navigation.FAQ;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import welletix.com.myselftapeapp.R;

public class FAQFragment extends Fragment {

    /*
    Instance Variables
     */
    private LayoutInflater mLayoutInflater;
    private View mView;
    private WebView mWebView;
    private String mFAQFilePath;
    private WebSettings webSettings;

    public FAQFragment ()
    {

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        mLayoutInflater = getActivity().getLayoutInflater();
        mView = mLayoutInflater.inflate(R.layout.fragment_faq, container, false);

        mWebView = (WebView)mView.findViewById(R.id.faqWebView);

        mFAQFilePath = "file:///android_asset/" + getActivity().getResources().getString(R.string.faq_html);

        mWebView.loadUrl(mFAQFilePath);

        webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Set after loadUrl, so the client only affects navigation that happens after this point,
        // such as links the user taps.
        mWebView.setWebViewClient(new CustomWebViewClient());

        return mView;
    }

    /**
     * Both overloads reduce their argument to a Uri and share handleUri; the WebResourceRequest
     * overload is the one newer API levels call.
     */
    class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        private boolean handleUri(Uri uri) {
            Log.i("TAG", "Uri =" + uri);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            // A substring test on the whole URL string; returning true stops the WebView from
            // loading the link, and false lets the WebView load it as usual.
            if(uri.toString().contains("www.faqlinks.example"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            return false;
        }
    }
}
