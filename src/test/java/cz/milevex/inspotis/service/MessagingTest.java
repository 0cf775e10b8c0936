/*
 * Drives the app's push handling end to end: each test builds a data map with data(), delivers it
 * to a fresh MyFirebaseMessagingService through push(), and then checks three things. These are
 * the notification posted under an expected id, the local broadcasts collected in mBroadcasts, and
 * the preferences or server state changed when a notification action is tapped. setUp starts the
 * test server, signs in Bob and then Ann, and creates Bob's place "Home" shared with Ann.
 * Notification ids differ by type: status and manual-message pushes land under the sender's user
 * id, member pushes under the place id, and place pushes under 0. Service intents are run
 * synchronously through ServiceTestHelper. Server calls finish on other threads, so the tests wait
 * for toasts or state with await().
 */
package cz.milevex.inspotis.service;

import static cz.milevex.inspotis.service.MyFirebaseMessagingService.*;
import static cz.milevex.inspotis.service.ServiceTestHelper.await;
import static cz.milevex.inspotis.service.ServiceTestHelper.awaitToast;
import static cz.milevex.inspotis.service.ServiceTestHelper.create;
import static cz.milevex.inspotis.service.ServiceTestHelper.handle;
import static cz.milevex.inspotis.service.ServiceTestHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.activity.main.MainActivity;
import cz.milevex.inspotis.activity.member.MemberActivity;
import cz.milevex.inspotis.activity.place.PlaceActivity;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Every push type that Bob's actions send to Ann: its notification (or none where muted), its
 * actions as the host starts them (SettingsIntentService, InspotisIntentService) and its local
 * broadcast; the other InspotisIntentService actions and the token refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private Application mContext;
    private SharedPreferences mPreferences;
    private NotificationManager mNotificationManager;
    private InspotisUser mBob;
    private InspotisUser mAnn;
    private String mIdPlace;
    /**
     * Actions of every local broadcast caught by the receiver registered in setUp, in delivery
     * order; tests assert on its size and on the action at a given position.
     */
    private final List<String> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bob shares his place with Ann, who is the app's user
        mBob = ServiceTestHelper.signIn("Bob");
        mAnn = ServiceTestHelper.signIn("Ann");
        // Answers the id of the newest place in Bob's list, which is also the notification id used
        // for member events of this place.
        mIdPlace = ServiceTestHelper.createPlace(mBob, mAnn);
        IntentFilter filter = new IntentFilter();
        // Nine actions in all, covering every broadcast the tests count; a broadcast with any
        // other action would not appear in mBroadcasts.
        for (String action : new String[]{ACTION_STATUS_EVENT_ENTERED, ACTION_STATUS_EVENT_EXITED, ACTION_MEMBER_EVENT_ADDED,
                ACTION_MEMBER_EVENT_ALSO_ADDED, ACTION_MEMBER_EVENT_REMOVED, ACTION_PLACE_EVENT_ADDED,
                ACTION_PLACE_EVENT_UPDATED, ACTION_PLACE_EVENT_REMOVED, ACTION_MESSAGE_EVENT_MANUAL}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void statusEventsNotifyForAPlaceTurnedOnAndAnUnmutedMember() throws Exception {
        // Notifications for the place's shared members are off by default, so nothing is posted
        // under Bob's id and push answers null, though the event is still broadcast.
        assertNull(push(MESSAGE_TYPE_STATUS_VALUE, MESSAGE_TYPE_STATUS_EVENT_ENTERED_VALUE, mBob.getIdUser()));
        // Runs SettingsIntentService's onHandleIntent directly, turning the place's shared-member
        // notifications on before the next push.
        handle(SettingsIntentService.getStartIntentNotificationsPlacesSharedMembers(mContext, mIdPlace, true));

        Notification notification = push(MESSAGE_TYPE_STATUS_VALUE, MESSAGE_TYPE_STATUS_EVENT_ENTERED_VALUE, mBob.getIdUser());
        assertNotification("Bob entered Home", "Tap to see the member", MemberActivity.class, notification);
        assertEquals("Mute Bob", notification.actions[1].title);
        // "Mute Bob" mutes him, "Mute" the place
        tap(notification, 1);
        // The toast is posted on the main looper, so it is only shown once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(mNotificationManager).size());
        // With Bob muted, his exit posts nothing even though the place itself is still turned on.
        assertNull(push(MESSAGE_TYPE_STATUS_VALUE, MESSAGE_TYPE_STATUS_EVENT_EXITED_VALUE, mBob.getIdUser()));
        // tap reads the intent saved in the action's PendingIntent, so the action still works
        // after the notification itself was cancelled; action 0 turns off the whole place.
        tap(notification, 0);
        assertFalse(mContext.getSharedPreferences("places", Context.MODE_PRIVATE)
                .getBoolean("places-" + mIdPlace + "-shared-members-notifications-key", true));
        // Three pushes gave three broadcasts (entered while off, entered, exited while Bob was
        // muted), so muting stops only the notification, never the broadcast.
        assertEquals(3, mBroadcasts.size());
        assertEquals(ACTION_STATUS_EVENT_EXITED, mBroadcasts.get(2));
    }

    @Test
    public void memberEventsNotifyWhenTurnedOnAndMuteFromTheirNotification() throws Exception {
        // Each row holds the event value, the preference that enables it, and the expected title
        // and text.
        String[][] events = {
                {MESSAGE_TYPE_MEMBER_EVENT_ADDED_VALUE, "pref-notifications-member-event-added", "Bob shares Home with you", "Share your status with Bob too?"},
                {MESSAGE_TYPE_MEMBER_EVENT_ALSO_ADDED_VALUE, "pref-notifications-member-event-also-added", "Bob also shares Home with you", "You now share this place both ways"},
                {MESSAGE_TYPE_MEMBER_EVENT_REMOVED_VALUE, "pref-notifications-member-event-removed", "Bob stopped sharing Home", "You no longer see this status"}};
        List<Notification> notifications = new ArrayList<>();
        for (String[] event : events) {
            // The preference starts unset and the push posts nothing, proving the default is off.
            assertNull(push(MESSAGE_TYPE_MEMBER_VALUE, event[0], mIdPlace));
            mPreferences.edit().putBoolean(event[1], true).apply();
            notifications.add(push(MESSAGE_TYPE_MEMBER_VALUE, event[0], mIdPlace));
            assertNotification(event[2], event[3], PlaceActivity.class, notifications.get(notifications.size() - 1));
            // Action 0 clears the event's preference and cancels the notification, which sits
            // under the place id.
            tap(notifications.get(notifications.size() - 1), 0);
            assertFalse(mPreferences.getBoolean(event[1], true));
            assertNull(shadowOf(mNotificationManager).getNotification(Integer.parseInt(mIdPlace)));
        }
        // Two pushes per event over three events make six broadcasts; the last comes from the
        // removed event.
        assertEquals(6, mBroadcasts.size());
        assertEquals(ACTION_MEMBER_EVENT_REMOVED, mBroadcasts.get(5));

        // "Yes" on Bob's share shares Ann's status with him too
        tap(notifications.get(0), 1);
        awaitToast("Member added");
        // The member is added by a server request off the main thread, so this check only runs
        // after the toast confirms it.
        assertEquals(mBob.getIdUser(), InspotisRemoteDataSource.getInstance()
                .getPlaceUserMembers(mAnn.getToken(), mIdPlace).execute().body().get(0).getIdUser());
    }

    @Test
    public void notificationsAboutTwoPlacesOpenTheirOwnPlaces() throws Exception {
        // Two different member events are enabled, so one notification is posted per place, under
        // each place's own id.
        mPreferences.edit().putBoolean("pref-notifications-member-event-also-added", true)
                .putBoolean("pref-notifications-member-event-removed", true).apply();
        String idOtherPlace = ServiceTestHelper.createPlace(mBob, mAnn);
        Notification first = push(MESSAGE_TYPE_MEMBER_VALUE, MESSAGE_TYPE_MEMBER_EVENT_ALSO_ADDED_VALUE, mIdPlace);
        Map<String, String> other = data(MESSAGE_TYPE_MEMBER_VALUE, MESSAGE_TYPE_MEMBER_EVENT_REMOVED_VALUE);
        other.put(MESSAGE_PLACE_ID_KEY, idOtherPlace);
        Notification second = push(other, idOtherPlace);
        for (Notification notification : new Notification[]{first, second}) {
            // If the two content intents collapsed into one, both would carry the later place id
            // and the first check would fail.
            Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
            assertEquals(notification == first ? mIdPlace : idOtherPlace,
                    intents[intents.length - 1].getStringExtra(PlaceActivity.EXTRA_PLACE_ID));
        }
    }

    // The services read Robolectric's clock here, so both notifications of a pair are made in one
    // millisecond and their action intents get the same time-stamp type
    @Test
    @Config(instrumentedPackages = "cz.milevex.inspotis.service")
    public void actionsOfAnOlderNotificationActOnItsOwnPlaceOrMember() throws Exception {
        // Bob shares two places: "Yes" on the older notification adds him at its own place
        mPreferences.edit().putBoolean("pref-notifications-member-event-added", true).apply();
        // A second place from Bob to Ann gives a second added notification that shares every field
        // except the place.
        String idOtherPlace = ServiceTestHelper.createPlace(mBob, mAnn);
        Notification first = push(MESSAGE_TYPE_MEMBER_VALUE, MESSAGE_TYPE_MEMBER_EVENT_ADDED_VALUE, mIdPlace);
        Map<String, String> other = data(MESSAGE_TYPE_MEMBER_VALUE, MESSAGE_TYPE_MEMBER_EVENT_ADDED_VALUE);
        other.put(MESSAGE_PLACE_ID_KEY, idOtherPlace);
        push(other, idOtherPlace);
        // Action 1 of the older notification must use the place from that notification's own
        // intent: afterwards Ann's members in mIdPlace number one, and the other place stays
        // empty.
        tap(first, 1);
        awaitToast("Member added");
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        assertEquals(1, model.getPlaceUserMembers(mAnn.getToken(), mIdPlace).execute().body().size());
        assertTrue(model.getPlaceUserMembers(mAnn.getToken(), idOtherPlace).execute().body().isEmpty());

        // Bob and Cyril enter: "Mute Bob" on the older notification mutes Bob, not Cyril
        handle(SettingsIntentService.getStartIntentNotificationsPlacesSharedMembers(mContext, mIdPlace, true));
        first = push(MESSAGE_TYPE_STATUS_VALUE, MESSAGE_TYPE_STATUS_EVENT_ENTERED_VALUE, mBob.getIdUser());
        Map<String, String> cyril = data(MESSAGE_TYPE_STATUS_VALUE, MESSAGE_TYPE_STATUS_EVENT_ENTERED_VALUE);
        // Cyril's id is used only in the push data; "9999" is also the notification id that push
        // looks up.
        cyril.put(MESSAGE_USER_ID_KEY, "9999");
        cyril.put(MESSAGE_USER_NAME_KEY, "Cyril");
        push(cyril, "9999");
        // Action 1 is "Mute Bob"; only Bob's member key turns false, and Cyril's key still reads
        // its default true.
        tap(first, 1);
        SharedPreferences members = mContext.getSharedPreferences("members", Context.MODE_PRIVATE);
        String key = "members-%s-status-and-messages-manual-notifications-key";
        assertFalse(members.getBoolean(String.format(key, mBob.getIdUser()), true));
        assertTrue(members.getBoolean(String.format(key, "9999"), true));
    }

    @Test
    public void placeEventsNotifyAndReRegisterGeofencesAndManualMessagesUntilMuted() throws Exception {
        // With the location permission granted and the geofences flag set, an added place event
        // makes the app re-register its geofences.
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mContext.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("location-geofences-key", true).apply();
        mPreferences.edit().putBoolean("pref-notifications-place-event-added", true)
                .putBoolean("pref-notifications-place-event-removed", true).apply();
        // Place notifications all share the id "0", so each new one replaces the one before.
        Notification notification = push(MESSAGE_TYPE_PLACE_VALUE, MESSAGE_TYPE_PLACE_EVENT_ADDED_VALUE, "0");
        assertNotification("Bob added you to Home", "Tap to see the place", PlaceActivity.class, notification);
        assertEquals(0, notification.actions == null ? 0 : notification.actions.length);
        // The geofences are re-registered with Bob's place, which Ann now takes part in
        await(() -> ServiceTestHelper.registeredRequestIds().size() == 2);
        // Clears the added notification from id 0; otherwise the null check below would still find
        // it, since the updated event (not enabled) posts nothing.
        mNotificationManager.cancelAll();
        assertNull(push(MESSAGE_TYPE_PLACE_VALUE, MESSAGE_TYPE_PLACE_EVENT_UPDATED_VALUE, "0"));
        notification = push(MESSAGE_TYPE_PLACE_VALUE, MESSAGE_TYPE_PLACE_EVENT_REMOVED_VALUE, "0");
        assertNotification("Bob removed Home", "The place no longer exists", MainActivity.class, notification);

        // A manual message from Bob is posted under his user id and shows his name as title and
        // the text as body.
        Map<String, String> message = data(MESSAGE_TYPE_MESSAGE_VALUE, MESSAGE_TYPE_MESSAGE_EVENT_MANUAL_VALUE);
        message.put(MESSAGE_MESSAGE_KEY, "Hi");
        notification = push(message, mBob.getIdUser());
        assertNotification("Bob", "Hi", MemberActivity.class, notification);
        // Action 0 mutes manual messages from Bob, so the same push then posts nothing.
        tap(notification, 0);
        assertNull(push(message, mBob.getIdUser()));
        // Added, updated, removed, and two messages make five broadcasts; the muted message is
        // still broadcast last.
        assertEquals(5, mBroadcasts.size());
        assertEquals(ACTION_MESSAGE_EVENT_MANUAL, mBroadcasts.get(4));
    }

    @Test
    public void inspotisIntentServiceRemovesMemberSetsStatusAndKeepsTheNotificationOnError() throws Exception {
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        // Ann adds Bob directly through the API, so the service has a member to remove.
        assertTrue(model.createPlaceUserMember(mAnn.getToken(), mIdPlace, mBob).execute().isSuccessful());
        handle(InspotisIntentService.getStartIntentRemoveMember(mContext, mIdPlace, mBob.getIdUser()));
        awaitToast("Member removed");
        assertTrue(model.getPlaceUserMembers(mAnn.getToken(), mIdPlace).execute().body().isEmpty());

        handle(InspotisIntentService.getStartIntentSetStatus(mContext, mIdPlace,
                new InspotisStatus(null, InspotisStatus.TypeEnum.OUT_MANUAL)));
        awaitToast("Your status is set to out");
        assertEquals(InspotisStatus.TypeEnum.OUT_MANUAL, model.getPlaceStatus(mAnn.getToken(), mIdPlace).execute().body().getType());

        // Cyril is no member of Ann's: the server refuses, the notification stays for a retry
        InspotisMember cyril = new InspotisMember(ServiceTestHelper.signIn("Cyril").getIdUser(), "Cyril", null, null, null, null);
        InspotisUser.setInstance(mContext, mAnn);
        Intent send = InspotisIntentService.getStartIntentSendMessage(mContext, "Hi", Collections.singletonList(cyril));
        // The service is told its notification id, and a notification is posted under 8 so there
        // is one to keep or cancel.
        send.putExtra(InspotisIntentService.EXTRA_NOTIFICATION_ID, 8);
        mNotificationManager.notify(8, new Notification());
        handle(send);
        awaitToast("Server error 400");
        // After the server answers 400, the notification under 8 is still posted, so the user can
        // retry.
        assertEquals(1, shadowOf(mNotificationManager).size());
    }

    @Test
    public void refreshedTokenIsStoredAndSentOnlyForASignedInUser() throws Exception {
        // The same token is expected in both cases below.
        String token = FirebaseInstanceId.getInstance().getToken();
        InspotisUser.removeInstance(mContext);
        // With no user signed in, the refreshed token is only stored locally under user-fcm-token.
        create(MyFirebaseInstanceIdService.class, new Intent()).onTokenRefresh();
        assertEquals(token, mContext.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user-fcm-token", null));

        InspotisUser.setInstance(mContext, mAnn);
        create(MyFirebaseInstanceIdService.class, new Intent()).onTokenRefresh();
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        // With Ann signed in, the token is sent to the server; await polls her profile until the
        // request has finished.
        await(() -> token.equals(model.getMe(mAnn.getToken()).execute().body().getFcmToken()));
    }

    /**
     * Every push carries both Bob's user fields and Home's place fields, so one map serves all
     * types; callers override single keys for other places or users.
     */
    private Map<String, String> data(String type, String event) {
        Map<String, String> data = new HashMap<>();
        data.put(MESSAGE_TYPE_KEY, type);
        // The event key of each type, e.g. MESSAGE_TYPE_STATUS_EVENT_KEY for MESSAGE_TYPE_STATUS_VALUE
        data.put("inspotis_message_" + type + "_event", event);
        data.put(MESSAGE_USER_ID_KEY, mBob.getIdUser());
        data.put(MESSAGE_USER_NAME_KEY, "Bob");
        data.put(MESSAGE_PLACE_ID_KEY, mIdPlace);
        data.put(MESSAGE_PLACE_NAME_KEY, "Home");
        return data;
    }

    private Notification push(String type, String event, String notificationId) {
        // The id is parsed as an int, so it must hold a number, such as a place or user id, or
        // "0".
        return push(data(type, event), notificationId);
    }

    /** Delivers the push as the host does; answers the notification it posted under the id. */
    private Notification push(Map<String, String> data, String notificationId) {
        // A new service instance is created per push, just as the host creates one per message.
        create(MyFirebaseMessagingService.class, new Intent()).onMessageReceived(new RemoteMessage("server", data, null));
        // Local broadcasts are delivered through the main looper, so mBroadcasts only fills after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Answers null when nothing was posted under the id; tests use this to assert that an
        // event was muted.
        return shadowOf(mNotificationManager).getNotification(Integer.parseInt(notificationId));
    }

    private static void assertNotification(String title, String text, Class<?> opens, Notification notification) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent may hold several saved intents; the last is the activity that comes
        // up on top, and it is the one checked.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(opens.getName(), intents[intents.length - 1].getComponent().getClassName());
    }
}
