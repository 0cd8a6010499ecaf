/*
 * Installs the stand-ins for what a phone gives the app and the JVM lacks: the Android Keystore
 * (FakeAndroidKeyStore), the platform hostname check (SanHostnameVerifier) and Android's handling of
 * a streaming mode on a GET (AndroidHttps); the public folders inside external storage; and the
 * normal permissions that a phone grants at install (Robolectric grants none). Call install() inside the
 * Robolectric sandbox (a test's @Before, the start class) before the app runs. The proxy to the stand-in
 * server is set by StandInServer; the Play update shadow by robolectric.properties.
 */
package standin;

import android.Manifest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

public final class HostStandIns {

    private HostStandIns() {
    }

    public static void install() throws Exception {
        // Security is shared by the whole JVM, while each sandbox loads its own classes: replace
        // a provider left by an earlier sandbox.
        Security.removeProvider(FakeAndroidKeyStore.NAME);
        Security.addProvider(new FakeAndroidKeyStore());
        HttpsURLConnection.setDefaultHostnameVerifier(new SanHostnameVerifier());
        AndroidHttps.install();
        // A phone's public folders (Pictures ...) lie in its external storage, where FileProvider's
        // external-path looks; Robolectric keeps them apart. One folder for the whole run, since
        // FileProvider keeps the roots it found first and Robolectric gives each test new folders.
        // It starts empty, as each test's other folders do.
        Path storage = Paths.get("target", "standin-storage").toAbsolutePath();
        if (Files.exists(storage)) {
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                Manifest.permission.HIDE_OVERLAY_WINDOWS, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }
}
