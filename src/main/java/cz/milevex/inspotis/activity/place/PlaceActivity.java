/*
 * Shows the detail screen of one place: its image, name, radius, address, the user's in/out status
 * and two member lists. From here the user can switch status, edit the place or its image, add or
 * remove members, message user members and toggle notifications about shared members. The activity
 * is the view of a presenter built in onCreate from the place id. User actions go to the
 * presenter, and the presenter's results come back through the show methods. Fields such as
 * mStatusIn, the coordinates and mIdUserCreator are filled by those show methods and read later by
 * the click handlers. Child screens report back through onActivityResult, keyed by request code.
 * Local broadcasts from the messaging service and the status job reach the presenter between
 * onCreate and onDestroy.
 */
package cz.milevex.inspotis.activity.place;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.gson.GsonBuilder;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.AddMemberDialog;
import cz.milevex.inspotis.activity.MembersAdapter;
import cz.milevex.inspotis.activity.SharedMembersOfPlaceAdapter;
import cz.milevex.inspotis.activity.UserMembersOfPlaceAdapter;
import cz.milevex.inspotis.activity.member.MemberActivity;
import cz.milevex.inspotis.activity.personpicker.PersonPickerActivity;
import cz.milevex.inspotis.activity.placeaddedit.PlaceAddEditActivity;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.service.MyFirebaseMessagingService;
import cz.milevex.inspotis.service.SetPlaceStatusJob;

import java.util.List;

/**
 * Implements both the presenter's view contract and the add member dialog's listener, so the
 * dialog's button callbacks arrive in this activity.
 */
public class PlaceActivity extends AppCompatActivity implements PlaceContract.View, AddMemberDialog.AddMemberDialogListener {

    /**
     * Request codes for the child screens started here. onActivityResult tests them with separate
     * ifs next to the CropImage request codes, so a code that matched another would run two
     * branches for one result.
     */
    private static final int REQUEST_EDIT_PLACE = 1;
    private static final int REQUEST_PERSON_PICKER = 2;

    /**
     * The action and extras are read in onCreate. The action makes the screen open the add member
     * dialog for the user in EXTRA_USER_ID.
     */
    public static final String ACTION_ADD_USER_MEMBER = "cz.milevex.inspotis.action.ADD_USER_MEMBER";
    public static final String EXTRA_PLACE_ID = "cz.milevex.inspotis.extra.PLACE_ID";
    public static final String EXTRA_USER_ID = "cz.milevex.inspotis.extra.USER_ID";

    private CoordinatorLayout mCoordinatorLayout;
    private ProgressDialog mProgressDialog;
    private FloatingActionButton mFloatingActionButton;
    private ImageView mImage;
    private TextView mName;
    private TextView mRadius;
    private TextView mLatitudeLongitude;
    private Button mUserMembersNotifyButton;
    private Button mSharedMembersNotificationsButton;
    private RecyclerView mUserMembersLayout;
    private RecyclerView mSharedMembersLayout;
    private TextView mUserMembersPlaceholder;
    private TextView mSharedMembersPlaceholder;
    private ImageButton mAddUserMemberButton;

    /**
     * Built near the end of onCreate, after every view and adapter it writes to through the show
     * methods exists.
     */
    private PlaceContract.Presenter mPresenter;

    /**
     * Taken from the starting intent and null when the extra is missing. It is passed to the
     * presenter and both adapters, and it is formatted into the per-place preference key.
     */
    String mIdPlace;
    /**
     * Set by showPlace and compared with the current user's id before the place or its image may
     * be changed. It stays null until the first showPlace, so both menu actions are refused until
     * the place has loaded.
     */
    String mIdUserCreator;
    /**
     * Holds the picked image while the storage permission is asked for, so
     * onRequestPermissionsResult can pass it on to the cropper.
     */
    Uri mImageUri;

    /**
     * Last status given to showPlaceStatus. It decides which manual status the button sends and
     * which in/out word goes into the default message text. It is false until a status arrives.
     */
    boolean mStatusIn;
    /**
     * Set by showPlace and used to build the geo URI. Both are 0.0 until the place loads.
     */
    double mLatitude;
    double mLongitude;

    /**
     * Kept in fields so onDestroy unregisters the same instances that onCreate registered.
     */
    private MyFirebaseMessagingServiceReceiver mMyFirebaseMessagingServiceReceiver;
    private SetPlaceStatusJobReceiver mSetPlaceStatusJobReceiver;

    protected final static String TAG = "PlaceA";

    /**
     * Only the id travels in the intent; the rest of the place is loaded through the presenter.
     */
    public static Intent getStartIntent(Context context, InspotisPlace place) {
        Intent intent = new Intent(context, PlaceActivity.class);
        intent.putExtra(EXTRA_PLACE_ID, place.getIdPlace());
        return intent;
    }

    public static Intent getStartIntent(Context context, String idPlace) {
        Intent intent = new Intent(context, PlaceActivity.class);
        intent.putExtra(EXTRA_PLACE_ID, idPlace);
        return intent;
    }

    /**
     * Adds ACTION_ADD_USER_MEMBER and the user id, which make onCreate open the add member dialog
     * once the screen is built.
     */
    public static Intent getStartIntentAddUserMember(Context context, String idPlace, String idUser) {
        Intent intent = new Intent(context, PlaceActivity.class);
        intent.setAction(ACTION_ADD_USER_MEMBER);
        intent.putExtra(EXTRA_PLACE_ID, idPlace);
        intent.putExtra(EXTRA_USER_ID, idUser);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);

        // Holds back the enter transition. The pre-draw listener in showPlace releases it once the
        // image view is about to draw, so the shared element animates onto a laid-out image.
        supportPostponeEnterTransition();

        // Stays null if the intent has no place id, and that null is then passed on to the
        // presenter and the adapters.
        mIdPlace = null;
        if (getIntent().hasExtra(EXTRA_PLACE_ID)) {
            mIdPlace = getIntent().getStringExtra(EXTRA_PLACE_ID);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.place_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mImage = (ImageView) findViewById(R.id.place_image);
        mName = (TextView) findViewById(R.id.place_name);
        mLatitudeLongitude = (TextView) findViewById(R.id.place_latitude_longitude);
        mRadius = (TextView) findViewById(R.id.place_radius);
        mUserMembersNotifyButton = (Button) findViewById(R.id.place_user_members_notify_button);
        mSharedMembersNotificationsButton = (Button) findViewById(R.id.place_shared_members_notifications_button);
        mUserMembersLayout = (RecyclerView) findViewById(R.id.place_user_members_layout);
        mSharedMembersLayout = (RecyclerView) findViewById(R.id.place_shared_members_layout);
        mUserMembersPlaceholder = (TextView) findViewById(R.id.place_user_members_placeholder);
        mSharedMembersPlaceholder = (TextView) findViewById(R.id.place_shared_members_placeholder);
        mAddUserMemberButton = (ImageButton) findViewById(R.id.place_add_user_member_button);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.place_coordinator_layout);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

        // Starts with the active icon. showPlace switches it to the disabled icon when the place
        // has no user members.
        mUserMembersNotifyButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_send_accent_24dp), null, null, null);

        // Sets the button's start state from the stored per-place flag. The click listener below
        // sets the same three properties, so any change to the look must be made in both places.
        if (isSharedMembersNotificationsEnabled()) {
            mSharedMembersNotificationsButton.setText(getString(R.string.on));
            mSharedMembersNotificationsButton.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            mSharedMembersNotificationsButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_notifications_accent_24dp), null, null, null);
        } else {
            mSharedMembersNotificationsButton.setText(getString(R.string.off));
            mSharedMembersNotificationsButton.setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            mSharedMembersNotificationsButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_notifications_off_text_secondary_24dp), null, null, null);
        }

        // One indeterminate dialog, reused by setLoadingIndicator for every wait.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);

        // Both adapters use the same removable-member row and the place id. A row click opens the
        // member screen with a shared image transition, and the row's action asks for confirmation
        // before the presenter removes the member. The two adapters differ only in their dialog
        // strings and in which presenter method they call.
        SharedMembersOfPlaceAdapter sharedMembersAdapter = new SharedMembersOfPlaceAdapter(R.layout.item_member_remove, mIdPlace,
                new MembersAdapter.OnMemberListener() {
                    @Override
                    public void onMemberClick(InspotisMember member, View v) {
                        Intent personActivityIntent = MemberActivity.getStartIntent(PlaceActivity.this, member);

                        // The name paired with the row image has to match the transition name of
                        // the image on the member screen for the shared element animation to pair
                        // them.
                        Pair<View, String> memberImagePair = Pair.create(v.findViewById(R.id.member_image), "person_image");
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(PlaceActivity.this, memberImagePair);

                        startActivity(personActivityIntent, options.toBundle());
                    }

                    @Override
                    public void onMemberActionClick(final InspotisMember member, View v) {
                        // Only the positive button reaches the presenter. Choosing no closes the
                        // dialog and leaves the list as it is.
                        new AlertDialog.Builder(PlaceActivity.this)
                                .setTitle(String.format(getString(R.string.dialog_place_remove_shared_member_title), member.getName()))
                                .setMessage(String.format(getString(R.string.dialog_place_remove_shared_member_summary), member.getName()))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        mPresenter.removePlaceSharedMember(member);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .show();
                    }
                });

        UserMembersOfPlaceAdapter userMembersAdapter = new UserMembersOfPlaceAdapter(R.layout.item_member_remove, mIdPlace,
                new MembersAdapter.OnMemberListener() {
                    @Override
                    public void onMemberClick(InspotisMember member, View v) {
                        Intent personActivityIntent = MemberActivity.getStartIntent(PlaceActivity.this, member);

                        Pair<View, String> memberImagePair = Pair.create(v.findViewById(R.id.member_image), "person_image");
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(PlaceActivity.this, memberImagePair);

                        startActivity(personActivityIntent, options.toBundle());
                    }

                    @Override
                    public void onMemberActionClick(final InspotisMember member, View v) {
                        new AlertDialog.Builder(PlaceActivity.this)
                                .setTitle(String.format(getString(R.string.dialog_place_remove_user_member_title), member.getName()))
                                .setMessage(String.format(getString(R.string.dialog_place_remove_user_member_summary), member.getName()))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        mPresenter.removePlaceUserMember(member);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .show();
                    }
                });

        // Attached once here. showPlaceUserMembers and showPlaceSharedMembers later cast
        // getAdapter() to MembersAdapter, so whatever is set here must be of that type.
        mUserMembersLayout.setAdapter(userMembersAdapter);
        mSharedMembersLayout.setAdapter(sharedMembersAdapter);

        mSharedMembersNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored flag is read first, the button is drawn in the opposite state, and
                // the negation is saved at the end. Example: with false stored, the button shows
                // on, the on message appears and true is written.
                boolean isEnabled = isSharedMembersNotificationsEnabled();

                if (isEnabled) {
                    mSharedMembersNotificationsButton.setText(getString(R.string.off));
                    mSharedMembersNotificationsButton.setTextColor(ContextCompat.getColor(PlaceActivity.this, R.color.gray_dark));
                    mSharedMembersNotificationsButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(PlaceActivity.this, R.drawable.ic_notifications_off_text_secondary_24dp), null, null, null);

                    showMessage(getString(R.string.dialog_place_shared_members_notifications_off));
                } else {
                    mSharedMembersNotificationsButton.setText(getString(R.string.on));
                    mSharedMembersNotificationsButton.setTextColor(ContextCompat.getColor(PlaceActivity.this, R.color.colorAccent));
                    mSharedMembersNotificationsButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(PlaceActivity.this, R.drawable.ic_notifications_accent_24dp), null, null, null);

                    showMessage(getString(R.string.dialog_place_shared_members_notifications_on));
                }

                setSharedMembersNotificationsEnabled(!isEnabled);
            }
        });

        mUserMembersNotifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Layout params for the message field inside the dialog, with the top margin from
                // text_margin and the side margins from dialog_padding.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.text_margin);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_padding);

                LinearLayout editTextLayout = new LinearLayout(PlaceActivity.this);
                editTextLayout.setOrientation(LinearLayout.VERTICAL);

                final EditText editText = new EditText(PlaceActivity.this);
                editText.setLayoutParams(params);
                editText.setHint(getString(R.string.dialog_message_manual_hint));
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setMaxLines(1);
                editTextLayout.addView(editText);

                // to avoid editText auto get focus
                editTextLayout.setFocusable(false);
                editTextLayout.setFocusableInTouchMode(false);

                // The default message is built from the lower-cased in/out word and the name now
                // on screen, so it follows the latest showPlace and showPlaceStatus.
                String statusString = mStatusIn ? getString(R.string.in) : getString(R.string.out);
                String placeString = mName.getText().toString();
                editText.setText(String.format(getString(R.string.dialog_message_manual_default), statusString.toLowerCase(), placeString));

                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(PlaceActivity.this, R.style.AppTheme_Main));

                alert.setTitle(getString(R.string.dialog_message_manual_title));
                alert.setMessage(getString(R.string.dialog_message_manual_message));
                alert.setView(editTextLayout);

                // The listeners given to the builder do nothing. The positive button's real
                // handler is attached after show.
                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                });
                alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                });

                // The dialog is created explicitly, rather than shown straight from the builder,
                // so its buttons can be reached after show.
                final AlertDialog alertDialog = alert.create();
                alertDialog.show();

                // getButton only returns the button once the dialog is shown. Replacing the
                // listener keeps the dialog open when the input is invalid, and it is dismissed
                // only after a valid send. Example: an empty field gets cannot_be_empty and the
                // dialog stays open.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String message = editText.getText().toString();

                        if (TextUtils.isEmpty(message)) {
                            editText.setError(getString(R.string.cannot_be_empty));
                        } else if (message.length() > Constants.MESSAGE_MAX_LENGTH) {
                            editText.setError(getString(R.string.not_valid_message));
                        } else {

                            mPresenter.sendMessageToUserMembers(message);

                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });

        // Stays disabled until showPlaceStatus receives a non-null status, so a click never acts
        // on the default mStatusIn of false.
        mFloatingActionButton.setEnabled(false);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the opposite of the current status, and always as a manual change: in
                // asks for OUT_MANUAL and out asks for IN_MANUAL.
                if (mStatusIn) {
                    mPresenter.setPlaceStatus(InspotisStatus.TypeEnum.OUT_MANUAL);
                } else {
                    mPresenter.setPlaceStatus(InspotisStatus.TypeEnum.IN_MANUAL);
                }
            }
        });

        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds a geo URI that centres on the coordinates and labels a pin with the
                // encoded place name. Example: 50.1, 14.4 and the name My Spot give
                // geo:50.1,14.4?q=50.1,14.4(My%20Spot).
                Uri gmmIntentUri = Uri.parse("geo:" + mLatitude + "," + mLongitude + "?q=" + mLatitude + "," + mLongitude + "("
                        + Uri.encode(mName.getText().toString()) + ")");

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // The intent is limited to one maps package. The resolveActivity check means a tap
                // does nothing when that app is not installed, instead of startActivity throwing.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        // The coordinates text opens the same map view as the image, built the same way.
        mLatitudeLongitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri gmmIntentUri = Uri.parse("geo:" + mLatitude + "," + mLongitude + "?q=" + mLatitude + "," + mLongitude + "("
                        + Uri.encode(mName.getText().toString()) + ")");

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        mAddUserMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and the progress dialog shown before the presenter is
                // called. The person picker branch of onActivityResult restores both, whatever
                // result the picker returns.
                mAddUserMemberButton.setEnabled(false);
                setLoadingIndicator(true);
                mPresenter.onAddMemberClick();
            }
        });

        // Gets the application context, the loader manager, this view and the place id, and is
        // started straight away.
        mPresenter = new PlacePresenter(getApplicationContext(), getSupportLoaderManager(), this, mIdPlace);
        mPresenter.start();

        // One receiver takes all the status, member and place event actions and sorts them by
        // action in its onReceive.
        IntentFilter myFirebaseMessagingServiceIntentFilter = new IntentFilter(MyFirebaseMessagingService.ACTION_STATUS_EVENT_ENTERED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_STATUS_EVENT_EXITED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ALSO_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_REMOVED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_UPDATED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_REMOVED);
        mMyFirebaseMessagingServiceReceiver = new MyFirebaseMessagingServiceReceiver();
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMyFirebaseMessagingServiceReceiver, myFirebaseMessagingServiceIntentFilter);

        IntentFilter statusChangeIntentFilter = new IntentFilter(SetPlaceStatusJob.ACTION_STATUS_CHANGE);
        mSetPlaceStatusJobReceiver = new SetPlaceStatusJobReceiver();
        // Status changes from the job go to a separate receiver that has a filter of its own.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetPlaceStatusJobReceiver, statusChangeIntentFilter);

        // started to add a user member: show the add member dialog
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals(ACTION_ADD_USER_MEMBER)) {

                // idUser stays null when the intent has no user extra, and the dialog receives
                // that null.
                String idUser = null;
                if (getIntent().hasExtra(EXTRA_USER_ID)) {
                    idUser = getIntent().getStringExtra(EXTRA_USER_ID);
                }

                FragmentManager fragmentManager = getFragmentManager();
                // Looks for a dialog under the tag first. When the activity is recreated with the
                // same intent, the restored dialog is found and no second copy is shown.
                AddMemberDialog addMemberDialogFragment = (AddMemberDialog) fragmentManager.findFragmentByTag("add_user_member_dialog");
                if (addMemberDialogFragment == null) {
                    addMemberDialogFragment = AddMemberDialog.newInstance(mIdPlace, idUser);
                    addMemberDialogFragment.show(fragmentManager, "add_user_member_dialog");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the two registrations in onCreate, so no event reaches the presenter after the
        // screen is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyFirebaseMessagingServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetPlaceStatusJobReceiver);
        // A picker open while the screen is recreated leaves the progress dialog showing.
        mProgressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True for the items handled here; other items take the value from super.
        boolean success = true;

        // The signed-in user, whose id decides whether the place may be edited.
        InspotisUser user = InspotisUser.getInstance(this);

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_edit_place:
                // Only the creator may edit. Before the place loads, mIdUserCreator is null,
                // equals returns false and the not-allowed dialog is shown.
                if (user.getIdUser().equals(mIdUserCreator)) {
                    Intent placeAddEditIntent = PlaceAddEditActivity.getStartIntent(this, mIdPlace);
                    startActivityForResult(placeAddEditIntent, REQUEST_EDIT_PLACE);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dialog_place_edit_not_allowed_title))
                            .setMessage(getString(R.string.dialog_place_edit_not_allowed_message))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;
            case R.id.action_change_image:
                // The same creator check guards changing the image.
                if (user.getIdUser().equals(mIdUserCreator)) {
                    // Opens the library's image chooser. Its result comes back under
                    // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                    CropImage.startPickImageActivity(this);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dialog_place_edit_not_allowed_title))
                            .setMessage(getString(R.string.dialog_place_edit_not_allowed_message))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;
            default:
                // Any other item is left to the default handling.
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor returns a result code in an extra: an edited place comes with its data attached
        // as JSON, a removed one closes this screen as well, anything else is shown as a number.
        if (requestCode == REQUEST_EDIT_PLACE && resultCode == Activity.RESULT_OK) {

            // A missing extra reads as 0. Unless 0 is one of the two known codes, it falls to the
            // last branch, which shows 0 in a snackbar.
            int result = data.getIntExtra(PlaceAddEditActivity.EXTRA_PLACE_RESULT, 0);
            if (result == PlaceAddEditActivity.PLACE_RESULT_EDITED) {

                Snackbar.make(mCoordinatorLayout, getString(R.string.dialog_place_successfully_edited), Snackbar.LENGTH_LONG).show();

                String gsonPlace = data.getStringExtra(PlaceAddEditActivity.EXTRA_PLACE_RESULT_DATA);
                // The edited place comes back as JSON and is turned back into an InspotisUserPlace
                // with Gson. The header and both lists are then redrawn from it without another
                // load.
                InspotisUserPlace place = new GsonBuilder().create().fromJson(gsonPlace, InspotisUserPlace.class);

                Log.d(TAG, gsonPlace);

                showPlace(place);
                showPlaceUserMembers(place.getUserMembers());
                showPlaceSharedMembers(place.getSharedMembers());

            } else if (result == PlaceAddEditActivity.PLACE_RESULT_REMOVED) {

                // Sends RESULT_OK with no data back to whatever opened this screen, then closes,
                // because the place no longer exists.
                setResult(Activity.RESULT_OK, null);
                finish();
            } else {
                Snackbar.make(mCoordinatorLayout, String.valueOf(result), Snackbar.LENGTH_LONG).show();
            }
        }

        // Runs for every picker result, including cancel, so the add button and the progress
        // dialog are always restored here.
        if (requestCode == REQUEST_PERSON_PICKER) {
            mAddUserMemberButton.setEnabled(true);
            setLoadingIndicator(false);
            if (resultCode == Activity.RESULT_OK) {

                String gsonPerson = data.getStringExtra(PersonPickerActivity.EXTRA_PERSON_PICKED);
                // The picked person arrives as JSON and is rebuilt with Gson before the presenter
                // adds it.
                InspotisPerson person = new GsonBuilder().create().fromJson(gsonPerson, InspotisPerson.class);

                mPresenter.addPlaceUserMember(person);
            }
        }

        // The picked image either waits for the storage permission or goes straight to the
        // cropper.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mImageUri = imageUri;
                // When a rationale should be shown, the permission is asked for only after the
                // user closes the explanation dialog, which cannot be cancelled.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dialog_permission_external_storage_title))
                            .setMessage(getString(R.string.dialog_permission_external_storage_message))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ActivityCompat.requestPermissions(PlaceActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                }
            } else {
                showImageCropper(imageUri);
            }
        }

        // The crop result is read for any result code. On cancel neither branch runs and nothing
        // happens.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Only the cropped image's uri goes to the presenter.
                mPresenter.setPlaceImage(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                showError(result.getError().getMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // An empty grantResults, as happens when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the uri saved in onActivityResult before the permission was asked for.
                    showImageCropper(mImageUri);
                } else {
                    Log.d(TAG, "permission external storage denied");
                    showError(getString(R.string.permission_denied));
                }
                break;
        }
    }

    @Override
    public void setLoadingIndicator(boolean active) {
        if (active) {
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Errors and plain messages are both shown as a long snackbar on the coordinator layout.
     */
    @Override
    public void showError(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showSuccessfullySetPlaceImage() {
        Snackbar.make(mCoordinatorLayout, getString(R.string.dialog_place_image_successfully_changed), Snackbar.LENGTH_LONG).show();
        Glide.clear(mImage);
    }

    @Override
    public void showSuccessfullySetPlaceStatus(InspotisStatus status) {
        // The snackbar text is picked from the status the presenter reports, not from mStatusIn.
        if (status.isIn()) {
            Snackbar.make(mCoordinatorLayout, getString(R.string.dialog_status_is_set_to_in), Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(mCoordinatorLayout, getString(R.string.dialog_status_is_set_to_out), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void showSuccessfullyAddedUserMember() {
        Snackbar.make(mCoordinatorLayout, getString(R.string.dialog_place_member_successfully_added), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showSuccessfullyRemovedUserMember() {
        Snackbar.make(mCoordinatorLayout, getString(R.string.dialog_place_member_successfully_removed), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showSuccessfullyRemovedSharedMember() {
        Snackbar.make(mCoordinatorLayout, getString(R.string.dialog_place_member_successfully_removed), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showSuccessfullySentMessageToUserMembers() {
        Snackbar.make(mCoordinatorLayout, getString(R.string.dialog_message_manual_sent), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showPlace(final InspotisUserPlace place) {

        // A place with its own image loads it with a signature. Otherwise the default image from
        // getDefaultImageUrl is loaded.
        if (!TextUtils.isEmpty(place.getImageUrl())) {
            mImage.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the transition is started only once.
                        // Returning true lets the frame draw.
                        mImage.getViewTreeObserver().removeOnPreDrawListener(this);
                        supportStartPostponedEnterTransition();
                        return true;
                    }
                });

            // The timestamp signature gives Glide a different cache key when the image changes, so
            // a new upload under the same URL is not served from cache.
            Glide.with(this)
                .load(place.getImageUrl())
                .signature(new StringSignature(place.getImageTimestamp()))
                .into(mImage);
        } else {
            mImage.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mImage.getViewTreeObserver().removeOnPreDrawListener(this);
                        supportStartPostponedEnterTransition();
                        return true;
                    }
                });

            Glide.with(this)
                .load(place.getDefaultImageUrl(this))
                .into(mImage);
        }

        // The radius is shown as its plain number. The coordinates and creator id are kept for the
        // map and edit handlers.
        mName.setText(place.getName());
        mRadius.setText(String.valueOf(place.getRadius()));
        mLatitude = place.getLatitude();
        mLongitude = place.getLongitude();
        mIdUserCreator = place.getIdUserCreator();

        mLatitudeLongitude.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_place_text_secondary_24dp), null, null, null);

        // The geocoder may ask the network, so the lookup runs on a thread of its own and the text
        // is set back on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String addressText = place.getAddress(PlaceActivity.this);
                // post runs the update on the main thread, where views may be changed.
                mLatitudeLongitude.post(new Runnable() {
                    @Override
                    public void run() {
                        mLatitudeLongitude.setText(addressText);
                    }
                });
            }
        }).start();

        // Messaging is only possible when the place has user members. The button and its icon both
        // follow that.
        if (place.getUserMembers().isEmpty()) {
            mUserMembersNotifyButton.setEnabled(false);
            mUserMembersNotifyButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_send_text_disabled_24dp), null, null, null);
        } else {
            mUserMembersNotifyButton.setEnabled(true);
            mUserMembersNotifyButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_send_accent_24dp), null, null, null);
        }
    }

    @Override
    public void showPlaceStatus(InspotisStatus status) {
        // A null status is ignored, so the button keeps its last state, or stays disabled if no
        // status has arrived yet.
        if (status != null) {
            mFloatingActionButton.setEnabled(true);
            mStatusIn = status.isIn();

            if (status.isIn()) {
                mFloatingActionButton.setImageResource(R.drawable.ic_status_in_default_24dp);
                // Context.getColor(int) exists only from API 23. On older devices the icon changes
                // but the tint does not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.green)));
                }
            } else {
                mFloatingActionButton.setImageResource(R.drawable.ic_status_out_default_24dp);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.red)));
                }
            }
        }
    }

    @Override
    public void showPlaceUserMembers(List<InspotisMember> users) {
        // An empty list hides the list and shows the placeholder. The adapter keeps its previous
        // items, hidden.
        if (users.isEmpty()) {
            mUserMembersPlaceholder.setVisibility(View.VISIBLE);
            mUserMembersLayout.setVisibility(View.GONE);
        } else {
            mUserMembersPlaceholder.setVisibility(View.GONE);
            mUserMembersLayout.setVisibility(View.VISIBLE);
            ((MembersAdapter) mUserMembersLayout.getAdapter()).setItems(users);
        }
    }

    @Override
    public void showPlaceSharedMembers(List<InspotisMember> users) {
        // The shared list follows the same rule as the user member list.
        if (users.isEmpty()) {
            mSharedMembersPlaceholder.setVisibility(View.VISIBLE);
            mSharedMembersLayout.setVisibility(View.GONE);
        } else {
            mSharedMembersPlaceholder.setVisibility(View.GONE);
            mSharedMembersLayout.setVisibility(View.VISIBLE);
            ((MembersAdapter) mSharedMembersLayout.getAdapter()).setItems(users);
        }
    }

    @Override
    public void showPersonPicker(List<InspotisMember> excludedUsers) {
        // The picker gets the place id, the name now shown and the members the presenter passes as
        // excluded. Its result returns under REQUEST_PERSON_PICKER.
        Intent personPickerIntent = PersonPickerActivity.getStartIntent(this, true, mIdPlace, mName.getText().toString(), excludedUsers);
        startActivityForResult(personPickerIntent, REQUEST_PERSON_PICKER);
    }

    @Override
    public void onAddMemberDialogPositiveClick(DialogFragment dialog, InspotisUserPlace place, InspotisPerson person) {
        // Only the person goes to the presenter. The place passed in by the dialog is not read.
        mPresenter.addPlaceUserMember(person);
        dialog.dismiss();
    }

    @Override
    public void onAddMemberDialogNegativeClick(DialogFragment dialog, InspotisUserPlace place, InspotisPerson person) {
        // Closes the dialog and adds no one.
        dialog.dismiss();
    }

    public void showImageCropper(Uri uri) {
        // Crops to at least the minimum size. RESIZE_INSIDE scales the result down to fit within
        // the maximum width and height. The result comes back under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri)
                .setMinCropResultSize(Constants.PLACE_IMAGE_MIN_WIDTH, Constants.PLACE_IMAGE_MIN_HEIGHT)
                .setRequestedSize(Constants.PLACE_IMAGE_MAX_WIDTH, Constants.PLACE_IMAGE_MAX_HEIGHT, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setActivityMenuIconColor(ContextCompat.getColor(PlaceActivity.this, R.color.colorToolbarPrimary))
                .start(this);
    }

    public boolean isSharedMembersNotificationsEnabled() {
        // Each place has its own key, made by formatting the key pattern with mIdPlace. A place
        // never toggled reads false.
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.PLACES_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(String.format(Constants.PLACES_SHARED_MEMBERS_NOTIFICATIONS_KEY, mIdPlace), false);
    }

    public void setSharedMembersNotificationsEnabled(boolean enabled) {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.PLACES_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.format(Constants.PLACES_SHARED_MEMBERS_NOTIFICATIONS_KEY, mIdPlace), enabled);
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next read of the flag already sees it.
        editor.apply();
    }

    /**
     * receives status, member and place event broadcasts
     */
    private class MyFirebaseMessagingServiceReceiver extends BroadcastReceiver {
        /**
         * Forwards each registered action to the matching presenter method. Any other action is
         * only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "received action: " + action);

            switch (action) {
                case MyFirebaseMessagingService.ACTION_STATUS_EVENT_ENTERED:
                    mPresenter.messageStatusEntered();
                    break;
                case MyFirebaseMessagingService.ACTION_STATUS_EVENT_EXITED:
                    mPresenter.messageStatusExited();
                    break;
                case MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ADDED:
                    mPresenter.messageMemberAdded();
                    break;
                case MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ALSO_ADDED:
                    mPresenter.messageMemberAlsoAdded();
                    break;
                case MyFirebaseMessagingService.ACTION_MEMBER_EVENT_REMOVED:
                    mPresenter.messageMemberRemoved();
                    break;
                case MyFirebaseMessagingService.ACTION_PLACE_EVENT_ADDED:
                    mPresenter.messagePlaceAdded();
                    break;
                case MyFirebaseMessagingService.ACTION_PLACE_EVENT_UPDATED:
                    mPresenter.messagePlaceUpdated();
                    break;
                case MyFirebaseMessagingService.ACTION_PLACE_EVENT_REMOVED:
                    mPresenter.messagePlaceRemoved();
                    break;

                default:
                    Log.e(TAG, "Unknown action:" + action);
            }
        }
    }

    /**
     * receives status change broadcasts
     */
    private class SetPlaceStatusJobReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_STATUS_CHANGE is registered for this receiver, and it asks the presenter
            // to handle the user's status change.
            if (intent.getAction().equals(SetPlaceStatusJob.ACTION_STATUS_CHANGE)) {
                mPresenter.userStatusChange();
            }
        }
    }
}
