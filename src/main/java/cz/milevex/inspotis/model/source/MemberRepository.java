/*
 * Singleton that sits between callers and two MembersDataSource instances, one remote and one
 * local, and keeps an in-memory map of members keyed by user id. getPersons fetches from the
 * remote source and rebuilds the map. savePerson and deletePerson write to remote, then to local,
 * then update the map. getPerson always asks the remote source. refreshPersons only flags the map
 * as dirty. savePerson, deletePerson and refreshPersons notify the registered observers
 * synchronously; getPersons does not.
 */
package cz.milevex.inspotis.model.source;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.source.local.MembersLocalDataSource;
import cz.milevex.inspotis.model.source.remote.MembersRemoteDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemberRepository implements MembersDataSource {

    /**
     * Carries no data, so a listener must read members back from the repository itself.
     */
    public interface InspotisPersonsRepositoryObserver {
        void onPersonsChanged();
    }

    private static MemberRepository INSTANCE = null;

    /**
     * Kept in registration order, which is the order in which observers are called.
     */
    private List<InspotisPersonsRepositoryObserver> mObservers = new ArrayList<>();

    private final MembersDataSource mPersonsRemoteDataSource;
    private final MembersDataSource mPersonsLocalDataSource;

    /**
     * Members from the last load or local change, keyed by user id. Null means nothing is loaded
     * yet or the last load returned null.
     */
    Map<String, InspotisMember> mCachedPersons;
    /**
     * Set by refreshPersons and cleared by each load. While true, cachedPersonsAvailable reports
     * false even though the map still holds data.
     */
    boolean mCacheIsDirty;

    private MemberRepository(@NonNull MembersDataSource personsRemoteDataSource,
                             @NonNull MembersDataSource personsLocalDataSource) {
        mPersonsRemoteDataSource = personsRemoteDataSource;
        mPersonsLocalDataSource = personsLocalDataSource;
    }

    /**
     * The data sources are fetched on every call, but only those from the first call after
     * creation or destroyInstance are kept.
     */
    public static MemberRepository getInstance(Context context) {
        MembersDataSource personsLocalDataSource = MembersLocalDataSource.getInstance();
        MembersDataSource personsRemoteDataSource = MembersRemoteDataSource.getInstance(context);
        if (INSTANCE == null) {
            INSTANCE = new MemberRepository(personsRemoteDataSource, personsLocalDataSource);
        }
        return INSTANCE;
    }

    /**
     * Drops the cache and observers with the instance; the next getInstance starts empty.
     */
    public static void destroyInstance() {
        INSTANCE = null;
    }

    /**
     * Uses equals, so a repeated registration is ignored and an observer runs once per change.
     */
    public void addContentObserver(InspotisPersonsRepositoryObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeContentObserver(InspotisPersonsRepositoryObserver observer) {
        if (mObservers.contains(observer)) {
            mObservers.remove(observer);
        }
    }

    /**
     * Observers must not add or remove observers inside onPersonsChanged, since the ArrayList
     * iterator would throw ConcurrentModificationException.
     */
    private void notifyContentObserver() {
        for (InspotisPersonsRepositoryObserver observer : mObservers) {
            observer.onPersonsChanged();
        }
    }

    /**
     * Loads persons from the remote data source and replaces the in-memory cache with them.
     */
    @Nullable
    @Override
    public List<InspotisMember> getPersons() {
        // Blocking remote call; nothing is written to the local source here.
        List<InspotisMember> persons =  mPersonsRemoteDataSource.getPersons();

        // Replaces the map rather than merging, so members missing from the new list leave the
        // cache.
        processLoadedPersons(persons);

        return getCachedPersons();
    }

    public boolean cachedPersonsAvailable() {
        return mCachedPersons != null && !mCacheIsDirty;
    }

    public List<InspotisMember> getCachedPersons() {
        return mCachedPersons == null ?
                null : new ArrayList<>(mCachedPersons.values());
    }

    /**
     * Throws NullPointerException while mCachedPersons is null; returns null for an unknown id.
     */
    public InspotisMember getCachedPerson(String idPerson) {
        return mCachedPersons.get(idPerson);
    }

    private void savePersonsInLocalDataSource(List<InspotisMember> persons) {
        if (persons != null) {
            for (InspotisMember user : persons) {
                mPersonsLocalDataSource.savePerson(user);
            }
        }
    }

    /**
     * For example, loading [A id 1, B id 2, C id 1] yields {1: C, 2: B}. C replaces A but keeps
     * the first slot, because a LinkedHashMap keeps insertion order when a key is put again.
     */
    private void processLoadedPersons(List<InspotisMember> persons) {
        // A null list sets the cache to null, so cachedPersonsAvailable then reports false.
        if (persons == null) {
            mCachedPersons = null;
            mCacheIsDirty = false;
            return;
        }
        if (mCachedPersons == null) {
            mCachedPersons = new LinkedHashMap<>();
        }
        mCachedPersons.clear();
        for (InspotisMember user : persons) {
            mCachedPersons.put(user.getIdUser(), user);
        }
        mCacheIsDirty = false;
    }


    @Override
    public void savePerson(@NonNull InspotisMember person) {
        // Save to remote
        mPersonsRemoteDataSource.savePerson(person);

        // Save to local
        mPersonsLocalDataSource.savePerson(person);

        // Do in memory cache update to keep the app UI up to date
        if (mCachedPersons == null) {
            mCachedPersons = new LinkedHashMap<>();
        }
        // An existing id is overwritten in place; a new id goes to the end of the map's order.
        mCachedPersons.put(person.getIdUser(), person);

        notifyContentObserver();
    }

    /**
     * Neither reads nor updates the cache, so the fetched member is not visible through
     * getCachedPerson.
     */
    @Override
    public InspotisMember getPerson(@NonNull String idPerson) {
        // Load from server
        return mPersonsRemoteDataSource.getPerson(idPerson);
    }


    @Nullable
    private InspotisMember getPersonWithId(@NonNull String id) {
        // Unlike getCachedPerson, this returns null instead of throwing when nothing is loaded.
        if (mCachedPersons == null || mCachedPersons.isEmpty()) {
            return null;
        } else {
            return mCachedPersons.get(id);
        }
    }

    @Override
    public void refreshPersons() {
        // The old map stays, so getCachedPersons still returns the earlier data until the next
        // getPersons.
        mCacheIsDirty = true;
        notifyContentObserver();
    }

    @Override
    public void deletePerson(@NonNull String idPerson) {
        mPersonsRemoteDataSource.deletePerson(idPerson);
        mPersonsLocalDataSource.deletePerson(idPerson);

        // A delete can come before any load, so the cache may still be null here.
        if (mCachedPersons != null) {
            mCachedPersons.remove(idPerson);
        }

        notifyContentObserver();
    }

    @Override
    public void addPersonToPlace(String idPerson) {

    }

    @Override
    public void removePersonFromPlace(String idPerson) {

    }


}
