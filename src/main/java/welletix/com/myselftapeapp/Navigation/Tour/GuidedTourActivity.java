/*
 * Builds and shows a swipeable tutorial, one page per step. onCreate fills three parallel lists of
 * titles, tips and asset file names, and the pager adapter turns position i of each list into a
 * fragment through its arguments bundle. Each fragment shows its title, then shows its tip as an
 * HTML link, as underlined text or as plain text. It picks a background and shows the asset by
 * extension: gifs in a web view sized to the laid-out view, png and jpg in an image view, and an
 * empty name hides the media holders. The three lists must stay aligned by index.
 */
package welletix.com.myselftapeapp.Navigation.Tour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.FileUtility;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

// Display interactive tutorial that describes how to use MST
public class GuidedTourActivity extends AppCompatActivity {
    /**
     * Holds one fragment per tour page; the adapter and the circle indicator are both attached to
     * it in onCreate.
     */
    ViewPager mViewPager;
    GuidedTourViewPagerAdapter mViewPagerAdapter;
    CirclePageIndicator mViewPagerCircleIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guided_tour);

        mViewPager = (ViewPager) findViewById(R.id.guided_tour_view_pager);

        // setup content dictionaries here
        List<String> tour_titles = new ArrayList<>();
        // Entry i of tour_titles, tour_tips and tour_gifs together make page i, so adding,
        // removing or reordering a page means changing all three lists at the same index.
        tour_titles.add(getString(R.string.intro_welcome_title));
        tour_titles.add(getString(R.string.intro_step_get_ready_record_title));
        tour_titles.add(getString(R.string.intro_step_one_title));
        tour_titles.add(getString(R.string.intro_step_one_tip_title));
        tour_titles.add(getString(R.string.intro_step_two_title));
        tour_titles.add(getString(R.string.intro_step_three_title));
        tour_titles.add(getString(R.string.intro_step_four_title));
        tour_titles.add(getString(R.string.intro_step_five_title));
        tour_titles.add(getString(R.string.intro_step_six_title));
        tour_titles.add(getString(R.string.intro_step_seven_title));
        tour_titles.add(getString(R.string.intro_step_six_tip_title));

        List<String> tour_tips = new ArrayList<>();
        // The anchor is built from the link-text and link-URL resources and put into the welcome
        // subtitle's format placeholder; the fragment later finds "href" in this tip and renders
        // it as a tappable link.
        String clickHereText = String.format("<a href=\"%s\">%s</a>", getString(R.string.intro_welcome_subtitle_click_here_link_url), getString(R.string.intro_welcome_subtitle_click_here_link));
        tour_tips.add(String.format(getString(R.string.intro_welcome_subtitle), clickHereText));
        tour_tips.add(getString(R.string.intro_step_get_ready_record_msg_android));
        tour_tips.add(getString(R.string.intro_step_one_subtitle));
        tour_tips.add(getString(R.string.intro_step_one_tip_subtitle));
        tour_tips.add(getString(R.string.intro_step_two_subtitle));
        tour_tips.add(getString(R.string.intro_step_three_subtitle));
        tour_tips.add(getString(R.string.intro_step_four_subtitle));
        tour_tips.add(getString(R.string.intro_step_five_subtitle));
        tour_tips.add(getString(R.string.intro_step_six_subtitle));
        tour_tips.add(getString(R.string.intro_step_seven_subtitle));
        tour_tips.add(getString(R.string.intro_step_six_tip_subtitle));

        // The extension of each name decides how the fragment shows it: .gif in the web view, .png
        // or .jpg in the image view. An empty name, as on pages 2 and 11, hides the media holders.
        List<String> tour_gifs = new ArrayList<>();
        tour_gifs.add("welcome.png");
        tour_gifs.add("");
        tour_gifs.add("st_tour_1.jpg");
        tour_gifs.add("st_tour_1.jpg");
        tour_gifs.add("st_tour_2a.png");
        tour_gifs.add("st_tour_3.png");
        tour_gifs.add("st_tour_4.png");
        tour_gifs.add("st_tour_5.gif");
        tour_gifs.add("st_tour_6.png");
        tour_gifs.add("checklist.png");
        tour_gifs.add("");

        // The adapter stores these list references as they are, and its page count comes from
        // tour_gifs.
        mViewPagerAdapter = new GuidedTourViewPagerAdapter(getSupportFragmentManager(), tour_titles, tour_tips, tour_gifs);

        mViewPager.setAdapter(mViewPagerAdapter);

        mViewPagerCircleIndicator = (CirclePageIndicator) findViewById(R.id.guided_tour_view_pager_circle_indicator);
        // The indicator draws one dot per adapter page and follows the pager's current page.
        mViewPagerCircleIndicator.setViewPager(mViewPager);

        // finish activity when done button is clicked
        findViewById(R.id.guided_tour_button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // viewpager adapter displays item pages (1 item per page)
    private class GuidedTourViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * All three lists are read by page position in getItem.
         */
        List<String> mTitles, mTips, mGifs;

        public GuidedTourViewPagerAdapter(FragmentManager fm, List<String> titles, List<String> tips, List<String> gifs) {
            super(fm);
            this.mTitles = titles;
            this.mTips = tips;
            this.mGifs = gifs;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment stored for the
            // position, so the three values are read once per page fragment.
            return GuidedTourFragment.newInstance(this.mTitles.get(position), this.mTips.get(position), this.mGifs.get(position));
        }

        @Override
        public int getCount() {
            // The count comes from the gif list alone; if titles or tips held fewer entries,
            // getItem would throw IndexOutOfBoundsException for the last pages.
            return this.mGifs.size();
        }
    }

    // view for each page
    public static class GuidedTourFragment extends Fragment {
        /**
         * Keys into the arguments bundle that newInstance fills and onCreateView reads.
         */
        private static final String EXTRA_TITLE = "GUIDED_TOUR_EXTRA_TITLE";
        private static final String EXTRA_TIP = "GUIDED_TOUR_EXTRA_TIP";
        private static final String EXTRA_GIF = "GUIDED_TOUR__EXTRA_GIF";
        private static final int SET_100_PERCENT_WIDTH = 1;
        private static final int SET_100_PERCENT_HEIGHT = 0;
        private static final int SET_100_PERCENT_UNKNOWN = -1;

        /**
         * These static fields are shared by every page. While resultWidth or resultHeight is still
         * -1, the gif branch measures the web view itself in a layout listener.
         */
        static int set100PercentTo = SET_100_PERCENT_UNKNOWN;
        static int resultWidth = SET_100_PERCENT_UNKNOWN;
        static int resultHeight = SET_100_PERCENT_UNKNOWN;
        private LayoutInflater mLayoutInflater;

//---------------------------------------------------------------------------------------------------

        // used to set data for this fragment
        public static GuidedTourFragment newInstance(String title, String tip, String gif) {
            // The data goes into the arguments bundle rather than into fields, so a fragment that
            // the framework recreates after a restore gets the same title, tip and file name back.
            GuidedTourFragment guidedTourFragment = new GuidedTourFragment();
            Bundle arguments = new Bundle();

            arguments.putString(EXTRA_TITLE, title);
            arguments.putString(EXTRA_TIP, tip);
            arguments.putString(EXTRA_GIF, gif);

            guidedTourFragment.setArguments(arguments);

            return guidedTourFragment;
        }

//---------------------------------------------------------------------------------------------------

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            mLayoutInflater = getActivity().getLayoutInflater();

            final View rootView = mLayoutInflater.inflate(R.layout.fragment_guided_tour, container, false);
            LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();
            LinearLayout mlinearlayout = (LinearLayout) rootView.findViewById(R.id.tour_layout);

            final TextView title = (TextView) rootView.findViewById(R.id.guided_tour_text_title);
            title.setText(getArguments().getString(GuidedTourFragment.EXTRA_TITLE));

            final TextView tip = (TextView) rootView.findViewById(R.id.guided_tour_tip);

            String tipBundle = getArguments().getString(GuidedTourFragment.EXTRA_TIP);

            Log.d("Debug", tipBundle);
            // A tip that contains "href", such as the welcome tip built with an anchor in
            // onCreate, is parsed as HTML. LinkMovementMethod makes its links respond to taps.
            if (getArguments().getString(GuidedTourFragment.EXTRA_TIP).contains("href")) {
                tip.setMovementMethod(LinkMovementMethod.getInstance());
                tip.setText(Html.fromHtml(tipBundle));
            } else if (tipBundle.equals(getActivity().getString(R.string.intro_step_seven_subtitle))) {
                SpannableString content = new SpannableString(tipBundle);
                content.setSpan(new UnderlineSpan(), 0, 19, 0);
                tip.setText(content);
            } else {
                tip.setText(tipBundle);
            }

            // Pages whose title matches none of the three listed titles get the tour background on
            // the whole layout. The title also gets it when the inflated layout has imageLayout.
            if (!getArguments().getString(GuidedTourFragment.EXTRA_TITLE).equals(getString(R.string.intro_step_one_tip_title)) && !getArguments().getString(GuidedTourFragment.EXTRA_TITLE).equals(getString(R.string.intro_step_two_tip_title)) && !getArguments().getString(GuidedTourFragment.EXTRA_TITLE).equals(getString(R.string.intro_step_seven_title))) {
                if (rootView.findViewById(R.id.imageLayout) != null) {
                    title.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.tour_background));
                }
                mlinearlayout.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.tour_background));
            }

            final WebView webView = (WebView) rootView.findViewById(R.id.guided_tour_text_webview);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.guided_tour_image_view);

            // Holds the page's asset file name, for example st_tour_5.gif, which later steps
            // resolve against the app's asset folder.
            final String fileURL = getArguments().getString(GuidedTourFragment.EXTRA_GIF);
            // An empty name matches none of the extension checks below, so once the holders are
            // hidden nothing else is loaded.
            if (fileURL.length() == 0) {
                // hide image view holders if there are no images specified
                if (rootView.findViewById(R.id.imageLayout) != null) {
                    rootView.findViewById(R.id.imageLayout).setVisibility(View.GONE);
                }
                webView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }

            // An ImageView given a decoded bitmap shows a single still frame, so gifs are played
            // through the web view.
            if (fileURL.endsWith(".gif")) {
                imageView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                String classDefinition = "@SuppressLint(\"NewApi\")\n                        @SuppressWarnings(\"deprecation\")";
                String documentDefinition = "";

                String data = null;

                // When both shared sizes are positive, the img tag gets those sizes at once and no
                // layout listener is added.
                if (resultHeight > 0 && resultWidth > 0) {
                    data = String.format(documentDefinition + "<html><bod" + classDefinition + "y style=\"text-align: center; background-color: null; vertical-align: middle;\"><img height=\"%d\" width=\"%d\" src=\"%s\" /></body></html>", resultHeight, resultWidth, fileURL);
                } else {
                    // Otherwise the web view has no size until it is laid out, so the fitted page
                    // is built in a layout listener. The listener is removed once it has loaded
                    // the page, so a page the pager has let go is not loaded again.
                    webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Worked case: a 1080 by 1200 pixel web view, divided by a density of
                            // 3, gives an img tag of 360 wide and 400 high.
                            int webViewWidth = webView.getWidth();
                            int webViewHeight = webView.getHeight();

                            // don't process layout listener for now if the web view height is 100 or below
                            if (webViewHeight <= 100) {
                                return;
                            }
                            webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int inputSizeWidth = webViewWidth;
                            inputSizeWidth /= DeviceUtility.getDeviceDensity(getActivity());

                            int inputSizeHeight = webViewHeight;
                            inputSizeHeight /= DeviceUtility.getDeviceDensity(getActivity());

                            String data = String.format("<html><body style=\"text-align: center; background-color: null; vertical-align: middle;\"><img height=\"%d\" width=\"%d\" src=\"%s\" /></body></html>", inputSizeHeight, inputSizeWidth, fileURL);

                            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
                        }
                    });

                    // This unsized page is loaded right away at the end of the branch, so the gif
                    // shows before the listener replaces it with the fitted page.
                    data = String.format("<html><body style=\"text-align: center; background-color: null; vertical-align: middle;\"><img src=\"%s\" /></body></html>", fileURL);
                }

                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
                // The page is built to fit the view, so scroll bars are switched off.
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.getSettings().setAllowFileAccess(true);
            } else if (fileURL.endsWith(".png") || fileURL.endsWith(".jpg")) {
                webView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                // The bitmap is read from the app's assets through FileUtility. Names with any
                // other extension leave both views as they were inflated.
                imageView.setImageBitmap(FileUtility.getImageFromAssets(getActivity(), fileURL));
            }

            return rootView;
        }
    }
}
