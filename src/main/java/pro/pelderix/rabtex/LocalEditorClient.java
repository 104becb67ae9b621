/*
 * Keeps the editor WebView on its local origin. Navigations under the origin plus a slash load in
 * place. A top-level tap with a user gesture on one fixed update link goes to an external viewer
 * instead, and every other navigation is cancelled.
 */
package pro.pelderix.rabtex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

final class LocalEditorClient extends WebViewClient {
    private final String origin;

    LocalEditorClient(String origin) { this.origin = origin; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Only a user-initiated tap on the update link leaves the app for the browser.
        if (request.isForMainFrame() && request.hasGesture() && url.equals("https://app-vendor.example/releases/download.php?platform=android")) {
            try { view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); }
            catch(ActivityNotFoundException exception) { Toast.makeText(view.getContext(), "Open app-vendor.example/releases in a browser to update RabTeX.", Toast.LENGTH_LONG).show(); }
            // Returns true even when no app can handle the intent, so the WebView never loads the
            // update page itself.
            return true;
        }
        // Block every navigation outside the local editor origin.
        return !url.startsWith(origin + "/");
    }
}
