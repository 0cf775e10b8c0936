/*
 * Feeds a RecyclerView from its own list of Contact items and inflates the layout id given at
 * construction for every row. setItems copies the list in and redraws everything. Each bind shows
 * the name and image and routes the row's action button to the OnContactListener.
 */
package cz.milevex.inspotis.activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

    /** Tag for logging. */
    protected final static String TAG = "ContactsA";

    private int mLayout;
    private OnContactListener mListener;
    private List<Contact> mItems;

    public ContactsAdapter(int layout, OnContactListener listener) {

        mLayout = layout;
        mListener = listener;
        mItems = new ArrayList<>();
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not seen; the whole list is redrawn rather than diffed.
     */
    public void setItems(List<Contact> items) {

        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list; changes made through it appear only after a notify call.
     */
    public List<Contact> getItems() {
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

        // The holder keeps its contact, so the click listener reports the row's current item after
        // recycling.
        holder.item = mItems.get(position);
        holder.nameView.setText(holder.item.getName());
        // A contact without an image URI gets its default image as the placeholder for an empty
        // load.
        if (holder.item.getImageUri() != null) {
            Glide.with(holder.itemView.getContext()).load(holder.item.getImageUri()).into(holder.imageView);
        } else {
            Glide.with(holder.imageView.getContext())
                    .load("")
                    .placeholder(holder.item.getDefaultImage(holder.itemView.getContext()))
                    .into(holder.imageView);
        }

        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the button does nothing.
                if (null != mListener) {
                    // Notify the active contact interface.
                    mListener.onContactInviteClick(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the row views once per inflated view, so binding does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final TextView nameView;
        final ImageView imageView;
        final Button actionView;
        public Contact item;

        ViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.member_name);
            imageView = (ImageView) view.findViewById(R.id.member_image);
            actionView = (Button) view.findViewById(R.id.member_action);
        }
    }

    /**
     * Interface pro obsluhu eventu vybrani kontaktu pro pozvani.
     */
    public interface OnContactListener {

        void onContactInviteClick(Contact item);
    }
}
