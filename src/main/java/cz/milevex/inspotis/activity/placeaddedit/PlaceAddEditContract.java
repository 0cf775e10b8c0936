/*
 * Defines how the place screen and its presenter talk to each other. Presenter receives the user's
 * actions from the screen, and View lists what the presenter can tell the screen to show, open or
 * finish with.
 */
package cz.milevex.inspotis.activity.placeaddedit;

import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

interface PlaceAddEditContract {
    interface Presenter {
        void start();

        /**
         * The screen calls this only after its own checks pass. The radius already includes the
         * minimum offset and is in meters.
         */
        void savePlace(String name, double latitude, double longitude, int radius);

        void removePlace();

        void removePlaceUserMember(InspotisMember member);

        void onAddMemberClick();

        void addPlaceUserMember(InspotisPerson person);
    }

    interface View {
        void setLoadingIndicator(boolean active);

        void showError(String message);

        void showSuccessfullyCreatedPlace(InspotisUserPlace place);

        void showSuccessfullyEditedPlace(InspotisUserPlace place);

        void showSuccessfullyRemovedPlace(InspotisUserPlace place);

        void showPlace(InspotisUserPlace place);

        void showPlacePicker();

        void showPersonPicker(List<InspotisMember> excludedUsers);

        void showPlaceUserMembers(List<InspotisMember> members);

        void addPlaceUserMember(InspotisMember member);

        void removePlaceUserMember(InspotisMember member);
    }
}
