package cz.milevex.inspotis.activity.personpicker;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.GsonBuilder;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.ContactsAdapter;
import cz.milevex.inspotis.activity.PersonsAdapter;
import cz.milevex.inspotis.model.Contact;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contacts that are registered users, to pick one, and the other contacts, to
 * invite them by SMS with a short link. The picked user goes back to the caller as the result.
 */
public class PersonPickerActivity extends AppCompatActivity implements
        PersonPickerContract.View,
        PersonsAdapter.OnPersonListener,
        ContactsAdapter.OnContactListener {

//region FIELDS
    /**
     * Result extra holding the picked InspotisPerson as Gson JSON.
     */
    public static final String EXTRA_PERSON_PICKED = "cz.milevex.inspotis.extra.PERSON_PICKED";
    private static final String EXTRA_RETURN_PICKED = "cz.milevex.inspotis.extra.RETURN_PICKED";
    private static final String EXTRA_PLACE_ID = "cz.milevex.inspotis.extra.PLACE_ID";
    private static final String EXTRA_PLACE_NAME = "cz.milevex.inspotis.extra.PLACE_NAME";
    private static final String EXTRA_EXCLUDED_USERS_IDS = "cz.milevex.inspotis.extra.EXCLUDED_USERS_IDS";
    protected static final String TAG = "PersonPickerA";

    /**
     * Code used in requesting runtime permissions.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 0x01;

    private boolean mReturnPicked;
    private String mIdPlace;
    private String mPlaceName;
    private PersonPickerContract.Presenter mPresenter;
    private RecyclerView mUsersLayout;
    private RecyclerView mContactsLayout;
    private TextView mPlaceholder;
    private CoordinatorLayout mCoordinatorLayout;
    private ProgressDialog mProgressDialog;
//endregion

    /**
     * Returns the intent that starts the picker.
     * @param returnPicked true when the picked user is handed back as the activity result
     * @param idPlace place the invites lead to, or null
     * @param placeName name of that place, or null
     * @param excluded members that are not offered
     */
    public static Intent getStartIntent(Context context, boolean returnPicked, String idPlace,
                                        String placeName, List<InspotisMember> excluded) {
        ArrayList<String> excludedUsersIds = new ArrayList<>();
        for (InspotisMember member : excluded) {
            excludedUsersIds.add(member.getIdUser());
        }
        Intent intent = new Intent(context, PersonPickerActivity.class);
        intent.putExtra(EXTRA_RETURN_PICKED, returnPicked);
        intent.putExtra(EXTRA_PLACE_ID, idPlace);
        intent.putExtra(EXTRA_PLACE_NAME, placeName);
        intent.putStringArrayListExtra(EXTRA_EXCLUDED_USERS_IDS, excludedUsersIds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_picker);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mReturnPicked = getIntent().getBooleanExtra(EXTRA_RETURN_PICKED, false);
        mIdPlace = getIntent().getStringExtra(EXTRA_PLACE_ID);
        mPlaceName = getIntent().getStringExtra(EXTRA_PLACE_NAME);
        List<String> excludedUsersIds = getIntent().getStringArrayListExtra(EXTRA_EXCLUDED_USERS_IDS);

        mUsersLayout = (RecyclerView) findViewById(R.id.person_picker_users);
        mContactsLayout = (RecyclerView) findViewById(R.id.person_picker_contacts);
        mPlaceholder = (TextView) findViewById(R.id.person_picker_placeholder);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.person_picker_coordinator_layout);
        mUsersLayout.setAdapter(new PersonsAdapter(R.layout.item_person, this));
        mContactsLayout.setAdapter(new ContactsAdapter(R.layout.item_contact, this));

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);

        mPresenter = new PersonPickerPresenter(this, getSupportLoaderManager(), this, excludedUsersIds);

        // The contacts are read only with the permission, so the presenter starts here or once it
        // is granted.
        if (!hasContactsPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_permission_contacts_title))
                        .setMessage(getString(R.string.dialog_permission_contacts_message))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ActivityCompat.requestPermissions(PersonPickerActivity.this,
                                                new String[]{Manifest.permission.READ_CONTACTS},
                                                PERMISSIONS_REQUEST_READ_CONTACTS);
                                    }
                                })
                        .setCancelable(false)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        } else {
            mPresenter.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing would leak the window.
        mProgressDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPlaceholder.setVisibility(View.GONE);
                mPresenter.start();
            } else {
                // Without contacts there is nothing to pick, so the screen says why.
                mPlaceholder.setText(getString(R.string.dialog_permission_contacts_message));
                mPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_person_picker, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Every change of the text filters the contacts; the presenter skips unchanged terms.
        // Before the permission is granted the contacts are not queried.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (hasContactsPermission()) {
                    mPresenter.search(newText);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mPresenter.showSearch(item);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (hasContactsPermission()) {
                    mPresenter.hideSearch(item);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                out = true;
                break;
            default:
                out = super.onOptionsItemSelected(item);
                break;
        }
        return out;
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

//region VIEW METHODS
    @Override
    public void setLoadingIndicator(boolean active) {
        if (active) {
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showError(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showPersonsUsers(List<InspotisPerson> persons) {
        ((PersonsAdapter) mUsersLayout.getAdapter()).setItems(persons);
    }

    @Override
    public void showContacts(List<Contact> contacts) {
        ((ContactsAdapter) mContactsLayout.getAdapter()).setItems(contacts);
    }

    @Override
    public void showSuccessfullyAddedPerson(InspotisPerson person) {
        if (mReturnPicked) {
            Intent data = new Intent();
            data.putExtra(EXTRA_PERSON_PICKED, new GsonBuilder().create().toJson(person));
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void showSuccessfullyCreatedDynamicLink(Contact contact, String idPlace, String placeName, String shortLink) {
        // The place is named in the text only when the link leads to it, as the presenter builds it.
        String message;
        if (idPlace != null && placeName != null) {
            message = String.format(getString(R.string.person_picker_invite_place_message), placeName, shortLink);
        } else {
            message = String.format(getString(R.string.person_picker_invite_message), shortLink);
        }
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.getPhoneNumber()));
        smsIntent.putExtra("sms_body", message);
        startActivity(Intent.createChooser(smsIntent, getString(R.string.person_picker_invite_chooser)));
    }
//endregion

//region ADAPTERS LISTENERS
    @Override
    public void onPersonClick(InspotisPerson item, View view) {
        mPresenter.addPersonUser(item);
    }

    @Override
    public void onPersonActionClick(InspotisPerson item, View view) {
        mPresenter.addPersonUser(item);
    }

    @Override
    public void onContactInviteClick(Contact item) {
        mPresenter.inviteContact(item, mIdPlace, mPlaceName);
    }
//endregion
}
