/*
 * Contract for the member repository and its remote and local sources. It covers synchronous calls
 * to list, fetch, save and delete members by user id, plus a refresh hook and place-membership
 * hooks.
 */
package cz.milevex.inspotis.model.source;

import cz.milevex.inspotis.model.InspotisMember;

import java.util.List;

public interface MembersDataSource {

    interface GetPersonsCallback {

        void onPersonLoaded(InspotisMember user);

        void onDataNotAvailable();
    }

    List<InspotisMember> getPersons();

    void savePerson(InspotisMember user);

    InspotisMember getPerson(String idUser);

    void refreshPersons();

    void deletePerson(String idUser);

    void addPersonToPlace(String idUser);

    void removePersonFromPlace(String idUser);

}
