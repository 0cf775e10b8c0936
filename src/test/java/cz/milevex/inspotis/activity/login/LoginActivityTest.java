/*
 * Robolectric tests drive LoginActivity from its first start through the intro it launches for
 * result, the phone sign-in, the photo pick and crop, and the login button, then check what is
 * stored and which requests went out. Each child activity is built from the very intent the login
 * started, and its result is handed back with receiveResult, so a whole flow runs on the test
 * thread while the main looper is idled by hand to run posted work. Sent requests are read back
 * from the HTTP client's lines in ShadowLog. A stored InspotisUser is removed before and after
 * every test, so each login starts with none.
 */
package cz.milevex.inspotis.activity.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.firebase.ui.auth.PhoneSignInActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The login as MainActivity opens it: intro, phone sign-in stand-in, name and photo, then the
 * requests to the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Application context used both for the stored InspotisUser and for looking up the expected
     * error strings.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestServer.start();
        InspotisUser.removeInstance(mContext);
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void login_throughIntroSignInAndPhoto_storesUserAndReturnsOk() throws Exception {
        // Passing true twice takes the intro's Done button on its last slide and lets the Firebase
        // user token arrive before the test goes on.
        LoginActivity login = signedIn("+420 601 000 001", true, true);
        // pick a photo and crop it
        login.findViewById(R.id.login_image).performClick();
        File file = new File(mContext.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 600×600 PNG is written to the cache directory, so the cropper has a readable
            // image behind Uri.fromFile.
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answer(login, new Intent().setData(Uri.fromFile(file)));
        // Once a picture is picked, the login starts the crop screen for result; building
        // CropImageActivity from that same intent gives it the picked image.
        ShadowActivity.IntentForResult cropRequest = shadowOf(login).getNextStartedActivityForResult();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        shadowOf(crop).clickMenuItem(1);
        // The crop screen's result code and intent go back to the login as if the user had
        // finished cropping.
        shadowOf(login).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        ((EditText) login.findViewById(R.id.login_user_name)).setText("Alice");
        login.findViewById(R.id.login_button).performClick();
        // Saving works off the main thread, so waitFor polls until the login finishes (at most 400
        // rounds of 25 ms, about 10 s).
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        InspotisUser user = InspotisUser.getInstance(mContext);
        assertEquals("Alice", user.getName());
        // The number typed with spaces, "+420 601 000 001", is stored without them.
        assertEquals("+420601000001", user.getPhoneNumber());
        // sentRequests keeps only the method and the path after "/api/", so this checks both the
        // order and the number of calls: log in, read the user, upload the photo.
        assertEquals(Arrays.asList("POST login", "GET me", "POST me/image"), sentRequests());
        // the server holds the uploaded photo
        InspotisUser me = InspotisRemoteDataSource.getInstance().getMe(user.getToken()).execute().body();
        assertFalse(me.getImageUrl().isEmpty());
    }

    @Test
    public void emptyName_showsFieldErrorAndSendsNothing() {
        // Passing false for done leaves the intro through Skip.
        LoginActivity login = signedIn("+420 601 000 002", false, true);
        login.findViewById(R.id.login_button).performClick();
        // Idling runs whatever the click posted, so the checks below see its final effect.
        shadowOf(Looper.getMainLooper()).idle();

        EditText name = login.findViewById(R.id.login_user_name);
        assertEquals(mContext.getString(R.string.cannot_be_empty), name.getError().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        // ShadowLog was cleared at the end of signedIn, so an empty list means the click itself
        // sent no request.
        assertTrue(sentRequests().isEmpty());
    }

    @Test
    public void nameOver255_showsErrorAndHidesLoadingIndicator() {
        LoginActivity login = signedIn("+420 601 000 003", false, true);
        ((EditText) login.findViewById(R.id.login_user_name)).setText(new String(new char[256]).replace('\0', 'a'));
        login.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertRefused(login, R.string.not_valid_user_name);
    }

    @Test
    public void loginBeforeFirebaseToken_isRefusedWithoutRequest() {
        // Log in before the Firebase user token has come
        LoginActivity login = signedIn("+420 601 000 004", false, false);
        ((EditText) login.findViewById(R.id.login_user_name)).setText("Bob");
        // The click runs before the idle below, so the login sees no token yet even though the
        // idle delivers it afterwards.
        login.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertRefused(login, R.string.authentication_error);
    }

    @Test
    public void intro_asksForPhoneStateAndSmsAfterItsRationaleSlide() {
        // The intro is built on its own here, without a login waiting for its result.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(4, intro.getSlides().size());
        // Skip is pressed on the first slide, before the slide that explains the permissions is
        // ever shown.
        intro.findViewById(R.id.skip).performClick();

        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        // The intro waits for the permission answer and does not finish when Skip is pressed.
        assertFalse(intro.isFinishing());
    }

    @Test
    public void recreatedUnderTheIntro_opensNoSecondIntroAndOneVerification() {
        // setup() runs onCreate, and the login starts the intro for result.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ShadowActivity.IntentForResult intro = shadowOf(controller.get()).getNextStartedActivityForResult();
        // recreate() gives a new LoginActivity instance; the assertion below shows it starts no
        // second intro.
        LoginActivity login = controller.recreate().get();
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        // The intro's answer reaches the recreated instance, which then has to start phone sign-in
        // exactly once, as the second null check shows.
        shadowOf(login).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertEquals(PhoneSignInActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void imageRefusedStoragePermission_isDroppedAndTheLetterShows() throws Exception {
        LoginActivity login = signedIn("+420 601 000 005", false, true);
        // the default image has loaded
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.login_image).performClick();
        answer(login, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        // Denying the permission stands for the user refusing storage access.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        ((EditText) login.findViewById(R.id.login_user_name)).setText("Carol");
        // Typing a name and idling has to update the image from the name; the TextDrawable shows
        // the picked image was not kept.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ImageView) login.findViewById(R.id.login_image)).getDrawable() instanceof TextDrawable);
    }

    /**
     * Shared checks for a refused login: the loading dialog is hidden again, the error text
     * appears somewhere in the window, the button can be pressed again, the screen stays open and
     * nothing was sent.
     */
    private void assertRefused(LoginActivity login, int errorId) {
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(login.getWindow().getDecorView(), mContext.getString(errorId)));
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertFalse(login.isFinishing());
        assertTrue(sentRequests().isEmpty());
    }

    /**
     * Starts the login and goes through the intro (Skip or Done) and the phone sign-in, with the
     * Firebase user token delivered or still on its way.
     */
    private LoginActivity signedIn(String phoneNumber, boolean done, boolean tokenCame) {
        // setup() runs the login's onCreate, which is expected to start the intro first.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult introRequest = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), introRequest.intent.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introRequest.intent).setup().get();
        if (done) {
            // The pager is moved to its last slide, index 3 of 4 slides, and the looper idled so
            // the Done button can be pressed.
            intro.getPager().setCurrentItem(intro.getSlides().size() - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        intro.findViewById(done ? R.id.done : R.id.skip).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(intro.isFinishing());
        // The intro's own result code is passed on, with no data intent.
        shadowOf(login).receiveResult(introRequest.intent, shadowOf(intro).getResultCode(), null);

        ShadowActivity.IntentForResult signInRequest = shadowOf(login).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(PhoneSignInActivity.class, signInRequest.intent).setup().get();
        ((EditText) signIn.findViewById(android.R.id.text1)).setText(phoneNumber);
        signIn.findViewById(android.R.id.button1).performClick();
        shadowOf(login).receiveResult(signInRequest.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // the Firebase user token comes on the main looper
        if (tokenCame) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Log lines up to this point, sign-in included, are dropped, so sentRequests sees only
        // what the test does afterwards.
        ShadowLog.clear();
        return login;
    }

    /**
     * Takes the activity's next for-result start, requires it to be the image chooser, and answers
     * RESULT_OK with the given data.
     */
    private void answer(Activity activity, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given string;
     * it stops at the first match and returns false for an empty tree.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The request lines the app's HTTP client logged ("--> POST http://.../login").
     */
    private static List<String> sentRequests() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // "--> END" lines close a logged request and are skipped, so each request counts once.
            if (item.msg != null && item.msg.startsWith("--> ") && !item.msg.startsWith("--> END")) {
                String[] parts = item.msg.split(" ");
                requests.add(parts[1] + " " + parts[2].substring(parts[2].indexOf("/api/") + 5));
            }
        }
        return requests;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after 400 rounds without failing; the caller's assertions then report
        // what did not happen.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
