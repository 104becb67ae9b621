/*
 * Checks that tectonic-bundle.zip is copied from the app's assets into the unpacked core folder
 * when nativeLibraryDir holds an executable libtectonic_cli.so. The test creates an empty
 * executable file with that name, points nativeLibraryDir at its folder, then starts the editor.
 * It compares the copy with the asset byte for byte.
 */
package pro.pelderix.rabtex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TectonicBundleTest {
    @Test
    public void copiesTheBundleBesideTheCoreWhenTheEngineIsExecutable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File libraries = new File(app.getFilesDir(), "lib");
        File engine = new File(libraries, "libtectonic_cli.so");
        assertTrue(libraries.mkdirs() && engine.createNewFile() && engine.setExecutable(true));
        // Set before the activity is built, so the engine is already in place when start-up looks
        // for it.
        app.getApplicationInfo().nativeLibraryDir = libraries.getPath();

        Screen.editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        File[] cores = app.getCacheDir().listFiles((folder, name) -> name.startsWith("rabtex-core"));
        assertEquals(1, cores.length);
        try (InputStream asset = app.getAssets().open("tectonic-bundle.zip")) {
            // The copy must equal the asset exactly, not just exist.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(cores[0], "tectonic-bundle.zip").toPath()));
        }
    }
}
