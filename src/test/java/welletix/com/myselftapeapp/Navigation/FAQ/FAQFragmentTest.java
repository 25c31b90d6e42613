/*
 * Opens the FAQ from drawer row 6 and checks that its WebView loaded the page bundled in assets.
 * The test reads the same asset, named by the faq_html string, and collects every double-quoted
 * href. Each link must be taken over by the WebViewClient and handed to an ACTION_VIEW intent for
 * that exact address. An anchor on the asset page itself must stay in the WebView, with no
 * activity started.
 */
package welletix.com.myselftapeapp.Navigation.FAQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

@RunWith(RobolectricTestRunner.class)
public class FAQFragmentTest {

    @Test
    public void faqPageFromAssetsWithItsSiteLinksOpenedOutside() throws Exception {
        NavigationActivity nav = AppHost.signIn("Fay");
        AppHost.pickDrawerRow(nav, 6);
        AppHost.waitFor("the FAQ", () -> nav.findViewById(R.id.faqWebView) != null);
        WebView webView = nav.findViewById(R.id.faqWebView);
        // The last URL the shadow WebView was asked to load.
        assertEquals("file:///android_asset/faq.html", shadowOf(webView).getLastLoadedUrl());

        String page;
        try (InputStream in = nav.getAssets().open(nav.getString(R.string.faq_html))) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> links = new ArrayList<>();
        // Only double-quoted href attributes are matched; single-quoted ones would be missed.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        while (href.find()) {
            links.add(href.group(1));
        }
        // Guards against the loop below passing with no links checked.
        assertFalse(links.isEmpty());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String link : links) {
            // Returning true means the WebView does not load the link itself.
            assertTrue(link, client.shouldOverrideUrlLoading(webView, link));
            // Pops the activity this link started, so each iteration checks only its own intent.
            Intent outside = shadowOf(nav).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(link, outside.getDataString());
        }

        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/faq.html#tickets"));
        // Null means the in-page anchor started no activity.
        assertNull(shadowOf(nav).getNextStartedActivity());
    }
}
