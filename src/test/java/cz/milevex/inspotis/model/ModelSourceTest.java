/*
 * Robolectric tests of the model classes and loaders against the local test server, with Bob and
 * Alice signed in with fresh phone numbers before each test. Places are created through the remote
 * data source as Alice, with Bob as member. The tests then load them with the place and member
 * loaders and their list variants. Loader deliveries are collected by listen() and awaited by
 * await(), which idles the main looper until the expected count arrives. Each loader test ends by
 * setting the token to "unknown" and expecting a null delivery. tearDown destroys both
 * repositories and removes the stored user, so each test begins with new singletons.
 */
package cz.milevex.inspotis.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;

import com.google.gson.Gson;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.source.MemberLoader;
import cz.milevex.inspotis.model.source.MemberRepository;
import cz.milevex.inspotis.model.source.MembersLoader;
import cz.milevex.inspotis.model.source.UserPlaceLoader;
import cz.milevex.inspotis.model.source.UserPlaceRepository;
import cz.milevex.inspotis.model.source.UserPlacesLoader;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * The models' JSON as the API server replacement sends and reads it, and the loaders against it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelSourceTest {

    /**
     * Phone counter seeded from the clock, so different runs start from different numbers.
     */
    private static int sPhone = (int) (System.nanoTime() % 100000);

    private Context mContext;
    private InspotisRemoteDataSource mModel;
    private InspotisUser mAlice;
    private InspotisUser mBob;

    @Before
    public void setUp() throws IOException {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mModel = InspotisRemoteDataSource.getInstance();
        // Alice signs in after Bob; the tests that need Bob as the stored user switch to him
        // explicitly.
        mBob = TestServer.signIn(mContext, "Bob", phone());
        mAlice = TestServer.signIn(mContext, "Alice", phone());
    }

    @After
    public void tearDown() {
        // Destroying the singletons makes the next test's getInstance build repositories for its
        // own user.
        UserPlaceRepository.destroyInstance();
        MemberRepository.destroyInstance();
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void userPlaceLoaderReadsEveryKeyOfThePlaceTheAppWrote() throws Exception {
        String idPlace = createPlace("Home");
        // Sets a manual "in" status for Alice on the place, read back below through the loader.
        mModel.setPlaceStatus(mAlice.getToken(), idPlace, new InspotisStatus(null, InspotisStatus.TypeEnum.IN_MANUAL)).execute();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Three bytes are uploaded as the place image.
        image.write(new byte[]{1, 2, 3});
        Response<ResponseBody> imageResponse = mModel.setPlaceImage(mAlice.getToken(), idPlace, image).execute();
        assertTrue(imageResponse.isSuccessful());

        UserPlaceLoader loader = new UserPlaceLoader(idPlace, mContext);
        // The listener is registered before loading starts, so the first delivery is recorded.
        List<InspotisUserPlace> results = listen(loader);
        loader.startLoading();
        await(results, 1);
        InspotisUserPlace place = results.get(0);
        assertEquals(idPlace, place.getIdPlace());
        assertEquals("Home", place.getName());
        // Coordinates and radius are the values createPlace() sent.
        assertEquals(50.0875, place.getLatitude(), 1e-9);
        assertEquals(14.4213, place.getLongitude(), 1e-9);
        assertEquals(120, place.getRadius());
        assertEquals(mAlice.getIdUser(), place.getIdUserCreator());
        assertEquals(InspotisStatus.TypeEnum.IN_MANUAL, place.getStatus().getType());
        // The image URL points at the local test server.
        assertTrue(place.getImageUrl().startsWith("http://127.0.0.1:"));
        assertNotNull(place.getImageTimestamp());
        InspotisMember bob = place.getUserMembers().get(0);
        assertEquals(Arrays.asList(mBob.getIdUser(), "Bob", mBob.getPhoneNumber()),
                Arrays.asList(bob.getIdUser(), bob.getName(), bob.getPhoneNumber()));
        assertTrue(place.getSharedMembers().isEmpty());

        // a failing load gives null
        InspotisUser.getInstance(mContext).setToken("unknown");
        loader.forceLoad();
        await(results, 2);
        assertNull(results.get(1));
    }

    @Test
    public void memberLoaderReadsTheMemberWithTheSharedPlaceAndStatus() throws Exception {
        String idPlace = createPlace("Office");
        mModel.setPlaceStatus(mAlice.getToken(), idPlace, new InspotisStatus(null, InspotisStatus.TypeEnum.IN_AUTO)).execute();
        // As Bob, Alice is a member, since Bob belongs to her place.
        InspotisUser.setInstance(mContext, mBob);

        MemberLoader loader = new MemberLoader(mAlice.getIdUser(), mContext);
        List<InspotisMember> results = listen(loader);
        loader.startLoading();
        await(results, 1);
        InspotisMember alice = results.get(0);
        assertEquals("Alice", alice.getName());
        assertEquals(mAlice.getPhoneNumber(), alice.getPhoneNumber());
        assertEquals("Office", alice.getPlaces().get(0).getName());
        // An automatic "in" status also counts as in.
        assertTrue(alice.getPlaces().get(0).getStatus().isIn());

        InspotisUser.getInstance(mContext).setToken("unknown");
        loader.forceLoad();
        await(results, 2);
        assertNull(results.get(1));
    }

    @Test
    public void userPlacesLoaderDeliversTheCleanCacheAtOnceAndReloadsOnRepositoryChange() throws Exception {
        createPlace("Home");
        UserPlaceRepository repository = UserPlaceRepository.getInstance(mContext);
        UserPlacesLoader loader = new UserPlacesLoader(mContext, repository);
        List<List<InspotisUserPlace>> results = listen(loader);
        loader.startLoading();
        await(results, 1);
        assertEquals(1, results.get(0).size());

        // restarted with a clean cache: delivered at once, without a request
        loader.stopLoading();
        loader.startLoading();
        assertEquals(2, results.size());
        assertEquals("Home", results.get(1).get(0).getName());

        // A second place created on the server is seen only after refreshPlaces(); it comes
        // second, after Home, in the third delivery.
        createPlace("Gym");
        repository.refreshPlaces();
        await(results, 3);
        assertEquals("Gym", results.get(2).get(1).getName());

        InspotisUser.getInstance(mContext).setToken("unknown");
        // A failed refresh delivers null to the loader as well.
        repository.refreshPlaces();
        await(results, 4);
        assertNull(results.get(3));
    }

    @Test
    public void membersLoaderLoadsTheMembersAndNullOnFailure() throws Exception {
        createPlace("Home");
        // Bob sees Alice as his only member, through the place she created.
        InspotisUser.setInstance(mContext, mBob);
        MemberRepository repository = MemberRepository.getInstance(mContext);
        MembersLoader loader = new MembersLoader(mContext, repository);
        List<List<InspotisMember>> results = listen(loader);
        loader.startLoading();
        await(results, 1);
        assertEquals(1, results.get(0).size());
        assertEquals(mAlice.getIdUser(), results.get(0).get(0).getIdUser());
        assertEquals("Home", results.get(0).get(0).getPlaces().get(0).getName());

        InspotisUser.getInstance(mContext).setToken("unknown");
        // refreshPersons() reloads through the failing token, giving a null delivery.
        repository.refreshPersons();
        await(results, 2);
        assertNull(results.get(1));
    }

    @Test
    public void contactsAreMatchedByTheirNumberAndTheirUrisStayOnTheDevice() throws Exception {
        // Only the first contact carries Bob's registered number; the second gets a fresh number
        // that no user has.
        List<Contact> contacts = Arrays.asList(
                new Contact("1", "Bobby", mBob.getPhoneNumber(), Uri.parse("content://com.android.contacts/display_photo/1"),
                        Uri.parse("content://com.android.contacts/contacts/lookup/k/1")),
                new Contact("2", "Nobody", phone(), null, null));
        // The photo and lookup URIs must not appear in the JSON sent to the server.
        assertFalse(new Gson().toJson(contacts).contains("content:"));

        List<InspotisPerson> persons = mModel.getUsersByContacts(mAlice.getToken(), contacts).execute().body();
        // Matching by number returns Bob alone, under his user id.
        assertEquals(1, persons.size());
        assertEquals(mBob.getIdUser(), persons.get(0).getIdUser());
    }

    @Test
    public void defaultImagesAreTheAccentLetterAndTheBundledPlacePicture() throws Exception {
        Bitmap bitmap = mAlice.getDefaultImageBitmap(mContext);
        // Pixel (1, 1) of the default user image has the accent color.
        assertEquals(ContextCompat.getColor(mContext, R.color.colorAccent), bitmap.getPixel(1, 1));
        // Glide opens the place picture through the content resolver
        assertTrue(mContext.getContentResolver()
                .openInputStream(Uri.parse(new InspotisPlace().getDefaultImageUrl(mContext))).read() >= 0);
    }

    /** Alice's new place, with Bob as its user member. */
    private String createPlace(String name) throws IOException {
        // The member carries only Bob's id; the other fields are left null.
        List<InspotisMember> members = new ArrayList<>();
        members.add(new InspotisMember(mBob.getIdUser(), null, null, null, null, null));
        InspotisUserPlace place = new InspotisUserPlace(null, name, 50.0875, 14.4213, 120, null, null, null, null,
                members, new ArrayList<InspotisMember>());
        assertTrue(mModel.createPlace(mAlice.getToken(), place).execute().isSuccessful());
        List<InspotisUserPlace> places = mModel.getPlaces(mAlice.getToken()).execute().body();
        // The newest place is taken to be the last one in the server's list.
        return places.get(places.size() - 1).getIdPlace();
    }

    private static String phone() {
        // "+42077" followed by the counter padded to seven digits: 42 gives "+420770000042".
        return "+42077" + String.format("%07d", sPhone++);
    }

    private static <D> List<D> listen(Loader<D> loader) {
        final List<D> results = new ArrayList<>();
        // Records every delivery in order, null included, under listener id 0.
        loader.registerListener(0, (Loader<D> l, D data) -> results.add(data));
        return results;
    }

    /** Lets the loads finish and their results reach the main looper. */
    private static void await(List<?> results, int count) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 s), then asserts the exact count, so an
        // extra delivery also fails the test.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }
}
