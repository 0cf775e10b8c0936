/*
 * Draws the signed-in user's profile as a custom settings row. Each bind fills in the photo and
 * name from the user instance and wires four click targets to the hosting activity. The activity
 * is found by unwrapping the preference's context, and it must implement
 * ProfilePreferenceListener, or binding throws.
 */
package cz.milevex.inspotis.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisUser;

public class ProfilePreference extends Preference {

    protected static final String TAG = "ProfileP";

    public ProfilePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Always sets the profile layout, so every view id looked up in onBindViewHolder must exist in
     * that layout.
     */
    private ProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_profile);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // This runs on every bind, so the image, the name and all listeners are refreshed each
        // time the row is shown.
        super.onBindViewHolder(holder);

        // fetch child views
        final RelativeLayout userLayout = (RelativeLayout) holder.itemView.findViewById(R.id.user_layout);
        final ImageView userImageView = (ImageView) holder.itemView.findViewById(R.id.user_image);
        final TextView userNameView = (TextView) holder.itemView.findViewById(R.id.user_name);
        final Button userRemoveButton = (Button) holder.itemView.findViewById(R.id.user_button_remove);
        final Button userLogoutButton = (Button) holder.itemView.findViewById(R.id.user_button_logout);

        // fetch user
        final InspotisUser user = InspotisUser.getInstance(getContext());

        // load image
        if (!TextUtils.isEmpty(user.getImageUrl())) {
            // The image timestamp serves as Glide's cache signature, so a new timestamp makes
            // Glide load a fresh image even when the URL is unchanged.
            Glide.with(getContext())
                    .load(user.getImageUrl())
                    .signature(new StringSignature(user.getImageTimestamp()))
                    .into(userImageView);
        } else {
            // use placeholder image
            Glide.with(getContext())
                    .load("")
                    .placeholder(user.getDefaultImageDrawable(getContext()))
                    .into(userImageView);
        }

        // load username
        userNameView.setText(user.getName());

        // the hosting activity has to handle the profile actions
        final Activity listener = scanForActivity(getContext());
        // The check runs before any listener is set, so a wrong host fails on the first bind
        // instead of on a click. A null result also fails, because null is never an instance.
        if (!(listener instanceof ProfilePreferenceListener)) {
            throw new RuntimeException(getContext().toString() +
                    " must implement listener");
        }

        // show the user
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfilePreferenceListener) listener).onProfilePreferenceClick(v);
            }
        });
        // change user image
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfilePreferenceListener) listener).onProfilePreferenceImageClick(v);
            }
        });
        // remove user
        userRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfilePreferenceListener) listener).onProfilePreferenceRemoveClick(v);
            }
        });

        // log out user
        userLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfilePreferenceListener) listener).onProfilePreferenceLogoutClick(v);
            }
        });

    }

    /**
     * Give activity for given context.
     */
    private static Activity scanForActivity(Context cont) {
        // Follows getBaseContext down the chain of ContextWrapper objects until it reaches an
        // Activity. A context that is neither ends the search with null.
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    /**
     * The hosting activity implements these callbacks, and each one receives the view that was
     * clicked.
     */
    interface ProfilePreferenceListener {
        void onProfilePreferenceClick(View v);
        void onProfilePreferenceImageClick(View v);
        void onProfilePreferenceRemoveClick(View v);
        void onProfilePreferenceLogoutClick(View v);
    }
}
