/*
 * Shows a dialog that asks whether a person may join a place, given only the two ids. newInstance
 * stores the ids as fragment arguments, and onCreateView reads them back, wires the views and
 * starts two concurrent Retrofit calls. One call fetches the place and the other the person, and
 * each fills its own part of the dialog when it returns. The OK and Cancel buttons stay disabled
 * until the person has loaded; both then hand the dialog, mPlace and mPerson to the host activity,
 * which onAttach requires to implement AddMemberDialogListener. Callbacks that return after the
 * fragment is detached do nothing.
 */
package cz.milevex.inspotis.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddMemberDialog extends DialogFragment {

    public interface AddMemberDialogListener {
        void onAddMemberDialogPositiveClick(DialogFragment dialog, InspotisUserPlace place, InspotisPerson person);
        void onAddMemberDialogNegativeClick(DialogFragment dialog, InspotisUserPlace place, InspotisPerson person);
    }

    /**
     * The fragment argument representing place Id
     */
    private static final String ARGUMENT_PLACE_ID = "ARGUMENT_PLACE_ID";

    /**
     * The fragment argument representing user Id
     */
    private static final String ARGUMENT_USER_ID = "ARGUMENT_USER_ID";

    /** Tag for logging. */
    protected final static String TAG = "PersonPickerF";

    /**
     * Filled by the network callbacks; each stays null until its call succeeds, and the button
     * listeners pass them on as they stand at click time.
     */
    private InspotisUserPlace mPlace;
    private InspotisPerson mPerson;

    private TextView mPlaceName;
    private TextView mPlaceAddress;
    private ImageView mPlaceImage;
    private TextView mPersonName;
    private ImageView mPersonImage;
    private TextView mMessage;
    private Button mOkButton;
    private Button mCancelButton;

    /**
     * Creates a new instance of the dialog for the given place and user.
     */
    public static AddMemberDialog newInstance(String idPlace, String idUser) {
        // The ids travel as fragment arguments rather than constructor parameters, so they are
        // still available when the system recreates the fragment.
        AddMemberDialog f = new AddMemberDialog();

        // The style has to be set before the dialog is created, so it is applied here, right after
        // construction.
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        Bundle args = new Bundle();
        args.putString(ARGUMENT_PLACE_ID, idPlace);
        args.putString(ARGUMENT_USER_ID, idUser);
        f.setArguments(args);
        Log.d(TAG, "created new instance");

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_member, container, false);

        Bundle args = getArguments();
        String idPlace = args.getString(ARGUMENT_PLACE_ID);
        final String idUser = args.getString(ARGUMENT_USER_ID);

        mMessage = (TextView) v.findViewById(R.id.dialog_message);
        mPlaceName = (TextView) v.findViewById(R.id.dialog_place_name);
        mPlaceAddress = (TextView) v.findViewById(R.id.dialog_place_address);
        mPlaceImage = (ImageView) v.findViewById(R.id.dialog_place_image);
        mPersonName = (TextView) v.findViewById(R.id.dialog_user_name);
        mPersonImage = (ImageView) v.findViewById(R.id.dialog_user_image);
        mOkButton = (Button) v.findViewById(R.id.dialog_button_ok);
        mCancelButton = (Button) v.findViewById(R.id.dialog_button_cancel);

        mPlaceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the place call succeeds are ignored. For example, latitude 50.08,
                // longitude 14.42 and name Home build geo:50.08,14.42?q=50.08,14.42(Home), which
                // shows a labelled pin.
                if (mPlace != null) {
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Uri gmmIntentUri = Uri.parse("geo:" + mPlace.getLatitude() + ","
                            + mPlace.getLongitude()
                            + "?q=" + mPlace.getLatitude() + "," + mPlace.getLongitude()
                            + "(" + mPlace.getName() + ")");

                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");

                    // Attempt to start an activity that can handle the Intent
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        // Starting only when resolveActivity finds a handler avoids an
                        // ActivityNotFoundException on devices without Google Maps.
                        startActivity(mapIntent);
                    }
                }
            }
        });

        // Only showPerson enables the button, so it cannot fire before the person is known, and a
        // failed person call leaves it disabled.
        mOkButton.setEnabled(false);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling waits only on the person, so mPlace may still be null here if the place
                // call is slower or failed.
                mListener.onAddMemberDialogPositiveClick(AddMemberDialog.this, mPlace, mPerson);
            }
        });

        mCancelButton.setEnabled(false);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddMemberDialogNegativeClick(AddMemberDialog.this, mPlace, mPerson);
            }
        });

        // The indicator is switched off only in the person callbacks, whatever the place call
        // returns.
        setLoadingIndicator(true);
        // Both requests send the stored user's token.
        InspotisUser user = InspotisUser.getInstance(getActivity());
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();

        Call<InspotisUserPlace> placeCall = model.getPlace(user.getToken(), idPlace);
        // enqueue runs the request off the main thread, and on Android Retrofit delivers the
        // callback on the main thread, so the callbacks can change views directly.
        placeCall.enqueue(new Callback<InspotisUserPlace>() {

            @Override
            public void onResponse(Call<InspotisUserPlace> call, Response<InspotisUserPlace> response) {
                // The dialog may have been dismissed or recreated meanwhile; a detached fragment
                // has no activity to show anything in.
                if (!isAdded()) {
                    return;
                }
                // For a non-2xx status, the status code, e.g. 404, is formatted into the
                // response_error string and shown as a toast.
                if (response.isSuccessful()) {
                    mPlace = response.body();
                    showPlace(mPlace);

                } else {
                    showError(String.format(getString(R.string.response_error),
                            response.code()));
                }
            }

            @Override
            public void onFailure(Call<InspotisUserPlace> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                // Log.d throws on a null message, which some Throwables have, hence valueOf.
                Log.d(TAG, String.valueOf(t.getMessage()));
                showError(getString(R.string.connection_error));
            }
        });

        // This call starts right after the place call without waiting for it, so the two responses
        // may arrive in either order; each one touches only its own views.
        Call<InspotisPerson> personCall = model.getUser(user.getToken(), idUser);
        personCall.enqueue(new Callback<InspotisPerson>() {

            @Override
            public void onResponse(Call<InspotisPerson> call, Response<InspotisPerson> response) {
                if (!isAdded()) {
                    return;
                }
                setLoadingIndicator(false);
                if (response.isSuccessful()) {
                    mPerson = response.body();
                    // showPerson also enables both buttons.
                    showPerson(mPerson);
                } else {
                    showError(String.format(getString(R.string.response_error),
                            response.code()));
                }
            }

            @Override
            public void onFailure(Call<InspotisPerson> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                showError(getString(R.string.connection_error));
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is set on the dialog that the base class builds; its content comes from
        // onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.dialog_place_add_member_title));
        return dialog;
    }

    // Use this instance of the interface to deliver action events
    private AddMemberDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreateView, so mListener is set before any button can be clicked.
        // A host that lacks the interface fails here with a ClassCastException that names the
        // activity.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AddMemberDialogListener so we can send events to the host
            mListener = (AddMemberDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AddMemberDialogListener");
        }
    }

    /**
     * Placeholder for showing loading state; currently does nothing.
     */
    public void setLoadingIndicator(boolean active) {
    }

    private void showError(String message) {
        // Both calls share this error path, so a place error and a person error can produce two
        // toasts.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void showPlace(final InspotisUserPlace place) {
        mPlaceName.setText(place.getName());
        // Glide loads the image asynchronously from the URL that getDefaultImageUrl returns for
        // the current activity.
        Glide.with(getActivity()).load(place.getDefaultImageUrl(getActivity())).into(mPlaceImage);
        // The Geocoder may block on a network lookup, so it runs on a background thread and the
        // text is set on the view from the main thread.
        final Context context = getActivity();
        // The context is taken on the main thread before the worker starts, because getActivity
        // returns null once the fragment is detached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = place.getAddress(context);
                // post hands the text back to the main thread, since a view may only be changed
                // from the thread that owns it.
                mPlaceAddress.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlaceAddress.setText(text);
                    }
                });
            }
        }).start();
    }

    private void showPerson(InspotisPerson person) {
        mPersonName.setText(person.getName());
        // The name is shown in its own field and is also formatted into the dialog message.
        mMessage.setText(String.format(getString(R.string.dialog_place_add_member_message), person.getName()));
        // With an image URL, the timestamp signature gives each timestamp its own Glide cache key.
        // A replaced image at the same URL is then fetched again instead of being served from the
        // cache.
        if (!TextUtils.isEmpty(person.getImageUrl())) {
            Glide.with(getActivity())
                    .load(person.getImageUrl())
                    .signature(new StringSignature(person.getImageTimestamp()))
                    .into(mPersonImage);
        } else {
            // Without a URL, an empty load is issued with the person's default drawable as its
            // placeholder, which also replaces any image left in the view.
            Glide.with(getActivity())
                    .load("")
                    .placeholder(person.getDefaultImageDrawable(getActivity()))
                    .into(mPersonImage);
        }
        // Reached only after a successful person response.
        mOkButton.setEnabled(true);
        mCancelButton.setEnabled(true);
    }
}
