/*
 * Shows a screen for creating or editing a place: a name, a location chosen through the Play
 * Services place picker, a radius set on a seek bar, and a list of members. The activity is the
 * View side of PlaceAddEditContract. The presenter built at the end of onCreate loads data and
 * calls back methods such as showPlace, while user actions are forwarded to it. showPlace requests
 * the map, and onMapReady then enables the radius bar and draws the geofence. mLatitude and
 * mLongitude are shared by saving, drawing and display, and both being 0.0 means no location has
 * been chosen. Outcomes go back to the caller as a result code plus the place serialized to JSON.
 */
package cz.milevex.inspotis.activity.placeaddedit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.GsonBuilder;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.MembersAdapter;
import cz.milevex.inspotis.activity.UserMembersOfPlaceAdapter;
import cz.milevex.inspotis.activity.member.MemberActivity;
import cz.milevex.inspotis.activity.personpicker.PersonPickerActivity;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

public class PlaceAddEditActivity extends AppCompatActivity implements OnMapReadyCallback, PlaceAddEditContract.View, MembersAdapter.OnMemberListener {
    /**
     * Intent extra keys. The first carries the place id into this screen, and the other two carry
     * the outcome kind and the place JSON back to the caller.
     */
    public static final String EXTRA_PLACE_ID = "cz.milevex.inspotis.extra.PLACE_ID";
    public static final String EXTRA_PLACE_RESULT = "cz.milevex.inspotis.extra.PLACE_RESULT";
    public static final String EXTRA_PLACE_RESULT_DATA = "cz.milevex.inspotis.extra.PLACE_RESULT_DATA";
    /**
     * Values stored under EXTRA_PLACE_RESULT, so the caller can tell which of the three success
     * paths finished the screen.
     */
    public static final int PLACE_RESULT_CREATED = 1;
    public static final int PLACE_RESULT_EDITED = 2;
    public static final int PLACE_RESULT_REMOVED = 3;
    protected static final String TAG = "PlaceAddEditA";
    /**
     * Request codes that onActivityResult uses to tell the place picker result from the person
     * picker result.
     */
    private static final int REQUEST_PLACE_PICKER = 1;
    private static final int REQUEST_PERSON_PICKER = 2;
    /**
     * Null means a new place is being created. It also decides whether the remove menu is
     * inflated.
     */
    String mIdPlace;
    /**
     * Latitude and longitude both exactly 0.0 are treated as "no location" by saving, by
     * onMapReady and by showPlace.
     */
    double mLatitude;
    double mLongitude;
    private ImageView mImage;
    private EditText mName;
    private SeekBar mRadius;
    private TextView mLatitudeLongitude;
    private RecyclerView mMembersLayout;
    private TextView mMembersPlaceholder;
    private CoordinatorLayout mCoordinatorLayout;
    private FloatingActionButton mFloatingActionButton;
    private MapFragment mMapFragment;
    private GoogleMap mMap;
    private ProgressDialog mProgressDialog;
    private PlaceAddEditContract.Presenter mPresenter;
    private ImageButton mAddMemberButton;

    /**
     * When idPlace is null no extra is added, so onCreate leaves mIdPlace null and the screen
     * works in create mode.
     */
    public static Intent getStartIntent(Context context, String idPlace) {
        Intent intent = new Intent(context, PlaceAddEditActivity.class);
        if (idPlace != null) {
            intent.putExtra(EXTRA_PLACE_ID, idPlace);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_add_edit);

        // get place id
        mIdPlace = null;
        if (getIntent().hasExtra(EXTRA_PLACE_ID)) {
            mIdPlace = getIntent().getStringExtra(EXTRA_PLACE_ID);
            Log.d(TAG, "displaying place: " + mIdPlace);
        }

        // get views
        Toolbar toolbar = (Toolbar) findViewById(R.id.place_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        mImage = (ImageView) findViewById(R.id.place_image);
        mName = (EditText) findViewById(R.id.place_name);
        mLatitudeLongitude = (TextView) findViewById(R.id.place_latitude_longitude);
        mRadius = (SeekBar) findViewById(R.id.place_radius);
        mMembersLayout = (RecyclerView) findViewById(R.id.place_user_members_layout);
        mMembersPlaceholder = (TextView) findViewById(R.id.place_user_members_placeholder);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.place_coordinator_layout);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        mAddMemberButton = (ImageButton) findViewById(R.id.place_add_user_member_button);
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.place_map_fragment);
        // One dialog is shared by both pickers and by the presenter's loading calls. Each show
        // must be matched by a dismiss on every exit path.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);

        // initialize adapters
        MembersAdapter membersAdapter;
        // The adapter is told the place id and receives this activity as its listener, so item
        // taps come back to onMemberClick and onMemberActionClick.
        membersAdapter = new UserMembersOfPlaceAdapter(R.layout.item_member_remove, mIdPlace, this);
        mMembersLayout.setAdapter(membersAdapter);

        // seek bar
        mRadius.setEnabled(false);
        // The radius bar stays disabled until onMapReady, because a drag redraws the geofence and
        // that needs the map. Progress is offset by PLACE_RADIUS_MIN (see setRadius and
        // getRadius), so the reachable radius runs from the minimum to the minimum plus
        // PLACE_RADIUS_MAX.
        mRadius.setMax(Constants.PLACE_RADIUS_MAX);
        mRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags redraw the geofence. The programmatic setRadius in showPlace
                // also fires this listener, but it may run before the map exists, so it is
                // skipped.
                if (fromUser) {
                    showGeofence();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // location text view
        mLatitudeLongitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the text stops a second picker from being launched. It is enabled
                // again when the picker result arrives, or in showPlacePicker if the picker cannot
                // start.
                mLatitudeLongitude.setEnabled(false);
                setLoadingIndicator(true);
                showPlacePicker();
            }
        });

        // button listeners
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure is shown: an empty name, then a
                // name longer than PLACE_NAME_LENGTH_MAX, then a missing location. The presenter
                // is called only when all three pass.
                String name = mName.getText().toString();
                double latitude = mLatitude;
                double longitude = mLongitude;
                int radius = getRadius();

                if (TextUtils.isEmpty(mName.getText().toString())) {
                    mName.setError(getString(R.string.cannot_be_empty));
                } else if (mName.getText().toString().length() > Constants.PLACE_NAME_LENGTH_MAX) {
                    mName.setError(getString(R.string.not_valid_place_name));
                } else if (mLatitude == 0.0 && mLongitude == 0.0) {
                    mLatitudeLongitude.setError(getString(R.string.cannot_be_empty));
                } else {
                    mPresenter.savePlace(name, latitude, longitude, radius);
                }
            }
        });

        mAddMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled and the dialog stays up until the person picker
                // returns through onActivityResult.
                mAddMemberButton.setEnabled(false);
                setLoadingIndicator(true);
                mPresenter.onAddMemberClick();
            }
        });

        // create presenter
        mPresenter = new PlaceAddEditPresenter(getApplicationContext(), getSupportLoaderManager(), this, mIdPlace);
        mPresenter.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A picker open while the screen is recreated leaves the progress dialog showing.
        mProgressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mIdPlace != null) {
            // The remove action exists only for an existing place, because a new place has nothing
            // to remove yet.
            getMenuInflater().inflate(R.menu.activity_place_add_edit, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Removal requires confirmation. Only the positive button reaches the presenter, and
            // the negative button just closes the dialog.
            case R.id.action_remove:
                // creating dialog
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_place_remove_title))
                        .setMessage(getString(R.string.dialog_place_remove_message))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.removePlace();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        });
                alertDialog.show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The text is re-enabled and the dialog dismissed whatever the result code is, so
        // cancelling the picker also restores the screen.
        if (requestCode == REQUEST_PLACE_PICKER) {
            mLatitudeLongitude.setEnabled(true);
            setLoadingIndicator(false);
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                // The picked coordinates replace the stored ones, and the error left by a failed
                // save is cleared.
                mLatitude = place.getLatLng().latitude;
                mLongitude = place.getLatLng().longitude;
                mLatitudeLongitude.setText(String.valueOf(mLatitude) + ", " + String.valueOf(mLongitude));
                mLatitudeLongitude.setError(null);

                // showPlace hides the map when no location was set, so it is shown again once a
                // location exists.
                View view = mMapFragment.getView();
                if (view != null)
                    view.setVisibility(View.VISIBLE);

                // The map may not be ready if the picker returns before onMapReady; onMapReady
                // then draws the picked location.
                if (mMap != null)
                    showGeofence();
            }
        }
        // The person comes back as a JSON string and is decoded with Gson into InspotisPerson
        // before being passed to the presenter.
        if (requestCode == REQUEST_PERSON_PICKER) {
            mAddMemberButton.setEnabled(true);
            setLoadingIndicator(false);
            if (resultCode == Activity.RESULT_OK) {
                String gsonPerson = data.getStringExtra(PersonPickerActivity.EXTRA_PERSON_PICKED);
                InspotisPerson person = new GsonBuilder().create().fromJson(gsonPerson, InspotisPerson.class);
                mPresenter.addPlaceUserMember(person);
            }
        }
    }

    /*******************************************************************************************
     *
     * MEMBERS ADAPTER METHODS
     *
     *******************************************************************************************/

    @Override
    public void onMemberClick(InspotisMember member, View view) {
        // recyclerview - item clicked -> show person
        Intent personActivityIntent = MemberActivity.getStartIntent(PlaceAddEditActivity.this, member);
        // The member image is shared in the transition under the name "person_image", which must
        // match the name used on the receiving screen.
        Pair<View, String> memberImagePair = Pair.create(view.findViewById(R.id.member_image), "person_image");
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(PlaceAddEditActivity.this, memberImagePair);
        startActivity(personActivityIntent, options.toBundle());
    }

    @Override
    public void onMemberActionClick(InspotisMember member, View view) {
        // Only forwards the request. The list on screen changes when the presenter calls
        // removePlaceUserMember on this view.
        mPresenter.removePlaceUserMember(member);
    }

    /*******************************************************************************************
     *
     * MAP ACTIVITY METHODS
     *
     **********************************************************************************************/

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // All gestures are off, so the map is a fixed preview. A tap opens the place picker
        // instead of moving the map.
        mMap = googleMap;
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setLoadingIndicator(true);
                showPlacePicker();
            }
        });
        // From here on showGeofence can run safely, so radius drags are allowed.
        mRadius.setEnabled(true);
        // A new place has no location until one is picked, so nothing is drawn before that.
        if (mLatitude != 0 || mLongitude != 0)
            showGeofence();
    }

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
    public void showSuccessfullyCreatedPlace(InspotisUserPlace place) {
        // All three success methods follow the same pattern: serialize the place with
        // pretty-printed Gson, tag it with the outcome constant, return RESULT_OK and close the
        // screen.
        String gsonPlace = new GsonBuilder().setPrettyPrinting().create().toJson(place);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PLACE_RESULT, PLACE_RESULT_CREATED);
        intent.putExtra(EXTRA_PLACE_RESULT_DATA, gsonPlace);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void showSuccessfullyEditedPlace(InspotisUserPlace place) {
        String gsonPlace = new GsonBuilder().setPrettyPrinting().create().toJson(place);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PLACE_RESULT, PLACE_RESULT_EDITED);
        intent.putExtra(EXTRA_PLACE_RESULT_DATA, gsonPlace);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void showSuccessfullyRemovedPlace(InspotisUserPlace place) {
        String gsonPlace = new GsonBuilder().setPrettyPrinting().create().toJson(place);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PLACE_RESULT, PLACE_RESULT_REMOVED);
        intent.putExtra(EXTRA_PLACE_RESULT_DATA, gsonPlace);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void showPlace(InspotisUserPlace place) {
        // The map is requested only once a place is known. onMapReady runs later and by then sees
        // the coordinates stored below.
        mMapFragment.getMapAsync(this);

        // An empty image URL falls back to the bundled default. Otherwise the image timestamp is
        // used as the Glide cache signature, so a new image at the same URL is loaded again
        // instead of being served from the cache.
        if (TextUtils.isEmpty(place.getImageUrl())) {
            Glide.with(this)
                    .load(R.drawable.place_default)
                    .into(mImage);
        } else {
            Glide.with(this)
                    .load(place.getImageUrl())
                    .signature(new StringSignature(place.getImageTimestamp()))
                    .into(mImage);
        }
        mName.setText(place.getName());
        this.mLatitude = place.getLatitude();
        this.mLongitude = place.getLongitude();
        // Sets a drawable at the start and another at the end of the location text. It is the same
        // for both branches below.
        mLatitudeLongitude.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_place_inverse_24dp), null, AppCompatResources.getDrawable(this, R.drawable.ic_create_inverse_24dp), null);
        // No stored location means a prompt is shown and the map is hidden. onActivityResult shows
        // the map again after a location is picked.
        if (mLatitude == 0 && mLongitude == 0) {
            mLatitudeLongitude.setText(getString(R.string.enter_location));
            View view = mMapFragment.getView();
            if (view != null)
                view.setVisibility(View.GONE);
        } else {
            mLatitudeLongitude.setText(String.valueOf(mLatitude) + ", " + String.valueOf(mLongitude));
            View view = mMapFragment.getView();
            if (view != null)
                view.setVisibility(View.VISIBLE);
        }
        // The stored radius is turned into seek bar progress by subtracting the minimum.
        setRadius(place.getRadius());

        // it is not new place
        if (place.getIdPlace() != null) {
            InspotisUser user = InspotisUser.getInstance(this);
            if (!user.getIdUser().equals(place.getIdUserCreator())) {
                new AlertDialog.Builder(PlaceAddEditActivity.this)
                        .setTitle(getString(R.string.dialog_place_edit_not_allowed_title))
                        .setMessage(getString(R.string.dialog_place_edit_not_allowed_message))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();

                mFloatingActionButton.setEnabled(false);
            }
        }
    }

    @Override
    public void showPlaceUserMembers(List<InspotisMember> members) {
        // An empty list shows the placeholder and hides the list. Otherwise the adapter gets the
        // new items.
        if (members.isEmpty()) {
            mMembersPlaceholder.setVisibility(View.VISIBLE);
            mMembersLayout.setVisibility(View.GONE);
        } else {
            mMembersPlaceholder.setVisibility(View.GONE);
            mMembersLayout.setVisibility(View.VISIBLE);
            ((MembersAdapter) mMembersLayout.getAdapter()).setItems(members);
        }
    }

    @Override
    public void addPlaceUserMember(InspotisMember member) {
        MembersAdapter adapter = (MembersAdapter) mMembersLayout.getAdapter();
        // The adapter's own list is changed in place and then redrawn. The placeholder is switched
        // based on the size that results.
        adapter.getItems().add(member);
        adapter.notifyDataSetChanged();
        if (adapter.getItems().isEmpty()) {
            mMembersPlaceholder.setVisibility(View.VISIBLE);
            mMembersLayout.setVisibility(View.GONE);
        } else {
            mMembersPlaceholder.setVisibility(View.GONE);
            mMembersLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void removePlaceUserMember(InspotisMember member) {
        MembersAdapter adapter = (MembersAdapter) mMembersLayout.getAdapter();
        // Removal works on the list's equality, so it needs a member equal to one already in the
        // adapter.
        adapter.getItems().remove(member);
        adapter.notifyDataSetChanged();
        if (adapter.getItems().isEmpty()) {
            mMembersPlaceholder.setVisibility(View.VISIBLE);
            mMembersLayout.setVisibility(View.GONE);
        } else {
            mMembersPlaceholder.setVisibility(View.GONE);
            mMembersLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showPlacePicker() {
        // Callers show the loading dialog before calling this. If Play Services is missing or
        // needs repair, the catch undoes that and shows a snackbar.
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            startActivityForResult(builder.build(this), REQUEST_PLACE_PICKER);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // No picker result will come, so what the callers set before opening it is undone.
            mLatitudeLongitude.setEnabled(true);
            setLoadingIndicator(false);
            showError(getString(R.string.google_play_services_not_available));
            Log.d(TAG, getString(R.string.google_play_services_not_available));
            e.printStackTrace();
        }
    }

    @Override
    public void showPersonPicker(List<InspotisMember> excludedUsers) {
        // The picker is given the place id, the name as currently typed (which may be unsaved) and
        // the members to leave out.
        Intent personPickerIntent = PersonPickerActivity.getStartIntent(PlaceAddEditActivity.this, true, mIdPlace, mName.getText().toString(), excludedUsers);
        startActivityForResult(personPickerIntent, REQUEST_PERSON_PICKER);
    }

    public void setRadius(int radius) {
        // Converts between radius and seek bar progress. If the minimum were 100, a radius of 500
        // would be stored as progress 400, and getRadius would read it back as 500.
        this.mRadius.setProgress(radius - Constants.PLACE_RADIUS_MIN);
    }

    public int getRadius() {
        return this.mRadius.getProgress() + Constants.PLACE_RADIUS_MIN;
    }

    public void showGeofence() {
        // Needs mMap from onMapReady; the seek bar stays disabled until then and a picked location
        // waits for it, so nothing reaches this with a null map.
        LatLng geofenceCenter = new LatLng(mLatitude, mLongitude);
        int geofenceRadius = getRadius();

        // Clearing first removes the previous marker and circle, so only one geofence is ever
        // shown.
        mMap.clear();
        MarkerOptions geofenceMarkerOptions = new MarkerOptions()
                .position(geofenceCenter)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .title(geofenceCenter.toString());
        mMap.addMarker(geofenceMarkerOptions);

        CircleOptions geofenceCircleOptions = new CircleOptions()
                .center(geofenceCenter)
                .strokeWidth(0.f)
                .fillColor(ContextCompat.getColor(this, R.color.gray_light))
                .radius(geofenceRadius);
        mMap.addCircle(geofenceCircleOptions);

        // zoom so that the whole circle fits on the map
        double zoomLevel = 16 - Math.log(getRadius() * 2 / 500d) / Math.log(2) - 0.5;
        Log.d(TAG, String.format("Zoom Level: %f", zoomLevel));

        // Moves the camera with an animation to the center at that zoom.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(geofenceCenter, (float) zoomLevel);
        mMap.animateCamera(cu);
    }
}
