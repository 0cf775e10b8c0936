/*
 * Provides one lazily created user places data source that stores nothing. getPlaces and getPlace
 * return null, and the save, delete, membership and refresh methods have empty bodies, so nothing
 * given to them is kept.
 */
package cz.milevex.inspotis.model.source.local;

import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.UserPlacesDataSource;

import java.util.List;

public class UserPlacesLocalDataSource implements UserPlacesDataSource {
    private static UserPlacesLocalDataSource INSTANCE = null;

    private UserPlacesLocalDataSource () {

    }

    /**
     * The first call creates the instance, and each later call hands back that same object.
     */
    public static UserPlacesLocalDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserPlacesLocalDataSource();
        }
        return INSTANCE;
    }


    @Override
    public List<InspotisUserPlace> getPlaces() {
        return null;
    }

    @Override
    public InspotisUserPlace getPlace(String idPlace) {
        return null;
    }

    @Override
    public void savePlace(InspotisUserPlace place) {

    }

    @Override
    public void deletePlace(String idPlace) {

    }

    @Override
    public void addPersonToPlace(String idPlace, String idPerson) {

    }

    @Override
    public void removePersonFromPlace(String idPlace, String idPerson) {

    }

    @Override
    public void refreshPlaces() {

    }
}
