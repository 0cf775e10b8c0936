package cz.milevex.inspotis.model.source;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import cz.milevex.inspotis.model.InspotisMember;

import java.util.List;

/**
 * Loads the members of the current user through the member repository. A clean cached list is delivered
 * at once; while started, the loader observes the repository and reloads when it changes.
 */
public class MembersLoader extends AsyncTaskLoader<List<InspotisMember>>
        implements MemberRepository.InspotisPersonsRepositoryObserver {

    /**
     * The shared repository that caches the members and notifies this loader of changes.
     */
    private MemberRepository mRepository;

    public MembersLoader(Context context, MemberRepository repository) {
        super(context);
        mRepository = repository;
    }

    // The repository gives null when the members could not be loaded.
    @Override
    public List<InspotisMember> loadInBackground() {
        // Runs on a background thread.
        return mRepository.getPersons();
    }

    @Override
    public void deliverResult(List<InspotisMember> data) {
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
        // Deliver the cached members at once if they are up to date.
        if (mRepository.cachedPersonsAvailable()) {
            deliverResult(mRepository.getCachedPersons());
        }

        // Registered before the change flag is read, so a change that comes in between still
        // forces a load while started.
        mRepository.addContentObserver(this);

        // Load when the repository changed while stopped or its cache is missing or stale.
        if (takeContentChanged() || !mRepository.cachedPersonsAvailable()) {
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
    public void onPersonsChanged() {
        // Reloads when started, otherwise remembers the change for the next start.
        onContentChanged();
    }
}
