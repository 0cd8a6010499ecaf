/*
 * Installs the stand-ins for what a phone gives the app and the JVM lacks: the Android Keystore
 * (FakeAndroidKeyStore) and the platform hostname check (SanHostnameVerifier). Call install() inside the
 * Robolectric sandbox (a test's @Before, the start class) before the app runs. The proxy to the stand-in
 * server is set by StandInServer; the Play update shadow by robolectric.properties.
 */
package standin;

import java.security.Security;

import javax.net.ssl.HttpsURLConnection;

public final class HostStandIns {

    private HostStandIns() {
    }

    public static void install() {
        // Security is shared by the whole JVM, while each sandbox loads its own classes: replace
        // a provider left by an earlier sandbox.
        Security.removeProvider(FakeAndroidKeyStore.NAME);
        Security.addProvider(new FakeAndroidKeyStore());
        HttpsURLConnection.setDefaultHostnameVerifier(new SanHostnameVerifier());
    }
}
