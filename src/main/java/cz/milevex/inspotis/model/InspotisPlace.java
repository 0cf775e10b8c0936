package cz.milevex.inspotis.model;

import android.content.ContentResolver;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import cz.milevex.inspotis.R;

/**
 * A place with its position, geofence radius in metres, image and the current user's status in it.
 */
public class InspotisPlace {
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
     * What Glide loads for a place without its own image: the android.resource address of the
     * bundled default place picture.
     */
    public String getDefaultImageUrl(Context context) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
                + R.drawable.place_default;
    }
}
