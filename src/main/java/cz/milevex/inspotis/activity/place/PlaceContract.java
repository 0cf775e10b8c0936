/*
 * Sets out the two halves of the place screen. The presenter takes user actions (picking an image,
 * changing status, messaging members, adding or removing members) and incoming push notifications.
 * The view is driven only through its show and setLoadingIndicator calls. Each presenter action
 * ends in one of these view calls, as PlacePresenter shows.
 */
package cz.milevex.inspotis.activity.place;

import android.net.Uri;

import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

interface PlaceContract {
    interface Presenter {
        void start();

        void setPlaceImage(Uri data);

        void setPlaceStatus(InspotisStatus.TypeEnum statusType);

        void sendMessageToUserMembers(String messageText);

        void onAddMemberClick();

        void addPlaceUserMember(InspotisPerson person);

        void removePlaceUserMember(InspotisMember member);

        void removePlaceSharedMember(InspotisMember sharedMember);

        /**
         * In PlacePresenter each message* hook and userStatusChange does the same thing: it
         * reloads the whole place instead of applying the change locally.
         */
        void messageStatusEntered();

        void messageStatusExited();

        void messageMemberAdded();

        void messageMemberAlsoAdded();

        void messageMemberRemoved();

        void messagePlaceAdded();

        void messagePlaceUpdated();

        void messagePlaceRemoved();

        void userStatusChange();
    }

    interface View {
        void showPlace(InspotisUserPlace place);

        void showPlaceStatus(InspotisStatus status);

        void showPlaceUserMembers(List<InspotisMember> members);

        void showPlaceSharedMembers(List<InspotisMember> members);

        /**
         * Receives the place's currently loaded user members.
         */
        void showPersonPicker(List<InspotisMember> members);

        void showSuccessfullySetPlaceImage();

        void showSuccessfullySetPlaceStatus(InspotisStatus status);

        void showSuccessfullySentMessageToUserMembers();

        void showSuccessfullyAddedUserMember();

        void showSuccessfullyRemovedUserMember();

        void showSuccessfullyRemovedSharedMember();

        void showMessage(String messageText);

        void showError(String messageText);

        /**
         * Each request turns this on at its start and off in its response or failure callback, or
         * in onLoadFinished.
         */
        void setLoadingIndicator(boolean value);
    }
}
