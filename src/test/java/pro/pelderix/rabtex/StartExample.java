/*
 * The start: Robolectric hosts MainActivity as Android would, and this prints what the screen shows
 * once the status text "Starting RabTeX…" is replaced: the message, or the editor WebView's URL.
 * Run by the README's start command, not by the tests.
 */
package pro.pelderix.rabtex;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static void main(String[] arguments) {
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.until(() -> {
            View view = Screen.of(activity);
            if (view instanceof WebView) return shadowOf((WebView) view).getLastLoadedUrl() != null;
            return !((TextView) view).getText().toString().equals("Starting RabTeX…");
        });
        View view = Screen.of(activity);
        System.out.println(view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : ((TextView) view).getText());
    }
}
