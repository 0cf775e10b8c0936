/*
 * Robolectric tests run MainActivity against TestServer: users are signed in there, places,
 * memberships and statuses are set up through synchronous InspotisRemoteDataSource calls, and only
 * then is the activity built. Because loading is asynchronous, tests poll the shown list rows with
 * waitUntil and idle the main looper between checks. The user signed in last is the one the screen
 * shows, as the Alice assertions bear out. tearDown removes the stored user and destroys both
 * repository singletons, so no cached places or members reach the next test.
 */
package cz.milevex.inspotis.activity.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.activity.login.LoginActivity;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.MemberRepository;
import cz.milevex.inspotis.model.source.UserPlaceRepository;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.service.GeofencesIntentService;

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
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static, so the counter keeps growing across all tests of the class and every signed-in user
     * gets a new phone number.
     */
    private static int sPhone = 0;

    private Application mContext;
    private InspotisRemoteDataSource mRemote;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The application is kept both for the stored user and for the shadow that records started
        // services.
        mContext = RuntimeEnvironment.getApplication();
        mRemote = InspotisRemoteDataSource.getInstance();
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
        // Destroying the singletons makes the next test's activity load from the server instead of
        // reusing cached data.
        UserPlaceRepository.destroyInstance();
        MemberRepository.destroyInstance();
    }

    @Test
    public void withNoStoredUserTheLoginOpens() {
        // With no stored user, setup() is expected to start the login for result at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // pushes and status changes while the login shows find no user to reload, and no receiver
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mContext);
        // Sent synchronously, both broadcasts are handled before the next line; the test only
        // needs them not to fail while no user is stored.
        broadcasts.sendBroadcastSync(new Intent("cz.milevex.inspotis.action.PLACE_EVENT_ADDED"));
        broadcasts.sendBroadcastSync(new Intent("cz.milevex.inspotis.action.STATUS_CHANGE"));
        // leaving the login without logging in closes the main screen as well
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void placesAndMembersShowWhatTheServerHolds() throws Exception {
        // Bob is signed in first and Alice last, so the screen below is Alice's.
        final InspotisUser bob = TestServer.signIn(mContext, "Bob", nextPhone());
        final InspotisUser alice = TestServer.signIn(mContext, "Alice", nextPhone());
        // Alice's Home lists Bob as a member; Work is created with no members.
        String idHome = createPlace(alice, "Home", bob);
        createPlace(alice, "Work");
        // Bob shares Home back with Alice and is there now
        ok(mRemote.createPlaceUserMember(bob.getToken(), idHome, alice).execute());
        // IN_MANUAL puts Bob at Home, which is why he shows in the in-place list.
        ok(mRemote.setPlaceStatus(bob.getToken(), idHome, new InspotisStatus(null, InspotisStatus.TypeEnum.IN_MANUAL)).execute());

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The places and the members load separately, so both counts are awaited before anything
        // is asserted.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(activity, R.id.places_list, R.id.place_name).size() == 2
                        && texts(activity, R.id.members_in_place_list, R.id.member_name).size() == 1;
            }
        });

        assertEquals("Alice", text(activity, R.id.main_user_name));
        assertEquals(Arrays.asList("Home", "Work"), texts(activity, R.id.places_list, R.id.place_name));
        // the small member list of Home shows Bob; Work is shared with nobody
        RecyclerView places = (RecyclerView) activity.findViewById(R.id.places_list);
        // Rows are ordered Home, Work as asserted above, so row 0 is Home and row 1 is Work.
        assertEquals(Collections.singletonList("Bob"), texts(places.getChildAt(0), R.id.place_members, R.id.member_name));
        assertTrue(places.getChildAt(1).findViewById(R.id.place_members_placeholder).isShown());
        // Bob is in a place, nobody is elsewhere
        assertEquals(Collections.singletonList("Home"), texts(activity, R.id.members_in_place_list, R.id.member_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.members_not_in_place_placeholder).getVisibility());
    }

    @Test
    public void removingAPlace() throws Exception {
        final InspotisUser alice = TestServer.signIn(mContext, "Alice", nextPhone());
        createPlace(alice, "Home");
        createPlace(alice, "Work");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(activity, R.id.places_list, R.id.place_name).size() == 2;
            }
        });

        // long press Home, remove it from its context menu and confirm
        ((RecyclerView) activity.findViewById(R.id.places_list)).getChildAt(0).performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_user_place_remove));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(activity, R.id.places_list, R.id.place_name).equals(Collections.singletonList("Work"));
            }
        });

        // The server itself must hold only Work, not just the shown list.
        List<InspotisUserPlace> held = mRemote.getPlaces(alice.getToken()).execute().body();
        assertEquals(1, held.size());
        assertEquals("Work", held.get(0).getName());
    }

    @Test
    public void afterARecreateRefreshReloadsThroughTheKeptLoaders() throws Exception {
        InspotisUser alice = TestServer.signIn(mContext, "Alice", nextPhone());
        createPlace(alice, "Home");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> texts(controller.get(), R.id.places_list, R.id.place_name).size() == 1);
        // recreate() gives a new activity instance after the first load has finished.
        MainActivity activity = controller.recreate().get();
        // Work is created only after the recreate, so it can show only if the refresh really
        // reloads.
        createPlace(alice, "Work");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // The progress view must also be gone, so the refresh has to finish and not just start.
        waitUntil(() -> texts(activity, R.id.places_list, R.id.place_name).size() == 2
                && activity.findViewById(R.id.main_progress).getVisibility() == View.GONE);
    }

    @Test
    public void returningFromThePlaceScreenShowsWhatChangedThere() throws Exception {
        InspotisUser alice = TestServer.signIn(mContext, "Alice", nextPhone());
        String idHome = createPlace(alice, "Home");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> texts(activity, R.id.places_list, R.id.place_name).size() == 1);
        ((RecyclerView) activity.findViewById(R.id.places_list)).getChildAt(0).performClick();
        // The row click starts the place screen for result; the place is renamed on the server
        // while that screen is open.
        ShadowActivity.IntentForResult placeScreen = shadowOf(activity).getNextStartedActivityForResult();
        InspotisUserPlace home = mRemote.getPlace(alice.getToken(), idHome).execute().body();
        home.setName("Cottage");
        ok(mRemote.setPlace(alice.getToken(), idHome, home).execute());
        // Even a cancelled return from the place screen must lead to a reload that shows the new
        // name.
        shadowOf(activity).receiveResult(placeScreen.intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> texts(activity, R.id.places_list, R.id.place_name).equals(Collections.singletonList("Cottage")));
    }

    @Test
    public void switchingAutoDetectionOnAndOff() throws Exception {
        TestServer.signIn(mContext, "Alice", nextPhone());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the toolbar menu be built before the item is looked up.
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu()
                .findItem(R.id.action_location_auto_detection);
        // Nothing is stored in the "location" preferences yet, so auto-detection starts unchecked.
        assertFalse(item.isChecked());

        activity.onOptionsItemSelected(item);
        // Switching on starts GeofencesIntentService with the add action through the application
        // context.
        Intent started = shadowOf(mContext).getNextStartedService();
        assertEquals(GeofencesIntentService.ACTION_GEOFENCES_ADD, started.getAction());
        assertEquals(GeofencesIntentService.class.getName(), started.getComponent().getClassName());

        // with auto-detection stored as on, the item is checked and switches it off
        mContext.getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putBoolean("location-geofences-key", true).commit();
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(item.isChecked());
        activity.onOptionsItemSelected(item);
        // When the item is checked, selecting it starts the service with the remove action.
        assertEquals(GeofencesIntentService.ACTION_GEOFENCES_REMOVE, shadowOf(mContext).getNextStartedService().getAction());
    }

    @Test
    public void memberRowsRecycledOnRefresh_showThePresenceOfTheirNewMember() throws Exception {
        InspotisUser bob = TestServer.signIn(mContext, "Bob", nextPhone());
        InspotisUser carol = TestServer.signIn(mContext, "Carol", nextPhone());
        InspotisUser alice = TestServer.signIn(mContext, "Alice", nextPhone());
        // Home is Alice's with Bob and Carol as members, and both share Home back so Alice sees
        // their presence.
        String idHome = createPlace(alice, "Home", bob, carol);
        ok(mRemote.createPlaceUserMember(bob.getToken(), idHome, alice).execute());
        ok(mRemote.createPlaceUserMember(carol.getToken(), idHome, alice).execute());
        ok(mRemote.setPlaceStatus(bob.getToken(), idHome, new InspotisStatus(null, InspotisStatus.TypeEnum.IN_MANUAL)).execute());
        // With offline members shown, Carol, who has no status, appears in the not-in-place list.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pref-ui-members-show-offline", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> texts(activity, R.id.members_in_place_list, R.id.member_name).equals(Collections.singletonList("Bob"))
                && texts(activity, R.id.members_not_in_place_list, R.id.member_name).equals(Collections.singletonList("Carol")));

        // Bob leaves and Carol arrives: after a refresh each list's row shows the other member
        ok(mRemote.setPlaceStatus(bob.getToken(), idHome, new InspotisStatus(null, InspotisStatus.TypeEnum.OUT_MANUAL)).execute());
        ok(mRemote.setPlaceStatus(carol.getToken(), idHome, new InspotisStatus(null, InspotisStatus.TypeEnum.IN_MANUAL)).execute());
        // The refresh rebinds the existing rows, so each list's first row now holds the member the
        // other list held before.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitUntil(() -> texts(activity, R.id.members_in_place_list, R.id.member_name).equals(Collections.singletonList("Carol"))
                && texts(activity, R.id.members_not_in_place_list, R.id.member_name).equals(Collections.singletonList("Bob")));

        // only a member's own coming online shows their row in colour
        FirebaseDatabase.getInstance().getReference("/users/" + bob.getIdUser() + "/online").setValue(true);
        idle();
        // Bob is online, but the in-place row that was first bound to Bob now holds Carol, so its
        // image stays at alpha 128 of 255.
        assertEquals(128, imageAlpha(activity, R.id.members_in_place_list));
        FirebaseDatabase.getInstance().getReference("/users/" + bob.getIdUser() + "/online").setValue(null);
        FirebaseDatabase.getInstance().getReference("/users/" + carol.getIdUser() + "/online").setValue(true);
        idle();
        // Now only Carol is online, and the not-in-place row, first Carol's and now Bob's, stays
        // at alpha 128.
        assertEquals(128, imageAlpha(activity, R.id.members_not_in_place_list));
    }

    //region helpers
    private static int imageAlpha(Activity activity, int listId) {
        return ((ImageView) ((RecyclerView) activity.findViewById(listId)).getChildAt(0).findViewById(R.id.member_image)).getImageAlpha();
    }

    private static String nextPhone() {
        // Pre-increment: from 0 the first call gives 1, padded by %06d to "+420601000001".
        return String.format("+420601%06d", ++sPhone);
    }

    /**
     * Builds a place at fixed coordinates with the given members, creates it for the user, then
     * lists the user's places and returns the id of the first one with that name.
     */
    private String createPlace(InspotisUser user, String name, InspotisUser... members) throws Exception {
        InspotisUserPlace place = new InspotisUserPlace(null, name, 50.08, 14.42, 100, null, null, null, null,
                new ArrayList<InspotisMember>(), new ArrayList<InspotisMember>());
        for (InspotisUser member : members) {
            place.getUserMembers().add(new InspotisMember(member.getIdUser(), member.getName(), null, null, null,
                    new ArrayList<InspotisPlace>()));
        }
        ok(mRemote.createPlace(user.getToken(), place).execute());
        for (InspotisUserPlace held : mRemote.getPlaces(user.getToken()).execute().body()) {
            if (held.getName().equals(name)) {
                return held.getIdPlace();
            }
        }
        // Reached when no place of the user has that name after the create call.
        throw new AssertionError(name + " not created");
    }

    private static void ok(Response<?> response) {
        // The response's toString is the failure message, so a failed call shows its status.
        assertTrue(response.toString(), response.isSuccessful());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, then asserts the condition
        // one last time so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity activity, int listId, int textId) {
        return texts(activity.getWindow().getDecorView(), listId, textId);
    }

    /** Texts of the shown rows of a list. */
    private static List<String> texts(View root, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        // isShown is false when the list or a parent is hidden, which gives an empty list; only
        // laid-out children count, not every adapter item.
        if (list != null && list.isShown()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }
    //endregion
}
