/*
 * Checks the editor's start-up. The activity first shows a status text, a backend process serves
 * on a loopback port, and the WebView loads it with a session cookie. A second activity must reuse
 * the same backend and the single unpacked core folder. The first activity shows the exit status
 * when the backend ends. After the static launched flag is reset, a new start unpacks over the
 * same folder. Backends run as child processes of the test JVM, so the test destroys them itself.
 */
package pro.pelderix.rabtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartEditorTest {
    @Test
    public void startsTheBackendOnceAndOpensTheEditorWithItsCredential() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Created but not started, so the status text can be read before the editor replaces it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity first = controller.get();
        assertEquals("Starting RabTeX…", ((TextView) Screen.of(first)).getText().toString());
        controller.start().resume().visible();

        WebView editor = Screen.editor(first);
        String origin = Screen.origin(editor);
        // Screen.origin strips the trailing slash from the loaded root URL, leaving just scheme,
        // loopback address and port.
        assertTrue(origin, origin.matches("http://127\\.0\\.0\\.1:[0-9]+"));
        String cookie = CookieManager.getInstance().getCookie(origin);
        // 64 hex digits are a 32-byte value, read back in the name=value form CookieManager
        // returns.
        assertTrue(cookie, cookie.matches("rabtex_android=[0-9a-f]{64}"));
        // HttpURLConnection does not read the WebView's cookie store, so the cookie is sent by
        // hand; a 200 shows the backend accepts it.
        HttpURLConnection page = (HttpURLConnection) new URL(origin + "/").openConnection();
        page.setRequestProperty("Cookie", cookie);
        assertEquals(200, page.getResponseCode());
        File[] cores = app.getCacheDir().listFiles((folder, name) -> name.startsWith("rabtex-core"));
        assertEquals(1, cores.length);
        assertTrue(new File(cores[0], "server.js").isFile());
        // No executable engine in nativeLibraryDir, so no bundle is copied.
        assertFalse(new File(cores[0], "tectonic-bundle.zip").exists());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(origin, Screen.origin(Screen.editor(second)));
        assertEquals(1, app.getCacheDir().listFiles((folder, name) -> name.startsWith("rabtex-core")).length);

        // When the backend ends, the activity that started it shows its status.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        // Destroying the process sends SIGTERM, and exit code 143 is 128 plus signal 15, which the
        // status text reports.
        Screen.until(() -> Screen.of(first) instanceof TextView);
        assertEquals("RabTeX stopped (143).", ((TextView) Screen.of(first)).getText().toString());

        // A cold start of the process launches again and unpacks over the same copy of the core.
        Field launched = MainActivity.class.getDeclaredField("launched");
        launched.setAccessible(true);
        launched.set(null, false);
        Screen.editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(1, app.getCacheDir().listFiles((folder, name) -> name.startsWith("rabtex-core")).length);
        // Ends the relaunched backend so no child process outlives the test.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
    }
}
