/*
 * The start command's host part: Robolectric stands in for the phone. It starts the stand-in
 * server and the host's stand-ins, opens the app from the manifest's launcher intent as a first start
 * on a phone, lets the splash run, follows the screens that the app opens by itself, then prints the
 * activity that shows and the texts on its screen, and writes a PNG of it to target/screen.png.
 * Run: mvn -B -q test -Dtest=standin.AppStart
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HostStandIns.install();
        StandInServer server = StandInServer.start().useAsHttpsProxy();
        try {
            Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            android.content.pm.ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(next, 0).get(0).activityInfo;
            next.setClassName(launcher.packageName, launcher.name);
            Activity shown = null;
            while (next != null) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                next = null;
                // the app's own threads and requests (the splash waits 2 s) may open the next screen
                long settled = System.currentTimeMillis() + 4000;
                while (next == null && System.currentTimeMillis() < settled) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    if (next != null && next.getComponent() == null) {
                        // the system's own screens (a permission request) stay unanswered
                        System.out.println("System: " + next.getAction());
                        next = null;
                    }
                }
            }
            System.out.println("Showing: " + shown.getClass().getSimpleName());
            printTexts(shown.getWindow().getDecorView(), "  ");
            View root = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
