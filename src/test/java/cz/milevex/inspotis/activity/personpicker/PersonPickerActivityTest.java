/*
 * Runs the person picker under Robolectric against the test API server. The contacts provider is
 * replaced by an in-memory SQLite table holding four contacts. setUp signs Bob, Carol and Alice in
 * with fresh numbers, keeps Dan's number unregistered, and stores all four as contacts. The tests
 * then drive the picker in three ways: opened from the place screen, with the contacts permission
 * refused, and with a slow server answer. The static helpers poll by sleeping and idling the main
 * looper, because contact loads and server answers arrive asynchronously.
 */
package cz.milevex.inspotis.activity.personpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.activity.place.PlaceActivity;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.server.InspotisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The person picker on contacts in the contacts provider, matched against the API server
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonPickerActivityTest {

    /**
     * Seeds the numbers from the clock so each run starts from a different value; being static, it
     * keeps counting across the tests of one run, so every phone() call gives a new number.
     */
    private static int sPhone = (int) (System.nanoTime() % 100000);

    private Context mContext;
    private InspotisUser mAlice;
    private InspotisUser mBob;
    private InspotisUser mCarol;
    /**
     * Dan's number is generated but never signed in, so Dan stays a contact who is not a
     * registered user.
     */
    private String mDanNumber;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBob = TestServer.signIn(mContext, "Bob", phone());
        mCarol = TestServer.signIn(mContext, "Carol", phone());
        mDanNumber = phone();
        // Alice signs in after Bob and Carol; the assertions below treat her as the picker's own
        // user, since she must not be offered to herself.
        mAlice = TestServer.signIn(mContext, "Alice", phone());
        // Registers the Contacts class below under the contacts authority, so the picker's phone
        // contact queries reach its table instead of the platform provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Bob's number as saved on the phone, without the country code
        addContact("Bobby", mBob.getPhoneNumber().substring(4));
        addContact("Dan", mDanNumber);
        addContact("Carol", mCarol.getPhoneNumber());
        // Alice's own number is stored as a contact too, so the test can check that the picker
        // leaves her out.
        addContact("Me", mAlice.getPhoneNumber());
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void registeredContactsArePickedForThePlaceAndTheOthersInvitedWithTheShortLink() throws Exception {
        // Granted here and in the late-answer test, but not in the refused-permission test, which
        // relies on it being missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        List<InspotisMember> members = Collections.singletonList(
                new InspotisMember(mCarol.getIdUser(), null, null, null, null, null));
        // Alice creates the place with Carol already a user member, so Carol must not be offered
        // again.
        model.createPlace(mAlice.getToken(), new InspotisUserPlace(null, "Home", 50.0875, 14.4213, 120, null, null,
                null, null, members, new ArrayList<InspotisMember>())).execute();
        // Takes the first of Alice's places; she has just signed in with a fresh number, so the
        // test expects this to be her only one.
        String idPlace = model.getPlaces(mAlice.getToken()).execute().body().get(0).getIdPlace();
        PlaceActivity placeActivity = Robolectric.buildActivity(PlaceActivity.class,
                PlaceActivity.getStartIntent(mContext, idPlace)).setup().get();
        // Waits for the member list to fill, so the screen has loaded the place before its add
        // button is pressed.
        await((RecyclerView) placeActivity.findViewById(R.id.place_user_members_layout));
        placeActivity.findViewById(R.id.place_add_user_member_button).performClick();
        // The picker request sent by the place screen; its intent both starts the picker here and
        // is used to deliver the picker's result back.
        ShadowActivity.IntentForResult request = shadowOf(placeActivity).getNextStartedActivityForResult();
        // the same start in the list of started activities, so that only the invite's is left there
        shadowOf(placeActivity).getNextStartedActivity();

        // Built from the place screen's own intent, so the picker gets the place and excluded
        // members that the place screen put in it.
        PersonPickerActivity activity = Robolectric.buildActivity(PersonPickerActivity.class, request.intent).setup().get();
        RecyclerView users = (RecyclerView) activity.findViewById(R.id.person_picker_users);
        RecyclerView contacts = (RecyclerView) activity.findViewById(R.id.person_picker_contacts);
        await(users);
        // Carol is a member already, and Alice is not offered to herself
        assertEquals(1, users.getAdapter().getItemCount());
        // Bob is matched although his contact holds his number without the prefix; the label joins
        // his user name with the contact's name.
        assertEquals("Bob (Bobby)", ((TextView) users.getChildAt(0).findViewById(R.id.member_name)).getText().toString());
        // Only Dan is left in the contacts list: Bob, Carol and Alice are users and are not listed
        // there.
        assertEquals(1, contacts.getAdapter().getItemCount());
        assertEquals("Dan", ((TextView) contacts.getChildAt(0).findViewById(R.id.member_name)).getText().toString());

        // The invite action of Dan's row; its chooser may start only after later main-looper work,
        // so awaitStarted polls for it.
        contacts.getChildAt(0).findViewById(R.id.member_action).performClick();
        Intent chooser = awaitStarted(activity);
        // The chooser wraps the SMS intent as its EXTRA_INTENT; the body must carry the place name
        // and a link on the dynamic links domain with a one-word path.
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("smsto:" + mDanNumber), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").matches(
                "Join me at Home on Inspotis: https://" + mContext.getString(R.string.firebase_dynamic_links_domain) + "/\\w+"));

        // Clicking Bob's row picks him: the picker finishes with RESULT_OK, and its result intent
        // is handed to the place screen as the platform would hand it.
        users.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(placeActivity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        List<InspotisMember> placeMembers = null;
        // Polls the server up to 500 times, 10 ms apart, until the place has two members; Carol
        // was there first, so Bob, added by the result, is expected second.
        for (int i = 0; i < 500 && (placeMembers == null || placeMembers.size() < 2); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            placeMembers = model.getPlaceUserMembers(mAlice.getToken(), idPlace).execute().body();
        }
        assertEquals(mBob.getIdUser(), placeMembers.get(1).getIdUser());
    }

    @Test
    public void refusedContactsPermissionIsExplainedAndNothingLoads() throws Exception {
        // Started without the contacts permission, so the picker asks for it during setup.
        PersonPickerActivity activity = Robolectric.buildActivity(PersonPickerActivity.class, PersonPickerActivity
                .getStartIntent(mContext, true, "p1", "Home", Collections.<InspotisMember>emptyList())).setup().get();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request as refused, using the request's own code, as the system dialog
        // would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        TextView placeholder = (TextView) activity.findViewById(R.id.person_picker_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(mContext.getString(R.string.dialog_permission_contacts_message), placeholder.getText().toString());
        // typing in the search queries no contacts either: no load, no progress
        ((SearchView) ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search)
                .getActionView()).setQuery("Dan", false);
        // No progress dialog appears for the search, because no load starts.
        assertNull(ShadowDialog.getLatestDialog());
        // Gives any stray load 200 ms and then runs what the main looper holds, so an empty users
        // list shows that nothing loaded.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.person_picker_users)).getAdapter().getItemCount());
    }

    @Test
    public void aLateAnswerForAnOldSearchDoesNotReplaceTheResults() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PersonPickerActivity activity = Robolectric.buildActivity(PersonPickerActivity.class, PersonPickerActivity
                .getStartIntent(mContext, true, "p1", "Home", Collections.<InspotisMember>emptyList())).setup().get();
        RecyclerView contacts = (RecyclerView) activity.findViewById(R.id.person_picker_contacts);
        // Waits for the first, unfiltered contacts load, so the search below starts from a loaded
        // list.
        await(contacts);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The blocks below hold this object's monitor; the comments in them rely on the server not
        // answering while the monitor is held.
        InspotisServer server = TestServer.start();
        synchronized (server) {
            // the lookup for "Bob" waits at the server while the term becomes "Dan"
            ShadowLog.clear();
            // The log was cleared just before, so the poll below sees only the load started by
            // this query.
            search.setQuery("Bob", false);
            // The loader's log line marks that the contacts matching "Bob" are in, so the users
            // lookup for them has been sent before the term changes.
            for (int i = 0; i < 500 && !logged("Contacts CursorLoader finished"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            search.setQuery("Dan", false);
        }
        // With the monitor released for 300 ms, the "Bob" answer can come back; it then waits on
        // the main looper until the looper is idled.
        Thread.sleep(300);
        synchronized (server) {
            // the answer for "Bob" comes, the lookup for "Dan" waits
            shadowOf(Looper.getMainLooper()).idle();
            // After the "Bob" answer is handled, the contacts list still shows one row, the single
            // contact matching "Dan".
            assertEquals(1, contacts.getAdapter().getItemCount());
        }
        // Polls until the latest dialog is no longer showing; the test takes this as the end of
        // the "Dan" lookup.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Dan is not a user, so no users and one contact show that the stale "Bob" answer did not
        // replace the "Dan" results.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.person_picker_users)).getAdapter().getItemCount());
        assertEquals(1, contacts.getAdapter().getItemCount());
    }

    /**
     * Looks for an exact message among all log entries recorded since the last ShadowLog.clear;
     * tag and level are ignored.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores one phone row; these constants are the display_name, data1 and sort_key columns of
     * the table below, so the values land in those columns.
     */
    private void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME_PRIMARY, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.SORT_KEY_PRIMARY, name);
        mContext.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /**
     * Builds a 13-character number from the fixed prefix and the counter padded to seven digits;
     * counter 4321 gives "+420770004321", and the Bob contact drops its first four characters,
     * leaving "770004321".
     */
    private static String phone() {
        return "+42077" + String.format("%07d", sPhone++);
    }

    /** Lets the contacts load and the server answer reach the lists. */
    private static void await(RecyclerView list) throws InterruptedException {
        // Polls up to 500 times, about 5 s, until the list has a child view; on timeout it returns
        // quietly and the caller's assertions fail instead.
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls the same way for the next activity started by the given activity, consuming it;
     * returns null if none starts within about 5 s.
     */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * The phone numbers of the contacts provider, in an SQLite table.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Created in onCreate and kept for the provider's life; setUp registers a new provider, so
         * each test's contacts start from an empty table.
         */
        private SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate() {
            // Passing null creates an in-memory database with no file.
            mDatabase = SQLiteDatabase.create(null);
            // The columns carry the names behind the contacts constants, so projections built from
            // the Phone columns work unchanged; a projection naming any other column would fail.
            mDatabase.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                    + " display_name TEXT, data1 TEXT, photo_thumb_uri TEXT, sort_key TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Filter URIs carry the search term as their last segment, matched anywhere in the
            // name: .../filter/Dan becomes display_name LIKE "%Dan%". The caller's selection is
            // ignored in that case.
            if (uri.getPathSegments().contains("filter")) {
                return mDatabase.query("phones", projection, "display_name LIKE ?",
                        new String[]{"%" + uri.getLastPathSegment() + "%"}, null, null, sortOrder);
            }
            // All other queries run with the caller's projection, selection and order as given.
            return mDatabase.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id, giving for example Phone.CONTENT_URI/3; a failed insert
            // returns -1, which then ends up in the URI.
            return Uri.withAppendedPath(uri, String.valueOf(mDatabase.insert("phones", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
