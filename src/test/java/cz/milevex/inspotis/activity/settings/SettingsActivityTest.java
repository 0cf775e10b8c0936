/*
 * Robolectric tests of the settings screen, with a fresh user Carol signed in at the test server
 * before each test builds the screen. They walk nested preference screens and check that a switch
 * changes what the push service posts. They also cover logout, account removal both when it
 * succeeds and when the server refuses it, and changing the profile photo through pick and crop.
 * Views are found by their visible text, and asynchronous work is awaited by polling the main
 * looper for up to 400 rounds of 25 ms. tearDown removes the user and clears the default
 * preferences so the next test starts from defaults.
 */
package cz.milevex.inspotis.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.activity.main.MainActivity;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.MemberRepository;
import cz.milevex.inspotis.model.source.UserPlaceRepository;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.service.GeofencesIntentService;
import cz.milevex.inspotis.service.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings screen with a user signed in at the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SettingsActivityTest {

    /**
     * Counter appended to the phone number so each test signs in with a different number: 0 gives
     * "+420 602 000 000", 1 gives "+420 602 000 001", and from 10 on the number gains a digit.
     */
    private static int sPhoneNumber;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private InspotisUser mUser;
    private SettingsActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The user is signed in before the screen is built, so the screen shows this user.
        mUser = TestServer.signIn(mContext, "Carol", "+420 602 000 00" + sPhoneNumber++);
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the main-looper work posted while the screen was set up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
        // Clears the preferences the tests toggled, so switch states do not carry into the next
        // test.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
    }

    @Test
    public void nestedScreens_openAndTheirSwitchReachesThePushThatReadsIt() {
        // With default preferences the push posts no notification, so getNotification(0) returns
        // null.
        assertNull(pushPlaceRemoved());
        row(R.string.pref_notifications_advanced_title).performClick();
        // Lets the nested screen appear before its rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the row flips the place-removed switch, after which the same push posts a
        // notification.
        row(R.string.pref_notifications_place_event_removed_title).performClick();
        Notification notification = pushPlaceRemoved();
        // The title is built from the user and place names in the push data.
        assertEquals("Bob removed Home", notification.extras.getString(Notification.EXTRA_TITLE));

        // Back returns from the nested screen to the root list.
        mActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        row(R.string.pref_experimental_advanced_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // row() throws a NullPointerException when the title is not shown, so this line checks
        // that the experimental screen opened.
        row(R.string.pref_location_suppress_exit_low_accuracy_title);
        // The root screen's row is gone because the nested screen has replaced it.
        assertEquals(null, find(mActivity.getWindow().getDecorView(), mContext.getString(R.string.pref_notifications_advanced_title)));
    }

    /** Delivers a place-removed push as the host does; answers the notification it posted. */
    private Notification pushPlaceRemoved() {
        // Data keys of a place event of type removed, by user Bob (id 1) for place Home (id 1).
        Map<String, String> data = new HashMap<>();
        data.put(MyFirebaseMessagingService.MESSAGE_TYPE_KEY, MyFirebaseMessagingService.MESSAGE_TYPE_PLACE_VALUE);
        data.put(MyFirebaseMessagingService.MESSAGE_TYPE_PLACE_EVENT_KEY, MyFirebaseMessagingService.MESSAGE_TYPE_PLACE_EVENT_REMOVED_VALUE);
        data.put(MyFirebaseMessagingService.MESSAGE_USER_ID_KEY, "1");
        data.put(MyFirebaseMessagingService.MESSAGE_USER_NAME_KEY, "Bob");
        data.put(MyFirebaseMessagingService.MESSAGE_PLACE_ID_KEY, "1");
        data.put(MyFirebaseMessagingService.MESSAGE_PLACE_NAME_KEY, "Home");
        // Calls the service directly, as the messaging host would on receiving a push.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("server", data, null));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted with id 0, or null when none was posted.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void logout_clearsUserAndRepositoriesAndRestartsFromTheMainScreen() {
        // The current repository instances are kept so that assertLoggedOut can check they were
        // replaced.
        UserPlaceRepository places = UserPlaceRepository.getInstance(mContext);
        MemberRepository members = MemberRepository.getInstance(mContext);
        assertEquals("Carol", ((TextView) mActivity.findViewById(R.id.user_name)).getText().toString());
        // Turns geofences on so that logging out has them to remove; the service started for that
        // is checked below.
        mContext.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("location-geofences-key", true).commit();

        mActivity.findViewById(R.id.user_button_logout).performClick();

        assertLoggedOut(places, members);
        // auto-detection goes off with the user
        assertEquals(GeofencesIntentService.ACTION_GEOFENCES_REMOVE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void removeAccount_confirmed_removesItAtServerAndRestartsFromTheMainScreen() throws Exception {
        UserPlaceRepository places = UserPlaceRepository.getInstance(mContext);
        MemberRepository members = MemberRepository.getInstance(mContext);
        mActivity.findViewById(R.id.user_button_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 400 times, 25 ms apart (about 10 s), for the server call to finish and close
        // the screen.
        for (int i = 0; i < 400 && !mActivity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertLoggedOut(places, members);
        // The server now answers 401 for the removed user's token.
        assertEquals(401, InspotisRemoteDataSource.getInstance().getMe(mUser.getToken()).execute().code());
    }

    @Test
    public void removeAccount_refusedByServer_keepsUser() throws Exception {
        // the server no longer knows the stored user
        InspotisRemoteDataSource.getInstance().removeMe(mUser.getToken()).execute();
        // The stored token is already unknown to the server, so the removal request is answered
        // with 401.
        mActivity.findViewById(R.id.user_button_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error text shown is the response_error string formatted with the code, 401 here.
        String error = String.format(mContext.getString(R.string.response_error), 401);
        for (int i = 0; i < 400 && find(mActivity.getWindow().getDecorView(), error) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(find(mActivity.getWindow().getDecorView(), error) == null);
        // A refused removal keeps the screen open and the stored token unchanged.
        assertFalse(mActivity.isFinishing());
        assertEquals(mUser.getToken(), InspotisUser.getInstance(mContext).getToken());
    }

    @Test
    public void photoChange_uploadsCropAndShowsServersImage() throws Exception {
        // Clicking the photo starts the image picker.
        mActivity.findViewById(R.id.user_image).performClick();
        // A 500 × 500 PNG written to the cache directory plays the picked image.
        File file = new File(mContext.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Answering the picker with the file's URI makes the screen start the crop activity.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent cropRequest = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Runs the crop activity on the very intent the screen started, so it crops the picked
        // file.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        // Menu item 1 is clicked so that the crop activity sets the result that is handed back to
        // the screen below.
        shadowOf(crop).clickMenuItem(1);
        shadowOf(mActivity).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Polls until the upload has stored an image URL for the user.
        for (int i = 0; i < 400 && TextUtils.isEmpty(InspotisUser.getInstance(mContext).getImageUrl()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        InspotisUser me = InspotisRemoteDataSource.getInstance().getMe(mUser.getToken()).execute().body();
        assertFalse(me.getImageUrl().isEmpty());
        // The stored URL must equal the one the server reports.
        assertEquals(me.getImageUrl(), InspotisUser.getInstance(mContext).getImageUrl());
    }

    private void assertLoggedOut(UserPlaceRepository places, MemberRepository members) {
        assertTrue(mActivity.isFinishing());
        Intent main = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is started with FLAG_ACTIVITY_CLEAR_TASK, so it replaces the whole task.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // After logout the stored user's token is the empty string.
        assertEquals("", InspotisUser.getInstance(mContext).getToken());
        // Logout must replace both repositories, so the next user gets fresh instances.
        assertNotSame(places, UserPlaceRepository.getInstance(mContext));
        assertNotSame(members, MemberRepository.getInstance(mContext));
    }

    /**
     * The list row of the preference with the given title.
     */
    private View row(int titleId) {
        // Finds the title's text view and climbs its parents until it reaches the direct child of
        // the list, which is the clickable row; a missing title makes this throw.
        View view = find(mActivity.getWindow().getDecorView(), mContext.getString(titleId));
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly;
     * returns the first match in child order, or null if there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
