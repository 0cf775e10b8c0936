/*
 * Provides one lazily created members data source that stores nothing. Both queries return null,
 * and the save, delete, place-membership and refresh methods have empty bodies, so whatever is
 * passed to them is dropped.
 */
package cz.milevex.inspotis.model.source.local;

import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.source.MembersDataSource;

import java.util.List;

public class MembersLocalDataSource implements MembersDataSource {
    private static MembersLocalDataSource INSTANCE = null;

    private MembersLocalDataSource() {

    }

    /**
     * The first call builds the instance, and every later call returns that same object.
     */
    public static MembersLocalDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MembersLocalDataSource();
        }
        return INSTANCE;
    }


    @Override
    public List<InspotisMember> getPersons() {
        return null;
    }

    @Override
    public InspotisMember getPerson(String idPerson) {
        return null;
    }

    @Override
    public void savePerson(InspotisMember person) {

    }

    @Override
    public void deletePerson(String idPerson) {

    }

    @Override
    public void addPersonToPlace(String idPerson) {

    }

    @Override
    public void removePersonFromPlace(String idPerson) {

    }

    @Override
    public void refreshPersons() {

    }
}
