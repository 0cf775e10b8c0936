/*
 * Checks the server's rules through the app's own remote data source, using the local test server
 * started in setUp. Each test signs in two fresh users, Bob and then Ann, and runs the data
 * source's calls synchronously with execute(). It then checks the HTTP code or the parsed body.
 * Every call carries the caller's token explicitly. createPlace always creates as Ann and finds
 * the new place again by its name. shortLink posts raw JSON with OkHttp, outside the data source.
 * The server keeps its users across tests, so the static counter hands out phone numbers that no
 * earlier test has used.
 */
package cz.milevex.inspotis.model.source.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.Contact;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the API server replacement that the app's jobs rest on, through the app's own
 * remote data source.
 */
@RunWith(RobolectricTestRunner.class)
public class InspotisRemoteDataSourceTest {

    // Fresh phone numbers for each test, the server keeping its users for the whole JVM
    private static int sNextNumber = 0;

    /**
     * Application context from Robolectric, needed for signing in and for clearing the stored user
     * in tearDown.
     */
    private Context mContext;
    /**
     * Shared data source instance; the tests call it only through explicit tokens.
     */
    private InspotisRemoteDataSource mModel;
    /**
     * Ann is the acting user in most tests, and every place made through createPlace is hers.
     */
    private InspotisUser mAnn;
    /**
     * Bob is the second party: he gets refused as a non-creator or non-member, and he is Ann's
     * user member when one is given.
     */
    private InspotisUser mBob;

    /**
     * Runs before each test and gives it two users with numbers no earlier test has used in this
     * JVM.
     */
    @Before
    public void setUp() throws IOException {
        // Called before anything reaches the server; shortLink calls it again to get the Dynamic
        // Links URL.
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mModel = InspotisRemoteDataSource.getInstance();
        // Reserves two numbers per test. In the first test the counter becomes 2, so Bob gets
        // +420602910002 and Ann +420602910003; the next test moves to 4 and 5.
        sNextNumber += 2;
        mBob = TestServer.signIn(mContext, "Bob", "+4206029" + (10000 + sNextNumber));
        mAnn = TestServer.signIn(mContext, "Ann", "+4206029" + (10001 + sNextNumber));
    }

    @After
    public void tearDown() {
        // Drops the user instance kept for the context, so one test's sign-in does not leak into
        // the next.
        InspotisUser.removeInstance(mContext);
    }

    /**
     * Login is refused with an empty Firebase user id. A second login with an existing number
     * answers that user's token and id and updates the name and Firebase id. An unknown or missing
     * token is refused.
     */
    @Test
    public void loginNeedsFirebaseTokenAndKeepsOneUserPerPhoneNumber() throws IOException {
        assertEquals(401, mModel.login("Ann", mAnn.getPhoneNumber(), "fcm", "").execute().code());
        // Sign-in gave Ann a Firebase id made from her phone number, which the refused login did
        // not change.
        assertEquals("firebase-" + mAnn.getPhoneNumber(), mAnn.getFirebaseUserId());

        // The same number with a new name must answer Ann's existing token, not create a second
        // user.
        String token = mModel.login("Anna", mAnn.getPhoneNumber(), "fcm-2", "firebase-2").execute().body();
        assertEquals(mAnn.getToken(), token);
        // The FCM token sent here replaces the one given at login, so getMe must report fcm-3
        // rather than fcm-2.
        assertTrue(mModel.setMeFcmToken(token, "fcm-3").execute().isSuccessful());
        InspotisUser me = mModel.getMe(token).execute().body();
        assertEquals(mAnn.getIdUser(), me.getIdUser());
        assertEquals("Anna", me.getName());
        assertEquals("fcm-3", me.getFcmToken());
        assertEquals("firebase-2", me.getFirebaseUserId());

        assertEquals(401, mModel.getMe("unknown").execute().code());
        // A null token is refused like an unknown one, even on a list endpoint.
        assertEquals(401, mModel.getPlaces(null).execute().code());
    }

    /**
     * The image URL must serve back exactly the uploaded bytes, and each upload must change the
     * image timestamp, even when the bytes are identical.
     */
    @Test
    public void meImageIsServedAtItsUrlWithANewTimestampEachTime() throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(new byte[]{(byte) 0xff, (byte) 0xd8, 13, 10, 45, 45, 0});
        assertTrue(mModel.setMeImage(mAnn.getToken(), image).execute().isSuccessful());
        InspotisUser me = mModel.getMe(mAnn.getToken()).execute().body();
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(me.getImageUrl()).build())
                .execute().body().bytes();
        assertArrayEquals(image.toByteArray(), served);

        assertTrue(mModel.setMeImage(mAnn.getToken(), image).execute().isSuccessful());
        // The same bytes are uploaded again, so a different timestamp shows it comes from the
        // upload rather than from the content.
        assertNotEquals(me.getImageTimestamp(), mModel.getMe(mAnn.getToken()).execute().body().getImageTimestamp());
    }

    /**
     * Builds each upload call without executing it. Retrofit's request() gives the OkHttp request
     * that would be sent, and writing its body into a buffer shows what goes on the wire.
     */
    @Test
    public void imageUploadsCarryTheTokenInTheHeaderOnly() throws IOException {
        // Place id "1" need not exist, because neither call is sent.
        for (retrofit2.Call<?> upload : Arrays.asList(mModel.setMeImage(mAnn.getToken(), new ByteArrayOutputStream()),
                mModel.setPlaceImage(mAnn.getToken(), "1", new ByteArrayOutputStream()))) {
            okio.Buffer sent = new okio.Buffer();
            upload.request().body().writeTo(sent);
            assertFalse(sent.readUtf8().contains(mAnn.getToken()));
            assertEquals(mAnn.getToken(), upload.request().header("Authorization"));
        }
    }

    /**
     * Bob is a user member of Ann's place and can read it, but changing it, removing it or setting
     * its image answers 403. Ann's changes are what Bob then reads, and after her removal the
     * place is 404 even for her.
     */
    @Test
    public void onlyTheCreatorChangesOrRemovesAPlace() throws IOException {
        InspotisUserPlace place = createPlace("Home", mBob);
        String idPlace = place.getIdPlace();
        // createPlace posts with Ann's token, so she is the creator even though Bob is listed as a
        // member.
        assertEquals(mAnn.getIdUser(), place.getIdUserCreator());

        place.setName("Bob's");
        assertEquals(403, mModel.setPlace(mBob.getToken(), idPlace, place).execute().code());
        assertEquals(403, mModel.removePlace(mBob.getToken(), idPlace).execute().code());
        assertEquals(403, mModel.setPlaceImage(mBob.getToken(), idPlace, new ByteArrayOutputStream()).execute().code());

        place.setName("House");
        place.setRadius(250);
        assertTrue(mModel.setPlace(mAnn.getToken(), idPlace, place).execute().isSuccessful());
        InspotisUserPlace seen = mModel.getPlace(mBob.getToken(), idPlace).execute().body();
        assertEquals("House", seen.getName());
        assertEquals(250, seen.getRadius());

        assertTrue(mModel.removePlace(mAnn.getToken(), idPlace).execute().isSuccessful());
        assertEquals(404, mModel.getPlace(mAnn.getToken(), idPlace).execute().code());
    }

    /**
     * Sharing goes one way per call. When Ann adds Bob as her user member, Bob sees Ann as his
     * shared member, with her status, but has no user members of his own. Once both directions are
     * removed, Bob loses access and neither is a member of the other.
     */
    @Test
    public void userMembersShareTheirStatusWithSharedMembers() throws IOException {
        String idPlace = createPlace("Work", null).getIdPlace();
        assertEquals(403, mModel.getPlace(mBob.getToken(), idPlace).execute().code());
        assertTrue(mModel.createPlaceUserMember(mAnn.getToken(), idPlace, mBob).execute().isSuccessful());
        assertTrue(mModel.setPlaceStatus(mAnn.getToken(), idPlace,
                new InspotisStatus(null, InspotisStatus.TypeEnum.IN_MANUAL)).execute().isSuccessful());

        // Ann shares the place with Bob: he is her user member, she is his shared member
        assertEquals(mBob.getIdUser(), mModel.getPlaceUserMembers(mAnn.getToken(), idPlace).execute().body().get(0).getIdUser());
        // Bob has not shared back yet, so Ann sees no shared members.
        assertTrue(mModel.getPlaceSharedMembers(mAnn.getToken(), idPlace).execute().body().isEmpty());
        InspotisUserPlace bobsPlace = mModel.getPlaces(mBob.getToken()).execute().body().get(0);
        assertEquals(idPlace, bobsPlace.getIdPlace());
        assertTrue(bobsPlace.getUserMembers().isEmpty());
        // get(0) twice: Ann is Bob's only shared member here, and her entry lists only this place.
        InspotisPlace annsStatusPlace = bobsPlace.getSharedMembers().get(0).getPlaces().get(0);
        assertEquals(InspotisStatus.TypeEnum.IN_MANUAL, annsStatusPlace.getStatus().getType());
        // Bob never set his own status at this place, so its type is null.
        assertNull(bobsPlace.getStatus().getType());
        InspotisMember ann = mModel.getMembers(mBob.getToken()).execute().body().get(0);
        assertEquals(mAnn.getIdUser(), ann.getIdUser());
        assertEquals(InspotisStatus.TypeEnum.IN_MANUAL,
                mModel.getMemberPlaceStatus(mBob.getToken(), mAnn.getIdUser(), idPlace).execute().body().getType());

        // Bob shares back, as the "member added" push offers
        assertTrue(mModel.createPlaceUserMember(mBob.getToken(), idPlace, mAnn).execute().isSuccessful());
        assertTrue(mModel.setPlaceStatus(mBob.getToken(), idPlace,
                new InspotisStatus(null, InspotisStatus.TypeEnum.OUT_AUTO)).execute().isSuccessful());
        assertEquals(InspotisStatus.TypeEnum.OUT_AUTO, mModel.getPlaceSharedMember(mAnn.getToken(), idPlace,
                mBob.getIdUser()).execute().body().getPlaces().get(0).getStatus().getType());

        // With both directions removed Bob takes no part and the two are no members
        assertTrue(mModel.removePlaceUserMember(mAnn.getToken(), idPlace, mBob.getIdUser()).execute().isSuccessful());
        // Removes the other direction. Without it, Bob's sharing back would keep him in the place
        // and the 403 below would fail.
        assertTrue(mModel.removePlaceSharedMember(mAnn.getToken(), idPlace, mBob.getIdUser()).execute().isSuccessful());
        assertEquals(403, mModel.getPlace(mBob.getToken(), idPlace).execute().code());
        assertEquals(404, mModel.getMember(mBob.getToken(), mAnn.getIdUser()).execute().code());
        assertTrue(mModel.getMembers(mAnn.getToken()).execute().body().isEmpty());
    }

    /**
     * Only contacts whose numbers belong to registered users come back. The name returned is the
     * one the user registered, "Bob", not the contact's "Bobby".
     */
    @Test
    public void usersByContactsAreTheRegisteredNumbers() throws IOException {
        List<Contact> contacts = Arrays.asList(
                new Contact("1", "Bobby", mBob.getPhoneNumber(), null, null),
                new Contact("2", "Nobody", "+420600000000", null, null));
        List<InspotisPerson> users = mModel.getUsersByContacts(mAnn.getToken(), contacts).execute().body();
        assertEquals(1, users.size());
        assertEquals(mBob.getIdUser(), users.get(0).getIdUser());
        assertEquals("Bob", users.get(0).getName());
    }

    /**
     * "999999" is used as an id the server never handed out. Bob is no member of the Gym place, so
     * looking him up as Ann's user member, or looking up his view of the place, answers 404 too.
     */
    @Test
    public void unknownIdsAnswer404() throws IOException {
        String idPlace = createPlace("Gym", null).getIdPlace();
        InspotisPerson nobody = new InspotisPerson("999999", "Nobody", null, null, null);
        assertEquals(404, mModel.getUser(mAnn.getToken(), "999999").execute().code());
        assertEquals(404, mModel.getPlace(mAnn.getToken(), "999999").execute().code());
        // Adding a member that does not exist is 404, not 400; the place itself exists.
        assertEquals(404, mModel.createPlaceUserMember(mAnn.getToken(), idPlace, nobody).execute().code());
        assertEquals(404, mModel.getPlaceUserMember(mAnn.getToken(), idPlace, mBob.getIdUser()).execute().code());
        assertEquals(404, mModel.getMemberPlace(mAnn.getToken(), mBob.getIdUser(), idPlace).execute().code());
    }

    /**
     * A place with no fields set and a status with no type are refused as 400. A message to a user
     * who is not yet a member is 400 too, and the same message succeeds once he is added.
     */
    @Test
    public void unreadableBodiesAndMessagesToNonMembersAnswer400() throws IOException {
        String idPlace = createPlace("Club", null).getIdPlace();
        assertEquals(400, mModel.createPlace(mAnn.getToken(), new InspotisUserPlace()).execute().code());
        // The cast picks the constructor that takes a TypeEnum for the null argument.
        assertEquals(400, mModel.setPlaceStatus(mAnn.getToken(), idPlace,
                new InspotisStatus(null, (InspotisStatus.TypeEnum) null)).execute().code());

        List<String> bob = Collections.singletonList(mBob.getIdUser());
        assertEquals(400, mModel.sendMessage(mAnn.getToken(), "Hi", bob).execute().code());
        assertTrue(mModel.createPlaceUserMember(mAnn.getToken(), idPlace, mBob).execute().isSuccessful());
        assertTrue(mModel.sendMessage(mAnn.getToken(), "Hi", bob).execute().isSuccessful());
    }

    /**
     * The same link gives the same short link, and a different link a different one. Without the
     * key in the query, or with a null link, the endpoint answers 400, which shortLink returns as
     * the text "400".
     */
    @Test
    public void shortLinksKeepOneCodePerLinkAndNeedAKeyAndALink() throws IOException {
        String first = shortLink("?key=web-key", "https://inspotis.example/invite?id_user=1");
        assertTrue(first.startsWith("https://inspotis.page.link/"));
        assertEquals(first, shortLink("?key=web-key", "https://inspotis.example/invite?id_user=1"));
        assertNotEquals(first, shortLink("?key=web-key", "https://inspotis.example/invite?id_user=2"));
        assertEquals("400", shortLink("", "https://inspotis.example/invite?id_user=1"));
        assertEquals("400", shortLink("?key=web-key", null));
    }

    /** Ann creates a place (with Bob as her user member when given) and reads it back. */
    private InspotisUserPlace createPlace(String name, InspotisPerson userMember) throws IOException {
        InspotisUserPlace place = new InspotisUserPlace();
        place.setName(name);
        place.setLatitude(50.08);
        place.setLongitude(14.42);
        place.setRadius(100);
        if (userMember != null) {
            place.getUserMembers().add(new InspotisMember(userMember.getIdUser(), userMember.getName(),
                    userMember.getPhoneNumber(), null, null, null));
        }
        // The create response is only checked for success; the place's id is taken from the
        // listing below.
        assertTrue(mModel.createPlace(mAnn.getToken(), place).execute().isSuccessful());
        for (InspotisUserPlace created : mModel.getPlaces(mAnn.getToken()).execute().body()) {
            if (created.getName().equals(name)) {
                return created;
            }
        }
        // Reached when no listed place has the name, meaning the create did not show up in Ann's
        // list.
        throw new AssertionError(name + " not listed");
    }

    /** The short link the Dynamic Links endpoint answers, or its HTTP code on failure. */
    private String shortLink(String query, String link) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("dynamicLinkDomain", "inspotis.page.link");
        info.addProperty("link", link);
        JsonObject body = new JsonObject();
        body.add("dynamicLinkInfo", info);
        okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(TestServer.start().getDynamicLinksUrl() + "shortLinks" + query)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                .build()).execute();
        if (!response.isSuccessful()) {
            return String.valueOf(response.code());
        }
        // On success, the answer's shortLink field is the short link itself.
        return new JsonParser().parse(response.body().string()).getAsJsonObject().get("shortLink").getAsString();
    }
}
