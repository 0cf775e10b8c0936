/*
 * Shows places as RecyclerView rows, each inflated from the one layout given at construction, and
 * passes row clicks to a listener. setItems fills the adapter's own list and redraws every row,
 * and getItems and getItemCount read that same list. Each bind sets the name and loads the image
 * through Glide. It fills the address, on a background thread, and the status badge only when the
 * layout leaves those views showing. Each holder keeps the place it shows, and the click handler
 * and the address callback read it when they run.
 */
package cz.milevex.inspotis.activity;

import android.support.v7.content.res.AppCompatResources;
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
import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.model.InspotisStatus;

import java.util.ArrayList;
import java.util.List;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.ViewHolder> {

    protected final static String TAG = "PlacesA";

    /**
     * Receives the place a row shows, together with the view that was clicked.
     */
    public interface OnPlaceListener {
        void onPlaceClick(InspotisPlace place, View view);
        void onPlaceActionClick(InspotisPlace place, View view);
    }

    /**
     * Looks up the row's child views once per inflated row. item is replaced on every bind, so
     * code that runs later reads it to learn which place the row shows now.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public InspotisPlace item;
        final View itemView;
        final TextView nameView;
        final TextView addressView;
        final ImageView imageView;
        final TextView statusView;
        final RecyclerView personsView;

        ViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.place_name);
            addressView = (TextView) view.findViewById(R.id.place_address);
            imageView = (ImageView) view.findViewById(R.id.place_image);
            statusView = (TextView) view.findViewById(R.id.place_status);
            personsView = (RecyclerView) view.findViewById(R.id.place_members);
        }
    }

    private List<InspotisPlace> mItems;
    private PlacesAdapter.OnPlaceListener mPlaceListener;
    /**
     * Layout resource inflated for every row. Bind uses its name, address, image and status views
     * without null checks, so the layout must contain them.
     */
    private int mLayout;

    public PlacesAdapter(int layout, PlacesAdapter.OnPlaceListener placeListener) {
        this.mLayout = layout;
        this.mPlaceListener = placeListener;
        this.mItems = new ArrayList<>();
    }

    /**
     * Copies the elements instead of keeping the caller's list, so later changes to that list do
     * not show up here. notifyDataSetChanged then rebinds every visible row.
     */
    public void setItems(List<InspotisPlace> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy, so any change made through it needs a notify
     * call before the rows follow.
     */
    public List<InspotisPlace> getItems() { return this.mItems; }

    @Override
    public PlacesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout parameters take effect.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        return new PlacesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PlacesAdapter.ViewHolder holder, int position) {
        holder.item = mItems.get(position);
        holder.nameView.setText(holder.item.getName());
        // When the layout hides the address (INVISIBLE or GONE), both the lookup and its thread
        // are skipped.
        if(holder.addressView.getVisibility() == View.VISIBLE) {
            final InspotisPlace place = holder.item;
            // The Geocoder may block on a network lookup, so it runs on a background thread; the
            // text is set from the main thread, and only while the row still shows this place.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String text = place.getAddress(holder.itemView.getContext());
                    holder.addressView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The address view is not cleared on rebind, so a recycled row keeps
                            // the previous place's text until this post arrives.
                            if (holder.item == place) {
                                holder.addressView.setText(text);
                            }
                        }
                    });
                }
            }).start();
        }

        // The signature adds the image timestamp to the cache key, so a new timestamp with the
        // same URL fetches the image again. A null or empty URL loads the default image instead.
        if (!TextUtils.isEmpty(holder.item.getImageUrl())) {
            Glide.with(holder.imageView.getContext()).load(holder.item.getImageUrl()).signature(new StringSignature(holder.item.getImageTimestamp())).into(holder.imageView);
        } else {

            Glide.with(holder.imageView.getContext()).load(holder.item.getDefaultImageUrl(holder.imageView.getContext())).into(holder.imageView);
        }

        // The status is handled only when the layout shows it (not GONE); it is hidden first and
        // made visible again only for one of the four known types, so a null status or any other
        // type leaves it hidden until a rebind with a known type.
        if (holder.statusView.getVisibility() != View.GONE) {
            InspotisStatus status = holder.item.getStatus();
            holder.statusView.setVisibility(View.INVISIBLE);
            if (status != null) {
                // IN types get the in icon and OUT types the out icon. AUTO types show the auto
                // text and MANUAL ones show empty text, e.g. OUT_MANUAL gives the out icon with no
                // text.
                if (status.getType() == InspotisStatus.TypeEnum.IN_AUTO) {
                    holder.statusView.setText(holder.itemView.getResources().getString(R.string.auto));
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.ic_status_in_inverse_12dp),null);
                    holder.statusView.setVisibility(View.VISIBLE);
                }
                if (status.getType() == InspotisStatus.TypeEnum.IN_MANUAL) {
                    holder.statusView.setText("");
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.ic_status_in_inverse_12dp),null);
                    holder.statusView.setVisibility(View.VISIBLE);
                }
                if (status.getType() == InspotisStatus.TypeEnum.OUT_AUTO) {
                    holder.statusView.setText(holder.itemView.getResources().getString(R.string.auto));
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.ic_status_out_text_secondary_12dp),null);
                    holder.statusView.setVisibility(View.VISIBLE);
                }
                if (status.getType() == InspotisStatus.TypeEnum.OUT_MANUAL) {
                    holder.statusView.setText("");
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.ic_status_out_text_secondary_12dp),null);
                    holder.statusView.setVisibility(View.VISIBLE);
                }
            }
        }

        // The handler reads holder.item when the row is clicked, not when it is bound, so it
        // reports the place shown at that moment. With a null listener, clicks do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mPlaceListener) {
                    mPlaceListener.onPlaceClick(holder.item, holder.itemView);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
