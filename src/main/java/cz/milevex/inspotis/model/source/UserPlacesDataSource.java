/*
 * Contract for the user-place repository and its remote and local sources. It covers synchronous
 * calls to list, fetch, save and delete places by id, plus a refresh hook and hooks for adding or
 * removing a person by place and person id.
 */
package cz.milevex.inspotis.model.source;

import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

public interface UserPlacesDataSource {

    interface GetPlacesCallback {

        void onPlaceLoaded(InspotisUserPlace place);

        void onDataNotAvailable();
    }

    List<InspotisUserPlace> getPlaces();

    void savePlace(InspotisUserPlace place);

    InspotisUserPlace getPlace(String idPlace);

    void refreshPlaces();

    void deletePlace(String idPlace);

    void addPersonToPlace(String idPlace, String idPerson);

    void removePersonFromPlace(String idPlace, String idPerson);

}
