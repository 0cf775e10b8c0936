package cz.milevex.inspotis.activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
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
