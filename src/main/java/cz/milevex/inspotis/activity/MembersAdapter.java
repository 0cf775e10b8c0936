package cz.milevex.inspotis.activity;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisMember;

import java.util.ArrayList;
import java.util.List;

/**
 * A base adapter for member rows: it inflates the layout and holds the data, and subclasses must
 * override onBindViewHolder to fill the rows.
 */
public abstract class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.ViewHolder> {

    /** Tag for logging. */
    protected final static String TAG = "MembersA";

    private int mLayout;
    /**
     * Package-private so subclasses in this package can use the listener and items directly.
     */
    OnMemberListener mListener;
    List<InspotisMember> mItems;

    MembersAdapter(int layout, OnMemberListener listener) {

        mLayout = layout;
        mListener = listener;
        mItems = new ArrayList<>();
    }

    /**
     * Copies the given items into the adapter's own list. A null list throws.
     */
    public void setItems(List<InspotisMember> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * This returns the live backing list; changing it without a notify call leaves the view out of
     * sync.
     */
    public List<InspotisMember> getItems() {
        return mItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    /** Binding is left to subclasses. */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {}

    /**
     * Shows whether the holder's member is online, for the member adapters alike: in colour when
     * online, greyed and half transparent when offline.
     */
    void bindPresence(final ViewHolder holder) {
        // The presence listener of the previous bind is removed, so a recycled row follows only
        // the member it shows now.
        holder.removeOnlineListener();

        // Presence is shown only when this preference is enabled; by default it is off and images
        // keep whatever filter they had.
        boolean membersShowOfflineStatus = PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext()).getBoolean("pref-ui-members-show-offline", false);
        if(membersShowOfflineStatus) {
            // nastavení online-offline podle toho, zda je online nebo ne
            DatabaseReference firebaseIsOnline = FirebaseDatabase.getInstance().getReference("/users/" + holder.item.getIdUser() + "/online");
            // The listener is kept in the holder so that the next bind can remove it.
            holder.onlineReference = firebaseIsOnline;
            holder.onlineListener = firebaseIsOnline.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    boolean isOnline = false;
                    // A missing or non-boolean online value counts as offline.
                    if (dataSnapshot != null) {
                        Boolean value = dataSnapshot.getValue(Boolean.class);
                        if (value != null) {
                            isOnline = value;
                        }
                    }
                    if(isOnline) {
                        // online - zobrazit barevně
                        holder.imageView.setColorFilter(null);
                        // set the alpha value, 255 = 100% (no transparency)
                        holder.imageView.setImageAlpha(255);
                    } else {
                        // offline - zobrazit odbarveně
                        ColorMatrix matrix = new ColorMatrix();
                        // Saturation 0 turns the image greyscale for offline members.
                        matrix.setSaturation(0);
                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                        holder.imageView.setColorFilter(cf);
                        // set the alpha value, 128 = 50% (more transparency)
                        holder.imageView.setImageAlpha(128);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w(TAG, "presence load: onCancelled", databaseError.toException());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * All four view ids must exist in the layout passed in, or the fields will be null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final TextView nameView;
        final TextView statusView;
        public final ImageView imageView;
        final ImageView actionView;
        public InspotisMember item;
        /** The presence listener of the last bind and the reference it was added on, or null. */
        DatabaseReference onlineReference;
        ValueEventListener onlineListener;

        ViewHolder(View view) {

            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.member_name);
            statusView = (TextView) view.findViewById(R.id.member_status);
            imageView = (ImageView) view.findViewById(R.id.member_image);
            actionView = (ImageView) view.findViewById(R.id.member_action);
        }

        /** Removes the presence listener of the last bind, if any. */
        void removeOnlineListener() {
            if (onlineListener != null) {
                onlineReference.removeEventListener(onlineListener);
                onlineListener = null;
            }
        }
    }

    /**
     * Interface pro obsluhu eventu vybrani clena.
     */
    public interface OnMemberListener {

        void onMemberClick(InspotisMember item, View view);
        void onMemberActionClick(InspotisMember item, View view);
    }
}
