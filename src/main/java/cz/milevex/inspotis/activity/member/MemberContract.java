/*
 * Pairs the member screen's view, which displays a member, its places, messages, errors and a
 * loading state, with a presenter that starts loading and reacts to push-message and status-change
 * events. MemberActivity implements View and creates a MemberPresenter to drive it.
 */
package cz.milevex.inspotis.activity.member;

import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPlace;

import java.util.List;

interface MemberContract {
    interface View {

        void setLoadingIndicator(boolean active);

        void showError(String message);

        void showMessage(String message);

        void showMember(InspotisMember member);

        void showMemberPlaces(List<InspotisPlace> places);
    }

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
    }
}
