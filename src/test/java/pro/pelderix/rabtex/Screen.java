/*
 * Plays Android's main thread for the tests and the start: runs the main looper until a condition
 * holds, and reads what an activity shows.
 */
package pro.pelderix.rabtex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

final class Screen {
    private Screen() {}

    /** The activity's content view. */
    static View of(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int attempt = 0; attempt < 600; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting on the main looper.");
    }

    /** Waits for the editor WebView to load its page and returns it. */
    static WebView editor(Activity activity) throws InterruptedException {
        until(() -> of(activity) instanceof WebView && shadowOf((WebView) of(activity)).getLastLoadedUrl() != null);
        return (WebView) of(activity);
    }

    /** The editor's origin, from the page that it loaded. */
    static String origin(WebView editor) {
        String page = shadowOf(editor).getLastLoadedUrl();
        return page.substring(0, page.length() - 1);
    }
}
