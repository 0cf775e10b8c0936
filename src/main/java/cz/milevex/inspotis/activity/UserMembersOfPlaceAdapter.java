/*
 * Binds member rows. Each bind sets the name, clears the status text and shows the member's photo
 * or a generated default bitmap. It then calls the inherited bindPresence and forwards row and
 * action-button clicks to the inherited listener, which may be null.
 */
package cz.milevex.inspotis.activity;

import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

public class UserMembersOfPlaceAdapter extends MembersAdapter {

    protected final static String TAG = "UserMembersOfPlaceA";

    private String mIdPlace;

    public UserMembersOfPlaceAdapter(int layout, String idPlace, OnMemberListener listener) {
        super(layout, listener);
        mIdPlace = idPlace;
    }

    @Override
    public void onBindViewHolder(final MembersAdapter.ViewHolder holder, int position) {
        holder.item = mItems.get(position);
        // Cleared on every bind, since rows are reused and may still hold text set for another
        // member.
        holder.statusView.setText("");
        holder.nameView.setText(holder.item.getName());

        if (!TextUtils.isEmpty(holder.item.getImageUrl())) {
            // The image timestamp is part of the cache key, so a new timestamp fetches the same
            // URL again.
            Glide.with(holder.imageView.getContext()).load(holder.item.getImageUrl()).signature(new StringSignature(holder.item.getImageTimestamp())).into(holder.imageView);
        } else {
            // A load still pending for the member this row showed before would replace the default.
            Glide.clear(holder.imageView);
            holder.imageView.setImageBitmap(holder.item.getDefaultImageBitmap(holder.itemView.getContext()));
        }

        bindPresence(holder);

        // Both handlers read holder.item at click time, so they report the member the row shows
        // then.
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
