/*
 * Robolectric tests of MemberActivity as Alice sees Bob. setUp signs both in through TestServer;
 * Bob creates an Office shared with Alice, sets himself in it with IN_AUTO, and Alice is then made
 * the stored user. Every test opens the screen through getStartIntent with Bob's id and polls the
 * place list while idling the main looper, because the rows load asynchronously. Phone numbers
 * come from a counter seeded from System.nanoTime, so each run begins its sequence at a different
 * number.
 */
package cz.milevex.inspotis.activity.member;

import static cz.milevex.inspotis.activity.PlaceTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.activity.place.PlaceActivity;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The member screen against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest {

    /**
     * Seeded from nanoTime modulo 100000 and post-incremented in phone(): from 42 the next number
     * is "+42077" + "0000042", then 43.
     */
    private static int sPhone = (int) (System.nanoTime() % 100000);

    private Context mContext;
    private InspotisUser mBob;
    private String mIdPlace;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        InspotisUser alice = TestServer.signIn(mContext, "Alice", phone());
        mBob = TestServer.signIn(mContext, "Bob", phone());
        // Bob shares his office with Alice and is in there
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        // Only the member's id is filled in; the rest is left null.
        List<InspotisMember> members = Collections.singletonList(
                new InspotisMember(alice.getIdUser(), null, null, null, null, null));
        model.createPlace(mBob.getToken(), new InspotisUserPlace(null, "Office", 50.0875, 14.4213, 120, null, null,
                null, null, members, new ArrayList<InspotisMember>())).execute();
        // The Office is Bob's only place at this point, so index 0 is it.
        mIdPlace = model.getPlaces(mBob.getToken()).execute().body().get(0).getIdPlace();
        // IN_AUTO is what the place row later shows as the "auto" string.
        model.setPlaceStatus(mBob.getToken(), mIdPlace, new InspotisStatus(null, InspotisStatus.TypeEnum.IN_AUTO)).execute();
        // Bob was signed in after Alice, so Alice is made the stored user again and the screen
        // opens as her.
        InspotisUser.setInstance(mContext, alice);
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void showsTheMemberWithTheSharedPlaceAndStatusAndCallsTextsAndOpensIt() throws Exception {
        ShadowPackageManager packageManager = shadowOf(mContext.getPackageManager());
        // The dialer and messages components exist only in this package manager; their filters let
        // the DIAL tel: and VIEW smsto: intents resolve.
        ComponentName dialer = new ComponentName("dialer", "dialer.DialActivity");
        packageManager.addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        packageManager.addIntentFilterForActivity(dialer, dial);
        ComponentName messages = new ComponentName("messages", "messages.ComposeActivity");
        packageManager.addActivityIfNotPresent(messages);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("smsto");
        packageManager.addIntentFilterForActivity(messages, view);

        MemberActivity activity = start();
        RecyclerView places = (RecyclerView) activity.findViewById(R.id.member_places_layout);
        // Waits for the first place row, up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && places.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.member_name)).getText().toString());
        TextView phoneNumber = (TextView) activity.findViewById(R.id.member_phone_number);
        assertEquals(mBob.getPhoneNumber(), phoneNumber.getText().toString());
        View place = places.getChildAt(0);
        assertEquals("Office", ((TextView) place.findViewById(R.id.place_name)).getText().toString());
        TextView status = (TextView) place.findViewById(R.id.place_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(mContext.getString(R.string.auto), status.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.member_places_placeholder).getVisibility());

        // Clicking the number opens the dialer with it, not a direct call.
        phoneNumber.performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:" + mBob.getPhoneNumber()), call.getData());

        // The action button opens an SMS to Bob, with the number both in the smsto: URI and in the
        // "address" extra.
        activity.findViewById(R.id.fab).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("smsto:" + mBob.getPhoneNumber()), sms.getData());
        assertEquals(mBob.getPhoneNumber(), sms.getStringExtra("address"));

        // Clicking the place row opens PlaceActivity with the Office's id.
        place.performClick();
        Intent placeIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), placeIntent.getComponent().getClassName());
        assertEquals(mIdPlace, placeIntent.getStringExtra(PlaceActivity.EXTRA_PLACE_ID));
    }

    @Test
    public void notificationsSwitchIsStoredPerMember() {
        MemberActivity activity = start();
        Button button = (Button) activity.findViewById(R.id.member_status_and_messages_manual_notifications_button);
        // With nothing stored for Bob, notifications start switched on.
        assertEquals(mContext.getString(R.string.on), button.getText().toString());
        button.performClick();
        assertEquals(mContext.getString(R.string.off), button.getText().toString());
        assertFalse(activity.isStatusAndMessagesManualNotificationsEnabled());

        // another screen of the same member starts switched off, and back on
        MemberActivity again = start();
        button = (Button) again.findViewById(R.id.member_status_and_messages_manual_notifications_button);
        assertEquals(mContext.getString(R.string.off), button.getText().toString());
        button.performClick();
        assertTrue(again.isStatusAndMessagesManualNotificationsEnabled());
        assertEquals(mContext.getString(R.string.on), button.getText().toString());
    }

    @Test
    public void placeRowOfAPlaceWithoutStatus_recycledForAPlaceWithStatus_showsIt() throws Exception {
        InspotisMember alice = new InspotisMember(InspotisUser.getInstance(mContext).getIdUser(), null, null, null, null, null);
        InspotisRemoteDataSource.getInstance().createPlace(mBob.getToken(), new InspotisUserPlace(null, "Gym", 50.1, 14.5, 100,
                null, null, null, null, Collections.singletonList(alice), new ArrayList<InspotisMember>())).execute();
        MemberActivity activity = start();
        final RecyclerView places = (RecyclerView) activity.findViewById(R.id.member_places_layout);
        // Gym and Office load together; the order of their rows is not fixed.
        await(() -> places.getChildCount() == 2);

        // the row of the Gym, where Bob has no status yet, is recycled for the Office
        int gym = "Gym".equals(((TextView) places.getChildAt(0).findViewById(R.id.place_name)).getText().toString()) ? 0 : 1;
        View row = places.getChildAt(gym);
        TextView status = (TextView) row.findViewById(R.id.place_status);
        // A place with no status hides its status view as INVISIBLE.
        assertEquals(View.INVISIBLE, status.getVisibility());
        ((RecyclerView.Adapter) places.getAdapter()).bindViewHolder(places.getChildViewHolder(row), 1 - gym);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(mContext.getString(R.string.auto), status.getText().toString());
    }

    @Test
    public void withoutAnSmsAppTheMessageButtonDoesNothing() {
        // With checkActivities on, starting an intent no app resolves would throw, and no SMS app
        // is registered here, so the click must start nothing and throw nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MemberActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds and fully starts the member screen for Bob through its own start intent.
     */
    private MemberActivity start() {
        return Robolectric.buildActivity(MemberActivity.class,
                MemberActivity.getStartIntent(mContext, mBob.getIdUser())).setup().get();
    }

    private static String phone() {
        // Post-increment: the current counter is padded to seven digits after "+42077", then
        // raised by one.
        return "+42077" + String.format("%07d", sPhone++);
    }
}
