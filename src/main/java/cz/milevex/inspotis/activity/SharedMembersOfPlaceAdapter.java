package cz.milevex.inspotis.activity;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import cz.milevex.inspotis.model.InspotisPlace;

/**
 * Member list for one place: members who are not inside that place are faded.
 */
public class SharedMembersOfPlaceAdapter extends MembersAdapter {

    protected final static String TAG = "SharedMembersOfPlaceA";

    private String mIdPlace;

    public SharedMembersOfPlaceAdapter(int layout, String idPlace, OnMemberListener listener) {
        super(layout, listener);
        mIdPlace = idPlace;
    }

    @Override
    public void onBindViewHolder(final MembersAdapter.ViewHolder holder, int position) {
        holder.item = mItems.get(position);
        holder.nameView.setText(holder.item.getName());
        holder.statusView.setText("");

        // Only the entry matching mIdPlace fades the row. A member with no matching place, or
        // whose status is null, is shown not faded, as a newly inflated row is.
        ((View) holder.imageView.getParent()).setAlpha(1f);
        holder.nameView.setAlpha(1f);
        for (InspotisPlace place : holder.item.getPlaces()) {
            if (place.getIdPlace().equals(mIdPlace) && place.getStatus() != null) {
                if (place.getStatus().getType() != null) {
                    if (!place.getStatus().isIn()) {
                        // transparency style
                        ((View) holder.imageView.getParent()).setAlpha(0.2f);
                        holder.nameView.setAlpha(0.2f);
                    } else {
                        // not transparency
                        ((View) holder.imageView.getParent()).setAlpha(1f);
                        holder.nameView.setAlpha(1f);
                    }
                } else {
                    // transparency style
                    ((View) holder.imageView.getParent()).setAlpha(0.2f);
                    holder.nameView.setAlpha(0.2f);
                }
            }
        }

        if (!TextUtils.isEmpty(holder.item.getImageUrl())) {
            Glide.with(holder.imageView.getContext()).load(holder.item.getImageUrl()).signature(new StringSignature(holder.item.getImageTimestamp())).into(holder.imageView);
        } else {
            // With no image URL, a generated default bitmap is set directly rather than loaded
            // through Glide; a load still pending for the member this row showed before is cleared
            // first, or it would replace the default.
            Glide.clear(holder.imageView);
            holder.imageView.setImageBitmap(holder.item.getDefaultImageBitmap(holder.itemView.getContext()));
        }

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

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onMemberClick(holder.item, holder.itemView);
                }
            }
        });
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onMemberActionClick(holder.item, holder.actionView);
                }
            }
        });
    }

    /**
     * The main screen makes a new adapter of this kind on every bind of a place row, so the holders
     * of the old one are never bound again: their presence listener is removed when recycled.
     */
    @Override
    public void onViewRecycled(MembersAdapter.ViewHolder holder) {
        holder.removeOnlineListener();
    }
}
