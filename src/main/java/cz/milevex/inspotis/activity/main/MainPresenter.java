/*
 * Drives the main screen from three LoaderManager loaders, one each for the signed-in user, the
 * user's places and the members, plus a direct server call to remove a place. start checks for a
 * saved token and, if there is one, registers the user loader. startPlacesLoader and
 * startMembersLoader register the other two loaders and are called separately;
 * MembersFragment.onResume calls the members one. The places and members loaders are built in the
 * constructor and handed back from onCreateLoader, while the user loader is built only in start.
 * So refresh and the message methods, which call forceLoad on the loaders, expect start to have
 * found a token first.
 */
package cz.milevex.inspotis.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.InspotisApplication;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.MemberRepository;
import cz.milevex.inspotis.model.source.MembersLoader;
import cz.milevex.inspotis.model.source.UserLoader;
import cz.milevex.inspotis.model.source.UserPlaceRepository;
import cz.milevex.inspotis.model.source.UserPlacesLoader;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.service.GeofencesIntentService;
import cz.milevex.inspotis.service.GeofencesReRegisterJob;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class MainPresenter implements MainContract.Presenter {

    protected static final String TAG = "MainP";

    // Loader IDs of all loaders, used in this presenter
    private static final int USER_LOADER_ID = 1;
    /**
     * Each id must stay distinct within this LoaderManager, since initLoader with an id already in
     * use returns that existing loader instead of creating one.
     */
    private static final int PLACES_LOADER_ID = 2;
    private static final int MEMBERS_LOADER_ID = 3;

    private final LoaderManager mLoaderManager;
    /**
     * Set in start only when a token exists; refresh and most message methods call forceLoad on
     * it.
     */
    private UserLoader mUserLoader;
    private UserPlacesLoader mPlacesLoader;

    private MembersLoader mMembersLoader;

    private Context mContext;

    private final MainContract.View mMainView;
    private final InspotisRemoteDataSource mModel;

    MainPresenter(Context context, LoaderManager loaderManager,
                  MainContract.View mainView) {

        this.mLoaderManager = loaderManager;

        this.mContext = context;

        this.mMainView = mainView;
        this.mModel = InspotisRemoteDataSource.getInstance();

        UserPlaceRepository userPlaceRepository = UserPlaceRepository.getInstance(context);
        MemberRepository memberRepository = MemberRepository.getInstance(context);

        // data will be loaded only after loader is created
        this.mPlacesLoader = new UserPlacesLoader(mContext, userPlaceRepository);
        this.mMembersLoader = new MembersLoader(mContext, memberRepository);

    }

    @Override
    public void start() {
        mMainView.setLoadingIndicator(true);

        // If user is not logged in (has no token),
        // open LoginActivity and close MainActivity.
        // Otherwise, continue in this activity.
        InspotisUser.setInstance(mContext, null);
        InspotisUser inspotisUser = InspotisUser.getInstance(mContext);

        // An empty or null token sends the view to login, and no user loader is registered.
        if (TextUtils.isEmpty(inspotisUser.getToken())) {
            mMainView.showLogIn();
        } else {
            // load and save the user
            mUserLoader = new UserLoader(mContext, inspotisUser.getToken());
            // initLoader calls onCreateLoader only when no loader with this id exists yet;
            // otherwise the existing loader is reused, so the field takes the one it hands back.
            mUserLoader = (UserLoader) mLoaderManager.initLoader(USER_LOADER_ID, null, new LoaderManager.LoaderCallbacks<InspotisUser>() {
                @Override
                public Loader<InspotisUser> onCreateLoader(int id, Bundle args) {
                    mMainView.setLoadingIndicator(true);
                    Log.d(TAG, "User loader created");
                    return mUserLoader;
                }

                @Override
                public void onLoadFinished(Loader<InspotisUser> loader, InspotisUser data) {
                    mMainView.setLoadingIndicator(false);
                    Log.d(TAG, "User loader finished");
                    // A null result counts as a failed load. The saved user is replaced only when
                    // data arrives, and showFragments follows showUser so the fragments come after
                    // the user is shown.
                    if (data != null) {
                        Log.d(TAG, "User loader data is not null");
                        InspotisUser.setInstance(mContext, data);
                        mMainView.showUser(data);
                        mMainView.showFragments();
                    } else {
                        Log.d(TAG, "User loader data is null");
                        mMainView.showError(mContext.getString(R.string.connection_error));
                    }
                }

                @Override
                public void onLoaderReset(Loader<InspotisUser> loader) {
                }
            });
        }
    }

    @Override
    public void startPlacesLoader() {
        // Same reuse rule as the user loader: when a loader with this id already exists,
        // initLoader returns it and this field follows it.
        mPlacesLoader = (UserPlacesLoader) mLoaderManager.initLoader(PLACES_LOADER_ID, null, new LoaderManager.LoaderCallbacks<List<InspotisUserPlace>>() {
            @Override
            public Loader<List<InspotisUserPlace>> onCreateLoader(int id, Bundle args) {
                mMainView.setLoadingIndicator(true);
                Log.d(TAG, "Places loader created");
                return mPlacesLoader;
            }

            @Override
            public void onLoadFinished(Loader<List<InspotisUserPlace>> loader, List<InspotisUserPlace> data) {
                // This callback and the other onLoadFinished callbacks each switch the shared
                // indicator off, so during a refresh it goes off as soon as the first loader
                // finishes.
                mMainView.setLoadingIndicator(false);
                Log.d(TAG, "Places loader finished");
                if (data != null) {
                    Log.d(TAG, "Places loader data is not null");
                    mMainView.showUserPlaces(data);
                    // The full list goes to showUserPlaces, then the places the user is in now are
                    // picked out into two parallel lists. For example, take places A with status
                    // in, B with status out and C with no status: only A is kept, so userInPlaces
                    // holds A and userInPlacesNames holds A's name at index 0. A place with a null
                    // status counts as not in.
                    List<String> userInPlacesNames = new ArrayList<>();
                    List<InspotisUserPlace> userInPlaces = new ArrayList<>();
                    for (InspotisUserPlace userPlace: data) {
                        if (userPlace.getStatus() != null && userPlace.getStatus().isIn()) {
                            userInPlaces.add(userPlace);
                            userInPlacesNames.add(userPlace.getName());
                        }
                    }
                    mMainView.showUserInPlaces(userInPlaces, userInPlacesNames);
                } else {
                    Log.d(TAG, "Places loader data is null");
                    mMainView.showError(mContext.getString(R.string.connection_error));
                }
            }

            @Override
            public void onLoaderReset(Loader<List<InspotisUserPlace>> loader) {
            }
        });
    }

    @Override
    public void startMembersLoader() {
        // Mirrors the places registration. Because it runs on every resume of MembersFragment,
        // initLoader's reuse keeps repeated calls from creating new loaders.
        mMembersLoader = (MembersLoader) mLoaderManager.initLoader(MEMBERS_LOADER_ID, null, new LoaderManager.LoaderCallbacks<List<InspotisMember>>() {
            @Override
            public Loader<List<InspotisMember>> onCreateLoader(int id, Bundle args) {
                mMainView.setLoadingIndicator(true);
                Log.d(TAG, "Members loader created");
                return mMembersLoader;
            }

            @Override
            public void onLoadFinished(Loader<List<InspotisMember>> loader, List<InspotisMember> data) {
                mMainView.setLoadingIndicator(false);
                Log.d(TAG, "Members loader finished");
                if (data != null) {
                    Log.d(TAG, "Members loader data is not null");
                    mMainView.showMembers(data);
                } else {
                    Log.d(TAG, "Members loader data is null");
                    mMainView.showError(mContext.getString(R.string.connection_error));
                }
            }

            @Override
            public void onLoaderReset(Loader<List<InspotisMember>> loader) {
            }
        });
    }

    /**
     * search, searchExpand and searchCollapse are accepted but do nothing here.
     */
    @Override
    public void search(String newText) {

    }

    @Override
    public void searchExpand(MenuItem item) {

    }

    @Override
    public void searchCollapse(MenuItem item) {

    }

    @Override
    public void refresh() {

        // forceLoad on each loader starts a new load, and its result reaches the onLoadFinished
        // callbacks registered above, which update the view.
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    /**
     * GeofencesIntentService is started in both cases; only the intent differs, built by the add
     * or the remove factory.
     */
    @Override
    public void toggleLocationAutoDetection(boolean isChecked) {
        // handle Auto Detecting (Geofences)
        if (isChecked) {
            // run Geofences IntentService to register geofences
            Intent geofencesServiceIntent = GeofencesIntentService.getStartIntentAdd(mContext);
            mContext.startService(geofencesServiceIntent);
        } else {
            // run Geofences IntentService to delete all geofences registered by the app
            Intent geofencesServiceIntent = GeofencesIntentService.getStartIntentRemove(mContext);
            mContext.startService(geofencesServiceIntent);
        }
    }

    @Override
    public void messageStatusEntered() {
        // Unlike the other message methods, an entered-status message reloads only places and
        // members, not the user.
        mMainView.setLoadingIndicator(true);

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    @Override
    public void messageStatusExited() {
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    /**
     * This and the other member and place message methods, like messageStatusExited and
     * userStatusChange, reload all three loaders alike.
     */
    @Override
    public void messageMemberAdded() {
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    @Override
    public void messageMemberAlsoAdded() {
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    @Override
    public void messageMemberRemoved() {
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    @Override
    public void messagePlaceAdded() {
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    @Override
    public void messagePlaceUpdated() {
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    @Override
    public void messagePlaceRemoved() {
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    @Override
    public void userStatusChange() {
        mMainView.setLoadingIndicator(true);

        // refresh user
        mUserLoader.forceLoad();

        // refresh places
        mPlacesLoader.forceLoad();

        // refresh members
        mMembersLoader.forceLoad();
    }

    @Override
    public void editUserPlace(InspotisUserPlace place) {
        // Only the place id is handed to the view.
        mMainView.showUserPlaceEdit(place.getIdPlace());
    }

    @Override
    public void removeUserPlace(InspotisUserPlace place) {
        // Removal goes straight to the server with the saved user's token; the loaders are not
        // reloaded by this method.
        mMainView.setLoadingIndicator(true);
        InspotisUser user = InspotisUser.getInstance(mContext);
        Call<Void> call = mModel.removePlace(user.getToken(), place.getIdPlace());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The indicator goes off for any response, before success is checked.
                mMainView.setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    // successfully removed place event
                    mMainView.showSuccessfullyRemovedPlace();
                    Log.d(TAG, "place event removed");

                    // check if app has location detection (geofences) on
                    if (mContext.getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(
                            Constants.LOCATION_AUTO_DETECTION_KEY, false)) {
                        // The auto-detection flag is read from private location preferences and
                        // counts as false when absent. Only when it is true is a
                        // GeofencesReRegisterJob queued on the application's job manager, and this
                        // callback does not wait for the job.
                        InspotisApplication app = InspotisApplication.getInstance();
                        // Geofences re-register job
                        app.getJobManager().addJobInBackground(new GeofencesReRegisterJob());
                    }
                } else {
                    mMainView.showError(String.format(
                            mContext.getString(R.string.response_error),
                            response.code()));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // No response at all, such as a network error, is logged and shown as the generic
                // connection error.
                mMainView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mMainView.showError(mContext.getString(R.string.connection_error));
            }
        });
    }
}
