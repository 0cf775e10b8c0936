package cz.milevex.inspotis.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;

/**
 * Handles notification settings changes fired from notifications or elsewhere. Each action writes
 * one boolean preference, shows a confirmation toast, and dismisses the originating notification
 * when its ID is supplied.
 */
public class SettingsIntentService extends IntentService {
	/**
	 * Log tag
	 */
	protected static final String TAG = "SettingsIS";

	/**
	 * Action for the service to perform. Possible values:
	 * {@link #ACTION_NOTIFICATIONS_AUTO_DETECTION},
	 * {@link #ACTION_NOTIFICATIONS_MEMBER_EVENT_ADDED},
	 * {@link #ACTION_NOTIFICATIONS_MEMBER_EVENT_ALSO_ADDED},
	 * {@link #ACTION_NOTIFICATIONS_MEMBER_EVENT_REMOVED},
	 * {@link #ACTION_NOTIFICATIONS_PLACES_SHARED_MEMBERS},
	 * {@link #ACTION_NOTIFICATIONS_MEMBERS_STATUS_AND_MESSAGES_MANUAL}
	 */
	protected String mAction;

	/**
	 * Action to perform when the auto-detection notifications should be set to the specified value
	 */
	public static final String ACTION_NOTIFICATIONS_AUTO_DETECTION = "cz.milevex.inspotis.action.NOTIFICATIONS_AUTO_DETECTION";

	/**
	 * Action to perform when the notifications for added member's event should be set to the specified value
	 */
	public static final String ACTION_NOTIFICATIONS_MEMBER_EVENT_ADDED = "cz.milevex.inspotis.action.NOTIFICATIONS_MEMBER_EVENT_ADDED";

	/**
	 * Action to perform when the notifications for member who also added another user's event should be set to the specified value
	 */
	public static final String ACTION_NOTIFICATIONS_MEMBER_EVENT_ALSO_ADDED = "cz.milevex.inspotis.action.NOTIFICATIONS_MEMBER_EVENT_ALSO_ADDED";

	/**
	 * Action to perform when the notifications for removed member's event should be set to the specified value
	 */
	public static final String ACTION_NOTIFICATIONS_MEMBER_EVENT_REMOVED = "cz.milevex.inspotis.action.NOTIFICATIONS_MEMBER_EVENT_REMOVED";

	/**
	 * Action to perform when the notifications for places where user is member with shared status should be set to the specified value
	 */
	public static final String ACTION_NOTIFICATIONS_PLACES_SHARED_MEMBERS = "cz.milevex.inspotis.action.NOTIFICATIONS_PLACES_SHARED_MEMBERS";

	/**
	 * Action to perform when the notifications for members who share their status and messages with the user should be set to the specified value
	 */
	public static final String ACTION_NOTIFICATIONS_MEMBERS_STATUS_AND_MESSAGES_MANUAL = "cz.milevex.inspotis.action.NOTIFICATIONS_MEMBERS_STATUS_AND_MESSAGES_MANUAL";

	/**
	 * The notification ID to be canceled after operation completion
	 */
	public static final String EXTRA_NOTIFICATION_ID = "cz.milevex.inspotis.extra.NOTIFICATION_ID";

	/**
	 * Extra to specify the data value
	 */
	public static final String EXTRA_VALUE = "cz.milevex.inspotis.extra.VALUE";

	/**
	 * Extra to specify the ID of the place
	 */
	public static final String EXTRA_ID_PLACE = "cz.milevex.inspotis.extra.ID_PLACE";

	/**
	 * Extra to specify the ID of the user
	 */
	public static final String EXTRA_ID_USER = "cz.milevex.inspotis.extra.ID_USER";


	/**
	 * Returns an intent to start this service for handling the action {@link #ACTION_NOTIFICATIONS_AUTO_DETECTION}
	 * @param context Application context
	 * @param value Value of {@link #EXTRA_VALUE} extra
	 * @return An intent to be performed
	 */
	public static Intent getStartIntentNotificationsAutoDetection(Context context, boolean value) {
		Intent intent = new Intent(context, SettingsIntentService.class);
		intent.setAction(ACTION_NOTIFICATIONS_AUTO_DETECTION);
		// Make the intent unique even for the same parameters
		intent.setType(Long.toString(System.currentTimeMillis()));
		intent.putExtra(EXTRA_VALUE, value);
		return intent;
	}

	/**
	 * Returns an intent to start this service for handling the action {@link #ACTION_NOTIFICATIONS_MEMBER_EVENT_ADDED}
	 * @param context Application context
	 * @param value Value of {@link #EXTRA_VALUE} extra
	 * @return An intent to be performed
	 */
	public static Intent getStartIntentNotificationsMemberEventAdded(Context context, boolean value) {
		Intent intent = new Intent(context, SettingsIntentService.class);
		intent.setAction(ACTION_NOTIFICATIONS_MEMBER_EVENT_ADDED);
		// Make the intent unique even for the same parameters
		intent.setType(Long.toString(System.currentTimeMillis()));
		intent.putExtra(EXTRA_VALUE, value);
		return intent;
	}

	/**
	 * Returns an intent to start this service for handling the action {@link #ACTION_NOTIFICATIONS_MEMBER_EVENT_ALSO_ADDED}
	 * @param context Application context
	 * @param value Value of {@link #EXTRA_VALUE} extra
	 * @return An intent to be performed
	 */
	public static Intent getStartIntentNotificationsMemberEventAlsoAdded(Context context, boolean value) {
		Intent intent = new Intent(context, SettingsIntentService.class);
		intent.setAction(ACTION_NOTIFICATIONS_MEMBER_EVENT_ALSO_ADDED);
		// Make the intent unique even for the same parameters
		intent.setType(Long.toString(System.currentTimeMillis()));
		intent.putExtra(EXTRA_VALUE, value);
		return intent;
	}

	/**
	 * Returns an intent to start this service for handling the action {@link #ACTION_NOTIFICATIONS_MEMBER_EVENT_REMOVED}
	 * @param context Application context
	 * @param value Value of {@link #EXTRA_VALUE} extra
	 * @return An intent to be performed
	 */
	public static Intent getStartIntentNotificationsMemberEventRemoved(Context context, boolean value) {
		Intent intent = new Intent(context, SettingsIntentService.class);
		intent.setAction(ACTION_NOTIFICATIONS_MEMBER_EVENT_REMOVED);
		// Make the intent unique even for the same parameters
		intent.setType(Long.toString(System.currentTimeMillis()));
		intent.putExtra(EXTRA_VALUE, value);
		return intent;
	}

	/**
	 * Returns an intent to start this service for handling the action {@link #ACTION_NOTIFICATIONS_PLACES_SHARED_MEMBERS}
	 * @param context Application context
	 * @param idPlace ID of the place to be set the value for
	 * @param value Value of {@link #EXTRA_VALUE} extra
	 * @return An intent to be performed
	 */
	public static Intent getStartIntentNotificationsPlacesSharedMembers(Context context, String idPlace, boolean value) {
		Intent intent = new Intent(context, SettingsIntentService.class);
		intent.setAction(ACTION_NOTIFICATIONS_PLACES_SHARED_MEMBERS);
		// Make the intent unique even for the same parameters
		intent.setType(Long.toString(System.currentTimeMillis()));
		intent.putExtra(EXTRA_VALUE, value);
		intent.putExtra(EXTRA_ID_PLACE, idPlace);
		return intent;
	}

	/**
	 * Returns an intent to start this service for handling the action {@link #ACTION_NOTIFICATIONS_MEMBERS_STATUS_AND_MESSAGES_MANUAL}
	 * @param context Application context
	 * @param idUser ID of the user to be set the value for
	 * @param value Value of {@link #EXTRA_VALUE} extra
	 * @return An intent to be performed
	 */
	public static Intent getStartIntentNotificationsMembersStatusAndMessagesManual(Context context, String idUser, boolean value) {
		Intent intent = new Intent(context, SettingsIntentService.class);
		intent.setAction(ACTION_NOTIFICATIONS_MEMBERS_STATUS_AND_MESSAGES_MANUAL);
		// Make the intent unique even for the same parameters
		intent.setType(Long.toString(System.currentTimeMillis()));
		intent.putExtra(EXTRA_VALUE, value);
		intent.putExtra(EXTRA_ID_USER, idUser);
		return intent;
	}

	/**
	 * Creates an IntentService
	 */
	public SettingsIntentService() {
		// The name is used for the worker thread; intents are handled one at a time on that
		// thread, off the main thread.
		super("SettingsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stored in a field that is overwritten on every intent. A null action would make the
		// switch on a String throw a NullPointerException.
		mAction = intent.getAction();
		// An unknown action matches no case and changes nothing, but the notification cancel below
		// still runs.
		switch (mAction) {
			case ACTION_NOTIFICATIONS_AUTO_DETECTION:
				// Set the new value in shared preferences
				boolean newValue = intent.getBooleanExtra(EXTRA_VALUE, false);
				editor.putBoolean("pref-notifications-auto-detection", newValue);
				// apply() writes asynchronously, so the toast can appear before the value is on
				// disk; readers in the same process see the new value at once.
				editor.apply();
				// Toasts must be shown from a looper thread. This worker thread's looper ends
				// after the intent is handled, so the toast is posted to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_settings_value_set), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				break;
			case ACTION_NOTIFICATIONS_MEMBER_EVENT_ADDED:
				// Set the new value in shared preferences
				newValue = intent.getBooleanExtra(EXTRA_VALUE, false);
				editor.putBoolean("pref-notifications-member-event-added", newValue);
				editor.apply();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_settings_value_set), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				break;
			case ACTION_NOTIFICATIONS_MEMBER_EVENT_ALSO_ADDED:
				// Set the new value in shared preferences
				newValue = intent.getBooleanExtra(EXTRA_VALUE, false);
				editor.putBoolean("pref-notifications-member-event-also-added", newValue);
				editor.apply();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_settings_value_set), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				break;
			case ACTION_NOTIFICATIONS_MEMBER_EVENT_REMOVED:
				// Set the new value in shared preferences
				newValue = intent.getBooleanExtra(EXTRA_VALUE, false);
				editor.putBoolean("pref-notifications-member-event-removed", newValue);
				editor.apply();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_settings_value_set), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				break;
			case ACTION_NOTIFICATIONS_PLACES_SHARED_MEMBERS:
				// Set the new value in shared preferences
				SharedPreferences placesSharedPreferences = getSharedPreferences(Constants.PLACES_SHARED_PREFERENCES, MODE_PRIVATE);
				SharedPreferences.Editor placesEditor = placesSharedPreferences.edit();
				newValue = intent.getBooleanExtra(EXTRA_VALUE, false);
				String idPlace = intent.getStringExtra(EXTRA_ID_PLACE);
				// A missing place ID is formatted as the text "null" inside the key instead of
				// throwing an error.
				placesEditor.putBoolean(String.format(Constants.PLACES_SHARED_MEMBERS_NOTIFICATIONS_KEY, idPlace), newValue);
				placesEditor.apply();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_settings_value_set), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				break;
			case ACTION_NOTIFICATIONS_MEMBERS_STATUS_AND_MESSAGES_MANUAL:
				// Set the new value in shared preferences
				SharedPreferences membersSharedPreferences = getSharedPreferences(Constants.MEMBERS_SHARED_PREFERENCES, MODE_PRIVATE);
				SharedPreferences.Editor membersEditor = membersSharedPreferences.edit();
				newValue = intent.getBooleanExtra(EXTRA_VALUE, false);
				String idUser = intent.getStringExtra(EXTRA_ID_USER);
				membersEditor.putBoolean(String.format(Constants.MEMBERS_STATUS_AND_MESSAGES_MANUAL_NOTIFICATIONS_KEY, idUser), newValue);
				membersEditor.apply();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_settings_value_set), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				break;
		}
		// Cancel the notification if this action was performed from it
		if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
			int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		}
	}
}
