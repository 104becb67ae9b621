/*
 * Forwards each file-chooser request from the editor page to MainActivity, passing whether several
 * files may be chosen.
 */
package pro.pelderix.rabtex;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ProjectFileChooser extends WebChromeClient {
    private final MainActivity activity;

    ProjectFileChooser(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams parameters) {
        activity.pickProjectFiles(callback, parameters.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // Returning true promises to answer the callback, which pickProjectFiles and
        // onActivityResult always do.
        return true;
    }
}
