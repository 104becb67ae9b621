/*
 * Checks that a download the page starts is saved through the system's create-document picker. The
 * client accepts only some URL forms on the editor's origin and suggests a file name. It then
 * writes the served bytes into the chosen document. A file is first placed in the app's workspace
 * so the asset download has known content, and the saved bytes must match it exactly. The test
 * also covers refusals, ignoring a second download while one save waits, and completing a waiting
 * save after the activity is recreated.
 */
package pro.pelderix.rabtex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveDownloadTest {
    @Test
    public void savesWhatTheBackendServesIntoTheChosenDocument() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This path under filesDir corresponds to project "thesis" and file "img/figure.png" in
        // the asset URL requested below.
        File image = new File(app.getFilesDir(), "workspace/thesis/img/figure.png");
        byte[] bytes = new byte[100000];
        // A fixed seed gives the same 100000 random bytes on each run, so the final byte-for-byte
        // comparison checks the whole copy.
        new Random(7).nextBytes(bytes);
        assertTrue(image.getParentFile().mkdirs());
        Files.write(image.toPath(), bytes);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String origin = Screen.origin(Screen.editor(controller.get()));
        DownloadListener downloads = shadowOf(Screen.editor(controller.get())).getDownloadListener();

        // One URL has another host, and one uses a /pdf path with no project query. Both get the
        // refusal toast and start no picker.
        for (String refused : new String[] {"https://example.org/pdf?project=thesis", origin + "/pdf/thesis"}) {
            // The arguments are URL, user agent, content disposition, MIME type and content
            // length; all but the URL and the MIME type are empty or zero.
            downloads.onDownloadStart(refused, "", "", "application/pdf", 0);
            assertEquals("This file cannot be saved from the Android editor.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        }
        // The suggested title comes from the project and the path. /pdf gives thesis.pdf, and
        // /export gives thesis.zip even with an empty MIME type.
        downloads.onDownloadStart(origin + "/pdf?project=thesis", "", "", "application/pdf", 0);
        // Cancelling ends the waiting save, which lets the next download start a picker of its
        // own.
        shadowOf(controller.get()).receiveResult(destination(controller.get(), "thesis.pdf"), Activity.RESULT_CANCELED, null);
        downloads.onDownloadStart(origin + "/export?project=thesis", "", "", "", 0);
        shadowOf(controller.get()).receiveResult(destination(controller.get(), "thesis.zip"), Activity.RESULT_CANCELED, null);

        // The encoded file parameter img%2Ffigure.png names img/figure.png, and the suggested
        // title is its last segment, figure.png.
        downloads.onDownloadStart(origin + "/asset?project=thesis&file=img%2Ffigure.png", "", "", "image/png", 0);
        destination(controller.get(), "figure.png");
        // While the save picker is open, another download is ignored.
        downloads.onDownloadStart(origin + "/export?project=thesis", "", "", "", 0);
        // destination already consumed the figure picker, so null here means the export download
        // started no second picker.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // The waiting save survives recreation and completes in the new activity.
        controller.recreate();
        // Waiting for the recreated activity's editor lets it finish starting before the picker
        // result arrives.
        Screen.editor(controller.get());
        Uri document = Uri.parse("content://documents/figure.png");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes that the content resolver opens for this URI go into saved.
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        int toasts = ShadowToast.shownToastCount();
        // The result goes straight to the new activity, whose shadow never recorded starting the
        // picker. Request code 41 is the one this test expects MainActivity to use for saves.
        shadowOf(controller.get()).callOnActivityResult(41, Activity.RESULT_OK, new Intent().setData(document));
        // The save completes after the result call returns, so the main looper runs until a new
        // toast is shown.
        Screen.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("File saved.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes, saved.toByteArray());
    }

    /** The last started save picker, checked for an openable document with the given title. */
    private static Intent destination(MainActivity activity, String title) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        // EXTRA_TITLE holds the file name suggested to the user.
        assertEquals(title, started.intent.getStringExtra(Intent.EXTRA_TITLE));
        return started.intent;
    }
}
