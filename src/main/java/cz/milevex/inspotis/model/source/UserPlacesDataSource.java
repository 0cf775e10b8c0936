package cz.milevex.inspotis.model.source;

import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

/**
 * Contract shared by the place repository and its remote and local sources.
 */
public interface UserPlacesDataSource {

    interface GetPersonsCallback {

        void onPlaceLoaded(InspotisUserPlace user);

        void onDataNotAvailable();
    }

    List<InspotisUserPlace> getPlaces();

    void savePlace(InspotisUserPlace place);

    /**
     * The argument is a place id despite its name.
     */
    InspotisUserPlace getPlace(String idPerson);

    void refreshPlaces();

    void deletePlace(String idPerson);

    void addPersonToPlace(String idPlace, String idPerson);

    void removePersonFromPlace(String idPlace, String idPerson);

}
