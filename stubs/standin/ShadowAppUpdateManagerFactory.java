/*
 * Stand-in for the Play Store's in-app update service (AppUpdateManagerFactory.create, which needs the
 * Play Store). Hands out the app-update library's own FakeAppUpdateManager: "no update" unless a test
 * calls e.g. fake(context).setUpdateAvailable(versionCode). Activated by robolectric.properties
 * (shadows=standin.ShadowAppUpdateManagerFactory) or @Config(shadows = ShadowAppUpdateManagerFactory.class).
 */
package standin;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {

    private static Context fakeContext;
    private static FakeAppUpdateManager fake;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        // The library's create returns a manager backed by the Play Store; this returns the fake
        // that fake() set up for the same context.
        return fake(context);
    }

    /**
     * The fake for this context (LoginActivity passes its application context); a new context, as in a
     * new test, gets a new fake. A test may call it before the activity starts, to set the fake up.
     */
    public static synchronized FakeAppUpdateManager fake(Context context) {
        if (fake == null || fakeContext != context) {
            fake = new FakeAppUpdateManager(context);
            fakeContext = context;
        }
        return fake;
    }
}
