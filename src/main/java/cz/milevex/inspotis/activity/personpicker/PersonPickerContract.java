package cz.milevex.inspotis.activity.personpicker;

import android.view.MenuItem;

import cz.milevex.inspotis.model.Contact;
import cz.milevex.inspotis.model.InspotisPerson;

import java.util.List;

/**
 * Contract between the person picker screen and its presenter. The presenter loads the phone's
 * contacts, splits them into registered users and contacts to invite, and hands both to the view.
 */
interface PersonPickerContract {
    /**
     * Implemented by the picker screen. The presenter drives it with the loading state, errors,
     * the two contact lists and the results of adding and inviting.
     */
    interface View {

        void setLoadingIndicator(boolean active);

        void showError(String message);

        /**
         * Registered users among the contacts, without the excluded ones.
         */
        void showPersonsUsers(List<InspotisPerson> persons);

        /**
         * Contacts that are not registered users and can be invited.
         */
        void showContacts(List<Contact> contacts);

        void showSuccessfullyAddedPerson(InspotisPerson person);

        /**
         * The short link of an invite for the contact, with the place it invites to (both may be
         * null).
         */
        void showSuccessfullyCreatedDynamicLink(Contact contact, String idPlace, String placeName, String shortLink);
    }

    /**
     * Driven by the picker screen. The search calls take the search menu item.
     */
    interface Presenter {

        /**
         * Starts loading the contacts; called once the contacts permission is granted.
         */
        void start();

        /**
         * Filters the lists already shown by the term.
         */
        void search(String searchTerm);

        void hideSearch(MenuItem menuItem);

        void showSearch(MenuItem menuItem);

        void addPersonUser(InspotisPerson personUser);

        /**
         * The place id and name may be null.
         */
        void inviteContact(Contact contact, String idPlace, String placeName);
    }
}
