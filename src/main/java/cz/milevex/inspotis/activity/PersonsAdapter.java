/*
 * Feeds a RecyclerView from its own list of InspotisPerson items, using a row layout chosen by the
 * caller. setItems replaces the contents and redraws all rows. Each bind shows the name and image
 * and routes clicks on the row and on its action icon to the OnPersonListener, passing the view
 * that was clicked.
 */
package cz.milevex.inspotis.activity;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisPerson;

import java.util.ArrayList;
import java.util.List;

public class PersonsAdapter extends RecyclerView.Adapter<PersonsAdapter.ViewHolder> {

    /** Tag for logging. */
    protected final static String TAG = "PersonsA";

    private int mLayout;
    private OnPersonListener mListener;
    private List<InspotisPerson> mItems;

    public PersonsAdapter(int layout, OnPersonListener listener) {
        mLayout = layout;
        mListener = listener;
        mItems = new ArrayList<>();
    }

    /**
     * Copies into the adapter's own list, so the caller's list can change afterwards without
     * affecting the rows; every row is rebound.
     */
    public void setItems(List<InspotisPerson> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<InspotisPerson> getItems() {
        return mItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
        .inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Stored on the holder so that both click listeners report the person bound now, not the
        // one the recycled row showed before.
        holder.item = mItems.get(position);
        holder.nameView.setText(holder.item.getName());
        // A non-empty URL loads with the image timestamp as its signature, so a new timestamp
        // forces a fresh fetch instead of a cached bitmap. Otherwise the default drawable serves
        // as the placeholder of an empty load.
        if (!TextUtils.isEmpty(holder.item.getImageUrl())) {
            Glide.with(holder.imageView.getContext())
                    .load(holder.item.getImageUrl())
                    .signature(new StringSignature(holder.item.getImageTimestamp()))
                    .into(holder.imageView);
        } else {
            Glide.with(holder.imageView.getContext())
                    .load("")
                    .placeholder(holder.item.getDefaultImageDrawable(holder.itemView.getContext()))
                    .into(holder.imageView);
        }

        // Each bind replaces the listeners, so a recycled row never keeps the listeners of an
        // earlier bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the active person interface.
                    mListener.onPersonClick(holder.item, holder.itemView);
                }
            }
        });

        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives the action icon here, while row clicks pass the whole item
                // view.
                if (null != mListener) {
                    // Notify the active person interface.
                    mListener.onPersonActionClick(holder.item, holder.actionView);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final TextView nameView;
        final ImageView imageView;
        final ImageView actionView;
        public InspotisPerson item;

        ViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.member_name);
            imageView = (ImageView) view.findViewById(R.id.member_image);
            actionView = (ImageView) view.findViewById(R.id.member_action);
        }
    }

    /**
     * Interface pro obsluhu eventu vybrani clovena.
     */
    public interface OnPersonListener {
        void onPersonClick(InspotisPerson item, View view);

        void onPersonActionClick(InspotisPerson item, View view);
    }
}
