package cz.milevex.inspotis.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

/**
 * A phone contact offered in the person picker. It is also the JSON body element of the users by
 * contacts lookup, where the server matches the E.164 phone number; the Uris stay on the device.
 */
public class Contact {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("phone_number")
    private String phoneNumber;
    /**
     * Gson skips transient fields.
     */
    private transient Uri imageUri;
    private transient Uri lookupUri;

    /**
     * imageUri is null for a contact without a photo.
     */
    public Contact(String id, String name, String phoneNumber, Uri imageUri, Uri lookupUri) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.imageUri = imageUri;
        this.lookupUri = lookupUri;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * The contact's photo, or null when the contact has none.
     */
    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * The same letter image as a person without their own image has.
     */
    public Drawable getDefaultImage(Context context) {
        // The id goes in as the person id. The letter comes from the name, and a null or empty
        // name gives the default picture.
        return new InspotisPerson(id, name, phoneNumber, null, null).getDefaultImageDrawable(context);
    }
}
