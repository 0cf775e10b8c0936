/*
 * Binds member rows that show only the name and photo. The status text is cleared, a missing image
 * URL gives a generated default bitmap, presence comes from the inherited bindPresence, and clicks
 * go to the inherited listener.
 */
package cz.milevex.inspotis.activity;

import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

public class UserMembersWithoutStatusAdapter extends MembersAdapter {

    protected final static String TAG = "MembersWithoutStatusA";

    public UserMembersWithoutStatusAdapter(int layout, OnMemberListener listener) {
        super(layout, listener);
    }

    @Override
    public void onBindViewHolder(final MembersAdapter.ViewHolder holder, int position) {
        holder.item = mItems.get(position);
        holder.nameView.setText(holder.item.getName());
        // Cleared on every bind, because a reused row may still show text from another member.
        holder.statusView.setText("");

        // A changed image timestamp makes Glide fetch the same URL again instead of using its
        // cache.
        if (!TextUtils.isEmpty(holder.item.getImageUrl())) {
            Glide.with(holder.imageView.getContext()).load(holder.item.getImageUrl()).signature(new StringSignature(holder.item.getImageTimestamp())).into(holder.imageView);
        } else {
            // A load still pending for the member this row showed before would replace the default.
            Glide.clear(holder.imageView);
            holder.imageView.setImageBitmap(holder.item.getDefaultImageBitmap(holder.itemView.getContext()));
        }

        bindPresence(holder);

        // Reads holder.item when clicked, so it reports the member the row shows at that moment.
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
