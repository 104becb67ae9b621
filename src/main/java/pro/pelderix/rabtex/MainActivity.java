/*
 * Starts a local backend, waits for it to publish its address, then hosts the editor in a WebView.
 * onCreate shows a status text and moves startup to a worker thread. On the first run in the
 * process, that thread unpacks assets, makes a random credential and starts the native backend on
 * its own thread; each activity then polls session.json until a loopback URL appears. File picks
 * and downloads from the page go through system document pickers, tracked in fileSelection and
 * pendingDownload until onActivityResult.
 */
package pro.pelderix.rabtex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell a project-file pick from a save-destination
     * pick.
     */
    private static final int PICK_PROJECT_FILES = 42;
    private static final int SAVE_DOWNLOAD = 41;
    /**
     * Static, so a recreated activity in the same process reuses the running backend; it is read
     * and written only while holding the MainActivity.class lock.
     */
    private static boolean launched;
    /**
     * Sixty-four hex characters made from 32 random bytes. The same value goes to the backend as
     * an argument and into the cookie set in openEditor.
     */
    private static String credential;
    /**
     * WebView chooser callback waiting for a result; at most one is held, and each one must be
     * answered exactly once.
     */
    private ValueCallback<Uri[]> fileSelection;
    /**
     * URL waiting for its save destination while the create-document picker is open. A non-null
     * value blocks further downloads, and it survives activity recreation through the instance
     * state bundle.
     */
    private String pendingDownload;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores a save that was still waiting for its destination when the activity was
        // recreated.
        if (state != null) pendingDownload = state.getString("pendingDownload");
        showMessage("Starting RabTeX…");
        // Startup does file and process work, so it runs off the UI thread and reports back
        // through runOnUiThread.
        new Thread(this::loadWorkspace, "rabtex-startup").start();
    }

    /**
     * Replaces the whole content view, including any editor WebView, with a padded text line;
     * every caller runs it on the UI thread.
     */
    private void showMessage(String text) {
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        view.setText(text);
        setContentView(view);
    }

    private void loadWorkspace() {
        File workspace = new File(getFilesDir(), "workspace");
        File session = new File(workspace, "session.json");
        try {
            // The backend is started once per process; later activities only wait for its session file.
            synchronized (MainActivity.class) {
                if (!launched) {
                    if (!workspace.isDirectory() && !workspace.mkdirs()) throw new IOException("Cannot create workspace.");
                    // Deleting the old session.json keeps the poll below from reading a URL left
                    // by an earlier process.
                    if (session.exists() && !session.delete()) throw new IOException("Cannot clear the previous session.");
                    File resources = extractCore();
                    File tectonic = new File(getApplicationInfo().nativeLibraryDir, "libtectonic_cli.so");
                    // If the libtectonic_cli.so file is not executable, both paths become empty
                    // strings and the bundle asset is not copied.
                    String tectonicPath = tectonic.canExecute() ? tectonic.getPath() : "";
                    String bundlePath = tectonicPath.isEmpty() ? "" : extractBundle(resources);
                    // The library is loaded inside the try, so a load failure surfaces as a
                    // LinkageError caught below and is shown as a message; it must be loaded
                    // before startBackend is called.
                    System.loadLibrary("rabtex");
                    byte[] secret = new byte[32];
                    new SecureRandom().nextBytes(secret);
                    StringBuilder builder = new StringBuilder(64);
                    // The mask turns the signed byte into 0 to 255, so byte -1 becomes "ff" and
                    // each byte gives exactly two digits.
                    for (byte byteValue : secret) builder.append(String.format("%02x", byteValue & 255));
                    credential = builder.toString();
                    // Set only after every step above has succeeded; an earlier exception leaves
                    // it false, so a later activity retries the whole launch.
                    launched = true;
                    new Thread(() -> {
                        int status = startBackend(new File(resources, "server.js").getPath(), workspace.getPath(), credential, tectonicPath, bundlePath);
                        // When startBackend returns, its integer status replaces whatever is on
                        // screen.
                        runOnUiThread(() -> showMessage("RabTeX stopped (" + status + ")."));
                    }, "rabtex-node").start();
                }
            }
            // Poll for the session file written by the backend (about 20 seconds).
            for (int attempt = 0; attempt < 160; attempt++) {
                String url = readSessionUrl(session);
                // Only a URL that passes the loopback check in readSessionUrl ends the wait; 160
                // tries of 125 ms each make 20 seconds.
                if (url != null) {
                    // openEditor itself checks whether the activity is still alive, because this
                    // worker can outlive it.
                    runOnUiThread(() -> openEditor(url));
                    return;
                }
                Thread.sleep(125);
            }
            throw new IOException("The local editor did not start.");
        } catch (Exception | LinkageError exception) {
            runOnUiThread(() -> showMessage("Unable to start RabTeX. " + exception.getMessage()));
        }
    }

    /**
     * Copies the bundle asset byte for byte into the given directory and returns the file's path;
     * an existing file of that name is overwritten.
     */
    private String extractBundle(File destination) throws IOException {
        File bundle = new File(destination, "tectonic-bundle.zip");
        try (InputStream input = getAssets().open("tectonic-bundle.zip"); FileOutputStream output = new FileOutputStream(bundle)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
        }
        return bundle.getPath();
    }

    /**
     * On every launch, unpacks the core zip asset into the rabtex-core directory under the cache
     * directory, over the copy of an earlier launch, and returns it; loadWorkspace later looks for
     * server.js at its top level.
     */
    private File extractCore() throws IOException {
        File destination = new File(getCacheDir(), "rabtex-core");
        // The trailing separator makes the prefix test require a real child. Without it, a root of
        // /cache/rabtex-core would also accept /cache/rabtex-core2/x.
        String root = destination.getCanonicalPath() + File.separator;
        try (ZipInputStream input = new ZipInputStream(getAssets().open("rabtex-core.zip"))) {
            byte[] buffer = new byte[32768];
            for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
                // Canonicalizing resolves ".." segments and symlinks, so an entry named ../x
                // resolves outside the root and fails the check below.
                File output = new File(destination, entry.getName()).getCanonicalFile();
                // Reject entries that would escape the extraction directory.
                if (!output.getPath().startsWith(root)) throw new IOException("Invalid app asset.");
                // Parent directories are made for each file because zip entries need not list
                // their directories first.
                File directory = entry.isDirectory() ? output : output.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot unpack RabTeX.");
                if (entry.isDirectory()) continue;
                try (FileOutputStream file = new FileOutputStream(output)) {
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so this loop copies one entry.
                    for (int count; (count = input.read(buffer)) != -1;) file.write(buffer, 0, count);
                }
            }
        }
        return destination;
    }

    /**
     * Returns null on any failure so the caller keeps polling. Failures include a missing file,
     * half-written JSON and a missing url key.
     */
    private String readSessionUrl(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            // Makes a single read of up to 1024 bytes, so a longer file gives invalid JSON and
            // counts as not ready. On an empty file read returns -1 and the String constructor
            // throws, which also gives null.
            int size = input.read(buffer);
            String url = new JSONObject(new String(buffer, 0, size, StandardCharsets.UTF_8)).getString("url");
            return url.matches("http://127\\.0\\.0\\.1:[0-9]{1,5}") ? url : null;
        } catch (Exception exception) {
            return null;
        }
    }

    private void openEditor(String origin) {
        // The startup worker may post this after the activity has begun finishing, and a WebView
        // must not be attached then.
        if (isFinishing() || isDestroyed()) return;
        WebView browser = new WebView(this);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setAllowFileAccess(false);
        browser.getSettings().setAllowContentAccess(false);
        browser.setWebViewClient(new LocalEditorClient(origin));
        browser.setWebChromeClient(new ProjectFileChooser(this));
        // Every download the page starts goes through chooseDownloadDestination, which lets only a
        // few backend paths through.
        browser.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> chooseDownloadDestination(origin, url, contentDisposition, mimeType));
        setContentView(browser);
        // The backend only accepts requests carrying this credential cookie.
        CookieManager.getInstance().setCookie(origin, "rabtex_android=" + credential + "; Path=/; HttpOnly; SameSite=Strict", loaded -> {
            // The page loads only after the cookie is stored, so even the first request carries
            // it; if storing fails, a message replaces the editor.
            if (Boolean.TRUE.equals(loaded)) browser.loadUrl(origin + "/");
            else showMessage("Unable to open the local RabTeX session.");
        });
    }

    /**
     * Called by ProjectFileChooser. It opens the system document picker and holds the WebView
     * callback until onActivityResult answers it.
     */
    void pickProjectFiles(ValueCallback<Uri[]> callback, boolean multiple) {
        // An older, still unanswered callback is completed with null first, so no callback is left
        // waiting.
        if (fileSelection != null) fileSelection.onReceiveValue(null);
        fileSelection = callback;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            startActivityForResult(request, PICK_PROJECT_FILES);
        } catch (ActivityNotFoundException exception) {
            // The field is cleared before answering so onActivityResult cannot answer the same
            // callback a second time.
            fileSelection = null;
            callback.onReceiveValue(null);
            Toast.makeText(this, "Android could not open the file picker.", Toast.LENGTH_LONG).show();
        }
    }

    private void chooseDownloadDestination(String origin, String url, String contentDisposition, String mimeType) {
        Uri download = Uri.parse(url);
        // Only the three backend endpoints on the editor origin may be saved. getPath excludes the
        // query, so /pdf?project=a passes while /pdf/x is refused.
        if (!url.startsWith(origin + "/") || !Arrays.asList("/asset", "/pdf", "/export").contains(download.getPath())) {
            Toast.makeText(this, "This file cannot be saved from the Android editor.", Toast.LENGTH_LONG).show();
            return;
        }
        // While a save picker is open, further download requests are ignored without a message.
        if (pendingDownload != null) return;
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        String filePath = download.getQueryParameter("file");
        String project = download.getQueryParameter("project");
        // Query parameters override the guessed name: /asset?file=img/a.png becomes a.png, and
        // /pdf?project=thesis becomes thesis.pdf.
        if ("/asset".equals(download.getPath()) && filePath != null) filename = new File(filePath).getName();
        if ("/pdf".equals(download.getPath()) && project != null) filename = project + ".pdf";
        if ("/export".equals(download.getPath()) && project != null) filename = project + ".zip";
        // A missing or empty MIME type falls back to a generic binary type so the create-document
        // picker always gets a type.
        String type = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, filename);
        // Set before the picker starts so that both onActivityResult and a state save during the
        // picker can see it; it is cleared again if no picker app exists.
        pendingDownload = url;
        try {
            startActivityForResult(request, SAVE_DOWNLOAD);
        } catch (ActivityNotFoundException exception) {
            pendingDownload = null;
            Toast.makeText(this, "Android could not open the file picker.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keeps the waiting URL if the activity is recreated while the save picker is in front.
        state.putString("pendingDownload", pendingDownload);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A null fileSelection means there is nothing to answer, so a pick result then falls
        // through and is ignored below.
        if (request == PICK_PROJECT_FILES && fileSelection != null) {
            ValueCallback<Uri[]> callback = fileSelection;
            fileSelection = null;
            List<Uri> selected = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                // A multi-select answer arrives in ClipData and a single pick in getData; only
                // content: URIs are passed on.
                if (data.getClipData() != null) {
                    for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                        Uri uri = data.getClipData().getItemAt(index).getUri();
                        if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) selected.add(uri);
                    }
                } else if (data.getData() != null && ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme())) {
                    selected.add(data.getData());
                }
            }
            // A cancel, an empty selection or only non-content URIs all answer null, which the
            // WebView treats as a cancelled chooser.
            callback.onReceiveValue(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
            return;
        }
        if (request != SAVE_DOWNLOAD) return;
        String url = pendingDownload;
        // Cleared for every save result, including a cancel, so the next download is no longer
        // blocked.
        pendingDownload = null;
        if (result != RESULT_OK || url == null || data == null || data.getData() == null) return;
        Uri destination = data.getData();
        // The cookies include the credential set in openEditor, which the backend requires on the
        // download request.
        String cookies = CookieManager.getInstance().getCookie(url);
        // The network and file copy run on a worker thread because onActivityResult runs on the UI
        // thread.
        new Thread(() -> saveDownload(url, cookies, destination), "rabtex-download").start();
    }

    /**
     * Fetches the URL once with the given cookies, streams the body into the chosen document, then
     * shows a toast on the UI thread.
     */
    private void saveDownload(String url, String cookies, Uri destination) {
        HttpURLConnection connection = null;
        String result;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so any status other than 200, including a 3xx, reports
            // failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download unavailable.");
            // Mode "wt" truncates an existing document, so a shorter download leaves no old bytes
            // at the end.
            try (InputStream input = connection.getInputStream(); OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                if (output == null) throw new IOException("File is not writable.");
                byte[] buffer = new byte[32768];
                for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            }
            result = "File saved.";
        } catch (IOException | SecurityException exception) {
            result = "Could not save the download.";
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Copied into an effectively final local so the lambda can capture it.
        String message = result;
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Implemented in the native library loaded in loadWorkspace; its integer result is shown as
     * the stop status.
     */
    private static native int startBackend(String script, String workspace, String credential, String tectonic, String bundle);
}
