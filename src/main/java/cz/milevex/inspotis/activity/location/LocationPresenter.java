package cz.milevex.inspotis.activity.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.UserPlaceRepository;
import cz.milevex.inspotis.model.source.UserPlacesLoader;

import java.util.ArrayList;
import java.util.List;

class LocationPresenter implements LocationContract.Presenter {

    protected static final String TAG = "LocationP";

    /**
     * Id of the loader of user places.
     */
    private static final int PLACES_LOADER_ID = 1;
    private final Context mContext;
    private final LoaderManager mLoaderManager;
    private final LocationContract.View mView;
    private UserPlacesLoader mPlacesLoader;

    private List<InspotisUserPlace> mUserPlaces;
    private boolean mFlagMyLocationClicked;
    private boolean mFlagFirstLoaderStart;

    LocationPresenter(Context context, LoaderManager loaderManager, LocationContract.View view) {
        mContext = context;
        mLoaderManager = loaderManager;
        mView = view;
        UserPlaceRepository placeRepository =
                UserPlaceRepository.getInstance(context);
        mPlacesLoader = new UserPlacesLoader(mContext, placeRepository);
        mUserPlaces = new ArrayList<>();
        mFlagMyLocationClicked = false;
        mFlagFirstLoaderStart = true;
    }

    /**
     * initLoader reuses an existing loader with this id after a configuration change. In that case
     * onCreateLoader is not called, so the loader field takes the loader initLoader hands back.
     */
    @Override
    public void start() {
        //create or load loader
        mPlacesLoader = (UserPlacesLoader) mLoaderManager.initLoader(PLACES_LOADER_ID, null,
                new LoaderManager.LoaderCallbacks<List<InspotisUserPlace>>() {
                    @Override
                    public Loader<List<InspotisUserPlace>> onCreateLoader(int id, Bundle args) {
                        mView.setLoadingIndicator(true);
                        Log.d(TAG, "Places loader created");
                        return mPlacesLoader;
                    }

                    @Override
                    public void onLoadFinished(Loader<List<InspotisUserPlace>> loader,
                                               List<InspotisUserPlace> data) {
                        mView.setLoadingIndicator(false);
                        Log.d(TAG, "Places loader finished");
                        if (data != null) {
                            Log.d(TAG, "Places loader data is not null");
                            //we have data, can be empty at start, data list
                            mUserPlaces = data;
                            mView.showUserPlaces(mUserPlaces);
                            //center map on those places
                            if (mFlagFirstLoaderStart) {
                                mView.animateMapToPlaces(mUserPlaces);
                                mFlagFirstLoaderStart = false;
                            }
                        } else {
                            Log.d(TAG, "Places loader data is null");
                            //we have no data, we show error
                            mView.showError(mContext.getString(R.string.connection_error));
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<List<InspotisUserPlace>> loader) {
                        // nothing
                    }
                });
    }

    @Override
    public void getMyLocation() {
        // The next fix moves the camera once and clears this flag.
        mFlagMyLocationClicked = true;
    }

    @Override
    public void locationChange(Location location) {
        // mUserPlaces is empty until the first successful load, so nothing is drawn before it.
        mView.showUserPlaces(mUserPlaces);
        if (mFlagMyLocationClicked) {
            mView.animateMapToLocation(location);
            mFlagMyLocationClicked = false;
        }
    }

    @Override
    public void geofenceTransitionChange() {
        //simply update icons and circle colors in showing markers here
        mView.showUserPlaces(mUserPlaces);
    }

    @Override
    public void messageStatusEntered() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        // forceLoad delivers through the initLoader callbacks, which clear the loading indicator.
        // It only works after start() has registered the loader.
        mPlacesLoader.forceLoad();
    }

    @Override
    public void messageStatusExited() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        mPlacesLoader.forceLoad();
    }

    @Override
    public void messageMemberAdded() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        mPlacesLoader.forceLoad();
    }

    @Override
    public void messageMemberAlsoAdded() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        mPlacesLoader.forceLoad();
    }

    @Override
    public void messageMemberRemoved() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        mPlacesLoader.forceLoad();
    }

    @Override
    public void messagePlaceAdded() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        mPlacesLoader.forceLoad();
    }

    @Override
    public void messagePlaceUpdated() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        mPlacesLoader.forceLoad();
    }

    @Override
    public void messagePlaceRemoved() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        mPlacesLoader.forceLoad();
    }

    @Override
    public void userStatusChange() {
        //update status markers and display again
        mView.setLoadingIndicator(true);
        mPlacesLoader.forceLoad();
    }
}
