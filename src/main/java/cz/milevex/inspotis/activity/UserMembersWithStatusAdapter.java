/*
 * Binds member rows that list, under the name, the places where the member is in. Each row also
 * gets the photo or a generated default bitmap, presence through the inherited bindPresence, and
 * click forwarding to the inherited listener.
 */
package cz.milevex.inspotis.activity;

import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.model.InspotisStatus;

import java.util.ArrayList;
import java.util.List;

public class UserMembersWithStatusAdapter extends MembersAdapter {

    protected final static String TAG = "MembersWithStatusA";

    public UserMembersWithStatusAdapter(int layout, OnMemberListener listener) {
        super(layout, listener);
    }

    @Override
    public void onBindViewHolder(final MembersAdapter.ViewHolder holder, int position) {
        holder.item = mItems.get(position);
        holder.nameView.setText(holder.item.getName());
        // Keeps, in list order, the names of places whose status is present and isIn. For example,
        // A in, B out and C with no status give "A"; if no place matches, the text is an empty
        // string.
        List<String> statusPlacesNames = new ArrayList<>();
        for (InspotisPlace place : holder.item.getPlaces()) {
            if (place.getStatus() != null) {
                InspotisStatus status = place.getStatus();
                if(status.isIn()) {
                    statusPlacesNames.add(place.getName());
                }
            }
        }
        holder.statusView.setText(TextUtils.join(", ", statusPlacesNames));
        // Set visible on every bind, even when the text is empty, so a row whose status view was
        // hidden shows it again.
        holder.statusView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(holder.item.getImageUrl())) {
            Glide.with(holder.imageView.getContext()).load(holder.item.getImageUrl()).signature(new StringSignature(holder.item.getImageTimestamp())).into(holder.imageView);
        } else {
            // A load still pending for the member this row showed before would replace the default.
            Glide.clear(holder.imageView);
            holder.imageView.setImageBitmap(holder.item.getDefaultImageBitmap(holder.itemView.getContext()));
        }

        bindPresence(holder);

        // Both handlers read holder.item at click time, and nothing happens when the listener is
        // null.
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
