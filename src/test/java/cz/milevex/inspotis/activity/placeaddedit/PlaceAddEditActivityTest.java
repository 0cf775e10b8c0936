/*
 * Robolectric tests that drive the place editor against the local test server, which setUp starts
 * before signing in three users. The tests act as Alice, signed in last, except where one swaps
 * the stored user for Bob. Each test opens the editor through the helpers below and answers the
 * pickers the editor starts, by feeding results back to the requests it recorded. It then checks
 * the result the editor finished with and the place the server now holds. Server data and the
 * stored user are shared between steps, and tearDown removes the user so the next test signs in
 * afresh.
 */
package cz.milevex.inspotis.activity.placeaddedit;

import static cz.milevex.inspotis.activity.PlaceTestHelper.await;
import static cz.milevex.inspotis.activity.PlaceTestHelper.createPlace;
import static cz.milevex.inspotis.activity.PlaceTestHelper.dialog;
import static cz.milevex.inspotis.activity.PlaceTestHelper.place;
import static cz.milevex.inspotis.activity.PlaceTestHelper.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.activity.place.PlaceActivity;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.service.GeofencesTransitionIntentService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Creating, editing and removing a place against the API server replacement, as Alice.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceAddEditActivityTest {

    /**
     * Context of the Robolectric application, used for intents, preferences and string lookups.
     */
    private Context mContext;
    private InspotisUser mAlice;
    private InspotisUser mBob;
    private InspotisUser mCarol;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        // Bob and Carol sign in first so they exist on the server as pickable members; Alice's
        // sign-in comes last.
        mBob = signIn("Bob");
        mCarol = signIn("Carol");
        mAlice = signIn("Alice");
    }

    @After
    public void tearDown() {
        // Drops the stored user so no sign-in leaks into the next test.
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void createsPlace_locationPickedFromMapTap_radiusMembers_reRegistersGeofences() throws Exception {
        // Turns the geofences preference on and grants fine location, so saving the place can lead
        // to the geofence registration that the final await looks for.
        mContext.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("location-geofences-key", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null id opens the editor for a new place.
        PlaceAddEditActivity activity = start(null);
        GoogleMap map = map(activity);

        // The tapped point is not what gets stored; the tap only opens the place picker, and the
        // picker's answer below sets the location.
        map.getOnMapClickListener().onMapClick(new LatLng(1, 1));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlacePickerActivity.class.getName(), picker.getComponent().getClassName());
        // Answers the picker with 50.1 and 14.5 in the extras the editor reads, standing in for a
        // real pick.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("com.google.android.gms.location.places.ui.EXTRA_LATITUDE", 50.1)
                .putExtra("com.google.android.gms.location.places.ui.EXTRA_LONGITUDE", 14.5));
        // The picked location is shown as "latitude, longitude".
        assertEquals("50.1, 14.5", ((TextView) activity.findViewById(R.id.place_latitude_longitude)).getText().toString());
        assertEquals(new LatLng(50.1, 14.5), map.getMarkers().get(0).getPosition());
        // Before the seek bar is moved the circle has a radius of 75; after setProgress(150) the
        // test expects the saved radius to be 200.
        assertEquals(75, map.getCircles().get(0).getRadius(), 0);
        ((SeekBar) activity.findViewById(R.id.place_radius)).setProgress(150);

        pickPerson(activity, mBob);
        pickPerson(activity, mCarol);
        RecyclerView members = activity.findViewById(R.id.place_user_members_layout);
        // The list must be measured and laid out before it has child views; without this,
        // getChildAt returns null.
        members.measure(0, 0);
        members.layout(0, 0, 1000, 1000);
        // Clicks the action of the second row, Carol's here, which removes her and leaves Bob as
        // the only member.
        members.getChildAt(1).findViewById(R.id.member_action).performClick();
        assertEquals(1, members.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.place_name)).setText("Garden");
        activity.findViewById(R.id.fab).performClick();
        // Saving runs asynchronously, so the test waits until the editor finishes before it reads
        // the result.
        await(activity::isFinishing);
        assertEquals(PlaceAddEditActivity.PLACE_RESULT_CREATED, shadowOf(activity).getResultIntent().getIntExtra(PlaceAddEditActivity.EXTRA_PLACE_RESULT, 0));

        // Reads the places back from the server; the last one in the list is taken as the place
        // just created.
        List<InspotisUserPlace> places = InspotisRemoteDataSource.getInstance().getPlaces(mAlice.getToken()).execute().body();
        final InspotisUserPlace created = places.get(places.size() - 1);
        assertEquals("Garden", created.getName());
        assertEquals(50.1, created.getLatitude(), 0);
        assertEquals(14.5, created.getLongitude(), 0);
        assertEquals(200, created.getRadius());
        assertEquals(1, created.getUserMembers().size());
        assertEquals("Bob", created.getUserMembers().get(0).getName());
        // Builds a service PendingIntent for the transition service with request code 0, under
        // which the geofences are looked up.
        final PendingIntent geofencesIntent = PendingIntent.getService(mContext, 0,
                new Intent(mContext, GeofencesTransitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Polls until a registered geofence's request id contains the new place's id, showing that
        // geofences were registered again after the save.
        await(() -> {
            for (Geofence geofence : LocationServices.GeofencingApi.getGeofences(geofencesIntent)) {
                if (geofence.getRequestId().contains(created.getIdPlace())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void locationPickedBeforeMapArrives_geofenceShownOnceItDoes() throws Exception {
        // Only create() runs and the main looper is not idled here, so the location is picked
        // before the test asks for the map.
        PlaceAddEditActivity activity = Robolectric.buildActivity(PlaceAddEditActivity.class,
                PlaceAddEditActivity.getStartIntent(mContext, null)).create().get();
        // The radius bar stays disabled while no location has been chosen.
        assertFalse(activity.findViewById(R.id.place_radius).isEnabled());

        activity.findViewById(R.id.place_latitude_longitude).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("com.google.android.gms.location.places.ui.EXTRA_LATITUDE", 50.1)
                .putExtra("com.google.android.gms.location.places.ui.EXTRA_LONGITUDE", 14.5));
        // map() idles the looper so the map is delivered; the marker for the earlier pick must
        // appear on it.
        assertEquals(new LatLng(50.1, 14.5), map(activity).getMarkers().get(0).getPosition());
    }

    @Test
    public void refusesEmptyOrTooLongNameAndMissingLocation() throws Exception {
        PlaceAddEditActivity activity = start(null);
        EditText name = activity.findViewById(R.id.place_name);
        TextView location = activity.findViewById(R.id.place_latitude_longitude);
        // For a new place the location field shows a prompt text, which is also what start()
        // waited for.
        assertEquals(mContext.getString(R.string.enter_location), location.getText().toString());

        // Saving with an empty name sets an error on the name field.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(mContext.getString(R.string.cannot_be_empty), name.getError().toString());
        // 256 characters are too many: the NUL characters of a fresh 256-element char array are
        // replaced with 'a'.
        name.setText(new String(new char[256]).replace('\0', 'a'));
        activity.findViewById(R.id.fab).performClick();
        assertEquals(mContext.getString(R.string.not_valid_place_name), name.getError().toString());
        name.setText("Garden");
        activity.findViewById(R.id.fab).performClick();
        // Once the name is valid, the missing location is reported on the location field.
        assertEquals(mContext.getString(R.string.cannot_be_empty), location.getError().toString());
        // None of the refused saves closes the editor.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editsPlaceOpenedFromPlaceScreen() throws Exception {
        // The helper stores a place named Home with Bob as a member; the radius and position
        // checked below are the values the test expects from that place.
        String idPlace = createPlace(mAlice, "Home", mBob);
        PlaceActivity placeActivity = startPlace(idPlace);
        Intent editIntent = openEditor(placeActivity);
        // setup() runs the whole lifecycle on the intent that the place screen built.
        PlaceAddEditActivity activity = Robolectric.buildActivity(PlaceAddEditActivity.class, editIntent).setup().get();
        final EditText name = activity.findViewById(R.id.place_name);
        // The existing place loads asynchronously, so the test waits until its name is filled in.
        await(() -> name.getText().toString().equals("Home"));
        assertEquals(120, activity.getRadius());
        assertEquals(new LatLng(50.0875, 14.4213), map(activity).getMarkers().get(0).getPosition());

        name.setText("Cottage");
        activity.findViewById(R.id.fab).performClick();
        await(activity::isFinishing);
        // Hands the editor's result back to the place screen, which must then show the new name.
        shadowOf(placeActivity).receiveResult(editIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals("Cottage", ((TextView) placeActivity.findViewById(R.id.place_name)).getText().toString());
        assertEquals("Cottage", place(mAlice, idPlace).getName());
        // Editing the name keeps Bob as a member on the server.
        assertEquals("Bob", place(mAlice, idPlace).getUserMembers().get(0).getName());
    }

    @Test
    public void removesPlace_andPlaceScreenCloses() throws Exception {
        String idPlace = createPlace(mAlice, "Home", mBob);
        PlaceActivity placeActivity = startPlace(idPlace);
        // The intent is used only to hand the editor's result back to the place screen; the editor
        // itself is opened through start().
        Intent editIntent = openEditor(placeActivity);
        PlaceAddEditActivity activity = start(idPlace);

        shadowOf(activity).clickMenuItem(R.id.action_remove);
        // Removing asks first; the positive button confirms.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(PlaceAddEditActivity.PLACE_RESULT_REMOVED, shadowOf(activity).getResultIntent().getIntExtra(PlaceAddEditActivity.EXTRA_PLACE_RESULT, 0));
        shadowOf(placeActivity).receiveResult(editIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // On a removed result the place screen closes itself.
        assertTrue(placeActivity.isFinishing());
        // The server no longer returns the place.
        assertNull(place(mAlice, idPlace));
    }

    @Test
    public void notCreator_seesNotAllowedAndCannotSave() throws Exception {
        String idPlace = createPlace(mAlice, "Home", mBob);
        // Makes Bob, a member but not the creator, the stored user before the editor opens.
        InspotisUser.setInstance(mContext, mBob);
        PlaceAddEditActivity activity = start(idPlace);

        assertEquals(mContext.getString(R.string.dialog_place_edit_not_allowed_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The save button is disabled for a user who did not create the place.
        assertFalse(activity.findViewById(R.id.fab).isEnabled());
    }

    /** Opens the editor as the program does and waits for the place (none when new) to show. */
    private PlaceAddEditActivity start(String idPlace) throws Exception {
        final PlaceAddEditActivity activity = Robolectric.buildActivity(PlaceAddEditActivity.class,
                PlaceAddEditActivity.getStartIntent(mContext, idPlace)).setup().get();
        // Waits for the location text to be filled: the prompt for a new place, or the place's
        // coordinates once it has loaded.
        await(() -> !((TextView) activity.findViewById(R.id.place_latitude_longitude)).getText().toString().isEmpty());
        return activity;
    }

    private PlaceActivity startPlace(String idPlace) throws Exception {
        final PlaceActivity activity = Robolectric.buildActivity(PlaceActivity.class,
                PlaceActivity.getStartIntent(mContext, idPlace)).setup().get();
        // Waits until the place's name is shown, meaning its load has finished.
        await(() -> !((TextView) activity.findViewById(R.id.place_name)).getText().toString().isEmpty());
        return activity;
    }

    /** The creator's edit menu item on the place screen starts the editor for the place. */
    private static Intent openEditor(PlaceActivity placeActivity) {
        shadowOf(placeActivity).clickMenuItem(R.id.action_edit_place);
        Intent intent = shadowOf(placeActivity).getNextStartedActivityForResult().intent;
        // Fails the test if the edit item opens some other screen.
        assertEquals(PlaceAddEditActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The map of the editor's map fragment, once it has been handed to the editor. */
    private static GoogleMap map(PlaceAddEditActivity activity) {
        // A one-element array lets the lambda hand the map out.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.place_map_fragment)).getMapAsync(googleMap -> map[0] = googleMap);
        // Idling the main looper runs the getMapAsync callback; if the map has not been delivered
        // by then, the method returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The add button opens the person picker, which answers with the person. */
    private static void pickPerson(PlaceAddEditActivity activity, InspotisUser user) {
        activity.findViewById(R.id.place_add_user_member_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The person is built from the user's id, name and phone number, with the last two values
        // null.
        InspotisPerson person = new InspotisPerson(user.getIdUser(), user.getName(), user.getPhoneNumber(), null, null);
        // The editor reads the picked person from this extra as JSON.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("cz.milevex.inspotis.extra.PERSON_PICKED", new Gson().toJson(person)));
    }
}
