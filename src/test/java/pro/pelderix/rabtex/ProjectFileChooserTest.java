/*
 * Checks how the editor's chrome client answers the page's file input. Each request starts the
 * system document picker, and the picked URIs, or null, go back through the callback the page
 * passed in. The callback here is a list's add, so answers.get(n) is the n-th answer in call
 * order. Multiple picks arrive as ClipData and single ones as the intent's data. Content URIs are
 * passed on, while a file URI among them is dropped.
 */
package pro.pelderix.rabtex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProjectFileChooserTest {
    @Test
    public void handsThePagesFilePicksToTheSystemPicker() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView editor = Screen.editor(activity);
        WebChromeClient chooser = shadowOf(editor).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri first = Uri.parse("content://documents/1");
        Uri second = Uri.parse("content://documents/2");

        // Returning true tells the WebView that the chooser has been taken over, so its callback
        // must be answered later.
        assertTrue(chooser.onShowFileChooser(editor, answers::add, mode(FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent pick = picker(activity, true);
        ClipData clip = ClipData.newRawUri(null, first);
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/secret.tex")));
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {first, second}, answers.get(0));

        // MODE_OPEN starts a picker without multiple selection, and its single pick arrives as the
        // result intent's data rather than as ClipData.
        chooser.onShowFileChooser(editor, answers::add, mode(FileChooserParams.MODE_OPEN));
        shadowOf(activity).receiveResult(picker(activity, false), Activity.RESULT_OK, new Intent().setData(first));
        assertArrayEquals(new Uri[] {first}, answers.get(1));

        // A new request answers the older one with null; a cancel answers null too.
        chooser.onShowFileChooser(editor, answers::add, mode(FileChooserParams.MODE_OPEN));
        // The request made just before is still pending, so this call answers it with null at
        // once, making three answers.
        chooser.onShowFileChooser(editor, answers::add, mode(FileChooserParams.MODE_OPEN));
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
        // A cancel carries no data, and the still-pending request is answered with null, making
        // four.
        shadowOf(activity).receiveResult(picker(activity, false), Activity.RESULT_CANCELED, null);
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
    }

    /** The last started picker request, checked for an openable document of any type. */
    private static Intent picker(MainActivity activity, boolean multiple) {
        // Takes the next started-for-result intent, so each call consumes one picker launch. The
        // EXTRA_ALLOW_MULTIPLE check defaults to the opposite of the expected value, so a missing
        // extra fails either way.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("*/*", started.intent.getType());
        assertEquals(multiple, started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, !multiple));
        return started.intent;
    }

    /** The page's chooser request in the given mode. */
    private static FileChooserParams mode(int mode) {
        // The tests vary only the mode. createIntent returns null, so the picker intent checked in
        // picker is not taken from these params.
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
