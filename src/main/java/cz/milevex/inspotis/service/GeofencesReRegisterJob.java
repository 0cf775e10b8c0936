/*
 * Re-registers the signed-in user's geofences as a persisted background job that runs only with
 * network, sending transitions to GeofencesTransitionIntentService. onRun blocks on each step in
 * turn: it connects a GoogleApiClient, removes the geofences tied to the transition PendingIntent,
 * fetches the user's places, turns them into Geofence objects through
 * GeofencesIntentService.populateGeofenceList, and adds them with a dwell initial trigger. Each
 * outcome is reported as a Toast posted to the main looper, because onRun is not on the UI thread.
 * A thrown exception makes the job queue call shouldReRunOnThrowable, which retries with a growing
 * delay. When the job is cancelled, onCancel shows a connection error.
 */
package cz.milevex.inspotis.service;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class GeofencesReRegisterJob extends Job {
    private static final int PRIORITY = 1;
    protected static final String TAG = "GeofencesReRegisterJ";

    /**
     * Priority 1; requireNetwork holds the job until a network is available, and persist keeps it
     * queued across app restarts.
     */
    public GeofencesReRegisterJob() {
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    /**
     * Nothing is needed at queue time; all the work happens in onRun.
     */
    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        /****************  clean before new registration ****************/
        Intent intent = new Intent(getApplicationContext(), GeofencesTransitionIntentService.class);
        // PendingIntents are matched by target component and request code. Using code 0 each time
        // means the removal below reaches geofences added in earlier runs with an equivalent
        // PendingIntent. FLAG_UPDATE_CURRENT reuses that same identity.
        PendingIntent geofencePendingIntent = PendingIntent.getService(
                getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Connect to the Google Play services
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(LocationServices.API).build();
        // Blocks this job thread until the connection resolves, so every later call can use the
        // client directly.
        ConnectionResult connectionResult = googleApiClient.blockingConnect();
        // The client is disconnected however the run ends, also when it throws to run again
        try {
            // Throwing here goes to shouldReRunOnThrowable, and the job is retried after a backoff
            // delay.
            if (!connectionResult.isSuccess()) {
                // TODO: handle failure, maybe post to UI toast
                Log.e(TAG, "connection failed: " + connectionResult.getErrorMessage());
                // to run job again
                throw new Exception();
            }

            // note: not addGeofences OR removeGeofences listener/callback
            final PendingResult<Status> removePendingResult = LocationServices.GeofencingApi.removeGeofences(
                    googleApiClient,
                    geofencePendingIntent
            );
            // Here we wait for the operation to finish and consequently add new geofences to the service
            // because we use addGeofences directly here we don't need operation callback
            final Result removeResult = removePendingResult.await();
            // await blocks until Play services finishes the removal, so adding never overlaps a
            // removal that is still running.
            final Status removeStatus = removeResult.getStatus();

            // If removal fails, the status code is shown and logged, and the run ends without
            // throwing, so no retry follows.
            if (removeStatus.isSuccess()) {
                // successfully removed all geofences before registering new ones -> add them
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Toasts must be created on the main thread, so each one is posted through
                        // a Handler on the main looper.
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.location_auto_detection_restarted), Toast.LENGTH_SHORT).show();
                    }
                });

                // get places of current signed in user
                InspotisUser user = InspotisUser.getInstance(getApplicationContext());
                InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
                // execute is a synchronous Retrofit call. An IOException thrown here ends the run
                // and leads to a retry.
                Response<List<InspotisUserPlace>> placesResponse = model.getPlaces(user.getToken()).execute();
                // isSuccessful is true only for HTTP 2xx codes. Any other code shows
                // response_error with that code and ends without a retry.
                if (placesResponse.isSuccessful()) {
                    ArrayList<Geofence> geofenceList = new ArrayList<>();
                    // Populate a list of geofences.
                    GeofencesIntentService.populateGeofenceList(geofenceList, placesResponse.body());
                    // With no places there is nothing to register: an empty request would throw.
                    if (geofenceList.isEmpty()) {
                        // The old geofences have already been removed, so a user with no places
                        // ends with none registered. The finally block still disconnects.
                        return;
                    }
                    // The network call may take a while, so the connection is checked again before
                    // adding; a dropped client throws to retry.
                    if (!googleApiClient.isConnected()) {
                        Log.e(TAG, "Google api client not connected");
                        // to run job again
                        throw new Exception();
                    }
                    // addGeofences needs fine location permission. Without it, the denial is
                    // logged and shown, and no retry happens.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                        // With DWELL as the initial trigger, a device already inside a geofence
                        // gets a DWELL event after loitering, rather than an ENTER. The transition
                        // service handles only DWELL and EXIT.
                        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);

                        builder.addGeofences(geofenceList);
                        // The GeofenceRequest object.
                        GeofencingRequest geofencingRequest = builder.build();

                        final PendingResult<Status> addPendingResult = LocationServices.GeofencingApi.addGeofences(
                                googleApiClient,
                                geofencingRequest,
                                geofencePendingIntent
                        );
                        // Here we wait for the operation to finish.
                        // TODO: maybe handle result operation in separated thread?
                        final Result addResult = addPendingResult.await();
                        // Blocks until registration completes. The status decides which of the two
                        // toasts is shown.
                        final Status addStatus = addResult.getStatus();
                        // Success and failure both end the run normally. A failure only shows and
                        // logs the status code.
                        if (addStatus.isSuccess()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.location_auto_detection_on), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.location_auto_detection_error) + " " + String.valueOf(addStatus.getStatusCode()), Toast.LENGTH_SHORT).show();
                                }
                            });
                            Log.e(TAG, getApplicationContext().getString(R.string.location_auto_detection_error) + " " + String.valueOf(addStatus.getStatusCode()));
                        }
                    } else {
                        // permission denied, fix this error
                        // TODO: send info to push service to display big hint why geofences fail
                        Log.e(TAG, getApplicationContext().getString(R.string.permission_denied));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // unsuccessful response
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), String.format(getApplicationContext().getString(R.string.response_error), placesResponse.code()), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.location_auto_detection_error) + " " + String.valueOf(removeStatus.getStatusCode()), Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e(TAG, getApplicationContext().getString(R.string.location_auto_detection_error) + " " + String.valueOf(removeStatus.getStatusCode()));
            }
        } finally {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        // Every throwable is retried. The delay starts at 1000 ms and doubles with each run, for
        // example 1000, 2000, 4000 ms. Once the queue's run limit is reached, the job is
        // cancelled.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // Runs for any cancel reason and throwable, and always shows the same connection_error
        // message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.connection_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
