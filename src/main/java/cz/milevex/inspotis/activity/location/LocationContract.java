package cz.milevex.inspotis.activity.location;

import android.location.Location;

import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

/**
 * Location screen MVP contract.
 */
interface LocationContract {

    /**
     * Callbacks that the activity routes from broadcasts and user actions. Every message and
     * status callback triggers a reload of the places.
     */
    interface Presenter {
        void start();

        void messageStatusEntered();

        void messageStatusExited();

        void messageMemberAdded();

        void messageMemberAlsoAdded();

        void messageMemberRemoved();

        void messagePlaceAdded();

        void messagePlaceUpdated();

        void messagePlaceRemoved();

        void userStatusChange();

        void locationChange(Location location);

        void geofenceTransitionChange();

        void getMyLocation();
    }

    interface View {
        void setLoadingIndicator(boolean active);

        void showError(String message);

        /**
         * Replaces every drawn place. The list must not be null.
         */
        void showUserPlaces(List<InspotisUserPlace> place);

        /**
         * Animate camera to places if available.
         * @param places from backend
         */
        void animateMapToPlaces(List<InspotisUserPlace> places);

        /**
         * Animate camera to location.
         * @param location location to show
         */
        void animateMapToLocation(Location location);
    }
}
