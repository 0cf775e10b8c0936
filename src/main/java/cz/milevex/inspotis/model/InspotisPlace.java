package cz.milevex.inspotis.model;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import cz.milevex.inspotis.R;

import java.util.List;
import java.util.Locale;

/**
 * A place with its position, geofence radius in metres, image and the current user's status in it.
 */
public class InspotisPlace {
    protected final static String TAG = "InspotisPlace";

    @SerializedName("id_place")
    private String idPlace;
    @SerializedName("name")
    private String name;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("radius")
    private int radius;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("image_timestamp")
    private String imageTimestamp;
    @SerializedName("id_user_creator")
    private String idUserCreator;
    @SerializedName("status")
    private InspotisStatus status;

    /**
     * Used by Gson when it builds a place from JSON.
     */
    public InspotisPlace() {
    }

    public InspotisPlace(String idPlace, String name,
                         double latitude, double longitude, int radius,
                         String imageUrl, String imageTimestamp, String idUserCreator, InspotisStatus status) {
        this.idPlace = idPlace;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.imageUrl = imageUrl;
        this.imageTimestamp = imageTimestamp;
        this.idUserCreator = idUserCreator;
        this.status = status;
    }

    public String getIdPlace() {
        return idPlace;
    }

    public void setIdPlace(String idPlace) {
        this.idPlace = idPlace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageTimestamp() {
        return imageTimestamp;
    }

    public void setImageTimestamp(String imageTimestamp) {
        this.imageTimestamp = imageTimestamp;
    }

    public String getIdUserCreator() {
        return idUserCreator;
    }

    public void setIdUserCreator(String idUserCreator) {
        this.idUserCreator = idUserCreator;
    }

    public InspotisStatus getStatus() {
        return status;
    }

    public void setStatus(InspotisStatus status) {
        this.status = status;
    }

    /**
     * The place's address from the Geocoder, its lines separated by ", ", or "latitude, longitude"
     * when the Geocoder finds nothing or fails. The lookup may block on the network, so callers
     * run this off the main thread.
     */
    public String getAddress(Context context) {
        try {
            // The default locale makes the address lines come in the device's language.
            Geocoder geo = new Geocoder(context, Locale.getDefault());
            // Only the first match is asked for. A null list would throw here, which the catch
            // below then turns into the coordinate fallback.
            List<Address> addresses = geo.getFromLocation(latitude, longitude, 1);
            if (addresses.isEmpty()) {
                // Plain double formatting, so latitude 50.08 and longitude 14.42 give "50.08,
                // 14.42".
                return latitude + ", " + longitude;
            }
            StringBuilder builder = new StringBuilder();
            // getMaxAddressLineIndex is the last valid index, not a count, hence the inclusive
            // bound; -1 means there are no lines and gives an empty address.
            int maxLines = addresses.get(0).getMaxAddressLineIndex();
            // With a last index of 2 this gives "line0, line1, line2".
            for (int i = 0; i <= maxLines; i++) {
                builder.append(addresses.get(0).getAddressLine(i));
                if (i < maxLines) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        } catch (Exception e) {
            Log.d(TAG, "getFromLocation exception: " + e.getMessage());
            return latitude + ", " + longitude;
        }
    }

    /**
     * What Glide loads for a place without its own image: the android.resource address of the
     * bundled default place picture.
     */
    public String getDefaultImageUrl(Context context) {
        // The path ends in the generated resource number, which can differ between builds, so a
        // stored copy of the string may not match after an update.
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
                + R.drawable.place_default;
    }
}
