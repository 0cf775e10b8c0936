/*
 * Shows one member's picture, name, phone number and places, identified by a user id passed in the
 * start intent. onCreate binds the views and wires the call, SMS and per-member notification
 * toggle controls. It then creates a MemberPresenter, which loads the member and calls back into
 * the View methods here. Two local broadcast receivers, registered in onCreate and unregistered in
 * onDestroy, forward push-message and place-status events to the presenter, which reloads the
 * member. The enter transition is postponed in onCreate and resumed in showMember once the image
 * view is about to draw.
 */
package cz.milevex.inspotis.activity.member;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.MembersAdapter;
import cz.milevex.inspotis.activity.PlacesAdapter;
import cz.milevex.inspotis.activity.place.PlaceActivity;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.service.MyFirebaseMessagingService;
import cz.milevex.inspotis.service.SetPlaceStatusJob;

import java.util.List;

public class MemberActivity extends AppCompatActivity implements
        MemberContract.View,
        PlacesAdapter.OnPlaceListener,
        MembersAdapter.OnMemberListener {
    /**
     * Intent extra key for the member's user id; both getStartIntent overloads write it and
     * onCreate reads it.
     */
    public static final String EXTRA_USER_ID = "cz.milevex.inspotis.extra.USER_ID";
    protected static final String TAG = "MemberA";
    /**
     * Stays null when the intent lacks the extra; it feeds both the presenter and the preference
     * key for the notification toggle.
     */
    String mIdUser;
    private MemberContract.Presenter mPresenter;
    private ImageView mImage;
    private TextView mName;
    private TextView mPhoneNumber;
    private Button mStatusAndMessagesManualNotificationsButton;
    private RecyclerView mPlacesLayout;
    private TextView mPlacesPlaceholder;
    private ProgressDialog mProgressDialog;
    private FloatingActionButton mFloatingActionButton;
    private CoordinatorLayout mCoordinatorLayout;
    private MyFirebaseMessagingServiceReceiver mMyFirebaseMessagingServiceReceiver;
    private SetPlaceStatusJobReceiver mSetPlaceStatusJobReceiver;

    /**
     * Passes only the member's id, so the opened screen loads the rest of the data through its own
     * presenter.
     */
    public static Intent getStartIntent(Context context, InspotisMember member) {
        Intent intent = new Intent(context, MemberActivity.class);
        intent.putExtra(EXTRA_USER_ID, member.getIdUser());
        return intent;
    }

    public static Intent getStartIntent(Context context, String idMember) {
        Intent intent = new Intent(context, MemberActivity.class);
        intent.putExtra(EXTRA_USER_ID, idMember);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        // Holds the window's enter transition until showMember calls
        // supportStartPostponedEnterTransition, so the shared image does not animate before it has
        // content.
        supportPostponeEnterTransition();

        mIdUser = null;
        if (getIntent().hasExtra(EXTRA_USER_ID)) {
            mIdUser = getIntent().getStringExtra(EXTRA_USER_ID);
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.member_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mImage = (ImageView) findViewById(R.id.member_image);
        mName = (TextView) findViewById(R.id.member_name);
        mPhoneNumber = (TextView) findViewById(R.id.member_phone_number);
        mStatusAndMessagesManualNotificationsButton = (Button) findViewById(R.id.member_status_and_messages_manual_notifications_button);

        mPlacesLayout = (RecyclerView) findViewById(R.id.member_places_layout);
        mPlacesPlaceholder = (TextView) findViewById(R.id.member_places_placeholder);

        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.member_coordinator_layout);

        // The toggle's first look follows the stored preference, which reads as on for a member
        // with no stored value.
        if (isStatusAndMessagesManualNotificationsEnabled()) {
            mStatusAndMessagesManualNotificationsButton.setText(getString(R.string.on));
            mStatusAndMessagesManualNotificationsButton.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            mStatusAndMessagesManualNotificationsButton.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(this, R.drawable.ic_notifications_accent_24dp),
                    null, null, null);
        } else {
            mStatusAndMessagesManualNotificationsButton.setText(getString(R.string.off));
            mStatusAndMessagesManualNotificationsButton.setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            mStatusAndMessagesManualNotificationsButton.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(this, R.drawable.ic_notifications_off_text_secondary_24dp),
                    null, null, null);
        }


        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);

        // The places list gets its adapter up front; showMemberPlaces later casts it back to
        // PlacesAdapter to fill it.
        PlacesAdapter placesAdapter = new PlacesAdapter(R.layout.item_place, this);
        mPlacesLayout.setAdapter(placesAdapter);

        mStatusAndMessagesManualNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored value, shows the opposite state and message, then stores the
                // inverse, so the button and the preference flip together on each tap; for
                // example, a stored true becomes false with the off text and the gray color.
                boolean isEnabled = isStatusAndMessagesManualNotificationsEnabled();
                if (isEnabled) {
                    mStatusAndMessagesManualNotificationsButton.setText(getString(R.string.off));
                    mStatusAndMessagesManualNotificationsButton.setTextColor(ContextCompat.getColor(MemberActivity.this, R.color.gray_dark));
                    mStatusAndMessagesManualNotificationsButton.setCompoundDrawablesWithIntrinsicBounds(
                            AppCompatResources.getDrawable(MemberActivity.this, R.drawable.ic_notifications_off_text_secondary_24dp),
                            null, null, null);
                    showMessage(getString(R.string.dialog_member_status_and_messages_manual_notifications_off));
                } else {
                    mStatusAndMessagesManualNotificationsButton.setText(getString(R.string.on));
                    mStatusAndMessagesManualNotificationsButton.setTextColor(ContextCompat.getColor(MemberActivity.this, R.color.colorAccent));
                    mStatusAndMessagesManualNotificationsButton.setCompoundDrawablesWithIntrinsicBounds(
                            AppCompatResources.getDrawable(MemberActivity.this, R.drawable.ic_notifications_accent_24dp),
                            null, null, null);
                    showMessage(getString(R.string.dialog_member_status_and_messages_manual_notifications_on));
                }
                setStatusAndMessagesManualNotificationsEnabled(!isEnabled);
            }
        });

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the number from the displayed text, so before showMember runs it uses
                // whatever the layout shows.
                String phoneNumber = mPhoneNumber.getText().toString();
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", phoneNumber);
                smsIntent.setData(Uri.parse("smsto:" + phoneNumber));
                // Messaging starts only if some app handles the intent; otherwise the tap does
                // nothing.
                if (smsIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(smsIntent);
                }
            }
        });

        mPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + mPhoneNumber.getText().toString()));
                if (callIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(callIntent);
                }
            }
        });

        // Created before the receivers are registered, so every broadcast handler finds mPresenter
        // set; start begins the member load.
        mPresenter = new MemberPresenter(getApplicationContext(), getSupportLoaderManager(), this, mIdUser);
        mPresenter.start();

        // One receiver covers all eight push-message actions, and
        // MyFirebaseMessagingServiceReceiver maps each of them to a presenter method.
        IntentFilter myFirebaseMessagingServiceIntentFilter = new IntentFilter(MyFirebaseMessagingService.ACTION_STATUS_EVENT_ENTERED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_STATUS_EVENT_EXITED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ALSO_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_REMOVED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_UPDATED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_REMOVED);
        mMyFirebaseMessagingServiceReceiver = new MyFirebaseMessagingServiceReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMyFirebaseMessagingServiceReceiver,
                myFirebaseMessagingServiceIntentFilter);

        // A separate receiver handles place-status changes announced by SetPlaceStatusJob.
        IntentFilter statusChangeIntentFilter = new IntentFilter(SetPlaceStatusJob.ACTION_STATUS_CHANGE);
        mSetPlaceStatusJobReceiver = new SetPlaceStatusJobReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mSetPlaceStatusJobReceiver,
                statusChangeIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters both local receivers, so no broadcast reaches the presenter after the
        // activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyFirebaseMessagingServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetPlaceStatusJobReceiver);
        // A dialog still showing would leak the window.
        mProgressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_member, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts as back, returning to the previous screen instead of
            // starting a new one.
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

    @Override
    public void onMemberClick(InspotisMember member, View view) {
        // Opens another member screen and animates the clicked row's image into it under the
        // shared name person_image; the clicked view must contain R.id.member_image.
        Intent personActivityIntent = MemberActivity.getStartIntent(this, member);
        Pair<View, String> memberImagePair = Pair.create(view.findViewById(R.id.member_image), "person_image");
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this, memberImagePair);
        startActivity(personActivityIntent, options.toBundle());
    }

    /**
     * Member action taps have no effect on this screen.
     */
    @Override
    public void onMemberActionClick(InspotisMember member, View view) {

    }

    @Override
    public void onPlaceClick(InspotisPlace place, View view) {
        // Same pattern as onMemberClick, with the row's place image shared under the name
        // place_image.
        Intent placeActivityIntent = PlaceActivity.getStartIntent(this, place);
        Pair<View, String> placeImagePair = Pair.create(view.findViewById(R.id.place_image), "place_image");
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this, placeImagePair);
        startActivity(placeActivityIntent, options.toBundle());

    }

    @Override
    public void onPlaceActionClick(InspotisPlace place, View view) {
    }

    @Override
    public void setLoadingIndicator(boolean active) {
        // A single indeterminate dialog is shown while the presenter loads and dismissed when
        // loading ends.
        if (active) {
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showError(String message) {
        // Errors and messages both appear as long Snackbars anchored to the coordinator layout.
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMember(InspotisMember member) {

        String imageUrl = member.getImageUrl();
        // Both branches add a one-shot pre-draw listener that removes itself and resumes the
        // postponed enter transition on the image's next draw; returning true lets that draw
        // proceed.
        if (!TextUtils.isEmpty(imageUrl)) {
            mImage.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            mImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            supportStartPostponedEnterTransition();
                            return true;
                        }
                    });

            // The image timestamp serves as the cache signature, so a new timestamp makes Glide
            // fetch the picture again instead of reusing the cached one for the same URL.
            Glide.with(this)
                    .load(imageUrl)
                    .signature(new StringSignature(member.getImageTimestamp()))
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
            // Without a URL, the member's default drawable is set as the view background rather
            // than loaded as the image.
            mImage.setBackground(member.getDefaultImageDrawable(this));
        }

        mName.setText(member.getName());
        mPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(this, R.drawable.ic_phone_text_secondary_24dp),
                null, null, null);
        mPhoneNumber.setText(member.getPhoneNumber());
    }

    @Override
    public void showMemberPlaces(List<InspotisPlace> places) {
        // An empty list swaps the list for the placeholder; otherwise the placeholder hides and
        // the adapter receives the places.
        if (places.isEmpty()) {
            mPlacesPlaceholder.setVisibility(View.VISIBLE);
            mPlacesLayout.setVisibility(View.GONE);
        } else {
            mPlacesPlaceholder.setVisibility(View.GONE);
            mPlacesLayout.setVisibility(View.VISIBLE);
            PlacesAdapter adapter = (PlacesAdapter) mPlacesLayout.getAdapter();
            adapter.setItems(places);
        }
    }

    /**
     * The preference key is formatted per member from mIdUser, so each member has a separate
     * toggle; a missing entry reads as true.
     */
    public boolean isStatusAndMessagesManualNotificationsEnabled() {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.MEMBERS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(String.format(Constants.MEMBERS_STATUS_AND_MESSAGES_MANUAL_NOTIFICATIONS_KEY, mIdUser), true);
    }

    public void setStatusAndMessagesManualNotificationsEnabled(boolean enabled) {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.MEMBERS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.format(Constants.MEMBERS_STATUS_AND_MESSAGES_MANUAL_NOTIFICATIONS_KEY, mIdUser), enabled);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read in the click handler already sees the new value.
        editor.apply();
    }

    /**
     * Turns each push-message action into the matching presenter call; in MemberPresenter every
     * one of these calls shows the loading dialog and reloads the member.
     */
    private class MyFirebaseMessagingServiceReceiver extends BroadcastReceiver {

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
                    // Only the registered actions should arrive here; anything else is logged and
                    // ignored.
                    Log.e(TAG, "Unknown action:" + action);
                    break;
            }
        }
    }

    private class SetPlaceStatusJobReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver is registered only for ACTION_STATUS_CHANGE, so the check passes for
            // each broadcast delivered to it.
            if (intent.getAction().equals(SetPlaceStatusJob.ACTION_STATUS_CHANGE)) {
                mPresenter.userStatusChange();
            }
        }
    }
}
