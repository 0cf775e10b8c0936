/*
 * Singleton that sits between callers and a remote and a local UserPlacesDataSource, and keeps an
 * in-memory map of the user's places keyed by place id. getPlaces fetches from the remote source,
 * copies each place into the local source and then rebuilds the map. savePlace and deletePlace
 * write to remote, then to local, then update the map. getPlace always asks the remote source.
 * savePlace, deletePlace and refreshPlaces notify the registered observers synchronously;
 * getPlaces does not.
 */
package cz.milevex.inspotis.model.source;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.local.UserPlacesLocalDataSource;
import cz.milevex.inspotis.model.source.remote.UserPlacesRemoteDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserPlaceRepository implements UserPlacesDataSource{

    /**
     * Carries no data, so a listener must read places back from the repository itself.
     */
    public interface InspotisPlacesRepositoryObserver {
        void onPlacesChanged();
    }

    private static UserPlaceRepository INSTANCE = null;

    /**
     * Observers are called in the order they were registered.
     */
    private List<InspotisPlacesRepositoryObserver> mObservers = new ArrayList<>();

    private final UserPlacesDataSource mPlacesRemoteDataSource;
    private final UserPlacesDataSource mPlacesLocalDataSource;

    /**
     * Places from the last load or local change, keyed by place id. Null means nothing is loaded
     * yet or the last load returned null.
     */
    Map<String, InspotisUserPlace> mCachedPlaces;
    /**
     * Set by refreshPlaces and cleared by each load. While true, cachedPlacesAvailable reports
     * false although the map still holds data.
     */
    boolean mCacheIsDirty;

    private UserPlaceRepository(@NonNull UserPlacesDataSource placesRemoteDataSource,
                                @NonNull UserPlacesDataSource placesLocalDataSource) {
        mPlacesRemoteDataSource = placesRemoteDataSource;
        mPlacesLocalDataSource = placesLocalDataSource;
    }

    /**
     * The data sources are fetched on every call, but only those from the first call after
     * creation or destroyInstance are kept.
     */
    public static UserPlaceRepository getInstance(Context context) {
        UserPlacesDataSource placesLocalDataSource = UserPlacesLocalDataSource.getInstance();
        UserPlacesDataSource placesRemoteDataSource = UserPlacesRemoteDataSource.getInstance(context);
        if (INSTANCE == null) {
            INSTANCE = new UserPlaceRepository(placesRemoteDataSource, placesLocalDataSource);
        }
        return INSTANCE;
    }

    /**
     * The cache and observers go with the instance; the next getInstance starts empty.
     */
    public static void destroyInstance() {
        INSTANCE = null;
    }

    /**
     * Uses equals, so registering the same observer twice has no effect.
     */
    public void addContentObserver(InspotisPlacesRepositoryObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeContentObserver(InspotisPlacesRepositoryObserver observer) {
        if (mObservers.contains(observer)) {
            mObservers.remove(observer);
        }
    }

    /**
     * Runs on the caller's thread. Observers must not change the list inside onPlacesChanged, or
     * the iterator throws ConcurrentModificationException.
     */
    private void notifyContentObserver() {
        for (InspotisPlacesRepositoryObserver observer : mObservers) {
            observer.onPlacesChanged();
        }
    }

    /**
     * Loads places from the remote data source, stores them in the local data source and
     * replaces the in-memory cache with them.
     */
    @Nullable
    @Override
    public List<InspotisUserPlace> getPlaces() {
        // Blocking remote call; a null result skips the local save and empties the cache.
        List<InspotisUserPlace> places = mPlacesRemoteDataSource.getPlaces();
        // The local save comes before the cache rebuild, so the local source has the places by the
        // time the copy is returned.
        savePlacesInLocalDataSource(places);

        // Replaces the map rather than merging, so places absent from the new list are dropped
        // from the cache.
        processLoadedPlaces(places);

        return getCachedPlaces();
    }

    public boolean cachedPlacesAvailable() {
        return mCachedPlaces != null && !mCacheIsDirty;
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the map; the
     * place objects themselves are shared.
     */
    public List<InspotisUserPlace> getCachedPlaces() {
        return mCachedPlaces == null ?
                null : new ArrayList<>(mCachedPlaces.values());
    }

    /**
     * Throws NullPointerException while mCachedPlaces is null; returns null for an unknown id.
     */
    public InspotisUserPlace getCachedPlace(String idPlace) {
        return mCachedPlaces.get(idPlace);
    }

    private void savePlacesInLocalDataSource(List<InspotisUserPlace> places) {
        if (places != null) {
            for (InspotisUserPlace place : places) {
                mPlacesLocalDataSource.savePlace(place);
            }
        }
    }

    /**
     * For example, loading [P id 7, Q id 9, R id 7] gives {7: R, 9: Q}. R replaces P in P's slot,
     * because a LinkedHashMap keeps the first insertion order for a key.
     */
    private void processLoadedPlaces(List<InspotisUserPlace> places) {
        // A null list sets the cache to null, so cachedPlacesAvailable then reports false.
        if (places == null) {
            mCachedPlaces = null;
            mCacheIsDirty = false;
            return;
        }
        if (mCachedPlaces == null) {
            mCachedPlaces = new LinkedHashMap<>();
        }
        mCachedPlaces.clear();
        for (InspotisUserPlace place : places) {
            mCachedPlaces.put(place.getIdPlace(), place);
        }
        mCacheIsDirty = false;
    }


    @Override
    public void savePlace(@NonNull InspotisUserPlace place) {
        // Save to remote
        mPlacesRemoteDataSource.savePlace(place);

        // Save to local
        mPlacesLocalDataSource.savePlace(place);

        // Do in memory cache update to keep the app UI up to date
        if (mCachedPlaces == null) {
            mCachedPlaces = new LinkedHashMap<>();
        }
        // An existing id is overwritten in place; a new id goes to the end of the iteration order.
        mCachedPlaces.put(place.getIdPlace(), place);

        notifyContentObserver();
    }

    /**
     * Neither reads nor updates the cache, so the fetched place is not visible through
     * getCachedPlace.
     */
    @Override
    public InspotisUserPlace getPlace(@NonNull String idPlace) {
        // Load from server
        return mPlacesRemoteDataSource.getPlace(idPlace);
    }


    @Nullable
    private InspotisUserPlace getPlaceWithId(@NonNull String id) {
        // Unlike getCachedPlace, this returns null instead of throwing when nothing is loaded.
        if (mCachedPlaces == null || mCachedPlaces.isEmpty()) {
            return null;
        } else {
            return mCachedPlaces.get(id);
        }
    }

    @Override
    public void refreshPlaces() {
        // The old map stays, so getCachedPlaces keeps returning earlier data until the next
        // getPlaces.
        mCacheIsDirty = true;
        notifyContentObserver();
    }

    @Override
    public void deletePlace(@NonNull String idPlace) {
        mPlacesRemoteDataSource.deletePlace(idPlace);
        mPlacesLocalDataSource.deletePlace(idPlace);

        // A delete can come before any load, so the cache may still be null here.
        if (mCachedPlaces != null) {
            mCachedPlaces.remove(idPlace);
        }

        notifyContentObserver();
    }

    @Override
    public void addPersonToPlace(String idPlace, String idPerson) {

    }

    @Override
    public void removePersonFromPlace(String idPlace, String idPerson) {

    }

}
