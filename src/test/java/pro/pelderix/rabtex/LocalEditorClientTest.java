/*
 * Checks how the editor WebView's client handles top-level navigations. Pages on the editor's own
 * origin load in place, and other destinations are blocked. The update link opens in an outside
 * viewer only when the request carries a user gesture. The test calls the client directly with
 * hand-built requests and reads started intents, loaded URLs and toasts through Robolectric
 * shadows.
 */
package pro.pelderix.rabtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalEditorClientTest {
    /**
     * The update page the client sends out of the editor; the toast at the end names only its host
     * and first path segment.
     */
    private static final String UPDATE = "https://app-vendor.example/releases/download.php?platform=android";

    @Test
    public void keepsTheEditorOnItsOriginAndSendsTheUpdateLinkOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView editor = Screen.editor(activity);
        String origin = Screen.origin(editor);
        WebViewClient client = shadowOf(editor).getWebViewClient();

        // Returning false lets the WebView load the URL itself, so any path and query under the
        // origin stays in the editor.
        assertFalse(client.shouldOverrideUrlLoading(editor, request(origin + "/pdf?project=a", true)));
        assertTrue(client.shouldOverrideUrlLoading(editor, request("https://example.org/", true)));
        // Appending "0" to the origin yields another port on the same host, so it must be blocked
        // even though the origin string is its prefix.
        assertTrue(client.shouldOverrideUrlLoading(editor, request(origin + "0/", true)));
        // Without a gesture the update link is only blocked.
        assertTrue(client.shouldOverrideUrlLoading(editor, request(UPDATE, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a gesture the link is still kept out of the WebView (true), but it is handed on as
        // an ACTION_VIEW intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(editor, request(UPDATE, true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(UPDATE, view.getDataString());
        // The editor's last loaded URL is still its root page, so the update link never loaded
        // inside it.
        assertEquals(origin + "/", shadowOf(editor).getLastLoadedUrl());

        // Robolectric now refuses intents that no activity can handle, as on a device with no
        // browser, so the client falls back to a toast that names the update page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(editor, request(UPDATE, true)));
        assertEquals("Open app-vendor.example/releases in a browser to update RabTeX.", ShadowToast.getTextOfLatestToast());
    }

    /** A top-level navigation request, as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, boolean gesture) {
        // Only the URL and the gesture flag vary; every request is a main-frame GET that is not a
        // redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
