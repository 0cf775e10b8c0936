package cz.milevex.inspotis.activity.personpicker;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.Contact;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Specifies interactions between the view and model and sets the UI reactions to user interaction.
 */
class PersonPickerPresenter implements PersonPickerContract.Presenter,
        LoaderManager.LoaderCallbacks<Cursor> {

//region FIELDS
    protected static final String TAG = "PersonPickerP";

    /**
     * The analytics event is logged before the link request, so it is counted even if link
     * creation fails.
     */
    private static final String FIREBASE_ANALYTICS_EVENT_INVITE = "inspotis_invite";

    private static final String FIREBASE_DYNAMIC_LINKS_BASE_URL = System.getProperty("inspotis.dynamiclinks.url", "https://firebasedynamiclinks.googleapis.com/v1/");

    private static final String FIREBASE_DYNAMIC_LINKS_DEEP_LINK_SCHEME = "https";

    private static final String FIREBASE_DYNAMIC_LINKS_DEEP_LINK_AUTHORITY = "inspotis.example";

    private static final String FIREBASE_DYNAMIC_LINKS_DEEP_LINK_PATH = "invite";
    
    private final Activity mActivity;

    //The LoaderManager of the Activity. This is
    // needed to obtain a Loader for the ContentProvider's data
    private final LoaderManager mLoaderManager;

    private final PersonPickerContract.View mPersonPickerView;

    private final InspotisRemoteDataSource mModel;
    
    private String mSearchTerm;

    /**
     * Ids in this list are hidden from the displayed users after the server lookup.
     */
    private List<String> mExcludedUsersIds;
//endregion

//region CONSTRUCTOR
    PersonPickerPresenter(Activity activity,
                          LoaderManager loaderManager,
                          PersonPickerContract.View personPickerView,
                          List<String> excludedUsersIds) {
        mActivity = activity;
        mLoaderManager = loaderManager;
        mPersonPickerView = personPickerView;
        mExcludedUsersIds = excludedUsersIds;
        mModel = InspotisRemoteDataSource.getInstance();
    }
//endregion


//region METHODS
    @Override
    public void start() {
        //Initializes the loader used to load the contacts
        mLoaderManager.initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void search(String searchTerm) {
        String newFilter;
        // An empty string is treated the same as no search, so clearing the field reloads all
        // contacts rather than filtering by "".
        if (!TextUtils.isEmpty(searchTerm)) {
            newFilter = searchTerm;
        } else {
            newFilter = null;
        }
        //If the new filter differs from previous filter and also not both are null
        if ((mSearchTerm != null || newFilter != null) &&
            (mSearchTerm == null || !mSearchTerm.equals(newFilter))) {
            //Restarts the loader. This triggers onCreateLoader(), which builds the
            // necessary content Uri from mSearchTerm.
            mSearchTerm = newFilter;
            // Restarting only when the term actually changes avoids requerying the provider on
            // repeated identical input.
            mLoaderManager.restartLoader(ContactsQuery.QUERY_ID, null, this);
        }
    }

    @Override
    public void hideSearch(MenuItem menuItem) {
        // Closing search always clears the term and restarts the loader, even if no filter was
        // active, so the full list is guaranteed to be shown again.
        mSearchTerm = null;
        mLoaderManager.restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void showSearch(MenuItem menuItem) {
        
    }

    @Override
    public void addPersonUser(InspotisPerson personUser) {
        mPersonPickerView.showSuccessfullyAddedPerson(personUser);
    }

    @Override
    public void inviteContact(final Contact contact, final String idPlace, final String placeName) {
        mPersonPickerView.setLoadingIndicator(true);
        final InspotisUser user = InspotisUser.getInstance(mActivity);

        Bundle params = new Bundle();
        params.putString("id_user", user.getIdUser());
        FirebaseAnalytics.getInstance(mActivity)
                .logEvent(FIREBASE_ANALYTICS_EVENT_INVITE, params);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        //The request URL carries the API key, so it is not logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(FIREBASE_DYNAMIC_LINKS_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        FirebaseDynamicLinksApi api = retrofit.create(FirebaseDynamicLinksApi.class);

        // The deep link carries the inviter's id and name as query parameters; Uri.Builder
        // percent-encodes the values.
        Uri.Builder deepLinkBuilder = new Uri.Builder()
                .scheme(FIREBASE_DYNAMIC_LINKS_DEEP_LINK_SCHEME)
                .authority(FIREBASE_DYNAMIC_LINKS_DEEP_LINK_AUTHORITY)
                .path(FIREBASE_DYNAMIC_LINKS_DEEP_LINK_PATH)
                .appendQueryParameter("id_user", user.getIdUser())
                .appendQueryParameter("user_name", user.getName());
        // Place parameters are added only when both the id and the name are present. Otherwise the
        // invite refers to the user alone.
        if (idPlace != null && placeName != null) {
            deepLinkBuilder.appendQueryParameter("id_place", idPlace);
            deepLinkBuilder.appendQueryParameter("place_name", placeName);
        }

        DynamicLink dynamicLink = new DynamicLink();
        dynamicLink.dynamicLinkInfo = new DynamicLinkInfo();
        // The link domain comes from resources, so it can differ between builds without code
        // changes.
        dynamicLink.dynamicLinkInfo.dynamicLinkDomain = mActivity.getString(R.string.firebase_dynamic_links_domain);
        dynamicLink.dynamicLinkInfo.link = deepLinkBuilder.toString();
        dynamicLink.dynamicLinkInfo.androidInfo = new AndroidInfo();
        dynamicLink.dynamicLinkInfo.androidInfo.androidPackageName = mActivity.getPackageName();

        // The Web API key goes in the "key" query parameter, which is why request logging is
        // disabled above.
        Call<ShortDynamicLink> call = api.getShortLink(mActivity.getString(R.string.firebase_web_api_key), dynamicLink);

        call.enqueue(new Callback<ShortDynamicLink>() {
            @Override
            public void onResponse(Call<ShortDynamicLink> call, Response<ShortDynamicLink> response) {
                // The indicator is cleared before the response is inspected, so it is hidden on
                // both success and HTTP error.
                mPersonPickerView.setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    ShortDynamicLink shortDynamicLink = response.body();
                    mPersonPickerView.showSuccessfullyCreatedDynamicLink(contact, idPlace, placeName, shortDynamicLink.shortLink);
                } else {
                    mPersonPickerView.showError(String.format(
                            mActivity.getString(R.string.response_error),
                            response.code()));
                }
            }

            @Override
            public void onFailure(Call<ShortDynamicLink> call, Throwable t) {
                mPersonPickerView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mPersonPickerView.showError(mActivity.getString(R.string.connection_error));
            }
        });
    }

    //region LoaderCallbacks methods
    //Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The indicator is shown for every load, including each restart caused by search. It is
        // cleared only when the server lookup in onLoadFinished completes.
        mPersonPickerView.setLoadingIndicator(true);
        Loader<Cursor> loader = null;
        if (id == ContactsQuery.QUERY_ID) {
            Uri contentUri;

            // There are two types of searches, one which displays all contacts and
            // one which filters contacts by a search query. If mSearchTerm is set
            // then a search query has been entered and the latter should be used.

            if (mSearchTerm == null) {
                // Since there's no search string, use the content URI that searches all
                // contact phone numbers
                contentUri = ContactsQuery.CONTENT_URI;
            } else {
                // Since there's a search string, use the special filter content Uri.
                // The URI consists of a base Uri and the search string.
                contentUri =
                        Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(mSearchTerm));
            }

            // Returns a new CursorLoader for querying the contact phone numbers. No arguments are used
            // for the selection clause. The search string is either encoded onto the content URI,
            // or no contacts search string is used. The other search criteria are constants. See
            // the ContactsQuery interface.
            Log.d(TAG, "Contacts CursorLoader creating");
            loader =  new CursorLoader(mActivity,
                    contentUri,
                    ContactsQuery.PROJECTION,
                    ContactsQuery.SELECTION,
                    null,
                    ContactsQuery.SORT_ORDER);
        } else {
            // For an unknown id null is returned, which the LoaderManager receives as the loader.
            Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
        }
        return loader;
    }

    //Called when a previously created loader has finished its load
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // Only the contacts loader is handled. Any other loader id leaves the indicator that
        // onCreateLoader switched on still showing.
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            Log.d(TAG, "Contacts CursorLoader finished");
            final List<Contact> contacts = new ArrayList<>();
            HashMap<String, Contact> contactHashMap = new HashMap<>();
            Log.d(TAG, "cursor row count: " + String.valueOf(data.getCount()));
            // An empty cursor skips the loop, and an empty contact list is still sent to the
            // server, so the view always receives both lists.
            if (data.moveToFirst()) {
                Log.d(TAG, "retrieving contacts");
                do {
                    String currentContactId = data.getString(ContactsQuery.COLUMN_ID);
                    String currentDisplayName = data.getString(ContactsQuery.COLUMN_DISPLAY_NAME);
                    String currentPhoneNumber = data.getString(ContactsQuery.COLUMN_NUMBER);
                    String currentPhotoString = data.getString(ContactsQuery.COLUMN_PHOTO_THUMBNAIL_URI);

                    Uri contactUri = ContactsContract.Contacts.getLookupUri(
                            data.getLong(ContactsQuery.COLUMN_ID),
                            data.getString(ContactsQuery.COLUMN_LOOKUP_KEY));

                    // Each number is converted to E.164 with "CZ" as the default region, so a
                    // local "777 123 456" and "+420 777 123 456" both become "+420777123456" and
                    // match each other and the server's numbers. If conversion fails, the value
                    // stays null and the row is skipped below.
                    String canonicalNumber = null;
                    // From API 21 the platform formatter is used. Older devices fall back to
                    // libphonenumber, where an unparsable number throws NumberParseException
                    // instead of returning null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        canonicalNumber = PhoneNumberUtils.formatNumberToE164(currentPhoneNumber, "CZ");
                    } else {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        try {
                            Phonenumber.PhoneNumber e164Number = phoneUtil.parse(currentPhoneNumber, "CZ");
                            canonicalNumber = phoneUtil.format(e164Number, PhoneNumberUtil.PhoneNumberFormat.E164);
                        } catch (NumberParseException e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }

                    if (canonicalNumber != null) {
                        // Any separators left after formatting are removed, so the map key and the
                        // number sent to the server are digits with a leading plus only.
                        canonicalNumber = PhoneNumberUtils.stripSeparators(canonicalNumber);

                        Uri nonRoundedPhotoUri = null;
                        if (currentPhotoString != null) {
                            nonRoundedPhotoUri = Uri.parse(currentPhotoString);
                        }

                        // Phone rows are deduplicated by canonical number, so a person saved
                        // twice, or two contacts sharing one number, appear once, with the first
                        // row in sort order winning. The user's own number is dropped too, so
                        // nobody is offered to themselves.
                        if (!contactHashMap.containsKey(canonicalNumber) &&
                                !InspotisUser.getInstance(mActivity).getPhoneNumber().equals(canonicalNumber)) {
                            Contact contact = new Contact(currentContactId, currentDisplayName,
                                    canonicalNumber, nonRoundedPhotoUri, contactUri);
                            contacts.add(contact);
                            contactHashMap.put(canonicalNumber, contact);
                        }
                    } else {
                        Log.d(TAG, "Not valid: " + currentPhoneNumber);
                    }
                } while (data.moveToNext());
            }

            Log.d(TAG, "contacts count: " + String.valueOf(contacts.size()));

            // The contacts, not the raw cursor, are sent with the user's token. The server answers
            // with the registered people whose numbers match.
            // An answer that comes after the search term changed is for an old search and is
            // dropped; the lookup of the current term shows its own.
            final InspotisUser user = InspotisUser.getInstance(mActivity);
            final String searchTerm = mSearchTerm;
            Call<List<InspotisPerson>> call = mModel.getUsersByContacts(user.getToken(), contacts);

            call.enqueue(new Callback<List<InspotisPerson>>() {
                @Override
                public void onResponse(Call<List<InspotisPerson>> call, Response<List<InspotisPerson>> response) {
                    if (!TextUtils.equals(searchTerm, mSearchTerm)) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        List<InspotisPerson> users = response.body();

                        //contacts that are already users are shown as users, not as contacts
                        for (InspotisPerson person : users) {
                            for (Contact contact : contacts) {
                                if (person.getPhoneNumber().equals(contact.getPhoneNumber())) {
                                    // Removing from the list being iterated is allowed here only
                                    // because the break follows at once. Continuing the inner loop
                                    // after a removal would throw ConcurrentModificationException.
                                    // Each user therefore consumes at most one matching contact.
                                    contacts.remove(contact);
                                    //note the contact name to the user
                                    person.setName(person.getName() + " (" + contact.getName() + ")");

                                    break;
                                }
                            }
                        }

                        // The indicator is turned off on every outcome of the current lookup:
                        // success, HTTP error and network failure. This pairs with the call that
                        // turns it on in onCreateLoader.
                        mPersonPickerView.setLoadingIndicator(false);
                        List<InspotisPerson> usersToDisplay = new ArrayList<>();
                        for (InspotisPerson person : users) {
                            // Excluded ids only hide users from the displayed list. Their matching
                            // contacts have already been removed above, so they do not reappear as
                            // invitable contacts either.
                            if (!mExcludedUsersIds.contains(person.getIdUser())) {
                                usersToDisplay.add(person);
                            }
                        }
                        mPersonPickerView.showPersonsUsers(usersToDisplay);
                        mPersonPickerView.showContacts(contacts);
                    } else {
                        mPersonPickerView.setLoadingIndicator(false);
                        mPersonPickerView.showError(String.format(
                                mActivity.getString(R.string.response_error),
                                response.code()));
                    }
                }

                @Override
                public void onFailure(Call<List<InspotisPerson>> call, Throwable t) {
                    if (!TextUtils.equals(searchTerm, mSearchTerm)) {
                        return;
                    }
                    mPersonPickerView.setLoadingIndicator(false);
                    Log.d(TAG, String.valueOf(t.getMessage()));
                    mPersonPickerView.showError(mActivity.getString(R.string.connection_error));
                }
            });
        }
    }

    //Called when a previously created loader is being reset, and thus
    // making its data unavailable
    //The application should at this point remove any references it has to
    // the Loader's data
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
    //endregion

    /**
     * This interface defines constants for the Cursor and CursorLoader, based on constants defined
     * in the {@link android.provider.ContactsContract.CommonDataKinds.Phone} table
     */
    interface ContactsQuery {
        // An identifier for the loader
        int QUERY_ID = 1;

        // A content URI for the contact phone numbers
        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        // A content URI for filtering the contact phone numbers
        Uri FILTER_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;

        // No selection; the search term is part of the content URI
        String SELECTION = null;

        // The desired sort order for the returned Cursor
        String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;

        // The query projection (columns to fetch from the provider)
        String[] PROJECTION =
                {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                        ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                };

        // The query column numbers which map to each value in the projection
        int COLUMN_ID = 0;
        /**
         * These indexes must stay in step with the order of PROJECTION. Reordering one without the
         * other reads the wrong columns. The sort key in position 5 is fetched for ordering only
         * and is never read.
         */
        int COLUMN_LOOKUP_KEY = 1;
        int COLUMN_DISPLAY_NAME = 2;
        int COLUMN_NUMBER = 3;
        int COLUMN_PHOTO_THUMBNAIL_URI = 4;
    }

    /**
     * Retrofit interface for the Dynamic Links REST endpoint. It is built for each invite against
     * FIREBASE_DYNAMIC_LINKS_BASE_URL.
     */
    interface FirebaseDynamicLinksApi {
        @POST("shortLinks")
        Call<ShortDynamicLink> getShortLink(@Query("key") String apiKey,
                                            @Body DynamicLink dynamicLink);
    }

    /**
     * Request body for the shortLinks endpoint. The serialized names must match the JSON field
     * names that the endpoint expects.
     */
    private class DynamicLink {
        @SerializedName("dynamicLinkInfo")
        DynamicLinkInfo dynamicLinkInfo;
    }

    private class DynamicLinkInfo {
        @SerializedName("dynamicLinkDomain")
        String dynamicLinkDomain;

        @SerializedName("link")
        String link;

        @SerializedName("androidInfo")
        AndroidInfo androidInfo;
    }

    private class AndroidInfo {
        @SerializedName("androidPackageName")
        String androidPackageName;
    }

    /**
     * Response body of the shortLinks endpoint. Only shortLink is read.
     */
    private class ShortDynamicLink {
        @SerializedName("shortLink")
        String shortLink;

        @SerializedName("previewLink")
        String previewLink;

        @SerializedName("warning")
        String warning;
    }
//endregion
}
