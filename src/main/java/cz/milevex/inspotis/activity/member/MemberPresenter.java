/*
 * Loads one member through a MemberLoader managed by the activity's LoaderManager and pushes the
 * result to the view. The constructor builds the loader, start registers it under
 * MEMBER_LOADER_ID, and each event method shows the loading indicator and forces a reload. When
 * loading finishes, onLoadFinished hides the indicator and either shows the member and its places
 * or shows a connection error when the loader returned null.
 */
package cz.milevex.inspotis.activity.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.source.MemberLoader;

class MemberPresenter implements MemberContract.Presenter, LoaderManager.LoaderCallbacks<InspotisMember> {
    protected static final String TAG = "MemberP";
    /**
     * Loader id within the activity's LoaderManager; initLoader uses it to find an existing
     * loader.
     */
    private static final int MEMBER_LOADER_ID = 1;
    private final Context mContext;
    private final LoaderManager mLoaderManager;
    private final MemberContract.View mMemberView;
    private MemberLoader mMemberLoader;
    /**
     * Starts as a member holding only the requested id and is replaced by each non-null load
     * result.
     */
    private InspotisMember mMember;

    MemberPresenter(Context context, LoaderManager loaderManager, MemberContract.View memberView, String idUser) {
        mContext = context;
        mLoaderManager = loaderManager;
        mMemberView = memberView;

        mMember = new InspotisMember();
        mMember.setIdUser(idUser);
        // The loader is built once here and returned by onCreateLoader when none exists yet.
        mMemberLoader = new MemberLoader(idUser, context);
    }

    @Override
    public void start() {
        // initLoader reuses an existing loader with this id, and only calls onCreateLoader when
        // none exists, so forceLoad calls go to the loader it hands back.
        mMemberLoader = (MemberLoader) mLoaderManager.initLoader(MEMBER_LOADER_ID, null, this);

    }

    @Override
    public void messageStatusEntered() {
        // Every event handler takes the same two steps: show the indicator, then force the loader
        // to fetch the member again, with the result arriving in onLoadFinished.
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();

    }

    @Override
    public void messageStatusExited() {
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();
    }

    @Override
    public void messageMemberAdded() {
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();
    }

    @Override
    public void messageMemberAlsoAdded() {
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();
    }

    @Override
    public void messageMemberRemoved() {
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();
    }

    @Override
    public void messagePlaceAdded() {
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();

    }

    @Override
    public void messagePlaceUpdated() {
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();

    }

    @Override
    public void messagePlaceRemoved() {
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();
    }

    @Override
    public void userStatusChange() {
        mMemberView.setLoadingIndicator(true);
        mMemberLoader.forceLoad();
    }

    @Override
    public Loader<InspotisMember> onCreateLoader(int id, Bundle args) {
        // Called only when initLoader finds no loader for the id, so the indicator is turned on
        // for that first load.
        mMemberView.setLoadingIndicator(true);
        return mMemberLoader;
    }

    @Override
    public void onLoadFinished(Loader<InspotisMember> loader, InspotisMember data) {
        // The indicator goes off before either outcome, so a failed load does not leave the dialog
        // showing.
        mMemberView.setLoadingIndicator(false);
        if (data != null) {
            mMember = data;
            mMemberView.showMember(data);
            mMemberView.showMemberPlaces(data.getPlaces());
        } else {
            Log.d(TAG, "Member loader data is null");
            // A null result is treated as a connection failure and reported with the
            // connection_error string.
            mMemberView.showError(mContext.getString(R.string.connection_error));
        }
    }

    @Override
    public void onLoaderReset(Loader<InspotisMember> loader) {
        // Do nothing
    }
}
