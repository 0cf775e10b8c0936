package cz.milevex.inspotis.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.location.LocationActivity;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Queued job that reports a new in/out status for one place to the server. When auto-detection
 * notifications are on, it first compares with the server's current status and posts a local
 * notification only if the in/out state actually flips. It then always sends the new status and,
 * once the server has stored it, broadcasts the change locally.
 */
public class SetPlaceStatusJob extends Job {
	/**
	 * Log tag
	 */
	protected static final String TAG = "SetPlaceStatusJ";

	/**
	 * Job priority
	 */
	private static final int PRIORITY = 1;

	/**
	 * Broadcast action that some user place status has changed in activity
	 */
	public static final String ACTION_STATUS_CHANGE = "cz.milevex.inspotis.action.STATUS_CHANGE";

	/**
	 * Broadcast extra to specify the new user status type
	 */
	public static final String EXTRA_STATUS_CHANGE_TYPE = "cz.milevex.inspotis.extra.STATUS_CHANGE_TYPE";

	/**
	 * Broadcast extra to specify the new user place status details
	 */
	public static final String EXTRA_STATUS_CHANGE_DETAILS = "cz.milevex.inspotis.extra.STATUS_CHANGE_DETAILS";

	/**
	 * Number of user members to be printed in notification
	 */
	private static final int USER_MEMBERS_PRINTED_COUNT = 3;

	/**
	 * ID of user place to set the status for
	 */
	private String mIdPlace;

	/**
	 * The new place status to be set
	 */
	private InspotisStatus.TypeEnum mStatus;


	/**
	 * Creates a new job for setting the new user place status
	 * @param idPlace ID of the place
	 * @param status The new place status to be set
	 */
	SetPlaceStatusJob(String idPlace, InspotisStatus.TypeEnum status) {
		// This job requires network connectivity, and should be persisted in case the application exits before job is completed
		super(new Params(PRIORITY).requireNetwork().persist());
		// The place ID and status are the only state the job keeps, so they are what the persisted
		// job carries across an application restart.
		this.mIdPlace = idPlace;
		this.mStatus = status;
	}

	@Override
	public void onAdded() {
		// Job was added to the job queue
	}

	@Override
	public void onRun() throws Throwable {
		// Runs on a job queue worker thread, so the blocking execute() calls below are allowed
		// here but any UI work must be posted to the main looper.
		final InspotisUser user = InspotisUser.getInstance(getApplicationContext());
		final InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
		// The status is built once with a null first argument and reused for both the in/out
		// comparison and the final setPlaceStatus call.
		final InspotisStatus status = new InspotisStatus(null, mStatus);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With the preference absent or false, the status lookup and the notification are skipped
		// entirely, but the new status is still sent below.
		if (sharedPreferences.getBoolean("pref-notifications-auto-detection", false)) {
			// The state of the user auto-detection is enabled, process this task
			Call<InspotisStatus> placeStatus = model.getPlaceStatus(user.getToken(), mIdPlace);
			// IOExceptions from the lookup requests are caught here and only shown as a toast, so
			// they never reach shouldReRunOnThrowable and never trigger a retry.
			try {
				final Response<InspotisStatus> statusResponse = placeStatus.execute();
				if (statusResponse.isSuccessful()) {
					// The request has been successfully executed, process the old status
					final InspotisStatus oldStatus = statusResponse.body();
					// True exactly when the old and new in-states differ; a repeated in or
					// repeated out produces no notification.
					if ((oldStatus.isIn() && !status.isIn()) || (!oldStatus.isIn() && status.isIn())) {
						// The user status has changed, prepare the new notification

						// Get place data
						Call<InspotisUserPlace> placeCall = model.getPlace(user.getToken(), mIdPlace);
						try {
							final Response<InspotisUserPlace> placeResponse = placeCall.execute();
							if (placeResponse.isSuccessful()) {
								// The request has been successfully executed, process the place data
								final InspotisUserPlace place = placeResponse.body();
								// Notification's id is negative number of the place ID
								int notificationId = -Integer.parseInt(place.getIdPlace());
								// Get the content for the event notification
								StringBuilder builder = new StringBuilder();
								// With more than USER_MEMBERS_PRINTED_COUNT members only the first
								// three names are listed, followed by an "others" count. For
								// example, 5 members give "A, B, C" plus the string with 2. With
								// exactly 3 members all three names are listed and no count is
								// added.
								int userMembersCount = place.getUserMembers().size();
								for (int i = 0; i < userMembersCount; i++) {
									builder.append(place.getUserMembers().get(i).getName());
									if ((i + 1) < userMembersCount) {
										if ((i + 1) == USER_MEMBERS_PRINTED_COUNT) {
											// Max users were printed, print how many others are there
											builder.append(" ");
											builder.append(String.format(getApplicationContext().getString(R.string.and_x_others), userMembersCount - USER_MEMBERS_PRINTED_COUNT));
											break;
										} else {
											// Put the comma to separate the names
											builder.append(", ");
										}
									}
								}
								String userMembersString;
								// The builder is empty only when the place has no members, because
								// each loop pass appends a name.
								if (builder.toString().isEmpty()) {
									// There are no user members for this place
									userMembersString = getApplicationContext().getString(R.string.nobody);
								} else {
									// Display user members for this place
									userMembersString = builder.toString();
								}
								String transitionString;
								if (status.isIn()) {
									// The user entered the place
									transitionString = getApplicationContext().getString(R.string.entered);
								} else {
									// The user exited the place
									transitionString = getApplicationContext().getString(R.string.exited);
								}
								String statusString;
								if (status.isIn()) {
									// User status is 'in'
									statusString = getApplicationContext().getString(R.string.in);
								} else {
									// User status is 'out'
									statusString = getApplicationContext().getString(R.string.out);
								}
								String notificationTitle = String.format(getApplicationContext().getString(R.string.message_user_status_sharing_title), transitionString.toLowerCase(), place.getName());
								String notificationMessage = String.format(getApplicationContext().getString(R.string.message_user_status_sharing_message), userMembersString, statusString.toLowerCase(), place.getName());
								// Tapping the notification body opens LocationActivity.
								Intent notificationIntent = LocationActivity.getStartIntent(getApplicationContext());
								// List of actions to be added to the notification
								List<NotificationCompat.Action> actions = new ArrayList<>();
								// Action for muting the notifications on auto-detection
								Intent muteActionIntent = SettingsIntentService.getStartIntentNotificationsAutoDetection(getApplicationContext(), false);
								// The settings service cancels the notification with this ID once
								// the mute setting has been saved.
								muteActionIntent.putExtra(SettingsIntentService.EXTRA_NOTIFICATION_ID, notificationId);
								// The notification's id is the request code, as for the notify action
								// below, so an older notification's actions keep their own extras.
								PendingIntent muteActionPendingIntent = PendingIntent.getService(getApplicationContext(), notificationId, muteActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								NotificationCompat.Action muteAction = new NotificationCompat.Action(R.drawable.ic_notifications_off_inverse_24dp, getApplicationContext().getString(R.string.mute), muteActionPendingIntent);
								actions.add(muteAction);
								// Action for notifying user members manually
								String userMembersNotificationMessage = String.format(getApplicationContext().getString(R.string.dialog_message_manual_default),
										status.isIn() ? getApplicationContext().getString(R.string.in).toLowerCase() : getApplicationContext().getString(R.string.out).toLowerCase(),
										place.getName());
								// The notify action is added only when there is someone to
								// message, so a place with no members gets only the mute action.
								if (!place.getUserMembers().isEmpty()) {
									// There are some user members to be notified
									Intent notifyActionIntent = InspotisIntentService.getStartIntentSendMessage(getApplicationContext(), userMembersNotificationMessage, place.getUserMembers());
									notifyActionIntent.putExtra(InspotisIntentService.EXTRA_NOTIFICATION_ID, notificationId);
									PendingIntent notifyActionPendingIntent = PendingIntent.getService(getApplicationContext(), notificationId, notifyActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									NotificationCompat.Action notifyAction = new NotificationCompat.Action(R.drawable.ic_send_inverse_24dp, getApplicationContext().getString(R.string.notify_user_members), notifyActionPendingIntent);
									actions.add(notifyAction);
								}
								// Because the notification ID is derived from the place ID, a
								// later notification for the same place replaces the earlier one
								// instead of stacking.
								MyFirebaseMessagingService.sendNotification(getApplicationContext(), notificationId, notificationTitle, notificationMessage, notificationIntent, actions);
							} else {
								// Request wasn't successful, show response error
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast toast = Toast.makeText(getApplicationContext(), String.format(getApplicationContext().getString(R.string.response_error), placeResponse.code()), Toast.LENGTH_SHORT);
										toast.show();
									}
								});
							}
						} catch (IOException e) {
							// Request wasn't successful, show connection error
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.connection_error), Toast.LENGTH_SHORT);
									toast.show();
								}
							});
						}
					}
				} else {
					// Request wasn't successful, show response error
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(getApplicationContext(), String.format(getApplicationContext().getString(R.string.response_error), statusResponse.code()), Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				}
			} catch (IOException e) {
				// Request wasn't successful, show connection error
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.connection_error), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}
		}
		// Process setting the new status
		Response<Void> setStatusResponse = model.setPlaceStatus(user.getToken(), mIdPlace, status).execute();
		if (!setStatusResponse.isSuccessful()) {
			// The server did not store the status: fail this run, so the queue runs the job again
			throw new HttpException(setStatusResponse);
		}

		// The local broadcast is sent only after the server stored the new status.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		Intent autoDetectionIntent = new Intent(ACTION_STATUS_CHANGE);
		autoDetectionIntent.putExtra(EXTRA_STATUS_CHANGE_TYPE, mStatus);
		autoDetectionIntent.putExtra(EXTRA_STATUS_CHANGE_DETAILS, mIdPlace);
		broadcastManager.sendBroadcast(autoDetectionIntent);
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
		// Every throwable is retried with exponential backoff starting at 1000 ms, until the
		// queue's run limit is reached and onCancel runs.
		return RetryConstraint.createExponentialBackoff(runCount, 1000);
	}

	/**
	 * Runs once retries are exhausted or the job is cancelled for any reason; the same connection
	 * error toast is shown in every case.
	 */
	@Override
	protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
		// Job has been canceled, show connection error
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.connection_error), Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
}
