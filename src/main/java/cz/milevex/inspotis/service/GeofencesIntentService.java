/*
 * Registers and removes geofences for the user's places through the Play services GeofencingApi
 * and records the outcome in the location preferences. ADD fetches the places with the user's
 * token, builds two circular geofences per place into mGeofenceList and connects a
 * GoogleApiClient. onConnected then adds or removes geofences by mAction, and onResult stores the
 * auto-detection flag, shows a toast, disconnects and stops the service. REREGISTER removes the
 * geofences and on success starts a new ADD. The boot receiver is disabled at the start of every
 * intent and enabled again only after a successful ADD.
 */
package cz.milevex.inspotis.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.receiver.GeofencesTimerBootBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class GeofencesIntentService extends IntentService implements ResultCallback<Status>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    /**
     * The action is saved in mAction and read again by onConnected and onResult to pick what to
     * do.
     */
    public static final String ACTION_GEOFENCES_ADD = "cz.milevex.inspotis.action.GEOFENCES_ADD";
    public static final String ACTION_GEOFENCES_REMOVE = "cz.milevex.inspotis.action.GEOFENCES_REMOVE";
    public static final String ACTION_GEOFENCES_REREGISTER = "cz.milevex.inspotis.action.GEOFENCES_REREGISTER";
    protected static final String TAG = "GeofencesIS";

    /**
     * Filled only by the ADD path; onCreate gives each service instance an empty list.
     */
    protected ArrayList<Geofence> mGeofenceList;
    /**
     * Built on first use and reused by later intents handled by the same instance.
     */
    protected GoogleApiClient mGoogleApiClient;
    private PendingIntent mGeofencePendingIntent;

    protected String mAction;

    public static Intent getStartIntentAdd(Context context) {
        Intent intent = new Intent(context, GeofencesIntentService.class);
        intent.setAction(ACTION_GEOFENCES_ADD);
        return intent;
    }

    public static Intent getStartIntentRemove(Context context) {
        Intent intent = new Intent(context, GeofencesIntentService.class);
        intent.setAction(ACTION_GEOFENCES_REMOVE);
        return intent;
    }

    public static Intent getStartIntentReRegister(Context context) {
        Intent intent = new Intent(context, GeofencesIntentService.class);
        intent.setAction(ACTION_GEOFENCES_REREGISTER);
        return intent;
    }

    public GeofencesIntentService() {
        super("GeofencesIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGeofenceList = new ArrayList<>();
        mGeofencePendingIntent = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mAction = intent.getAction();

        ComponentName receiver = new ComponentName(this, GeofencesTimerBootBroadcastReceiver.class);
        PackageManager pm = getPackageManager();

        // Disabled for every action before anything else, so REMOVE, REREGISTER or any failed ADD
        // leaves it disabled.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        switch (mAction) {
            case ACTION_GEOFENCES_ADD:
                InspotisUser inspotisUser = InspotisUser.getInstance(GeofencesIntentService.this);
                InspotisRemoteDataSource inspotisApiService = InspotisRemoteDataSource.getInstance();
                Call<List<InspotisUserPlace>> inspotisUserPlacesCall = inspotisApiService.getPlaces(inspotisUser.getToken());
                // enqueue is asynchronous, so onHandleIntent returns before the places arrive and
                // the work continues in this callback.
                inspotisUserPlacesCall.enqueue(new Callback<List<InspotisUserPlace>>() {
                    @Override
                    public void onResponse(Call<List<InspotisUserPlace>> call, Response<List<InspotisUserPlace>> response) {
                        if (response.isSuccessful()) {
                            // An empty place list registers no geofences but still turns the
                            // auto-detection flag on.
                            if (!response.body().isEmpty()) {
                                // The static helper appends two geofences per place to the
                                // instance list that onConnected passes to addGeofences.
                                GeofencesIntentService.populateGeofenceList(mGeofenceList, response.body());
                                if (mGoogleApiClient == null) {
                                    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                                            .addConnectionCallbacks(GeofencesIntentService.this)
                                            .addOnConnectionFailedListener(GeofencesIntentService.this)
                                            .addApi(LocationServices.API)
                                            .build();
                                }
                                // connect is asynchronous; the work continues in onConnected or
                                // onConnectionFailed.
                                mGoogleApiClient.connect();
                            } else {
                                SharedPreferences sharedPref = getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, true);
                                editor.apply();
                                Toast.makeText(GeofencesIntentService.this, getString(R.string.location_auto_detection_on), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A non-success HTTP code is shown in the toast and the stored flag is
                            // left unchanged.
                            Toast.makeText(GeofencesIntentService.this.getApplicationContext(), String.format(getString(R.string.response_error), response.code()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<InspotisUserPlace>> call, Throwable t) {
                        // String.valueOf prints "null" when the throwable has no message.
                        Log.d(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(GeofencesIntentService.this.getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case ACTION_GEOFENCES_REMOVE:
                // Removal needs no place data because it goes by the pending intent alone.
                if (mGoogleApiClient == null) {
                    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                }
                mGoogleApiClient.connect();
                break;
            case ACTION_GEOFENCES_REREGISTER:
                // Re-registering starts with a removal; the new ADD follows in onResult.
                if (mGoogleApiClient == null) {
                    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                }
                mGoogleApiClient.connect();
                break;
        }
    }

    @Override
    public void onResult(@NonNull Status status) {
        SharedPreferences sharedPref = getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (status.isSuccess()) {
            switch (mAction) {
                case ACTION_GEOFENCES_ADD:
                    editor.putBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, true);
                    editor.apply();
                    // registered geofences come back after a reboot through the boot receiver
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, GeofencesTimerBootBroadcastReceiver.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    Toast.makeText(this, getString(R.string.location_auto_detection_on), Toast.LENGTH_SHORT).show();
                    break;
                case ACTION_GEOFENCES_REMOVE:
                    editor.putBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false);
                    editor.apply();
                    Toast.makeText(this, getString(R.string.location_auto_detection_off), Toast.LENGTH_SHORT).show();
                    break;
                // The flag is not touched here; the new ADD intent fetches the places again and
                // sets it in its own onResult.
                case ACTION_GEOFENCES_REREGISTER:
                    Toast.makeText(this, getString(R.string.location_auto_detection_restarted), Toast.LENGTH_SHORT).show();

                    Intent geofencesServiceIntent = getStartIntentAdd(this);
                    startService(geofencesServiceIntent);
                    break;
            }
        } else {
            // Any failed status turns the flag off, whatever the action was.
            editor.putBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false);
            editor.apply();
            Toast.makeText(this, getString(R.string.location_auto_detection_error) + " " + String.valueOf(status.getStatusCode()), Toast.LENGTH_SHORT).show();
            Log.e(TAG, getString(R.string.location_auto_detection_error) + " " + String.valueOf(status.getStatusCode()));
        }

        // Every result ends here by disconnecting the client and stopping the service.
        mGoogleApiClient.disconnect();
        stopSelf();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without fine location permission no request is made and onResult never runs, so the
        // stored flag is left as it was; the client is disconnected and the service stopped here.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            switch (mAction) {
                case ACTION_GEOFENCES_ADD:
                    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                    // A device already inside a geofence when it is added gets a dwell transition
                    // after the loitering delay, instead of an enter transition.
                    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
                    builder.addGeofences(mGeofenceList);
                    GeofencingRequest addGeofencingRequest = builder.build();
                    // The result arrives in onResult because this service is the callback.
                    LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, addGeofencingRequest,
                            getGeofencePendingIntent()).setResultCallback(this);
                    break;
                case ACTION_GEOFENCES_REMOVE:
                    LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,
                            getGeofencePendingIntent()
                    ).setResultCallback(this); // Result processed in onResult().
                    break;
                case ACTION_GEOFENCES_REREGISTER:
                    LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,
                            getGeofencePendingIntent()
                    ).setResultCallback(this); // Result processed in onResult().
                    break;
            }
        } else {
            Log.e(TAG, getString(R.string.permission_denied));
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            mGoogleApiClient.disconnect();
            stopSelf();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; the service is not stopped and no flag is written.
        Log.e(TAG, "connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; onConnected and onResult never run for this connection, so the stored flag
        // stays as it was.
        Log.e(TAG, "connection failed");
    }

    /**
     * Transitions are delivered to GeofencesTransitionIntentService. The intent and request code 0
     * are the same on every call, so removeGeofences matches the PendingIntent that addGeofences
     * registered, and FLAG_UPDATE_CURRENT reuses an existing one.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofencesTransitionIntentService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Appends to the given list without clearing it, two geofences per place, so three places add
     * six entries. Each request id comes from Constants.getGeofenceRequestId with the geofence
     * type, place id, radius, latitude and longitude.
     */
    public static void populateGeofenceList(List<Geofence> geofencesList, List<InspotisUserPlace> places) {
        for (InspotisUserPlace place : places) {
            // Inner and outer geofences share centre, expiry, responsiveness, loitering delay and
            // the exit and dwell transitions; they differ only in type and in the multiplier and
            // addend applied to the place radius.
            geofencesList.add(new Geofence.Builder()
                    .setRequestId(Constants.getGeofenceRequestId(Constants.GEOFENCE_TYPE_INNER, place.getIdPlace(), place.getRadius(), place.getLatitude(), place.getLongitude()))
                    .setCircularRegion(
                            place.getLatitude(),
                            place.getLongitude(),
                            place.getRadius() * Constants.GEOFENCE_INNER_RADIUS_MULTIPLIER + Constants.GEOFENCE_INNER_RADIUS_ADDEND
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(Constants.GEOFENCE_NOTIFICATION_RESPONSIVENESS)
                    .setLoiteringDelay(Constants.GEOFENCE_LOITERING_DELAY)
                    .setTransitionTypes(
                            Geofence.GEOFENCE_TRANSITION_EXIT |
                                    Geofence.GEOFENCE_TRANSITION_DWELL
                    )
                    .build());
            // The outer geofence extends the place radius by 75 metres
            geofencesList.add(new Geofence.Builder()
                    .setRequestId(Constants.getGeofenceRequestId(Constants.GEOFENCE_TYPE_OUTER, place.getIdPlace(), place.getRadius(), place.getLatitude(), place.getLongitude()))
                    .setCircularRegion(
                            place.getLatitude(),
                            place.getLongitude(),
                            place.getRadius() * Constants.GEOFENCE_OUTER_RADIUS_MULTIPLIER + Constants.GEOFENCE_OUTER_RADIUS_ADDEND
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(Constants.GEOFENCE_NOTIFICATION_RESPONSIVENESS)
                    .setLoiteringDelay(Constants.GEOFENCE_LOITERING_DELAY)
                    .setTransitionTypes(
                            Geofence.GEOFENCE_TRANSITION_EXIT |
                                    Geofence.GEOFENCE_TRANSITION_DWELL
                    )
                    .build());
        }
    }
}
