package cz.milevex.inspotis.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.annotations.SerializedName;

import cz.milevex.inspotis.R;

/**
 * A registered person: the base of the signed-in user and of the members.
 */
public class InspotisPerson {

    /**
     * Side of the default image bitmap, in dp.
     */
    private static final int DEFAULT_IMAGE_SIZE_DP = 48;

    @SerializedName("id_user")
    private String idUser;
    @SerializedName("name")
    private String name;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("image_timestamp")
    private String imageTimestamp;

    /**
     * Used by Gson when it builds a person from JSON.
     */
    public InspotisPerson() {
    }

    public InspotisPerson(String idUser, String name, String phoneNumber, String imageUrl, String imageTimestamp) {
        this.idUser = idUser;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.imageUrl = imageUrl;
        this.imageTimestamp = imageTimestamp;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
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

    /**
     * The image of a person without their own: the first character of the name on the accent
     * colour, as on the login screen, or the default person picture when there is no name.
     */
    public Drawable getDefaultImageDrawable(Context context) {
        // A null or empty name has no first character to show.
        if (TextUtils.isEmpty(name)) {
            return ContextCompat.getDrawable(context, R.drawable.person_default);
        }
        // A square with the name's first character. The colour is the same accent for every name.
        return TextDrawable.builder().rect()
                .build(String.valueOf(name.charAt(0)), ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * The default image drawn into a square bitmap, for views that take a bitmap.
     */
    public Bitmap getDefaultImageBitmap(Context context) {
        // Pixel side is 48 dp times the density, rounded. For example, density 2.0 gives 96 px and
        // 2.625 gives 126 px.
        int size = Math.round(DEFAULT_IMAGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
        // ARGB_8888 keeps the transparency of the default picture.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Drawable drawable = getDefaultImageDrawable(context);
        // A drawable's bounds start empty, so without this nothing would be drawn into the bitmap.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
