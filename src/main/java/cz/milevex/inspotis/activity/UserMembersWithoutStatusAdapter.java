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

/**
 * Member list without any place status: the status view is emptied and only name, image and
 * presence are bound.
 */
public class UserMembersWithoutStatusAdapter extends MembersAdapter {

    protected final static String TAG = "MembersWithoutStatusA";

    public UserMembersWithoutStatusAdapter(int layout, OnMemberListener listener) {
        super(layout, listener);
    }

    @Override
    public void onBindViewHolder(final MembersAdapter.ViewHolder holder, int position) {
        holder.item = mItems.get(position);
        holder.nameView.setText(holder.item.getName());
        // Clearing the status is needed because the holder may be reused from a binding that set
        // text.
        holder.statusView.setText("");

        if (!TextUtils.isEmpty(holder.item.getImageUrl())) {
            Glide.with(holder.imageView.getContext()).load(holder.item.getImageUrl()).signature(new StringSignature(holder.item.getImageTimestamp())).into(holder.imageView);
        } else {
            // A load still pending for the member this row showed before would replace the default.
            Glide.clear(holder.imageView);
            holder.imageView.setImageBitmap(holder.item.getDefaultImageBitmap(holder.itemView.getContext()));
        }

        // The presence listener of the previous bind is removed, so a recycled row follows only
        // the member it shows now.
        holder.removeOnlineListener();

        // online-offline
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
                    // Offline is assumed unless the stored value is exactly true.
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
                        // Saturation 0 removes colour; online rows reset the filter to null and
                        // the alpha to 255.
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
}
