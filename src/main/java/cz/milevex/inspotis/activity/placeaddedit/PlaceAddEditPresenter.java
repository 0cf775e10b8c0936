/*
 * Runs the add/edit screen for a user place. The constructor checks the given id: with no id it
 * prepares a blank place with the default radius, and with an id it prepares a loader for the
 * stored place. start either shows the blank place right away or starts that loader. Member add
 * and remove calls change the held place and mirror each change to the view. savePlace and
 * removePlace send a remote call with the user's token, and on success they show the result and,
 * when location auto detection is on, queue a geofence re-registration job. mPlace is the shared
 * state: in edit mode it holds only the id until onLoadFinished replaces it with the loaded place.
 */
package cz.milevex.inspotis.activity.placeaddedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.InspotisApplication;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.UserPlaceLoader;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.service.GeofencesReRegisterJob;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The presenter is its own loader callback, so start can pass this to initLoader, and
 * onCreateLoader hands back the loader built in the constructor.
 */
class PlaceAddEditPresenter implements PlaceAddEditContract.Presenter,
        LoaderManager.LoaderCallbacks<InspotisUserPlace> {

    protected static final String TAG = "PlaceAddEditP";

    // layout views
    private final PlaceAddEditContract.View mPlaceView;

    // data source
    private final InspotisRemoteDataSource mModel;

    // edited place
    private InspotisUserPlace mPlace;

    // context
    private final Context mContext;

    // loader for place
    private final UserPlaceLoader mPlaceLoader;
    /**
     * start and onLoadFinished must both use this id, because the same loader is started in one
     * and destroyed in the other.
     */
    private static final int PLACE_LOADER_ID = 1;

    // loader manager for places loader
    private final LoaderManager mLoaderManager;

    /**
     * Initiates the presenter.
     *
     * @param context used for fetching translation etc.
     * @param loaderManager used for placeloader initiation
     * @param placeView reference to view, which is controlled by this presenter
     * @param idPlace can be null - new place is going to be created
     */
    PlaceAddEditPresenter(final Context context,
                          final LoaderManager loaderManager,
                          final PlaceAddEditContract.View placeView,
                          final String idPlace) {
        mContext = context;
        mLoaderManager = loaderManager;
        mPlaceView = placeView;
        mModel = InspotisRemoteDataSource.getInstance();

        // A non-null id means edit mode. The place gets only its id so isNewPlace reports false,
        // and the rest of its data arrives later through the loader.
        if (idPlace != null) {
            Log.d(TAG, "existing place");
            // editing existing place
            // create new place instance
            mPlace = new InspotisUserPlace();
            mPlace.setIdPlace(idPlace);
            mPlaceLoader = new UserPlaceLoader(idPlace, context);
        } else {
            Log.d(TAG, "new place");
            // No loader is built on this path. onCreateLoader returns that field, so only the edit
            // path may start the loader.
            mPlace = new InspotisUserPlace();
            mPlace.setRadius(Constants.PLACE_RADIUS_DEFAULT);
            mPlaceLoader = null;
        }

    }

    @Override
    public void start() {
        // A new place is shown straight from memory. An existing one waits for the loader, which
        // goes through onCreateLoader and later onLoadFinished.
        if (isNewPlace()) {
            // new place
            // show place to view
            mPlaceView.showPlace(mPlace);
            // give the members to place view
            mPlaceView.showPlaceUserMembers(mPlace.getUserMembers());
        } else {
            // existing place
            // run loader...
            mLoaderManager.initLoader(PLACE_LOADER_ID, null, this);
        }
    }

    @Override
    public void onAddMemberClick() {
        // user requested to add member
        // show the view which will display current user friends
        mPlaceView.showPersonPicker(mPlace.getUserMembers());
    }

    /**
     * The same member object goes into both the user member list and the shared member list, with
     * an empty list as its last argument. removePlaceUserMember takes it out of both, which keeps
     * the two lists in step.
     */
    @Override
    public void addPlaceUserMember(InspotisPerson person) {
        // create member instance from person
        final InspotisMember newMember = new InspotisMember(
                person.getIdUser(),
                person.getName(),
                person.getPhoneNumber(),
                person.getImageUrl(),
                person.getImageTimestamp(),
                new ArrayList<>());
        // put to place
        mPlace.getUserMembers().add(newMember);
        mPlace.getSharedMembers().add(newMember);
        mPlaceView.addPlaceUserMember(newMember);
    }

    @Override
    public void removePlaceUserMember(InspotisMember member) {
        // remove member from place
        mPlace.getUserMembers().remove(member);
        mPlace.getSharedMembers().remove(member);
        // reflect to view in addition
        mPlaceView.removePlaceUserMember(member);
    }

    /**
     * The form values are written into the held place before the request, so the request and the
     * view's success callbacks both carry the updated name, position and radius.
     */
    @Override
    public void savePlace(String name,
                          final double latitude,
                          final double longitude,
                          final int radius) {
        // set all to place
        mPlace.setName(name);
        mPlace.setLatitude(latitude);
        mPlace.setLongitude(longitude);
        mPlace.setRadius(radius);

        // start the loading
        mPlaceView.setLoadingIndicator(true);

        // fetch valid user instance
        final InspotisUser user = InspotisUser.getInstance(mContext);

        // A place without an id has not been stored yet, so it is created. Otherwise the update
        // call addresses it by its id.
        if (isNewPlace()) {
            // running new place creation
            Call<Void> call = mModel.createPlace(user.getToken(), mPlace);
            // enqueue runs the request asynchronously. Each outcome clears the loading indicator
            // first, so the indicator never stays on after either a response or a failure.
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    mPlaceView.setLoadingIndicator(false);
                    if (response.isSuccessful()) {
                        mPlaceView.showSuccessfullyCreatedPlace(mPlace);
                        Log.d(TAG, "place event added");
                        // update geofences if necessary
                        final SharedPreferences sp = mContext.getSharedPreferences(
                                Constants.LOCATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                        // Geofencing counts as off when the preference was never written, because
                        // the read defaults to false.
                        final boolean isGeofencing = sp.getBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false);
                        // Re-registration is queued only after a successful save, so the geofences
                        // are rebuilt once the server has the changed place.
                        if (isGeofencing) {
                            // geofencing currently turned on, reregister them
                            InspotisApplication.getInstance().getJobManager()
                                    .addJobInBackground(new GeofencesReRegisterJob());
                        }
                    } else {
                        // show error message
                        mPlaceView.showError(String.format(
                                mContext.getString(R.string.response_error), response.code()));
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    mPlaceView.setLoadingIndicator(false);
                    // String.valueOf keeps the log call working when the throwable has no message.
                    Log.d(TAG, String.valueOf(t.getMessage()));
                    mPlaceView.showError(mContext.getString(R.string.connection_error));
                }
            });
        } else {
            Call<Void> call = mModel.setPlace(user.getToken(), mPlace.getIdPlace(), mPlace);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    mPlaceView.setLoadingIndicator(false);
                    if (response.isSuccessful()) {
                        mPlaceView.showSuccessfullyEditedPlace(mPlace);
                        Log.d(TAG, "place event added");
                        // update geofences if necessary
                        final SharedPreferences sp = mContext.getSharedPreferences(
                                Constants.LOCATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                        final boolean isGeofencing = sp.getBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false);
                        if (isGeofencing) {
                            // geofencing currently turned on, reregister them
                            InspotisApplication.getInstance().getJobManager()
                                    .addJobInBackground(new GeofencesReRegisterJob());
                        }
                    } else {
                        // A completed but unsuccessful response fills the response_error format
                        // string with the HTTP status code, for example 404.
                        mPlaceView.showError(String.format(
                                mContext.getString(R.string.response_error), response.code()));
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    mPlaceView.setLoadingIndicator(false);
                    Log.d(TAG, String.valueOf(t.getMessage()));
                    mPlaceView.showError(mContext.getString(R.string.connection_error));
                }
            });
        }
    }

    /**
     * Follows the same callback flow as savePlace: the indicator is cleared on every outcome, and
     * success reports the removed place and may queue geofence re-registration.
     */
    @Override
    public void removePlace() {
        mPlaceView.setLoadingIndicator(true);
        // fetch valid user instance
        final InspotisUser user = InspotisUser.getInstance(mContext);
        Call<Void> call = mModel.removePlace(user.getToken(), mPlace.getIdPlace());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                mPlaceView.setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    mPlaceView.showSuccessfullyRemovedPlace(mPlace);
                    Log.d(TAG, "place event removed");
                    // update geofences if necessary
                    final SharedPreferences sp = mContext.getSharedPreferences(
                            Constants.LOCATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    final boolean isGeofencing = sp.getBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false);
                    if (isGeofencing) {
                        // geofencing currently turned on, reregister them
                        InspotisApplication.getInstance().getJobManager()
                                .addJobInBackground(new GeofencesReRegisterJob());
                    }
                } else {
                    mPlaceView.showError(String.format(
                            mContext.getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                mPlaceView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mPlaceView.showError(mContext.getString(R.string.connection_error));
            }
        });
    }

    @Override
    public Loader<InspotisUserPlace> onCreateLoader(int id, Bundle args) {
        mPlaceView.setLoadingIndicator(true);
        // Returns the loader made in the constructor rather than building one here, and that
        // loader is null for a new place.
        return mPlaceLoader;
    }

    @Override
    public void onLoadFinished(Loader<InspotisUserPlace> loader, InspotisUserPlace data) {
        // The loader is destroyed on its first result, so the place is loaded once and later
        // content changes are not delivered again.
        mLoaderManager.destroyLoader(PLACE_LOADER_ID);
        mPlaceView.setLoadingIndicator(false);

        if (data != null) {
            // Replacing mPlace means later member edits and saves act on the loaded place,
            // including its id and member lists.
            mPlace = data;
            // update the view
            mPlaceView.showPlace(data);
            // update view with shared members
            mPlaceView.showPlaceUserMembers(data.getUserMembers());
        } else {
            // A null result is reported as a connection error, and mPlace keeps only its id.
            Log.d(TAG, "Places loader data is null");
            mPlaceView.showError(mContext.getString(R.string.connection_error));
        }
    }

    @Override
    public void onLoaderReset(Loader<InspotisUserPlace> loader) {
        // nothing to do
    }

    /**
     * A place counts as new while it has no id. The constructor sets an id only in edit mode.
     */
    private boolean isNewPlace() {
        return mPlace.getIdPlace() == null;
    }


}
