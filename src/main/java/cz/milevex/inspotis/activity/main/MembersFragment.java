/*
 * Shows the user's members in two RecyclerViews, one fed by an adapter of members with a status
 * and one by an adapter of members without, plus placeholders and an add-member button. The host
 * must implement MembersFragmentListener: onAttach stores it before onCreate builds both adapters
 * with it, and onCreateView binds the adapters to the lists. On each resume the fragment asks
 * MainActivity's presenter to register the members loader. The view fields are public so other
 * code can fill and toggle them.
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
import android.widget.TextView;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.MembersAdapter;
import cz.milevex.inspotis.activity.UserMembersWithStatusAdapter;
import cz.milevex.inspotis.activity.UserMembersWithoutStatusAdapter;

public class MembersFragment extends Fragment {

    protected static final String TAG = "MembersF";

    /**
     * Public so code outside the fragment can reach these views; they are null until onCreateView
     * runs.
     */
    public RecyclerView mMembersInPlaceList;
    public TextView mMembersInPlacePlaceholder;
    private UserMembersWithStatusAdapter mMembersInPlaceAdapter;

    public RecyclerView mMembersNotInPlaceList;
    public TextView mMembersNotInPlacePlaceholder;
    private UserMembersWithoutStatusAdapter mMembersNotInPlaceAdapter;

    public LinearLayout mMembersPlaceholder;
    public LinearLayout mMembersList;
    public Button mMembersAddMemberButton;

    private MembersFragmentListener mListener;

    /**
     * Fragments need a public no-argument constructor because the framework re-creates them by
     * reflection.
     */
    public MembersFragment() {};

    public static MembersFragment newInstance() {
        Log.d(TAG, "new instance of members fragment");
        return new MembersFragment();
    }

    /**
     * The getters return the common MembersAdapter type, while the setters take the specific
     * adapter classes.
     */
    public MembersAdapter getMembersInPlaceAdapter() {
        return mMembersInPlaceAdapter;
    }

    public void setMembersInPlaceAdapter(UserMembersWithStatusAdapter adapter) {
        mMembersInPlaceAdapter = adapter;
    }

    public MembersAdapter getMembersNotInPlaceAdapter() {
        return mMembersNotInPlaceAdapter;
    }

    public void setMembersNotInPlaceAdapter(UserMembersWithoutStatusAdapter adapter) {
        mMembersNotInPlaceAdapter = adapter;
    }

    /**
     * Extends the adapters' member listener with the add-button click, so one host object handles
     * both.
     */
    interface MembersFragmentListener extends MembersAdapter.OnMemberListener {
        void onAddMemberClick(View view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mListener is already set here because onAttach runs before onCreate; the same listener
        // object is given to both adapters.
        mMembersInPlaceAdapter = new UserMembersWithStatusAdapter(R.layout.item_member, mListener);
        mMembersNotInPlaceAdapter = new UserMembersWithoutStatusAdapter(R.layout.item_member,
                mListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_members, container, false);

        Log.d(TAG, "onCreateView()");

        // Find views
        mMembersAddMemberButton = (Button)
                v.findViewById(R.id.members_add_member_button);

        mMembersPlaceholder = (LinearLayout)
                v.findViewById(R.id.members_placeholder);
        mMembersList = (LinearLayout)
                v.findViewById(R.id.members_list);


        mMembersInPlaceList = (RecyclerView)
                v.findViewById(R.id.members_in_place_list);
        mMembersInPlacePlaceholder = (TextView)
                v.findViewById(R.id.members_in_place_placeholder);

        mMembersNotInPlaceList = (RecyclerView)
                v.findViewById(R.id.members_not_in_place_list);
        mMembersNotInPlacePlaceholder = (TextView)
                v.findViewById(R.id.members_not_in_place_placeholder);

        // Bind adapter to the views
        mMembersInPlaceList.setAdapter(mMembersInPlaceAdapter);
        mMembersNotInPlaceList.setAdapter(mMembersNotInPlaceAdapter);


        // set listeners
        mMembersAddMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check covers clicks that arrive after onDetach has cleared the
                // listener.
                if (mListener != null) {
                    mListener.onAddMemberClick(view);
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        Log.d(TAG, "onResume()");
        // The presenter is reached only when the host is MainActivity; under any other host the
        // members loader is not started from here.
        if (activity instanceof MainActivity) {
            Log.d(TAG, "Start presenter");

            // Start presenter preparation of all members
            ((MainActivity) activity).mPresenter.startMembersLoader();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MembersFragmentListener) {
            mListener = (MembersFragmentListener) context;
        } else {
            // Fails at attach time if the host does not implement the listener, rather than at the
            // first click.
            throw new RuntimeException(context.toString() +
                    " must implement MembersFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detaching.
        mListener = null;
    }
}
