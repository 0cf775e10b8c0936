/*
 * Declares the two sides of the main screen. The presenter reports loading state, data, messages
 * and navigation to the View. The screen calls the Presenter for lifecycle steps, search menu
 * events, refresh, incoming status messages and place actions.
 */
package cz.milevex.inspotis.activity.main;

import android.view.MenuItem;

import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

interface MainContract {
    interface View {
        void showLogIn();
        void showUser(InspotisUser user);
        void showFragments();
        void showUserPlaces(List<InspotisUserPlace> userPlaces);
        /**
         * The two lists are parallel: each name belongs to the place at the same index.
         */
        void showUserInPlaces(List<InspotisUserPlace> userInPlaces, List<String>
                userInPlacesNames);

        void showUserPlaceEdit(String idPlace);

        void showMembers(List<InspotisMember> members);
        void showError(String error);
        void showSuccessfullyEditedPlace();
        void showSuccessfullyRemovedPlace();
        void showMessage(String message);
        void setLoadingIndicator(boolean active);

    }

    /**
     * The message methods correspond to incoming events about status, members and places; the
     * implementation decides which data each one reloads.
     */
    interface Presenter {
        void start();
        void startPlacesLoader();
        void startMembersLoader();
        void search(String query);
        void searchExpand(MenuItem item);
        void searchCollapse(MenuItem item);
        void refresh();
        void toggleLocationAutoDetection(boolean isChecked);
        void messageStatusEntered();
        void messageStatusExited();
        void messageMemberAdded();
        void messageMemberAlsoAdded();
        void messageMemberRemoved();
        void messagePlaceAdded();
        void messagePlaceUpdated();
        void messagePlaceRemoved();
        void userStatusChange();
        void editUserPlace(InspotisUserPlace place);
        void removeUserPlace(InspotisUserPlace place);
    }
}
