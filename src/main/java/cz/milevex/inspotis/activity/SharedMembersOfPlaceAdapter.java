package cz.milevex.inspotis.activity;

import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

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

        bindPresence(holder);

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
