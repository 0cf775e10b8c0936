package cz.milevex.inspotis;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app on its host (not a test): the API server replacement runs on a loopback
 * port, the manifest's launcher activity is launched, and each activity the app starts is followed
 * as Android would. The texts of the screen it lands on are printed and its picture is written to
 * target/start.png. Run: mvn -B -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Must run before the app does any networking, because the URLs are read into static
        // finals.
        TestServer.start();
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());

        // the back stack: each started activity with the request it was started for
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
        stack.push(launch(launcher));
        // Request code -1 marks a plain start, so no result goes back when the activity finishes.
        requests.push(new ShadowActivity.IntentForResult(launcher, -1, null));

        // go on while the app starts or finishes activities, until it stays still for a second
        for (int still = 0; still < 10; still++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<? extends Activity> top = stack.peek();
            // Taking the next started activity consumes it. Intents without a component are not
            // followed.
            ShadowActivity.IntentForResult next = shadowOf(top.get()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                // Same order as on a device: the old activity pauses, the new one comes up, then
                // the old one stops.
                top.pause();
                stack.push(launch(next.intent));
                requests.push(next);
                top.stop();
                still = -1;
            } else if (top.get().isFinishing() && stack.size() > 1) {
                ShadowActivity.IntentForResult request = requests.pop();
                stack.pop().pause();
                ActivityController<? extends Activity> parent = stack.peek();
                // Only startActivityForResult gives a request code of 0 or more.
                if (request.requestCode >= 0) {
                    shadowOf(parent.get()).receiveResult(request.intent,
                            shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
                }
                // The parent resumes before the finished activity is stopped and destroyed.
                parent.restart().start().resume();
                top.stop().destroy();
                still = -1;
            }
        }

        Activity screen = stack.peek().get();
        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(decor);
        // createBitmap throws when the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, which is the module directory under Maven.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // only what lies on the screen, not the pages beside it
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
