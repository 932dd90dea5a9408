/*
 * Robolectric test of the privacy policy screen. It first checks that the WebView loaded the test
 * server's privacy_policy.html during setup. It then calls the WebView client by hand: an error
 * hides the WebView and shows a retry text, and the onPageFinished that follows leaves about:blank
 * as the last loaded URL. Clicking retry then reloads the page and swaps the two views back.
 */
package melmelor.magnum.me.il2bosmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    @Test
    public void loadsThePageFromTheSettingAndRetriesAfterAnError() throws Exception {
        // The server is started before the activity is built because setup() runs onCreate, and
        // the next assertion shows that onCreate already loads this URL.
        String url = TestServer.start().url() + "privacy_policy.html";
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The request says it is not for the main frame and the error argument is null, yet the
        // retry view is still expected to appear.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, null);
        View retry = activity.findViewById(R.id.retryText);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // onPageFinished is fired after the error; the last loaded URL being about:blank shows the
        // client replaces the failed page instead of leaving it loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        retry.performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
