/*
 * Shows a list of places with an add button inside a host activity that must implement
 * PlacesFragmentListener. onAttach stores the host as listener, onCreate passes it to a new
 * UserPlacesAdapter, and onCreateView binds that adapter to the RecyclerView and routes add-button
 * taps back to the host. On each resume, when the host is MainActivity, the fragment asks the
 * host's presenter to start the places loader, so the data arrives through the host rather than
 * through this fragment.
 */
package cz.milevex.inspotis.activity.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.MembersAdapter;
import cz.milevex.inspotis.activity.UserPlacesAdapter;

public class PlacesFragment extends Fragment {
    protected static final String TAG = "PlacesF";

    /**
     * The host activity, set in onAttach and cleared in onDetach; because onAttach runs before
     * onCreate, it is already set when the adapter is built.
     */
    private PlacesFragmentListener mListener;

    /**
     * Created in onCreate, which replaces any adapter passed to setAdapter before that point.
     */
    private UserPlacesAdapter mListAdapter;

    /**
     * The view fields are public and assigned in onCreateView, so they stay null until the view
     * exists.
     */
    public Button mPlacesAddPlaceButton;
    public LinearLayout mPlacesPlaceholder;
    public RecyclerView mPlacesList;

    /**
     * Required empty constructor
     */
    public PlacesFragment() {
    }

    public static PlacesFragment newInstance() {
        Log.d(TAG, "new instance of places fragment");
        return new PlacesFragment();
    }

    public UserPlacesAdapter getAdapter() {
        return mListAdapter;
    }

    /**
     * Only changes the field; the RecyclerView receives the adapter in onCreateView, so a
     * replacement reaches the list only when the view is created again.
     */
    public void setAdapter(UserPlacesAdapter adapter) {
        mListAdapter = adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host serves as both the place listener and the member listener of the adapter.
        mListAdapter = new UserPlacesAdapter(R.layout.item_user_place_without_status, mListener, mListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_places, container, false);

        Log.d(TAG, "onCreateView()");

        mPlacesAddPlaceButton = (Button) layout.findViewById(R.id.places_add_place_button);
        mPlacesPlaceholder = (LinearLayout) layout.findViewById(R.id.places_placeholder);
        mPlacesList = (RecyclerView) layout.findViewById(R.id.places_list);

        // Set the adapter
        mPlacesList.setAdapter(mListAdapter);

        mPlacesAddPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check covers taps that arrive after onDetach has cleared the listener.
                if (null != mListener) {
                    mListener.onAddUserPlaceClick(view);
                }
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        Activity activity = getActivity();
        // Loading is left to the host's presenter; a host of any other type gets no load request
        // from here.
        if (activity instanceof MainActivity) {
            Log.d(TAG, "Start presenter");
            ((MainActivity) activity).mPresenter.startPlacesLoader();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails on attach, so every later listener call can rely on the host's type.
        if (context instanceof PlacesFragmentListener) {
            mListener = (PlacesFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PlacesFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Combines the adapter's place and member callbacks with the add-place tap, so one host object
     * can handle all of them.
     */
    interface PlacesFragmentListener extends UserPlacesAdapter.OnUserPlaceListener, MembersAdapter.OnMemberListener {
        void onAddUserPlaceClick(View view);
    }
}
