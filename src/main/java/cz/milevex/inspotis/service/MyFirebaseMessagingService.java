/*
 * Turns incoming Firebase data messages into local notifications and in-app broadcasts.
 * onMessageReceived reads the message type, then the event key that belongs to that type, and for
 * each known pair checks stored preferences to decide whether to fill in a notification's id,
 * title, text, tap intent and action buttons. The broadcast action for the pair is set whether or
 * not the notification is allowed, and place events also queue a geofence re-registration job when
 * location auto-detection is on. Once the branches finish, the notification is handed to the
 * static sendNotification, which adds the back stack, actions and sound. The broadcast then goes
 * out through the LocalBroadcastManager obtained in onCreate.
 */
package cz.milevex.inspotis.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.InspotisApplication;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.main.MainActivity;
import cz.milevex.inspotis.activity.member.MemberActivity;
import cz.milevex.inspotis.activity.place.PlaceActivity;
import cz.milevex.inspotis.activity.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Firebase calls onMessageReceived for each delivered message, and the service keeps no state
 * between messages except the broadcast manager.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    protected static final String TAG = "MyFirebaseMessagingS";

    /**
     * Actions for local broadcasts that tell screens inside this app which event arrived, so they
     * can refresh. One action exists for each type and event pair handled below.
     */
    public static final String ACTION_PLACE_EVENT_ADDED =
            "cz.milevex.inspotis.action.PLACE_EVENT_ADDED";
    public static final String ACTION_PLACE_EVENT_UPDATED =
            "cz.milevex.inspotis.action.PLACE_EVENT_UPDATED";
    public static final String ACTION_PLACE_EVENT_REMOVED =
            "cz.milevex.inspotis.action.PLACE_EVENT_REMOVED";
    public static final String ACTION_MEMBER_EVENT_ADDED =
            "cz.milevex.inspotis.action.MEMBER_EVENT_ADDED";
    public static final String ACTION_MEMBER_EVENT_ALSO_ADDED =
            "cz.milevex.inspotis.action.MEMBER_EVENT_ALSO_ADDED";
    public static final String ACTION_MEMBER_EVENT_REMOVED =
            "cz.milevex.inspotis.action.MEMBER_EVENT_REMOVED";
    public static final String ACTION_STATUS_EVENT_ENTERED =
            "cz.milevex.inspotis.action.STATUS_EVENT_ENTERED";
    public static final String ACTION_STATUS_EVENT_EXITED =
            "cz.milevex.inspotis.action.STATUS_EVENT_EXITED";
    public static final String ACTION_MESSAGE_EVENT_MANUAL =
            "cz.milevex.inspotis.action.MESSAGE_EVENT_MANUAL";

    /**
     * Keys and values read from the data map of the remote message. The type key selects a branch,
     * and each type has its own event key whose values are listed after it.
     */
    public static final String MESSAGE_TYPE_KEY = "inspotis_message_type";
    /* values */
    public static final String MESSAGE_TYPE_PLACE_VALUE = "type_place";
    public static final String MESSAGE_TYPE_MEMBER_VALUE = "type_member";
    public static final String MESSAGE_TYPE_STATUS_VALUE = "type_status";
    public static final String MESSAGE_TYPE_MESSAGE_VALUE = "type_message";

    /**
     * The user id is parsed as an int for status and message notification ids, so it must be
     * numeric for those notifications to be posted.
     */
    public static final String MESSAGE_USER_ID_KEY = "inspotis_message_user_id";
    public static final String MESSAGE_USER_NAME_KEY = "inspotis_message_user_name";

    /**
     * The place id is parsed as an int for member notification ids and is also used to build
     * per-place preference keys.
     */
    public static final String MESSAGE_PLACE_ID_KEY = "inspotis_message_place_id";
    public static final String MESSAGE_PLACE_NAME_KEY = "inspotis_message_place_name";

    public static final String MESSAGE_TYPE_PLACE_EVENT_KEY = "inspotis_message_type_place_event";
    /* values */
    public static final String MESSAGE_TYPE_PLACE_EVENT_ADDED_VALUE = "place_event_added";
    public static final String MESSAGE_TYPE_PLACE_EVENT_UPDATED_VALUE  = "place_event_updated";
    public static final String MESSAGE_TYPE_PLACE_EVENT_REMOVED_VALUE = "place_event_removed";

    public static final String MESSAGE_TYPE_MEMBER_EVENT_KEY = "inspotis_message_type_member_event";
    /* values */
    public static final String MESSAGE_TYPE_MEMBER_EVENT_ADDED_VALUE = "member_event_added";
    public static final String MESSAGE_TYPE_MEMBER_EVENT_ALSO_ADDED_VALUE = "member_event_also_added";
    public static final String MESSAGE_TYPE_MEMBER_EVENT_REMOVED_VALUE = "member_event_removed";

    public static final String MESSAGE_TYPE_STATUS_EVENT_KEY = "inspotis_message_type_status_event";
    /* values */
    public static final String MESSAGE_TYPE_STATUS_EVENT_ENTERED_VALUE = "status_event_entered";
    public static final String MESSAGE_TYPE_STATUS_EVENT_EXITED_VALUE = "status_event_exited";

    public static final String MESSAGE_TYPE_MESSAGE_EVENT_KEY = "inspotis_message_type_message_event";
    /* values */
    public static final String MESSAGE_TYPE_MESSAGE_EVENT_MANUAL_VALUE = "message_event_manual";

    /**
     * Free text of a manual message; it becomes the notification body unchanged.
     */
    public static final String MESSAGE_MESSAGE_KEY = "inspotis_message_message";


    /**
     * Set in onCreate, so it is ready before any message is handled. A local broadcast reaches
     * only receivers registered inside this app's process.
     */
    private LocalBroadcastManager mBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The logs below only report what arrived; the notification payload is not used for
        // anything else.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Default preferences hold the global toggles read by the member and place branches.
        // Status and message branches read the separate per-place and per-member files instead.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Each branch fills these accumulators. They stay null or 0 unless a branch sets them, and
        // the code after the try decides what to post from whichever ones are set.
        Intent broadcastIntent = null;
        int notificationId = 0;
        String notificationTitle = null;
        String notificationText = null;
        Intent notificationIntent = null;
        // Stays empty for place events, so those notifications carry no buttons.
        List<NotificationCompat.Action> notificationActions = new ArrayList<>();

        Map<String, String> data = remoteMessage.getData();

        try {
            // A missing type or event key makes the equals call below throw, which the catch at
            // the end absorbs. Values set before that point are still used.
            String messageType = data.get(MESSAGE_TYPE_KEY);
            String messageUserId = data.get(MESSAGE_USER_ID_KEY);
            String messageUserName = data.get(MESSAGE_USER_NAME_KEY);

            // The four type checks are separate ifs, but at most one can match because their
            // values differ.
            if (messageType.equals(MESSAGE_TYPE_STATUS_VALUE)) {
                String messagePlaceId = data.get(MESSAGE_PLACE_ID_KEY);
                String messagePlaceName = data.get(MESSAGE_PLACE_NAME_KEY);
                String messageTypeEvent = data.get(MESSAGE_TYPE_STATUS_EVENT_KEY);

                // Entered and exited differ only in the verb placed in the title and in the
                // broadcast action.
                if (messageTypeEvent.equals(MESSAGE_TYPE_STATUS_EVENT_ENTERED_VALUE)) {
                    SharedPreferences placesSharedPreferences =
                            getSharedPreferences(Constants.PLACES_SHARED_PREFERENCES, MODE_PRIVATE);
                    SharedPreferences membersSharedPreferences =
                            getSharedPreferences(Constants.MEMBERS_SHARED_PREFERENCES, MODE_PRIVATE);
                    // The place flag defaults to false and the member flag to true. For example, a
                    // place whose flag was never written yields false, so no notification is shown
                    // but the broadcast below is still set.
                    Boolean notifyAboutStatus =
                            placesSharedPreferences.getBoolean(
                                    String.format(Constants.PLACES_SHARED_MEMBERS_NOTIFICATIONS_KEY, messagePlaceId), false);
                    Boolean notifyAboutMemberStatusAndManual =
                            membersSharedPreferences.getBoolean(
                                    String.format(Constants.MEMBERS_STATUS_AND_MESSAGES_MANUAL_NOTIFICATIONS_KEY, messageUserId) ,true);

                    // Both the place switch and the member switch must be on.
                    if (notifyAboutStatus && notifyAboutMemberStatusAndManual) {
                        // Using the user id as notification id means a newer status or manual
                        // message from the same user replaces the shown notification.
                        notificationId = Integer.parseInt(messageUserId);
                        // The argument order (name, lowercased verb, place) must match the
                        // placeholders in the title resource.
                        notificationTitle = String.format(getString(R.string
                                        .message_status_title), messageUserName,
                                getString(R.string.entered).toLowerCase(), messagePlaceName);
                        notificationText = getString(R.string.message_status_message);
                        notificationIntent = MemberActivity.getStartIntent(this, messageUserId);

                        // add actions
                        Intent muteSharedMembersActionIntent =
                                SettingsIntentService.getStartIntentNotificationsPlacesSharedMembers(getApplicationContext(),
                                        messagePlaceId, false);
                        // The notification id travels with the action as an extra.
                        muteSharedMembersActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
                        // The notification's id is the request code, so the actions of an older
                        // notification keep their own extras under FLAG_UPDATE_CURRENT.
                        PendingIntent muteSharedMembersActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        muteSharedMembersActionIntent, PendingIntent
                                                .FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action muteSharedMembersAction =
                                new NotificationCompat.Action(R.drawable
                                        .ic_notifications_off_inverse_24dp, getString(R.string.mute),
                                        muteSharedMembersActionPendingIntent);
                        notificationActions.add(muteSharedMembersAction);

                        // This second button turns off status and manual-message notifications
                        // from this member, whatever the place.
                        Intent mutePersonActionIntent =
                                SettingsIntentService.getStartIntentNotificationsMembersStatusAndMessagesManual(getApplicationContext(),
                                        messageUserId, false);
                        mutePersonActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
                        PendingIntent mutePersonActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        mutePersonActionIntent, PendingIntent
                                                .FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action mutePersonAction =
                                new NotificationCompat.Action(R.drawable
                                        .ic_notifications_off_inverse_24dp, getString(R.string.mute) + " " + messageUserName,
                                        mutePersonActionPendingIntent);
                        notificationActions.add(mutePersonAction);
                    }

                    // Set outside the preference check, so open screens learn of the change even
                    // when the notification is muted.
                    broadcastIntent = new Intent(ACTION_STATUS_EVENT_ENTERED);
                }

                if (messageTypeEvent.equals(MESSAGE_TYPE_STATUS_EVENT_EXITED_VALUE)) {
                    SharedPreferences placesSharedPreferences =
                            getSharedPreferences(Constants.PLACES_SHARED_PREFERENCES, MODE_PRIVATE);
                    SharedPreferences membersSharedPreferences =
                            getSharedPreferences(Constants.MEMBERS_SHARED_PREFERENCES, MODE_PRIVATE);
                    // Same two flags and defaults as the entered branch: the place flag is false
                    // when unset, the member flag true.
                    Boolean notifyAboutStatus =
                            placesSharedPreferences.getBoolean(
                                    String.format(Constants.PLACES_SHARED_MEMBERS_NOTIFICATIONS_KEY, messagePlaceId), false);
                    Boolean notifyAboutMemberStatusAndManual =
                            membersSharedPreferences.getBoolean(
                                    String.format(Constants.MEMBERS_STATUS_AND_MESSAGES_MANUAL_NOTIFICATIONS_KEY, messageUserId) ,true);

                    if (notifyAboutStatus && notifyAboutMemberStatusAndManual) {
                        // The same user-id based id as the entered case, so an exit replaces that
                        // user's entered notification.
                        notificationId = Integer.parseInt(messageUserId);
                        notificationTitle = String.format(getString(R.string
                                        .message_status_title), messageUserName,
                                getString(R.string.exited).toLowerCase(), messagePlaceName);
                        notificationText = getString(R.string.message_status_message);
                        notificationIntent = MemberActivity.getStartIntent(this, messageUserId);

                        // add actions
                        Intent muteSharedMembersActionIntent =
                                SettingsIntentService.getStartIntentNotificationsPlacesSharedMembers(getApplicationContext(),
                                        messagePlaceId, false);
                        muteSharedMembersActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
                        PendingIntent muteSharedMembersActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        muteSharedMembersActionIntent, PendingIntent
                                                .FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action muteSharedMembersAction =
                                new NotificationCompat.Action(R.drawable
                                        .ic_notifications_off_inverse_24dp, getString(R.string.mute),
                                        muteSharedMembersActionPendingIntent);
                        notificationActions.add(muteSharedMembersAction);

                        Intent mutePersonActionIntent =
                                SettingsIntentService.getStartIntentNotificationsMembersStatusAndMessagesManual(getApplicationContext(),
                                        messageUserId, false);
                        mutePersonActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
                        PendingIntent mutePersonActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        mutePersonActionIntent, PendingIntent
                                                .FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action mutePersonAction =
                                new NotificationCompat.Action(R.drawable
                                        .ic_notifications_off_inverse_24dp, getString(R.string.mute) + " " + messageUserName,
                                        mutePersonActionPendingIntent);
                        notificationActions.add(mutePersonAction);
                    }

                    // Sent regardless of the two notification preferences.
                    broadcastIntent = new Intent(ACTION_STATUS_EVENT_EXITED);
                }
            }

            // The member branch uses one global toggle per event, each off by default, instead of
            // per-place or per-member flags.
            if (messageType.equals(MESSAGE_TYPE_MEMBER_VALUE)) {
                String messagePlaceId = data.get(MESSAGE_PLACE_ID_KEY);
                String messagePlaceName = data.get(MESSAGE_PLACE_NAME_KEY);
                String messageTypeEvent = data.get(MESSAGE_TYPE_MEMBER_EVENT_KEY);

                if (messageTypeEvent.equals(MESSAGE_TYPE_MEMBER_EVENT_ADDED_VALUE)) {
                    Boolean notifyAboutEvent =
                            sharedPreferences.getBoolean("pref-notifications-member-event-added", false);

                    if (notifyAboutEvent) {
                        // The place id is the notification id, so a newer member event for the
                        // same place replaces the older one.
                        notificationId = Integer.parseInt(messagePlaceId);
                        notificationTitle = String.format(getString(R.string
                                .message_member_added_title), messageUserName, messagePlaceName);
                        notificationText = String.format(getString(R.string
                                        .message_member_added_message),
                                messageUserName);
                        // Tapping opens the place with both the place id and the added user id,
                        // unlike the other member events, which pass only the place.
                        notificationIntent = PlaceActivity.getStartIntentAddUserMember(this, messagePlaceId, messageUserId);

                        // add actions
                        Intent muteActionIntent =
                                SettingsIntentService.getStartIntentNotificationsMemberEventAdded(getApplicationContext(),
                                        false);
                        muteActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
                        PendingIntent muteActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        muteActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action muteAction =
                                new NotificationCompat.Action(R.drawable
                                        .ic_notifications_off_inverse_24dp, getString(R.string.mute),
                                        muteActionPendingIntent);
                        notificationActions.add(muteAction);

                        // The yes button adds the member through InspotisIntentService from the
                        // notification itself, without opening an activity.
                        Intent positiveActionIntent =
                                InspotisIntentService.getStartIntentAddMember(getApplicationContext(),
                                        messagePlaceId, messageUserId);
                        positiveActionIntent.putExtra(InspotisIntentService.EXTRA_NOTIFICATION_ID,
                                notificationId);
                        // This uses the same request code as the mute action, but the target
                        // service class differs, so Android keeps two separate PendingIntents.
                        PendingIntent positiveActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        positiveActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action positiveAction =
                                new NotificationCompat.Action(R.drawable.ic_check_inverse_24dp,
                                        getString(android.R.string.yes),
                                        positiveActionPendingIntent);
                        notificationActions.add(positiveAction);
                    }

                    broadcastIntent = new Intent(ACTION_MEMBER_EVENT_ADDED);
                }

                if (messageTypeEvent.equals(MESSAGE_TYPE_MEMBER_EVENT_ALSO_ADDED_VALUE)) {
                    Boolean notifyAboutEvent =
                            sharedPreferences.getBoolean("pref-notifications-member-event-also-added", false);

                    if (notifyAboutEvent) {
                        // The same place-based id as the added event, so these replace each other
                        // per place.
                        notificationId = Integer.parseInt(messagePlaceId);
                        notificationTitle = String.format(getString(R.string
                                .message_member_also_added_title), messageUserName, messagePlaceName);
                        notificationText = getString(R.string
                                .message_member_also_added_message);
                        // Tapping opens the place without extra arguments, and the only button is
                        // mute.
                        notificationIntent = PlaceActivity.getStartIntent(this, messagePlaceId);

                        // add actions
                        Intent muteActionIntent =
                                SettingsIntentService.getStartIntentNotificationsMemberEventAlsoAdded(getApplicationContext(),
                                        false);
                        muteActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
                        PendingIntent muteActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        muteActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action muteAction =
                                new NotificationCompat.Action(R.drawable
                                        .ic_notifications_off_inverse_24dp, getString(R.string.mute),
                                        muteActionPendingIntent);
                        notificationActions.add(muteAction);
                    }

                    broadcastIntent = new Intent(ACTION_MEMBER_EVENT_ALSO_ADDED);
                }

                if (messageTypeEvent.equals(MESSAGE_TYPE_MEMBER_EVENT_REMOVED_VALUE)) {
                    Boolean notifyAboutEvent =
                            sharedPreferences.getBoolean("pref-notifications-member-event-removed", false);

                    if (notifyAboutEvent) {
                        // The same place-based id, so a removal replaces an earlier member
                        // notification for that place.
                        notificationId = Integer.parseInt(messagePlaceId);
                        notificationTitle = String.format(getString(R.string
                                .message_member_removed_title), messageUserName, messagePlaceName);
                        notificationText = getString(R.string
                                .message_member_removed_message);
                        // Tapping opens the place that the member was removed from.
                        notificationIntent = PlaceActivity.getStartIntent(this, messagePlaceId);

                        // add actions
                        Intent muteActionIntent =
                                SettingsIntentService.getStartIntentNotificationsMemberEventRemoved(getApplicationContext(),
                                        false);
                        muteActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
                        PendingIntent muteActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        muteActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action muteAction =
                                new NotificationCompat.Action(R.drawable
                                        .ic_notifications_off_inverse_24dp, getString(R.string.mute),
                                        muteActionPendingIntent);
                        notificationActions.add(muteAction);
                    }

                    // Set even when the global removed toggle is off.
                    broadcastIntent = new Intent(ACTION_MEMBER_EVENT_REMOVED);
                }
            }

            // Place notifications always use id 0, so a new place event replaces any shown place
            // notification, whichever place it concerns.
            if (messageType.equals(MESSAGE_TYPE_PLACE_VALUE)) {
                String messagePlaceId = data.get(MESSAGE_PLACE_ID_KEY);
                String messagePlaceName = data.get(MESSAGE_PLACE_NAME_KEY);
                String messageTypeEvent = data.get(MESSAGE_TYPE_PLACE_EVENT_KEY);

                if (messageTypeEvent.equals(MESSAGE_TYPE_PLACE_EVENT_ADDED_VALUE)) {
                    Boolean notifyAboutEvent =
                        sharedPreferences.getBoolean("pref-notifications-place-event-added", false);

                    if (notifyAboutEvent) {
                        notificationId = 0;
                        notificationTitle = String.format(getString(R.string
                                .message_place_added_title), messageUserName, messagePlaceName);
                        notificationText = getString(R.string.message_place_added_message);
                        notificationIntent = PlaceActivity.getStartIntent(this, messagePlaceId);
                    }

                    // Set before the geofence check, so the broadcast is sent whether or not
                    // re-registration is queued.
                    broadcastIntent = new Intent(ACTION_PLACE_EVENT_ADDED);
                    Log.d(TAG, "place event added");

                    // Reregister geofences so that they reflect the added place
                    SharedPreferences sharedPref =
                            getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, MODE_PRIVATE);
                    if (sharedPref.getBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false)) {
                        // The job runs on the application's JobManager, which the job services at
                        // the end of this package also hand to the scheduler.
                        InspotisApplication.getInstance()
                                .getJobManager().addJobInBackground(new GeofencesReRegisterJob());
                    }
                }

                if (messageTypeEvent.equals(MESSAGE_TYPE_PLACE_EVENT_UPDATED_VALUE)) {
                    Boolean notifyAboutEvent =
                            sharedPreferences.getBoolean("pref-notifications-place-event-updated", false);

                    if (notifyAboutEvent) {
                        notificationId = 0;
                        // The title takes the user name and then the place name, the same order as
                        // the added title.
                        notificationTitle = String.format(getString(R.string
                                        .message_place_updated_title), messageUserName,
                                messagePlaceName);
                        notificationText = getString(R.string.message_place_updated_message);
                        notificationIntent = PlaceActivity.getStartIntent(this, messagePlaceId);
                    }

                    broadcastIntent = new Intent(ACTION_PLACE_EVENT_UPDATED);
                    Log.d(TAG, "place event updated");

                    // Reregister geofences so that they reflect the updated place
                    SharedPreferences sharedPref =
                            getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, MODE_PRIVATE);
                    // The same auto-detection gate as for an added place.
                    if (sharedPref.getBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false)) {
                        InspotisApplication.getInstance()
                                .getJobManager().addJobInBackground(new GeofencesReRegisterJob());
                    }
                }

                if (messageTypeEvent.equals(MESSAGE_TYPE_PLACE_EVENT_REMOVED_VALUE)) {
                    Boolean notifyAboutEvent =
                            sharedPreferences.getBoolean("pref-notifications-place-event-removed", false);

                    if (notifyAboutEvent) {
                        notificationId = 0;
                        notificationTitle = String.format(getString(R.string
                                        .message_place_removed_title), messageUserName,
                                messagePlaceName);
                        notificationText = getString(R.string.message_place_removed_message);
                        // Tapping opens the main screen instead of a place screen.
                        notificationIntent = MainActivity.getStartIntent(this);
                    }

                    broadcastIntent = new Intent(ACTION_PLACE_EVENT_REMOVED);
                    Log.d(TAG, "place event removed");

                    // Reregister geofences so that they reflect the removed place
                    SharedPreferences sharedPref =
                            getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, MODE_PRIVATE);
                    // Re-registration also covers a removed place when auto detection is on.
                    if (sharedPref.getBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false)) {
                        InspotisApplication.getInstance()
                                .getJobManager().addJobInBackground(new GeofencesReRegisterJob());
                    }
                }
            }

            // A manual message uses only the per-member flag, because the payload carries no
            // place.
            if (messageType.equals(MESSAGE_TYPE_MESSAGE_VALUE)) {
                String message = data.get(MESSAGE_MESSAGE_KEY);
                String messageTypeEvent = data.get(MESSAGE_TYPE_MESSAGE_EVENT_KEY);

                if (messageTypeEvent.equals(MESSAGE_TYPE_MESSAGE_EVENT_MANUAL_VALUE)) {
                    SharedPreferences sharedPref =
                            getSharedPreferences(Constants.MEMBERS_SHARED_PREFERENCES, MODE_PRIVATE);
                    // This defaults to true, so messages from a member are shown until that member
                    // is muted.
                    Boolean notifyAboutEvent =
                            sharedPref.getBoolean(
                                    String.format(Constants.MEMBERS_STATUS_AND_MESSAGES_MANUAL_NOTIFICATIONS_KEY, messageUserId) ,true);

                    if (notifyAboutEvent) {
                        // This shares the user-id based id with status notifications, so a message
                        // and a status from the same user replace each other.
                        notificationId = Integer.parseInt(messageUserId);
                        notificationTitle = messageUserName;
                        // If the message key is absent, the text is null and no notification is
                        // posted, though the broadcast is still sent.
                        notificationText = message;
                        notificationIntent = MemberActivity.getStartIntent(this, messageUserId);

                        // add actions
                        Intent muteActionIntent =
                                SettingsIntentService.getStartIntentNotificationsMembersStatusAndMessagesManual(getApplicationContext(),
                                        messageUserId, false);
                        muteActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
                        PendingIntent muteActionPendingIntent =
                                PendingIntent.getService(getApplicationContext(), notificationId,
                                        muteActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action muteAction =
                                new NotificationCompat.Action(R.drawable
                                        .ic_notifications_off_inverse_24dp,
                                        getString(R.string.mute),
                                        muteActionPendingIntent);
                        notificationActions.add(muteAction);
                    }

                    // Set regardless of the member flag.
                    broadcastIntent = new Intent(ACTION_MESSAGE_EVENT_MANUAL);
                }
            }
        } catch (NullPointerException e) {
            // String.valueOf turns a null exception message into the text "null" so Log.e gets a
            // non-null string.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        // All three parts are needed. A branch whose preference was off leaves them null, so
        // nothing is shown.
        if (notificationTitle != null && notificationText != null &&
                notificationIntent != null) {
            sendNotification(this, notificationId, notificationTitle, notificationText,
                    notificationIntent, notificationActions);
        }

        // Null when the type or event was unknown or missing, in which case nothing is broadcast.
        if (broadcastIntent != null) {
            Log.d(TAG, "broadcasting action: " + broadcastIntent.getAction());
            mBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Send a notification to phone. Notification can be cancelled after clicking on it.
     */
    public static void sendNotification(Context context, int notificationId, String title, String message,
                                        Intent intent, List<NotificationCompat.Action> actions) {
        // MainActivity is placed under the target screen, so pressing back from a tapped
        // notification returns to the main screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // The notification's id is the request code, so each notification keeps its own extras.
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Vibration and lights come from the defaults, while sound is set separately below from
        // the ringtone preference.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(title).setContentText(message).setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat
                        .DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // add actions in notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (NotificationCompat.Action action : actions) {
                notificationBuilder.addAction(action);
            }
        }

        // make notification autocancellable
        notificationBuilder.setAutoCancel(true);

        // set sound
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String notificationsRingtone =
                preferences.getString(SettingsFragment.PREF_NOTIFICATIONS_RINGTONE, null);
        if (notificationsRingtone != null) {
            if (!TextUtils.isEmpty(notificationsRingtone)) {
                Log.d(TAG, "set notification sound");
                Log.d(TAG, notificationsRingtone);
                notificationBuilder.setSound(Uri.parse(notificationsRingtone));
            } else {
                Log.d(TAG, "no notification sound");
            }
        } else {
            Log.d(TAG, "null notification sound");
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Log.d(TAG, uri.toString());
            notificationBuilder.setSound(uri);
        }

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification instead of adding another.
        notificationManager.notify(notificationId, notification);
    }
}
