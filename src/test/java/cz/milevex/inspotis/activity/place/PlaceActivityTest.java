package cz.milevex.inspotis.activity.place;

import static cz.milevex.inspotis.activity.PlaceTestHelper.await;
import static cz.milevex.inspotis.activity.PlaceTestHelper.createPlace;
import static cz.milevex.inspotis.activity.PlaceTestHelper.dialog;
import static cz.milevex.inspotis.activity.PlaceTestHelper.place;
import static cz.milevex.inspotis.activity.PlaceTestHelper.signIn;
import static cz.milevex.inspotis.activity.PlaceTestHelper.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The place screen against the API server replacement: Alice created the place and shares it
 * with Bob, who shares it back with her.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest {

    private Context mContext;
    private InspotisUser mAlice;
    private InspotisUser mBob;
    private String mIdPlace;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mBob = signIn("Bob");
        mAlice = signIn("Alice");
        mIdPlace = createPlace(mAlice, "Home", mBob);
        InspotisRemoteDataSource.getInstance().createPlaceUserMember(mBob.getToken(), mIdPlace, mAlice).execute();
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void showsPlaceWithMembersAndOwnStatus() throws Exception {
        InspotisRemoteDataSource.getInstance().setPlaceStatus(mAlice.getToken(), mIdPlace,
                new InspotisStatus(null, InspotisStatus.TypeEnum.IN_MANUAL)).execute();
        PlaceActivity activity = start();

        assertEquals("Home", text(activity, R.id.place_name));
        assertEquals("120", text(activity, R.id.place_radius));
        assertEquals("50.0875, 14.4213", text(activity, R.id.place_latitude_longitude));
        assertEquals("Bob", memberName(activity, R.id.place_user_members_layout));
        assertEquals("Bob", memberName(activity, R.id.place_shared_members_layout));
        assertEquals(View.GONE, activity.findViewById(R.id.place_user_members_placeholder).getVisibility());
        assertTrue(activity.findViewById(R.id.place_user_members_notify_button).isEnabled());
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
        assertTrue(activity.mStatusIn);
    }

    /**
     * Opens the place screen as the program does and waits for the place to load.
     */
    private PlaceActivity start() throws Exception {
        final PlaceActivity activity = Robolectric.buildActivity(PlaceActivity.class,
                PlaceActivity.getStartIntent(mContext, mIdPlace)).setup().get();
        await(() -> !text(activity, R.id.place_name).isEmpty());
        return activity;
    }

    private static String text(PlaceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String memberName(PlaceActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return ((TextView) list.getChildAt(0).findViewById(R.id.member_name)).getText().toString();
    }
}
