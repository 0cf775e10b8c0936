/*
 * Shows one place and acts on it. Its data comes from a loader, and the latest loaded copy is
 * cached in mPlace. Each user action reads the place id or members from mPlace and sends an
 * asynchronous Retrofit call with the user's token. Most successful calls then run forceLoad on
 * the shared loader. That reload comes back through onLoadFinished, which refreshes mPlace and
 * every part of the view. Push notifications skip the request and only force that reload. start
 * has to run first so the LoaderManager registers the loader built in the constructor.
 */
package cz.milevex.inspotis.activity.place;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.UserPlaceLoader;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PlacePresenter implements PlaceContract.Presenter, LoaderManager.LoaderCallbacks<InspotisUserPlace> {

    protected static final String TAG = "PlaceP";
    /**
     * The key under which initLoader registers or reuses the place loader.
     */
    private static final int PLACE_LOADER_ID = 1;
    private final Context mContext;
    private final LoaderManager mLoaderManager;
    private final PlaceContract.View mPlaceView;
    private final InspotisRemoteDataSource mModel;
    private UserPlaceLoader mPlaceLoader;
    /**
     * Starts as a placeholder with only the id set by this class. Every non-null loader result
     * replaces it, so actions use whatever was loaded last.
     */
    private InspotisUserPlace mPlace;

    PlacePresenter(Context context, LoaderManager loaderManager, PlaceContract.View placeView, String placeId) {
        mContext = context;
        mLoaderManager = loaderManager;
        mPlaceView = placeView;
        mModel = InspotisRemoteDataSource.getInstance();
        mPlace = new InspotisUserPlace();
        // Setting the id here lets requests address the place even before the first load has
        // finished.
        mPlace.setIdPlace(placeId);
        // Kept as a field so the callbacks can call forceLoad on it directly; onCreateLoader hands
        // back this same instance when no loader exists yet.
        mPlaceLoader = new UserPlaceLoader(placeId, context);
    }

    @Override
    public void start() {
        // initLoader reuses an existing loader with this id, so calling start again does not
        // create a second loader; the field takes the one it hands back.
        mPlaceLoader = (UserPlaceLoader) mLoaderManager.initLoader(PLACE_LOADER_ID, null, this);
    }

    @Override
    public void setPlaceImage(Uri uri) {
        // Every path below turns the indicator off again: the response callback, the failure
        // callback, or the IOException catch.
        mPlaceView.setLoadingIndicator(true);
        try {
            // Reads the full-size image behind the content Uri. A read failure throws IOException
            // and is handled by the catch below.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            // Downscale so the image fits within 640x320, keeping its aspect ratio
            float ratio = Math.max((float) originalWidth / Constants.PLACE_IMAGE_MAX_WIDTH,
                    (float) originalHeight / Constants.PLACE_IMAGE_MAX_HEIGHT);
            // A ratio of 1 or less means the image already fits, so it is never upscaled.
            if (ratio > 1) {
                // The int casts truncate, so a scaled side can come out a pixel short of the exact
                // quotient.
                int newWidth = (int)(originalWidth / ratio);
                int newHeight = (int)(originalHeight / ratio);
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                // The scaled copy is a separate bitmap, so the original's pixel memory is released
                // right away.
                bitmap.recycle();
                bitmap = newBitmap;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Encodes at JPEG quality 100 into memory, and the whole byte stream is handed to the
            // upload call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            InspotisUser user = InspotisUser.getInstance(mContext);
            Call<ResponseBody> call = mModel.setPlaceImage(user.getToken(), mPlace.getIdPlace(), stream);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    mPlaceView.setLoadingIndicator(false);
                    if (response.isSuccessful()) {
                        mPlaceView.showSuccessfullySetPlaceImage();
                        // Reloads the place so the view picks up the new image from the server.
                        mPlaceLoader.forceLoad();
                    } else {
                        // The error text is a format string filled with the HTTP status code.
                        mPlaceView.showError(String.format(mContext.getString(R.string.response_error), response.code()));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    mPlaceView.setLoadingIndicator(false);
                    // String.valueOf turns a null message into the text "null", so the log call
                    // always gets a string.
                    Log.d(TAG, String.valueOf(t.getMessage()));
                    mPlaceView.showError(mContext.getString(R.string.connection_error));
                }
            });
        } catch (IOException e) {
            mPlaceView.setLoadingIndicator(false);
            // No request was sent, so the exception message goes straight to the view.
            mPlaceView.showError(e.getMessage());
        }
    }

    @Override
    public void setPlaceStatus(InspotisStatus.TypeEnum statusType) {
        mPlaceView.setLoadingIndicator(true);
        InspotisUser user = InspotisUser.getInstance(mContext);
        // The first constructor argument is null and only the chosen type is set.
        final InspotisStatus status = new InspotisStatus(null, statusType);
        Call<Void> call = mModel.setPlaceStatus(user.getToken(), mPlace.getIdPlace(), status);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                mPlaceView.setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    // On success the view gets this locally built status rather than a reloaded
                    // one, so no forceLoad runs here.
                    mPlaceView.showPlaceStatus(status);
                    mPlaceView.showSuccessfullySetPlaceStatus(status);
                } else {
                    mPlaceView.showError(String.format(mContext.getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                mPlaceView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mPlaceView.showError(mContext.getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void sendMessageToUserMembers(String messageText) {
        mPlaceView.setLoadingIndicator(true);
        InspotisUser user = InspotisUser.getInstance(mContext);
        ArrayList<String> targetsIds = new ArrayList<>();
        // Targets come from the last loaded copy in mPlace. Members added or removed since then
        // are not reflected until a reload has finished.
        for (InspotisMember userMember : mPlace.getUserMembers()) {
            targetsIds.add(userMember.getIdUser());
        }
        Call<ResponseBody> call = mModel.sendMessage(user.getToken(), messageText, targetsIds);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                mPlaceView.setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    mPlaceView.showSuccessfullySentMessageToUserMembers();
                } else {
                    mPlaceView.showError(String.format(mContext.getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                mPlaceView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mPlaceView.showError(mContext.getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void onAddMemberClick() {
        // No request is made; the view just gets the loaded user members to build its picker.
        mPlaceView.showPersonPicker(mPlace.getUserMembers());
    }

    @Override
    public void addPlaceUserMember(InspotisPerson person) {
        mPlaceView.setLoadingIndicator(true);
        InspotisUser user = InspotisUser.getInstance(mContext);
        Call<Void> call = mModel.createPlaceUserMember(user.getToken(), mPlace.getIdPlace(), person);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                mPlaceView.setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    // forceLoad only starts the reload. Its data arrives later in onLoadFinished,
                    // after the success message has already been shown.
                    mPlaceLoader.forceLoad();
                    mPlaceView.showSuccessfullyAddedUserMember();
                } else {
                    mPlaceView.showError(String.format(mContext.getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                mPlaceView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mPlaceView.showError(mContext.getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void removePlaceUserMember(InspotisMember member) {
        mPlaceView.setLoadingIndicator(true);
        InspotisUser user = InspotisUser.getInstance(mContext);
        // The server call identifies the member to remove by its user id alone.
        Call<Void> call = mModel.removePlaceUserMember(user.getToken(), mPlace.getIdPlace(), member.getIdUser());
        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                mPlaceView.setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    mPlaceLoader.forceLoad();
                    mPlaceView.showSuccessfullyRemovedUserMember();
                } else {
                    mPlaceView.showError(String.format(mContext.getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                mPlaceView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mPlaceView.showError(mContext.getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void removePlaceSharedMember(InspotisMember sharedMember) {
        mPlaceView.setLoadingIndicator(true);
        InspotisUser user = InspotisUser.getInstance(mContext);
        // Shared members are removed through a separate call from user members, and the view is
        // then told with its own success callback.
        Call<Void> call = mModel.removePlaceSharedMember(user.getToken(), mPlace.getIdPlace(), sharedMember.getIdUser());
        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                mPlaceView.setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    mPlaceLoader.forceLoad();
                    mPlaceView.showSuccessfullyRemovedSharedMember();
                } else {
                    mPlaceView.showError(String.format(mContext.getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                mPlaceView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mPlaceView.showError(mContext.getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void messageStatusEntered() {
        // No request is sent. The indicator stays on until the forced reload reaches
        // onLoadFinished.
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public void messageStatusExited() {
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public void messageMemberAdded() {
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public void messageMemberAlsoAdded() {
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public void messageMemberRemoved() {
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public void messagePlaceAdded() {
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public void messagePlaceUpdated() {
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public void messagePlaceRemoved() {
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public void userStatusChange() {
        mPlaceView.setLoadingIndicator(true);
        mPlaceLoader.forceLoad();
    }

    @Override
    public Loader<InspotisUserPlace> onCreateLoader(int id, Bundle args) {
        mPlaceView.setLoadingIndicator(true);
        return mPlaceLoader;
    }

    @Override
    public void onLoadFinished(Loader<InspotisUserPlace> loader, InspotisUserPlace data) {
        mPlaceView.setLoadingIndicator(false);
        if (data != null) {
            // Caching the result here gives later actions the current member lists.
            mPlace = data;
            mPlaceView.showPlace(data);
            mPlaceView.showPlaceUserMembers(data.getUserMembers());
            mPlaceView.showPlaceSharedMembers(data.getSharedMembers());
            mPlaceView.showPlaceStatus(data.getStatus());
        } else {
            Log.d(TAG, "Places loader data is null");
            mPlaceView.showError(mContext.getString(R.string.connection_error));
        }
    }

    @Override
    public void onLoaderReset(Loader<InspotisUserPlace> loader) { }
}
