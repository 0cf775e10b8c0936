/*
 * Shows a user's places as RecyclerView rows, each with a name, an optional address, an image, a
 * nested list of shared members and an optional status. setItems replaces the backing list and
 * asks for a full rebind, and onBindViewHolder then fills each recycled ViewHolder from that list.
 * Binding starts a background address lookup, builds a fresh members adapter for the row, and
 * wires click and long-click to the place listener. The holder's item field is read by the address
 * thread, the click handlers and the context menu, so it always names the place the row currently
 * shows.
 */
package cz.milevex.inspotis.activity;

import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.ArrayList;
import java.util.List;

public class UserPlacesAdapter extends RecyclerView.Adapter<UserPlacesAdapter.ViewHolder> {

    protected static final String TAG = "PlacesA";

    /**
     * Layout resource inflated for every row. Address and status are only filled in when this
     * layout leaves those views visible, so one adapter can serve both fuller and more compact
     * rows.
     */
    private int mLayout;
    /**
     * Owned by the adapter: setItems copies elements into it, while getItems hands out this same
     * list, so changes made through it skip notifyDataSetChanged.
     */
    private List<InspotisUserPlace> mItems;

    private OnUserPlaceListener mPlaceListener;
    /**
     * Handed unchanged to every row's nested members adapter.
     */
    private MembersAdapter.OnMemberListener mMemberListener;


    public UserPlacesAdapter(int layout, OnUserPlaceListener placeListener, MembersAdapter.OnMemberListener memberListener) {
        this.mLayout = layout;
        this.mPlaceListener = placeListener;
        this.mMemberListener = memberListener;
        mItems = new ArrayList<>();
    }

    /**
     * Clears before adding, so passing the list from getItems would leave the adapter empty; a
     * null argument throws from addAll.
     */
    public void setItems(List<InspotisUserPlace> places) {
        mItems.clear();
        mItems.addAll(places);
        this.notifyDataSetChanged();
    }

    public List<InspotisUserPlace> getItems() {
        return mItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, but passing parent
        // still gives the view the right layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Set before anything else, because the address thread, the click handlers and the context
        // menu all read holder.item later.
        holder.item = mItems.get(position);
        holder.nameView.setText(holder.item.getName());

        // resolve the address only when the layout shows it
        if (holder.addressView.getVisibility() == View.VISIBLE) {
            final InspotisUserPlace place = holder.item;
            // Geocoding may block on a network lookup, so it runs on a background thread; the text
            // is set from the main thread, and only while the row still shows this place.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String text = place.getAddress(holder.itemView.getContext());
                    holder.addressView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Compares references, so a rebind to a different but equal place
                            // object also drops the late address.
                            if (holder.item == place) {
                                holder.addressView.setText(text);
                            }
                        }
                    });
                }
            }).start();
        }

        if (!TextUtils.isEmpty(holder.item.getImageUrl())) {
            Glide.with(holder.imageView.getContext())
                    .load(holder.item.getImageUrl())
                    .signature(new StringSignature(holder.item.getImageTimestamp()))
                    .into(holder.imageView);
        } else {
            // With no image URL, the place's default image is shown, which also replaces any image
            // left from a recycled row.
            Glide.with(holder.imageView.getContext())
                    .load(holder.item.getDefaultImageUrl(holder.imageView.getContext()))
                    .into(holder.imageView);
        }

        // create adapter for members list in a place
        MembersAdapter membersAdapter = new SharedMembersOfPlaceAdapter(R.layout.item_member_small,
                holder.item.getIdPlace(),
                mMemberListener);
        // A new adapter on each bind keeps member rows from the previous place out of a recycled
        // holder.
        holder.membersLayout.setAdapter(membersAdapter);

        // With no shared members, the placeholder text takes the members list's place and the new
        // adapter is given no items.
        if (holder.item.getSharedMembers().isEmpty()) {
            holder.membersPlaceholder.setVisibility(View.VISIBLE);
            holder.membersLayout.setVisibility(View.GONE);
        } else {
            holder.membersPlaceholder.setVisibility(View.GONE);
            holder.membersLayout.setVisibility(View.VISIBLE);
            membersAdapter.setItems(holder.item.getSharedMembers());
        }

		// Only the layouts that show a status view (not GONE) get it filled in, like the address
		// above.
		if (holder.statusView.getVisibility() != View.GONE) {
            InspotisStatus status = holder.item.getStatus();
            // A null status hides the view, so the recycled holder's last status is not shown.
            if (status != null) {
                if (status.getType() != null) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    // AUTO types show the auto label next to the icon and MANUAL types show the
                    // icon with empty text; IN types use the in icon and OUT types the out icon.
                    // For example, OUT_AUTO shows the auto label with the out icon.
                    if (status.getType() == InspotisStatus.TypeEnum.IN_AUTO) {
                        holder.statusView.setText(holder.itemView.getResources().getString(R.string.auto));
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.ic_status_in_inverse_12dp), null);
                    }
                    if (status.getType() == InspotisStatus.TypeEnum.IN_MANUAL) {
                        holder.statusView.setText("");
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.ic_status_in_inverse_12dp), null);
                    }
                    if (status.getType() == InspotisStatus.TypeEnum.OUT_AUTO) {
                        holder.statusView.setText(holder.itemView.getResources().getString(R.string.auto));
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.ic_status_out_text_secondary_12dp), null);
                    }
                    if (status.getType() == InspotisStatus.TypeEnum.OUT_MANUAL) {
                        holder.statusView.setText("");
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.ic_status_out_text_secondary_12dp), null);
                    }
				} else {
                    // A status with no type hides the view until a later bind with a typed status.
                    holder.statusView.setVisibility(View.INVISIBLE);
				}
			} else {
                // INVISIBLE rather than GONE keeps the row's layout the same, and a later bind
                // still passes the GONE check above and fills the view in again.
                holder.statusView.setVisibility(View.INVISIBLE);
			}
		}
        
        // Listeners are set again on every bind, but they read holder.item when clicked, so they
        // report the place shown at that moment.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mPlaceListener) {
                    // notify listener in the activity
                    mPlaceListener.onUserPlaceClick(holder.item, holder.itemView);
                }
            }
        });
        
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mPlaceListener) {
                    // notify listener in the activity
                    mPlaceListener.onUserPlaceLongClick(holder.item, holder.itemView);
                }
                // Returning false leaves the long click unconsumed, so after the listener runs the
                // view goes on to show the context menu built by the holder.
                return false;
            }
        });
    }

    
    @Override
    public int getItemCount() {
        // Sized by the backing list, so the row count follows setItems.
        return mItems.size();
    }

    /**
     * Interface that must be implemented by the Activity hosting UserPlacesAdapter
     * that allows an interaction in this Adapter to be communicated to the Activity
     * and potentially other Fragments contained in that Activity.
     */
    public interface OnUserPlaceListener {
        /**
         * Called from a row tap with the bound place and its row view.
         */
        void onUserPlaceClick(InspotisUserPlace place, View view);
        void onUserPlaceActionClick(InspotisUserPlace place, View view);
        /**
         * Called on long press before the context menu opens.
         */
        void onUserPlaceLongClick(InspotisUserPlace place, View view);
    }

    
    /**
     * Caches the row's child views and builds the row's context menu.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        public InspotisUserPlace item;
        final TextView nameView;
        final TextView addressView;
        final TextView statusView;
        final ImageView imageView;
        /**
         * Holds the same view that is passed to the inherited constructor.
         */
        final View itemView;
        final RecyclerView membersLayout;
        final TextView membersPlaceholder;

        ViewHolder(View view) {
            super(view);
            itemView = view;
            // The holder registers itself, so each row's long press builds its menu from whichever
            // place the holder is bound to at that moment.
            itemView.setOnCreateContextMenuListener(this);
            nameView = (TextView) view.findViewById(R.id.place_name);
            addressView = (TextView) view.findViewById(R.id.place_address);
            imageView = (ImageView) view.findViewById(R.id.place_image);
            statusView = (TextView) view.findViewById(R.id.place_status);
            membersLayout = (RecyclerView) view.findViewById(R.id.place_members);
            membersPlaceholder = (TextView) view.findViewById(R.id.place_members_placeholder);
        }
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the place bound when the menu opens as its header, then inflates the place menu
            // items under it.
            menu.setHeaderTitle(item.getName());
            MenuInflater inflater = new MenuInflater(v.getContext());
            inflater.inflate(R.menu.item_user_place, menu);
        }
    }

}
