package cz.milevex.inspotis.model.source;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

/**
 * Loads the current user's places through the place repository. A clean cached list is delivered
 * at once; while started, the loader observes the repository and reloads when it changes.
 */
public class UserPlacesLoader extends AsyncTaskLoader<List<InspotisUserPlace>>
        implements UserPlaceRepository.InspotisPlacesRepositoryObserver {

    /**
     * The shared repository that caches the places and notifies this loader of changes.
     */
    private UserPlaceRepository mRepository;

    public UserPlacesLoader(Context context, UserPlaceRepository repository) {
        super(context);
        mRepository = repository;
    }

    // The repository gives null when the places could not be loaded.
    @Override
    public List<InspotisUserPlace> loadInBackground() {
        // Runs on a background thread.
        return mRepository.getPlaces();
    }

    @Override
    public void deliverResult(List<InspotisUserPlace> data) {
        if (isReset()) {
            // The loader has been reset, the result is not needed.
            return;
        }

        if (isStarted()) {
            // A result that arrives while stopped is dropped; the next start serves it from the
            // cache or loads again.
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Deliver the cached places at once if they are up to date.
        if (mRepository.cachedPlacesAvailable()) {
            deliverResult(mRepository.getCachedPlaces());
        }

        // Registered before the change flag is read, so a change that comes in between still
        // forces a load while started.
        mRepository.addContentObserver(this);

        // Load when the repository changed while stopped or its cache is missing or stale.
        if (takeContentChanged() || !mRepository.cachedPlacesAvailable()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
        // Unregistered so the repository does not notify a stopped loader.
        mRepository.removeContentObserver(this);
    }

    @Override
    protected void onReset() {
        // A reset cancels and unregisters just as a stop does.
        onStopLoading();
    }

    @Override
    public void onPlacesChanged() {
        // Reloads when started, otherwise remembers the change for the next start.
        onContentChanged();
    }
}
