/*
 * Sends member, status and message requests to the remote service from a background worker and
 * reports each outcome with a toast. Callers get a start intent from one of the four static
 * builders, which set the action and its extras. onHandleIntent then switches on the action,
 * rebuilds the request data from the extras, takes the token from the InspotisUser instance and
 * enqueues a Retrofit call on the InspotisRemoteDataSource instance. Each callback shows a
 * success, response-error or connection-error toast. On success it also cancels the notification
 * whose id the intent carries in EXTRA_NOTIFICATION_ID, if there is one.
 */
package cz.milevex.inspotis.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class InspotisIntentService extends IntentService {

    /**
     * Log tag used by every log call in the request callbacks.
     */
    protected static final String TAG = "InspotisIS";
    /**
     * Action strings that onHandleIntent switches on; an intent with any other action falls
     * through the switch and sends nothing.
     */
    public static final String ACTION_ADD_MEMBER   = "cz.milevex.inspotis.action.ADD_MEMBER";
    public static final String ACTION_REMOVE_MEMBER= "cz.milevex.inspotis.action.REMOVE_MEMBER";
    public static final String ACTION_SET_STATUS   = "cz.milevex.inspotis.action.SET_STATUS";
    public static final String ACTION_SEND_MESSAGE = "cz.milevex.inspotis.action.SEND_MESSAGE";
    /**
     * Extra keys: the place and user ids and the message are Strings, and the status type is
     * stored as the name of the status type enum constant.
     */
    public static final String EXTRA_ID_PLACE         = "cz.milevex.inspotis.extra.ID_PLACE";
    public static final String EXTRA_ID_USER          = "cz.milevex.inspotis.extra.ID_USER";
    public static final String EXTRA_STATUS_TYPE      = "cz.milevex.inspotis.extra.STATUS_TYPE";
    public static final String EXTRA_MESSAGE          = "cz.milevex.inspotis.extra.MESSAGE";
    /**
     * Holds the target user ids as an ArrayList of CharSequence, a list type an Intent can carry;
     * onHandleIntent turns them back into Strings before sending.
     */
    public static final String EXTRA_TARGETS          = "cz.milevex.inspotis.extra.TARGETS";
    /**
     * None of the builders here set this extra. When a caller adds it, a successful response
     * cancels the notification with that int id, while a failed or unanswered request leaves it
     * showing.
     */
    public static final String EXTRA_NOTIFICATION_ID  = "cz.milevex.inspotis.extra.NOTIFICATION_ID";
    /**
     * Action of the intent being handled, overwritten for each one; IntentService passes intents
     * to onHandleIntent one at a time on its single worker thread.
     */
    protected String mAction;

    /**
     * Builds intent that starts this service to add member. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static Intent getStartIntentAddMember(Context context, String idPlace, String idUser) {
        // The explicit component targets this service, so only the action and extras tell the
        // request kinds apart.
        Intent intent = new Intent(context, InspotisIntentService.class);
        intent.setAction(ACTION_ADD_MEMBER);
        // make intents unique
        intent.setType(Long.toString(System.currentTimeMillis()));
        intent.putExtra(EXTRA_ID_PLACE, idPlace);
        intent.putExtra(EXTRA_ID_USER, idUser);
        return intent;
    }

    /**
     * Builds intent that starts this service to remove member. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static Intent getStartIntentRemoveMember(Context context, String idPlace, String idUser) {
        Intent intent = new Intent(context, InspotisIntentService.class);
        intent.setAction(ACTION_REMOVE_MEMBER);
        // Intent.filterEquals compares the type, so a timestamp type keeps PendingIntent matching
        // from merging two otherwise equal requests for the same place and user. Two intents built
        // in the same millisecond still share a type.
        intent.setType(Long.toString(System.currentTimeMillis()));
        intent.putExtra(EXTRA_ID_PLACE, idPlace);
        intent.putExtra(EXTRA_ID_USER, idUser);
        return intent;
    }

    /**
     * Builds intent that starts this service to set status. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static Intent getStartIntentSetStatus(Context context, String idPlace, InspotisStatus status) {
        Intent intent = new Intent(context, InspotisIntentService.class);
        intent.setAction(ACTION_SET_STATUS);
        intent.setType(Long.toString(System.currentTimeMillis()));
        intent.putExtra(EXTRA_ID_PLACE, idPlace);
        // Only the type's enum name travels in the intent; nothing else from the status object is
        // kept, and onHandleIntent rebuilds a status from that name alone.
        intent.putExtra(EXTRA_STATUS_TYPE, status.getType().name());
        return intent;
    }

    /**
     * Builds intent that starts this service to send message. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static Intent getStartIntentSendMessage(Context context, String message, List<InspotisMember> targets) {
        // create intent
        ArrayList<CharSequence> targetsIds = new ArrayList<>();
        // Each member contributes just its user id, in list order. An empty list yields an empty
        // EXTRA_TARGETS, and a null list throws NullPointerException here before any intent is
        // built.
        for (InspotisMember target : targets) {
            targetsIds.add(target.getIdUser());
        }
        Intent intent = new Intent(context, InspotisIntentService.class);
        intent.setAction(ACTION_SEND_MESSAGE);
        // make intents unique
        intent.setType(Long.toString(System.currentTimeMillis()));
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putCharSequenceArrayListExtra(InspotisIntentService.EXTRA_TARGETS, targetsIds);
        return intent;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public InspotisIntentService() {
        super("InspotisIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // receive intent
        mAction = intent.getAction();
        // Switching on a String throws NullPointerException if the intent has no action; each case
        // reads only the extras its own builder wrote.
        switch (mAction) {
            case ACTION_ADD_MEMBER:
                final String idPlaceAdd = intent.getStringExtra(EXTRA_ID_PLACE);
                final String idUserAdd= intent.getStringExtra(EXTRA_ID_USER);

                // get token
                InspotisUser user = InspotisUser.getInstance(this);
                // get the proper model
                InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();

                // Request to add member
                InspotisPerson person = new InspotisPerson();
                person.setIdUser(idUserAdd);
                // The person sent carries only the user id set just above; the place id and the
                // token go as separate arguments.
                Call<Void> call = model.createPlaceUserMember(user.getToken(), idPlaceAdd, person);

                // enqueue returns at once, so this case ends before the server answers. The
                // outcome is handled only in the callback below, which keeps a reference to the
                // intent so it can read the notification id.
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "member added successfully");
                            // Toast needs a thread with a Looper, so the success toast is posted
                            // to the main thread's Handler whatever thread runs this callback.
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_place_member_successfully_added), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                            // cancel notification
                            if(intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                                // The default of 0 is never used because hasExtra was checked
                                // first.
                                int idNotification = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(idNotification);
                            }

                        } else {
                            // Any non-2xx status counts as a failure. For example, a 404 is logged
                            // and the number 404 is formatted into the response_error string for
                            // the toast; the notification is left in place.
                            Log.d(TAG, "member not added successfully: " + String.valueOf(response.code()));
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.response_error), response.code()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // onFailure covers requests that got no HTTP response at all, such as a
                        // network error. String.valueOf turns a null message into the text null so
                        // the log call always gets a string.
                        Log.d(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case ACTION_REMOVE_MEMBER:
                final String idPlaceRemove = intent.getStringExtra(EXTRA_ID_PLACE);
                final String idUserRemove= intent.getStringExtra(EXTRA_ID_USER);

                // get token
                user = InspotisUser.getInstance(this);
                // get the proper model
                model = InspotisRemoteDataSource.getInstance();

                // Request to remove member
                Call<Void> callRemove = model.removePlaceUserMember(user.getToken(), idPlaceRemove, idUserRemove);

                // Same flow as adding a member, except the user id is passed directly rather than
                // inside a person object.
                callRemove.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "member removed successfully");
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_place_member_successfully_removed), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                            // cancel notification
                            if(intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                                int idNotification = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(idNotification);
                            }

                        } else {
                            Log.d(TAG, "member not removed successfully: " + String.valueOf(response.code()));
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.response_error), response.code()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.d(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case ACTION_SET_STATUS:
                String idPlaceStatus = intent.getStringExtra(EXTRA_ID_PLACE);
                // The status type arrives as the enum name written by getStartIntentSetStatus.
                String statusType = intent.getStringExtra(EXTRA_STATUS_TYPE);

                // get token
                user = InspotisUser.getInstance(this);
                // get the proper model
                model = InspotisRemoteDataSource.getInstance();

                // Request to set status
                final InspotisStatus status = new InspotisStatus(null, statusType);
                // The status is built from that type name with a null first argument and is final,
                // so the callback below can test it after this method has returned.
                Call<Void> callStatus = model.setPlaceStatus(user.getToken(), idPlaceStatus, status);

                callStatus.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "status set successfully");
                            // isIn() on the status just sent decides between the in and out
                            // success toasts; both are posted through the main-thread Handler.
                            if(status.isIn()) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_status_is_set_to_in), Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable(){
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_status_is_set_to_out), Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                            }
                            // cancel notification
                            if(intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                                // Cancelled only on success, so the notification stays after an
                                // error response or a connection failure.
                                int idNotification = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(idNotification);
                            }

                        } else {
                            Log.d(TAG, "status is not set successfully: " + String.valueOf(response.code()));
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.response_error), response.code()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.d(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case ACTION_SEND_MESSAGE:

                String message = intent.getStringExtra(EXTRA_MESSAGE);
                // The list holds the CharSequence ids put there by getStartIntentSendMessage; if
                // the extra is missing this returns null and the loop below throws.
                List<CharSequence> targetsIdsCharSequences = intent.getCharSequenceArrayListExtra(EXTRA_TARGETS);

                ArrayList<String> targetsIds = new ArrayList<>();
                // Each id is converted back to a String because sendMessage takes a list of
                // Strings. Order is kept, so the ids reach the request in the order the members
                // were given.
                for (CharSequence targetsIdsCharSequence : targetsIdsCharSequences) {
                    targetsIds.add(targetsIdsCharSequence.toString());
                }

                // get token
                user = InspotisUser.getInstance(this);

                // send message
                model = InspotisRemoteDataSource.getInstance();
                // Unlike the other requests this call has a ResponseBody result, but the callback
                // only checks the status code and never reads the body.
                Call<ResponseBody> callMessage = model.sendMessage(user.getToken(), message, targetsIds);

                callMessage.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "message sent successfully");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_message_manual_sent), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                            // cancel notification
                            if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                                int idNotification = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(idNotification);
                            }

                        } else {
                            // As with the other requests, a non-2xx code is both logged and shown
                            // through the response_error format, and any notification stays.
                            Log.d(TAG, "message not sent successfully: " + String.valueOf(response.code()));
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.response_error), response.code()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }

    }

}
